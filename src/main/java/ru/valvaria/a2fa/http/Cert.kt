/*
 * Room row of the roots table holding one certificate, keyed by its issuer and subject names
 * together.
 */
package ru.valvaria.a2fa.http

import androidx.room.Entity
import java.security.cert.X509Certificate

@Entity(tableName = "roots", primaryKeys = ["issuerDN", "subjectDN"])
data class Cert(
    val issuerDN: String,
    val subjectDN: String,
    val x509Cert: X509Certificate
)
