package ru.valvaria.a2fa.http

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.security.cert.X509Certificate

@Entity(tableName = "roots")
data class Cert(
    @PrimaryKey val issuerDN: String,
    val subjectDN: String,
    val x509Cert: X509Certificate
)
