/*
 * Room access to the roots table: reading all rows or rows by subject name, inserting with
 * replacement, and deleting by primary key.
 */
package ru.valvaria.a2fa.http

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CertDao {
    @Query("SELECT * FROM roots")
    fun getAllCerts(): List<Cert>

    /**
     * With LIKE, any % or _ in the name passed in acts as a wildcard, not as literal text.
     */
    @Query("SELECT * FROM roots WHERE subjectDN LIKE :subjectDN")
    fun getCertsBySubjectDN(
       subjectDN: String
    ): List<Cert>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg certs: Cert)

    @Delete
    fun delete(cert: Cert)
}
