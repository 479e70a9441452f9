package ru.valvaria.a2fa.push

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Schema version 2; changing PushLogMessage columns means raising this version for Room.
 */
@Database(entities = [(PushLogMessage::class)], version = 2)
abstract class LogMessageDatabase : RoomDatabase() {
    abstract fun logMessageDao(): LogMessageDao
}
