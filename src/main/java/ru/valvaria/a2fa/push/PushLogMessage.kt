/*
 * Room entity for one push log record; each field maps to a column with the same name, and address
 * is the key PushLogManager groups and deletes by.
 */
package ru.valvaria.a2fa.push

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "PushLogMessage")
data class PushLogMessage(
        @ColumnInfo(name = "messageType")
        val messageType: String,
        @ColumnInfo(name = "mobileMessageLocalTime")
        val mobileMessageLocalTime: String,
        @ColumnInfo(name = "tokenUID")
        val tokenUID: String,
        @ColumnInfo(name = "sessionID")
        val sessionID: String,
        @ColumnInfo(name = "jasSessionId")
        val jasSessionId: String,
        @ColumnInfo(name = "address")
        val address: String) {

   /**
    * Left at 0, so Room generates a new key when the row is inserted.
    */
   @PrimaryKey(autoGenerate = true)
   var logId: Int = 0
}
