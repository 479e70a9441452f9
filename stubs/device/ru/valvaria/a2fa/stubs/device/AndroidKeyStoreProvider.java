// Stand-in for the device's Android Keystore (not the real one, which lives in the device's secure
// hardware and is absent under Robolectric). A JCA provider named "AndroidKeyStore" that keeps its
// keys in memory for the life of the test process, with the forms that the app asks for: an RSA
// key pair (data/AccountsLiveData's "MasterKey"), an AES key (AppLock's "BiometricKey") and the
// AES/CBC/PKCS7Padding cipher that Android's providers offer and the JDK lacks. DeviceSetup puts it
// in place as a device has it.
package ru.valvaria.a2fa.stubs.device;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Keys live in static maps shared by every Store and generator of this class loader, and they are
 * plain software keys: the RSA private key handed out is the JDK's own, with its material
 * readable, where a key from Android's keystore never exposes it.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Key> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Certificate> CERTIFICATES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Set<Key> INVALIDATED = Collections.synchronizedSet(new HashSet<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbcPkcs7.class.getName());
    }

    /** An empty keystore, as on a fresh install. */
    static void reset() {
        KEYS.clear();
        CERTIFICATES.clear();
        INVALIDATED.clear();
    }

    /** The app was uninstalled: its keys go with it. */
    public static void appUninstalled() { reset(); }

    /**
     * A new fingerprint was enrolled: keys made with setInvalidatedByBiometricEnrollment(true) now
     * fail Cipher.init with KeyPermanentlyInvalidatedException, as on a device.
     */
    public static void biometricEnrollmentChanged() {
        synchronized (KEYS) {
            // Every key held at this moment is marked, whatever its spec, so RSA keys and AES keys
            // made without setInvalidatedByBiometricEnrollment fail too, where Android invalidates
            // only keys bound to biometric authentication.
            INVALIDATED.addAll(KEYS.values());
        }
    }

    /** The public half of a key pair, as the keystore's certificate for the alias gives it. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey m_key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            m_key = key;
        }

        /**
         * getEncoded gives the public key's own encoding and both verify methods check nothing,
         * where Android's keystore gives a self-signed X.509 certificate.
         */
        @Override public byte[] getEncoded() { return m_key.getEncoded(); }
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate(" + m_key.getAlgorithm() + ")"; }
        @Override public PublicKey getPublicKey() { return m_key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = CERTIFICATES.get(alias);
            return c == null ? null : new Certificate[] { c };
        }
        @Override public Certificate engineGetCertificate(String alias) { return CERTIFICATES.get(alias); }
        /**
         * A fresh date on every call, not the time the key was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
            if (chain != null && chain.length > 0)
                CERTIFICATES.put(alias, chain[0]);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { CERTIFICATES.put(alias, cert); }
        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CERTIFICATES.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            Set<String> aliases = new HashSet<>(KEYS.keySet());
            aliases.addAll(CERTIFICATES.keySet());
            return Collections.enumeration(aliases);
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias) || CERTIFICATES.containsKey(alias); }
        /**
         * Counts key entries only, so aliases that only engineSetCertificateEntry filled are left
         * out of size() while aliases() lists them.
         */
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return !KEYS.containsKey(alias) && CERTIFICATES.containsKey(alias); }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            synchronized (CERTIFICATES) {
                for (Map.Entry<String, Certificate> e : CERTIFICATES.entrySet())
                    if (e.getValue().equals(cert))
                        return e.getKey();
            }
            return null;
        }
        /**
         * Both ignore their arguments, where Android rejects a non-null stream in load and refuses
         * store.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String m_alias;
        private int m_keySize = 2048;

        /**
         * With no KeyGenParameterSpec no alias is set, so the pair is made but never stored;
         * Android's generator refuses this form of initialize.
         */
        @Override public void initialize(int keysize, SecureRandom random) { m_keySize = keysize; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias and key size are read: purposes, user authentication and the spec's
            // other settings have no effect.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            m_alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0)
                m_keySize = spec.getKeySize();
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(m_keySize);
                KeyPair pair = generator.generateKeyPair();
                if (m_alias != null) {
                    KEYS.put(m_alias, pair.getPrivate());
                    CERTIFICATES.put(m_alias, new KeyCertificate(pair.getPublic()));
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String m_alias;
        private int m_keySize = 256;

        @Override protected void engineInit(SecureRandom random) { }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            m_alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0)
                m_keySize = spec.getKeySize();
        }

        @Override protected void engineInit(int keysize, SecureRandom random) { m_keySize = keysize; }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(m_keySize);
                SecretKey key = new OpaqueKey(generator.generateKey());
                if (m_alias != null)
                    KEYS.put(m_alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A keystore key as the device hands it out: its material stays inside (getEncoded() is null),
     * so other providers' ciphers refuse it and Cipher.init comes to the keystore's own cipher.
     */
    static final class OpaqueKey implements SecretKey {
        final SecretKey m_material;

        OpaqueKey(SecretKey material) { m_material = material; }

        @Override public String getAlgorithm() { return m_material.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** PKCS7 padding of 16-byte blocks is PKCS5 padding: the JDK's AES/CBC/PKCS5Padding does the work. */
    public static final class AesCbcPkcs7 extends CipherSpi {
        private Cipher m_cipher;

        private Cipher cipher() {
            try {
                if (m_cipher == null)
                    m_cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                return m_cipher;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private Key checkKey(Key key) throws KeyPermanentlyInvalidatedException {
            if (INVALIDATED.contains(key))
                throw new KeyPermanentlyInvalidatedException();
            // Keys other than OpaqueKey go straight to the JDK cipher, so any AES key is accepted
            // here.
            return key instanceof OpaqueKey ? ((OpaqueKey) key).m_material : key;
        }

        /**
         * Mode and padding are ignored: the work is always AES/CBC/PKCS5Padding.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher().getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return cipher().getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher().getParameters(); }

        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            cipher().init(opmode, checkKey(key), random);
        }

        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            // An IV passed for encryption is used as given, where Android's keystore refuses it
            // for a key that requires randomized encryption, as keys do by default.
            cipher().init(opmode, checkKey(key), params, random);
        }

        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            cipher().init(opmode, checkKey(key), params, random);
        }

        @Override protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher().update(input, inputOffset, inputLen);
        }

        @Override protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException {
            return cipher().update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher().doFinal(input, inputOffset, inputLen);
        }

        @Override protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher().doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
