/*
 * Room type converters that store an X509Certificate in the roots table as PEM text and parse that
 * text back. Both directions return null when encoding or parsing fails, rather than throwing.
 */
package ru.valvaria.a2fa.http

import android.util.Base64
import androidx.room.TypeConverter
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class CertConverters {
    private val beginCert = "-----BEGIN CERTIFICATE-----\n"
    private val endCert = "\n-----END CERTIFICATE-----"
    @TypeConverter
    fun fromX509Certificate(x509Cert: X509Certificate): String? {
        try {
            // The DER bytes are Base64-encoded with NO_WRAP and placed between the header and
            // footer, so the stored body is one unbroken Base64 line.
            return beginCert + Base64.encodeToString(x509Cert.encoded, Base64.NO_WRAP) + endCert
        } catch (e: CertificateEncodingException) {
        }
        return null
    }
    @TypeConverter
    fun toX509Certificate(certificate: String): X509Certificate? {
        try {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            // CertificateFactory reads the PEM text produced above as well as raw DER. Any
            // failure, including a cast failure on a non-X.509 result, is caught and becomes null.
            return BufferedInputStream(ByteArrayInputStream(certificate.toByteArray(
                StandardCharsets.UTF_8))).use { caInput -> certificateFactory.generateCertificate(
                caInput) as X509Certificate }
        } catch (e: Exception) {
        }
        return null
    }
}
