/*
 * Room database at version 2 holding the roots table. CertConverters turns certificates into text
 * and back, and MIGRATION_1_2 moves existing rows to the two-column key.
 */
package ru.valvaria.a2fa.http

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@TypeConverters(CertConverters::class)
@Database(entities = [(Cert::class)], version = 2)
abstract class CertDatabase : RoomDatabase() {
    abstract fun certDao(): CertDao

    companion object {
        // Version 1 keyed roots on issuerDN alone; its rows are kept under (issuerDN, subjectDN).
        @JvmField
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite cannot change a primary key in place. The rows are therefore copied into
                // a new table with the composite key, the old table is dropped, and the new table
                // takes its name.
                database.execSQL("CREATE TABLE IF NOT EXISTS `roots_new` (`issuerDN` TEXT NOT NULL, `subjectDN` TEXT NOT NULL, `x509Cert` TEXT NOT NULL, PRIMARY KEY(`issuerDN`, `subjectDN`))")
                database.execSQL("INSERT INTO `roots_new` (`issuerDN`, `subjectDN`, `x509Cert`) SELECT `issuerDN`, `subjectDN`, `x509Cert` FROM `roots`")
                database.execSQL("DROP TABLE `roots`")
                database.execSQL("ALTER TABLE `roots_new` RENAME TO `roots`")
            }
        }
    }
}
