package ru.valvaria.a2fa.http

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@TypeConverters(CertConverters::class)
@Database(entities = [(Cert::class)], version = 1)
abstract class CertDatabase : RoomDatabase() {
    abstract fun certDao(): CertDao
}
