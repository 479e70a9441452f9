// Stand-in for the device's CA store (Android's "AndroidCAStore" keystore, not the real one, which
// reads the system's CA certificates and those that the device's user installed, and which
// Robolectric lacks). A read-only JCA keystore that lists the JDK's trusted CAs as this device's
// system CAs ("system:" aliases) and the certificates given to addUserCertificate as CAs that the
// user installed in the device's settings ("user:" aliases). DeviceSetup puts it in place as a
// device has it, with no user CAs.
package ru.valvaria.a2fa.stubs.device;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Aliases here are "system:" or "user:" plus a running index, so an alias shifts when the list
 * before it changes, where Android names each CA after a hash of its subject.
 */
public final class AndroidCAStoreProvider extends Provider {
    public static final String NAME = "AndroidCAStore";

    private static final List<X509Certificate> USER_CAS = Collections.synchronizedList(new ArrayList<>());

    public AndroidCAStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's CA store");
        put("KeyStore." + NAME, Store.class.getName());
    }

    /** No CA installed by the user, as on a fresh device. */
    static void reset() {
        USER_CAS.clear();
    }

    /** The device's user installs a CA certificate: stores loaded from now on list it. */
    public static void addUserCertificate(X509Certificate ca) {
        USER_CAS.add(ca);
    }

    public static final class Store extends KeyStoreSpi {
        private final Map<String, Certificate> m_entries = new LinkedHashMap<>();

        @Override public void engineLoad(InputStream stream, char[] password) {
            m_entries.clear();
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                // The system CAs here are whatever the JDK's default trust manager accepts, not a
                // device's own CA set.
                X509Certificate[] system = ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers();
                for (int i = 0; i < system.length; i++)
                    m_entries.put("system:" + i, system[i]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            synchronized (USER_CAS) {
                for (int i = 0; i < USER_CAS.size(); i++)
                    m_entries.put("user:" + i, USER_CAS.get(i));
            }
        }

        @Override public Certificate engineGetCertificate(String alias) { return m_entries.get(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(m_entries.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return m_entries.containsKey(alias); }
        @Override public int engineSize() { return m_entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return m_entries.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : m_entries.entrySet())
                if (e.getValue().equals(cert))
                    return e.getKey();
            return null;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
