/*
 * Accepts a server chain when the default trust manager, built over the same trust store, accepts
 * it. Otherwise it tries to repair the chain first. It reorders the presented certificates leaf
 * first and runs a PKIX check against the trust store. Then it rebuilds the chain issuer by issuer
 * from the presented certificates, the roots table and a download from the CA Issuers address. The
 * rebuilt chain is checked with both validators. Issuers taken from the presented chain or
 * downloaded are written to the roots table, so later handshakes can find them there. When every
 * attempt fails, the default manager's original exception is rethrown.
 */
package ru.valvaria.a2fa.http

import java.io.BufferedInputStream
import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import ru.valvaria.a2fa.App

class ExtendedTrustManager(private val trustStore: KeyStore): X509TrustManager {
    /**
     * Fetched when the trust manager is constructed, so the application's database must be
     * reachable at that point.
     */
    private val certDao: CertDao = App.instance().certDB.certDao()
    private val originalX509TrustManager: X509TrustManager

    init {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(trustStore)
        // Only the first manager the factory returns is used. This delegate makes the first check
        // and also checks the rebuilt chain.
        originalX509TrustManager = trustManagerFactory.trustManagers[0] as X509TrustManager

    }
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?) {
        try {
            originalX509TrustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // Reordering runs only after the default check fails. Slots at the front stay null
            // when some certificates cannot be linked into the chain.
            val reordered = reorderCertificateChain(chain)
            val certChain: ArrayList<X509Certificate> = ArrayList()
            try {
                validateWithTrustStore(reordered)
            } catch (exc: Exception) {
                try {
                    // The rebuild starts from the first non-null entry, which is the lowest
                    // certificate the reorder could link down from the top. An all-null array
                    // throws here, and control goes on to the last check.
                    val rootCertTmp = reordered.firstOrNull { it != null } ?: throw Exception()
                    val rootCert = Cert(rootCertTmp.issuerDN.toString(), rootCertTmp.subjectDN.toString(), rootCertTmp)
                    recreateCertificateChain(rootCert, chain, certChain)
                    // The rebuilt list runs leaf first, and each entry is followed by its verified
                    // signer.
                    originalX509TrustManager.checkServerTrusted(certChain.toTypedArray(), authType)
                } catch (exc1: Exception) {
                    try {
                        validateWithTrustStore(certChain.toTypedArray())
                    } catch (exc2: Exception) {
                        // The later exceptions are discarded, so callers see why the default
                        // manager rejected the chain.
                        throw e
                    }
                }
            }
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }

    private fun validateWithTrustStore(reorderedChain: Array<out X509Certificate?>) {
        val validator = CertPathValidator.getInstance("PKIX")
        val factory = CertificateFactory.getInstance("X509")
        // The certificates in generateCertPath stay in list order, so the array must run leaf
        // first and top last, as reorderCertificateChain produces it.
        val path = factory.generateCertPath(listOf(*reorderedChain))
        val pkixParams = PKIXParameters(trustStore)
        // Revocation checking is off, so no CRL or OCSP lookup takes place during this validation.
        pkixParams.isRevocationEnabled = false
        validator.validate(path, pkixParams)
    }

    // Builds the chain issuer by issuer, taking each signer from the original chain,
    // then from the cached certificates, then from the certificate's CA Issuers address.
    private fun recreateCertificateChain(cert: Cert, originalChain:  Array<out X509Certificate?>, resultChain: ArrayList<X509Certificate>) {
        // Each certificate is appended before its issuer is sought, so resultChain grows from leaf
        // toward root. The recursion ends when none of the three sources below gives a signer.
        resultChain.add(cert.x509Cert)
        // Cached rows are matched by the issuer name with LIKE, then filtered by signature in
        // findSigner.
        val caCerts = certDao.getCertsBySubjectDN(cert.issuerDN)
        val issuer = findSigner(cert.x509Cert, originalChain)
        var issuerCert: Cert?
        if (issuer != null) {
            issuerCert = Cert(issuer.issuerDN.toString(), issuer.subjectDN.toString(), issuer)
            // A signer taken from the presented chain is cached. REPLACE overwrites any row with
            // the same issuer and subject names.
            certDao.insertAll(issuerCert)
            recreateCertificateChain(issuerCert, originalChain, resultChain)
            return
        }
        val issuerFromCache = findSigner(cert.x509Cert, caCerts)
        if (issuerFromCache != null) {
            issuerCert = Cert(issuerFromCache.issuerDN.toString(), issuerFromCache.subjectDN.toString(), issuerFromCache)
            recreateCertificateChain(issuerCert, originalChain, resultChain)
            return
        }
        val lineCert = cert.x509Cert.toString()
        val caAddr = getCaAddr(lineCert) ?: return
        var downloadedCaCert: X509Certificate? = null
        var byteStream: BufferedInputStream? = null
        try {
            // This opens a network connection on the calling thread. If the first attempt throws,
            // a second one is made, and the stream is closed in finally.
            byteStream = BufferedInputStream(URL(caAddr).openStream())
            downloadedCaCert = CertificateFactory.getInstance("X.509").generateCertificate(byteStream) as X509Certificate
        } catch (exc: Exception) {
            try {
                byteStream = BufferedInputStream(URL(caAddr).openStream())
                downloadedCaCert = CertificateFactory.getInstance("X.509").generateCertificate(byteStream) as X509Certificate
            } catch (e: IOException) {
            } catch (e: CertificateException) {
            }
        } finally {
            try {
                byteStream?.close()
            } catch (e: IOException) {
            }
        }
        if (downloadedCaCert != null) {
            // The downloaded certificate extends the chain only if its subject name matches and
            // its key verifies the signature on cert.
            val issuerFromDownloaded = findSigner(cert.x509Cert, arrayOf(downloadedCaCert))
            if (issuerFromDownloaded != null) {
                issuerCert = Cert(issuerFromDownloaded.issuerDN.toString(), issuerFromDownloaded.subjectDN.toString(), issuerFromDownloaded)
                certDao.insertAll(issuerCert)
                recreateCertificateChain(issuerCert, originalChain, resultChain)
            }
        }
    }

    // Extracts the "CA Issuers" URI from the certificate's text form.
    private fun getCaAddr(lineCert: String): String? {
        return try {
            val caIssuersAddrPrefix = "CA Issuers - URI:"
            val issuersFieldIndex = lineCert.indexOf(caIssuersAddrPrefix)
            // If the prefix is missing, indexOf gives -1 and substring throws, so null is
            // returned. The end index is the first newline after the prefix, so the result is the
            // rest of that line. If no newline follows, the end falls before the start and null is
            // returned again.
            val line = lineCert.substring(issuersFieldIndex)
            lineCert.substring(issuersFieldIndex + caIssuersAddrPrefix.length , line.indexOf('\n')  + issuersFieldIndex)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Puts the certificate from findRootCert in the last slot, then fills the slots downward with
     * each certificate it signs. A chain presented as root, leaf, intermediate comes back as leaf,
     * intermediate, root. If no top is found, the chain is returned unchanged.
     */
    private fun reorderCertificateChain(chain: Array<out X509Certificate>): Array<out X509Certificate?> {
        val list = chain.toList()
        val ordered = arrayOfNulls<X509Certificate>(chain.size)
        var rootIndex = chain.size - 1
        var prevCert: X509Certificate? = findRootCert(list) ?: return chain
        ordered[rootIndex] = prevCert
        while (true) {
            prevCert = findSignedCert(prevCert, list)
            if (prevCert == null) break
            if (rootIndex > 0) {
                rootIndex--
                ordered[rootIndex] = prevCert
            } else {
                break
            }
        }
        return ordered
    }

    /**
     * Returns the first certificate with no signer among the others. This covers a self-signed
     * root, because findSigner skips the certificate itself, and also a top certificate whose
     * issuer was not presented.
     */
    private fun findRootCert(certificates: List<X509Certificate>): X509Certificate? {
        for (c in certificates) {
            val signer = findSigner(c, certificates.toTypedArray())
            if (signer == c || signer == null) {
                return c
            }
        }
        return null
    }

    /**
     * Matches a certificate whose issuer name equals signingCert's subject name and whose
     * signature verifies with signingCert's key. signingCert itself is skipped.
     */
    private fun findSignedCert(signingCert: X509Certificate?, certificates: List<X509Certificate>): X509Certificate? {
        for (signedCert in certificates) {
            if (signedCert.issuerDN == signingCert?.subjectDN && signedCert != signingCert) {
                try {
                    signedCert.verify(signingCert?.publicKey)
                    return signedCert
                } catch (e: Exception) {
                }
            }
        }
        return null
    }

    private fun findSigner(signedCert: X509Certificate?, certificates: Array<out X509Certificate?>): X509Certificate? {
        if (signedCert == null) {
            return null
        }
        for (caCert in certificates) {
            // A candidate must carry the issuer's subject name and verify the signature; an
            // exception from verify only means it is not the signer. Skipping the certificate
            // itself makes a self-signed certificate yield null.
            if (caCert != null && caCert.subjectDN == signedCert.issuerDN && caCert != signedCert) {
                try {
                    signedCert.verify(caCert.publicKey)
                    return caCert
                } catch (e: Exception) {
                }
            }
        }
        return null
    }

    private fun findSigner(signedCert: X509Certificate, certificates: List<Cert>): X509Certificate? {
        for (caCert in certificates) {
            // Cached rows are compared by their stored name strings, and self-signed rows are
            // skipped. A cached root therefore never extends the chain, and the rebuild goes on to
            // the CA Issuers address.
            if (caCert.subjectDN == signedCert.issuerDN.toString() && caCert.subjectDN != caCert.issuerDN) {
                try {
                    signedCert.verify(caCert.x509Cert.publicKey)
                    return caCert.x509Cert
                } catch (e: Exception) {
                }
            }
        }
        return null
    }
}
