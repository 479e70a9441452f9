/*
 * Room data-access interface for stored push log rows: read all, insert one or more, delete one
 * entity, or delete every row matching an address.
 */
package ru.valvaria.a2fa.push

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LogMessageDao {
    @Query("SELECT * FROM pushLogMessage")
    fun getAll(): List<PushLogMessage>

    @Insert
    fun insertAll(vararg logMessage: PushLogMessage)

    @Delete
    fun delete(pushLogMessage: PushLogMessage)

    @Query("DELETE FROM pushLogMessage WHERE address = :address")
    fun deleteByAddress(address: String)
}
