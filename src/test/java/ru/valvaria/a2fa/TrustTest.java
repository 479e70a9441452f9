/*
 * Builds certificate hierarchies with Bouncy Castle and serves each one through a JasServer whose
 * TLS chain leaves out the intermediate. It then sends a PIN request through HttpClient to see
 * whether the handshake succeeds. The first test supplies the missing intermediate from the app's
 * certificate database and checks that a root the device does not hold is refused. The second test
 * adds nothing to the database: the intermediates must come from the issuer addresses in the
 * server certificates, and after the issuer server stops, from what the client kept.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import ru.valvaria.a2fa.http.Cert;
import ru.valvaria.a2fa.http.HttpClient;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.stubs.device.AndroidCAStoreProvider;
import ru.valvaria.a2fa.stubs.jas.JasServer;

/**
 * TLS trust of server calls: HttpClient's ExtendedTrustManager against the JAS stand-in serving
 * HTTPS with a server certificate and its root but without the intermediate between them. The
 * test's root is trusted as the device's user would install it (the device's CA store, which
 * HttpClient adds to its trust store); the root that the app bundles has no key to sign with.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustTest {
    /**
     * Password for the in-memory key store and its key entry; it is used only inside tls().
     */
    private static final char[] PASSWORD = "test".toCharArray();
    /**
     * Source of the random certificate serial numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Test
    public void chainMissingItsIntermediateIsTrustedFromCertDatabaseAndAnUnknownRootIsNot() throws Exception {
        Pki ours = new Pki("Test");
        Pki unknown = new Pki("Unknown");
        // Only ours' root goes into the device's user CA store; unknown's root never does.
        AndroidCAStoreProvider.addUserCertificate(ours.root);
        // The intermediate is stored with its issuer DN, its subject DN and the certificate
        // itself.
        Cert cached = new Cert(ours.intermediate.getIssuerDN().toString(), ours.intermediate.getSubjectDN().toString(), ours.intermediate);
        // The insert runs on its own thread, and join waits for it, so the row is in place before
        // the first handshake.
        Thread db = new Thread(() -> App.instance().getCertDB().certDao().insertAll(cached));
        db.start();
        db.join();
        // made as App makes its own at the start: it reads the device's CAs then
        HttpClient client = new HttpClient();

        try (JasServer server = new JasServer(0, ours.tls())) {
            JasServer.Ticket ticket = server.createTicket(4, false);
            // Null means the call succeeded, so the chain was completed from the cached
            // intermediate up to the trusted root.
            assertNull(sendPin(client, ticket));
            // The server also recorded a PIN for the ticket, so the request really got through.
            assertNotNull(server.sentPin(ticket.reqID));
        }
        try (JasServer server = new JasServer(0, unknown.tls())) {
            JasServer.Ticket ticket = server.createTicket(4, false);
            // The client holds neither the unknown root nor its intermediate, so the handshake
            // fails and the server never records a PIN.
            assertTrue(sendPin(client, ticket) instanceof SSLHandshakeException);
            assertNull(server.sentPin(ticket.reqID));
        }
    }

    @Test
    public void intermediatesOfOneRootFetchedFromTheirAddressesAreBothCached() throws Exception {
        Pki ours = new Pki("Test");
        AndroidCAStoreProvider.addUserCertificate(ours.root);
        // Port 0 lets the system pick a free port, and the real port is read back into the
        // address.
        HttpServer issuers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String address = "http://127.0.0.1:" + issuers.getAddress().getPort() + "/";
        // Two servers, A and B, share ours' root but each has its own intermediate. A's
        // certificate points its issuer address at /0 and B's at /1.
        Pki[] servers = { new Pki("A", ours, address + "0"), new Pki("B", ours, address + "1") };
        byte[][] served = { servers[0].intermediate.getEncoded(), servers[1].intermediate.getEncoded() };
        issuers.createContext("/", exchange -> {
            // A path ending in 0 gets A's intermediate in DER form, and any other path gets B's.
            byte[] der = served[exchange.getRequestURI().getPath().endsWith("0") ? 0 : 1];
            exchange.sendResponseHeaders(200, der.length);
            exchange.getResponseBody().write(der);
            exchange.close();
        });
        issuers.start();
        HttpClient client = new HttpClient();
        // each server sends its certificate and the root; its intermediate is fetched, then cached
        for (int i = 0; i < 4; i++) {
            if (i == 2)
                issuers.stop(0);
            try (JasServer server = new JasServer(0, servers[i % 2].tls())) {
                assertNull(sendPin(client, server.createTicket(4, false)));
            }
        }
    }

    /** Asks for the ticket's PIN as the PIN screen does; the error, or null when the server took it. */
    private static Exception sendPin(HttpClient client, JasServer.Ticket ticket) throws Exception {
        CompletableFuture<Exception> done = new CompletableFuture<>();
        // Parses the ticket from its URL and sends the PIN request with a null first argument. The
        // callback completes the future with its error, which is null on success.
        client.sendPINBySMS(null, Otp.jasAccountTicketFromUrl(ticket.url), (v, e) -> done.complete(e));
        // A callback that does not come within thirty seconds fails the test with a timeout.
        return done.get(30, TimeUnit.SECONDS);
    }

    /** A root, an intermediate that it signs, and a certificate for 127.0.0.1 that the intermediate signs. */
    private static final class Pki {
        /**
         * Kept so that a second Pki can issue its intermediate under this root's name and key.
         */
        final X500Name rootName;
        final KeyPair rootKey;
        final X509Certificate root;
        final X509Certificate intermediate;
        final X509Certificate server;
        /**
         * Made by the field initialiser before either constructor body runs, so the constructor
         * can sign the server certificate for its public key.
         */
        final KeyPair serverKey = ecKey();

        Pki(String name) throws Exception {
            this(name, null, null);
        }

        /** Under ca's root when ca is given; the server's certificate names caIssuers as its issuer's address. */
        Pki(String name, Pki ca, String caIssuers) throws Exception {
            // With ca, the root's key, name and certificate are taken from it; without ca, a new
            // self-signed root is made.
            rootKey = ca != null ? ca.rootKey : ecKey();
            KeyPair intermediateKey = ecKey();
            rootName = ca != null ? ca.rootName : new X500Name("CN=" + name + " Root");
            X500Name intermediateName = new X500Name("CN=" + name + " Intermediate");
            root = ca != null ? ca.root : sign(rootName, rootKey, rootName, rootKey.getPublic(), null, null);
            // The intermediate is always new, even under a shared root, so each Pki has its own.
            intermediate = sign(rootName, rootKey, intermediateName, intermediateKey.getPublic(), null, null);
            // The server certificate is for IP 127.0.0.1. When caIssuers is set, the certificate
            // also carries that address for its issuer.
            server = sign(intermediateName, intermediateKey, new X500Name("CN=127.0.0.1"), serverKey.getPublic(), "127.0.0.1", caIssuers);
        }

        /** The server's TLS: it sends its certificate and the root, not the intermediate. */
        SSLContext tls() throws Exception {
            KeyStore keys = KeyStore.getInstance("JKS");
            keys.load(null, null);
            // The key entry's chain is the server certificate followed by the root, so the
            // handshake never sends the intermediate.
            keys.setKeyEntry("server", serverKey.getPrivate(), PASSWORD, new X509Certificate[] {server, root});
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            // Only key managers are set; the nulls leave the trust managers and the random source
            // to the provider's defaults.
            context.init(factory.getKeyManagers(), null, null);
            return context;
        }
    }

    private static KeyPair ecKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // 256-bit EC keys; any failure to make one is rethrown unchecked.
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A CA certificate, or with ip a server certificate for that address. */
    private static X509Certificate sign(X500Name issuer, KeyPair issuerKey, X500Name subject, PublicKey key, String ip, String caIssuers) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is 64 random bits. Validity runs from an hour before now (3,600,000 ms) to a
        // day after (86,400,000 ms), so the certificate is valid at once.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
                new Date(now - 3_600_000L), new Date(now + 86_400_000L), subject, key);
        // Basic constraints are critical and mark the certificate as a CA exactly when no IP is
        // given.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ip == null));
        if (ip == null)
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        else
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, ip)));
        if (caIssuers != null)
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, caIssuers)));
        // Signed with SHA256withECDSA by the issuer's private key, then converted to a JCA
        // X509Certificate.
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
    }
}
