/*
 * Keeps the user's accounts and the application PIN record in one RSA/AES-encrypted JSON file, and
 * publishes the account list through LiveData. initialize must run first. It loads or creates the
 * keystore key pair, decrypts the file into a DataContent and finds the highest account id. Most
 * writers build a new DataContent from m_content, call save, and assign m_content only after the
 * write succeeds. Backups wrap the accounts and PIN record in a JWE string. backup writes that
 * string into the EXIF UserComment of an image in the shared Pictures folder, and uploadFromBackup
 * decrypts such a string and merges it into the store.
 */
package ru.valvaria.a2fa.data;

import android.content.ContentValues;
import android.media.MediaDrm;
import android.media.MediaScannerConnection;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.util.StandardCharset;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.KeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.DateFormats;
import ru.valvaria.a2fa.tools.IdenticalAccountException;

public class AccountsLiveData {

    public String getBackupPin() {
        return backupPin;
    }

    public void setBackupPin(String requestBackupPin) {
        this.backupPin = requestBackupPin;
    }

    /**
     * Held only in memory and never persisted; backup resets it to null after a successful export.
     */
    private String backupPin;
    /**
     * Mutable confirmation state for one account. Both setters return true only when they changed
     * something, which tells the caller whether the state changed.
     */
    public static class JasAccountState {
        /**
         * Each value carries the string resource id used to display it. NONE carries 0, which is
         * not a valid resource id.
         */
        public enum ConfirmState {
            NONE(0),
            EXPIRED(R.string.confirmState_EXPIRED),
            UPDATING(R.string.confirmState_UPDATING),
            AVAILABLE(R.string.confirmState_AVAILABLE),
            UNAVAILABLE(R.string.confirmState_UNAVAILABLE),
            AVAILABLE_ERROR(R.string.confirmState_AVAILABLE_ERROR),
            CONFIRM_PROGRESS(R.string.confirmState_CONFIRM_PROGRESS);

            private final int m_stringId;

            ConfirmState(final int stringId) {
                m_stringId = stringId;
            }

            public int stringId() {
                return m_stringId;
            }
        }

        public ConfirmState m_confirmState;
        /**
         * Fixed at construction; identifies which account this state object belongs to.
         */
        public final long m_accountId;
        /**
         * The session fields below are filled only by setAvailable and cleared by every accepted
         * setConfirmState call.
         */
        public String m_activeJasSessionId;
        public String m_activeSessionId;
        public String m_activeMetaData;
        public long m_activeTime;
        public int m_timeout;
        public String m_confirmedSessionId;
        public ru.valvaria.a2fa.tools.Error.Info m_errorBody;

        /**
         * A new state starts in UPDATING with no session, no timing and no error.
         */
        public JasAccountState(long accountId) {
            m_confirmState = ConfirmState.UPDATING;
            m_activeJasSessionId = null;
            m_activeSessionId = null;
            m_activeMetaData = null;
            m_activeTime = 0;
            m_timeout = 0;
            m_confirmedSessionId = null;
            m_errorBody = null;
            m_accountId = accountId;
        }

        /**
         * Returns false and leaves everything as it is when the state is already AVAILABLE for the
         * same sessionId. Otherwise it stores the new session, metadata and timing and returns
         * true. Example: the state is AVAILABLE with session "s1"; a call with "s2" replaces the
         * session and returns true, and a repeat call with "s2" returns false.
         */
        public boolean setAvailable(final String sessionId, final String jasSessionId, final String metaData, long activeTime, int timeout) {
            if (m_confirmState == ConfirmState.AVAILABLE && m_activeSessionId.equals(sessionId)) {
                return false;
            }
            m_confirmState = ConfirmState.AVAILABLE;
            m_activeJasSessionId = jasSessionId;
            m_activeSessionId = sessionId;
            m_activeMetaData = metaData;
            m_activeTime = activeTime;
            m_timeout = timeout;
            return true;
        }

        public boolean setConfirmState(final ConfirmState confirmState) {
            return setConfirmState(confirmState, null);
        }

        /**
         * An unchanged state is skipped, with one exception: AVAILABLE_ERROR with an error body
         * different from the stored one still goes through, so the new error replaces the old.
         * Example: AVAILABLE_ERROR with body A, then AVAILABLE_ERROR with body B, returns true and
         * stores B; repeating B returns false. Any accepted change also drops both session ids.
         */
        public boolean setConfirmState(final ConfirmState confirmState, ru.valvaria.a2fa.tools.Error.Info error) {
            if (!(confirmState == ConfirmState.AVAILABLE_ERROR && !error.equals(m_errorBody)) && m_confirmState == confirmState) {
                return false;
            }
            m_errorBody = error;
            m_confirmState = confirmState;
            m_activeSessionId = null;
            m_activeJasSessionId = null;
            return true;
        }
    }

    /**
     * Snapshot of the failure counter and the last successful entry time, copied out of the stored
     * PIN record so callers cannot change it.
     */
    public static class AppPinInfo {
        public int failedCount = 0;
        public Date enterTime = null;

        AppPinInfo() {}

        AppPinInfo(int failedCount, Date enterTime) {
            this.failedCount = failedCount;
            this.enterTime = enterTime;
        }
    }

    /**
     * Result of checkPin. ok is true only from the no-argument constructor, which is used on a
     * match. A mismatch carries the new failure count and the lockout end time from
     * makeUnlockTime, which is null when this failure causes no lockout.
     */
    public static class CheckPinResult extends AppPinInfo {
        final public boolean ok;
        public Date unlockTime = null;

        CheckPinResult() {
            ok = true;
        }

        CheckPinResult(final int failedCount, final Date failedPinTime, Date enterTime) {
            super(failedCount, enterTime);
            ok = false;
            unlockTime = failedPinTime;
        }
    }

    /**
     * Updated by initialize, put, remove, saveNewPositions and uploadFromBackup. All of them post
     * or set the new list object rather than mutating the old one.
     */
    public LiveData<List<Account>> accounts() {
        return m_dataAccounts;
    }

    /**
     * Builds the backup payload by reducing each Account to a BaseAccount and pairing the list
     * with the current PIN record, which may be null. It reads the list from the LiveData value,
     * not from m_content, and an unset value gives an empty list.
     */
    private BackupContent baseAccounts(){
        ArrayList<BaseAccount> baseAccounts = new ArrayList<>();
        if(m_dataAccounts.getValue() != null)
            for(Account account : m_dataAccounts.getValue()) {
                baseAccounts.add(new BaseAccount(account));
            }
        return new BackupContent(m_content.appPin, baseAccounts);
    }

    public MutableLiveData<Long> addedAccount() {
        return m_dataAddedAccount;
    }

    public MutableLiveData<List<JasAccountState>> jasAccountStates() {
        return m_dataJasAccountStates;
    }

    final private MutableLiveData<List<Account>> m_dataAccounts = new MutableLiveData<>();
    final private MutableLiveData<Long> m_dataAddedAccount = new MutableLiveData<>();
    final private MutableLiveData<List<JasAccountState>> m_dataJasAccountStates = new MutableLiveData<>();

    private Gson m_gson;

    /**
     * Current decoded file content. Most writers replace it as a whole after save succeeds.
     */
    private DataContent m_content;
    /**
     * Highest account id handed out so far. New accounts receive the next value, and remove never
     * lowers it, so ids are not reused within a session.
     */
    private long m_lastAccountID;

    /**
     * When true, save and loadFromStream pass bytes through encrypt and decrypt; when false, the
     * file holds plain JSON.
     */
    private static final boolean m_encrypt = true;
    /**
     * 2048 bits also fixes the 256-byte wrapped-key prefix that encrypt writes and decrypt slices
     * off.
     */
    private static final int m_rsaKeySize = 2048;
    private static final String MASTER_KEY_ALIAS = "MasterKey";
    /**
     * Stored in the profile directory returned by App.getProfilePath.
     */
    private static final String m_accountsFilename = "accounts_e.txt";

    /**
     * Both keys stay null until loadKey runs inside initialize; encrypt and decrypt need them.
     */
    private PrivateKey m_masterPrivateKey;
    private PublicKey m_masterPublicKey;

    /**
     * Tries Gson's default Date parsing first, then the default DateFormat, then every pattern in
     * DateFormats.patterns under every locale in DateFormats.locales, and stops at the first
     * success. Returns null when nothing parses, so a bad date becomes a null field instead of
     * failing the whole load.
     */
    public static class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement jsonElement,
                                Type typeOF, JsonDeserializationContext context) throws JsonParseException {
            Date result = null;
            final String dateStr = jsonElement.getAsJsonPrimitive().getAsString();
            try {
                // A fresh Gson without this adapter is used so the call does not recurse back into
                // this deserializer.
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                result = gson.fromJson(jsonElement, Date.class);
            } catch (JsonSyntaxException e) {
                try {
                    DateFormat format = java.text.DateFormat.getDateInstance();
                    result = format.parse(dateStr);
                } catch (ParseException ex) {
                    // Locale is the outer loop and pattern the inner one. The first pair that
                    // parses wins, so the order of the DateFormats arrays decides how ambiguous
                    // strings are read. The inner break exits only the pattern loop; the result
                    // check below then exits the locale loop.
                    for (Locale locale : DateFormats.locales) {
                        for (String pattern : DateFormats.patterns) {
                            try {
                                final DateFormat patternFormat = new SimpleDateFormat(pattern, locale);
                                result = patternFormat.parse(dateStr);
                                break;
                            } catch (Exception ignored) {
                            }
                        }
                        if (result != null) {
                            break;
                        }
                    }

                }
            }
            return result;
        }
    }

    /**
     * Only configures serialization and empty state; no keys or file are touched until initialize.
     */
    public AccountsLiveData() {
        m_gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date.class, new DateDeserializer()).setPrettyPrinting().create();
        m_content = new DataContent();
        m_lastAccountID = 0;
        m_masterPrivateKey = null;
        m_masterPublicKey = null;
    }

    /**
     * Persisted PIN record: a PBKDF2-HMAC-SHA1 hash and salt in Base64, the PIN length, lockout
     * counters, the force flag and a device id string taken from MediaDrm.
     */
    private static class AppPin {
        /**
         * setAppPin, checkPin, backup and the sP restore path all use these parameters. Changing
         * keyIterations or keyLen makes stored hashes and short-PIN backups unmatchable. keyLen is
         * in bits, so the hash is 64 bytes.
         */
        static final int keyIterations = 10;
        static final long reEnterSeconds = 30;
        static final int keyLen = 512;

        /**
         * Carries forcePin, the failure counters and the device id over from the previous record,
         * so setting a new PIN does not reset lockout. With no previous record these keep their
         * defaults: forcePin true, count 0 and deviceId null. A missing device id is read from the
         * MediaDrm property deviceUniqueId and stored as Arrays.toString text such as "[1, 2, 3]".
         * An unsupported scheme leaves it null.
         */
        AppPin(AppPin oldAppPin, int pinLen, String pinHash, String pinSalt, Date enterTime) {
            if (oldAppPin != null) {
                forcePin = oldAppPin.forcePin;
                failedTime = oldAppPin.failedTime;
                failedCount = oldAppPin.failedCount;
                if(oldAppPin.deviceId != null){
                    deviceId = oldAppPin.deviceId;
                } else {
                    final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
                    try {
                        MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
                        byte[] data = mediaDrm.getPropertyByteArray("deviceUniqueId");
                        deviceId = Arrays.toString(data);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                            mediaDrm.release();
                    } catch (UnsupportedSchemeException e) {

                    }
                }
            }
            this.pinLen = pinLen;
            this.pinSalt = pinSalt;
            this.pinHash = pinHash;
            this.enterTime = enterTime;
        }

        /**
         * Copies all eight persisted fields. Callers change the copy, so m_content.appPin stays as
         * it was until save succeeds.
         */
        AppPin(AppPin appPin) {
            pinLen     = appPin.pinLen;
            pinSalt    = appPin.pinSalt;
            pinHash    = appPin.pinHash;
            deviceId   = appPin.deviceId;
            forcePin   = appPin.forcePin;
            enterTime  = appPin.enterTime;
            failedTime = appPin.failedTime;
            failedCount = appPin.failedCount;
        }

        /**
         * Lockout applies only at the 3rd and 6th failures and at every failure from the 9th on.
         * The unlock time is failedTime plus 30 seconds. Example: failedTime 10:00:00 with
         * failedCount 6 gives 10:00:30; failedCount 4 gives null. failedTime must be set, which
         * checkPin does before calling this.
         */
        Date makeUnlockTime() {
            if(failedCount == 3 || failedCount == 6 || failedCount >= 9)
                return new Date(failedTime.getTime() + (reEnterSeconds * 1000));
            else
                return null;
        }

        @Expose
        int pinLen;
        @Expose
        String pinHash;
        @Expose
        String pinSalt;
        @Expose
        Date enterTime;
        @Expose
        int failedCount = 0;
        @Expose
        Date failedTime = null;
        @Expose
        boolean forcePin = true;
        /**
         * Compared by text against this device's MediaDrm id when restoring sP and fL backups, so
         * the exact Arrays.toString form matters.
         */
        @Expose
        String deviceId = null;
    }

    /**
     * JSON shape inside a backup JWE. The no-argument constructor serves Gson and the empty-backup
     * paths, which then set accounts to an empty list.
     */
    private static class BackupContent {
        @Expose
        AppPin appPin;

        @Expose
        List<BaseAccount> accounts;

        BackupContent(AppPin appPin, List<BaseAccount> accounts) {
            this.appPin = appPin;
            this.accounts = accounts;
        }

        BackupContent() {
            appPin = null;
            accounts = null;
        }
    }

    /**
     * Whole content of the data file. Each copy constructor replaces one half and shares the other
     * half with the source by reference.
     */
    private static class DataContent {

        @Expose
        AppPin appPin = null;

        @Expose
        List<Account> accounts = null;

        DataContent() {

        }

        DataContent(DataContent dataContent, List<Account> accounts) {
            this.appPin = dataContent.appPin;
            this.accounts = accounts;
        }

        DataContent(DataContent dataContent, AppPin appPin) {
            this.accounts = dataContent.accounts;
            this.appPin = appPin;
        }
    }

    /**
     * Requires an existing PIN record; m_content.appPin must be non-null. The live record's
     * enterTime is set in place before copying, so that change stays in memory even if save
     * throws. The copy then gets its own timestamp and the new flag.
     */
    public void setForcePin(boolean forcePin) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, IOException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        m_content.appPin.enterTime = new Date(System.currentTimeMillis());
        AppPin appPin = new AppPin(m_content.appPin);
        appPin.forcePin = forcePin;
        appPin.enterTime = new Date(System.currentTimeMillis());
        DataContent newDataContent  = new DataContent(m_content, appPin);
        save(newDataContent);
        m_content = newDataContent;
    }

    /**
     * Same precondition as setForcePin: a PIN record must exist.
     */
    public boolean getForcePin() {
        return m_content.appPin.forcePin;
    }

    /**
     * Runs on the app thread pool. It loads the keystore key, then reads and decrypts the file, or
     * starts with an empty list when the file is missing. m_lastAccountID becomes the largest
     * stored id; for example, ids 3, 7 and 5 give 7, so the next new account gets 8. Any failure,
     * including decryption, goes to res with a null list and leaves m_content as it was.
     */
    public void initialize(ResHandler<List<Account>> res) {
        App.instance().threadPool().execute(() -> {
            try {
                // Must come before reading, because decrypt needs the private key. When loadKey
                // has to create a new key it deletes the file, so the branch below then starts
                // empty.
                loadKey();

                File path = App.instance().getProfilePath(false);
                if (path == null) {
                    res.handle(null, new Exception("Could not create profile path"));
                    return;
                }

                File file = new File(path, m_accountsFilename);
                final boolean fileExists = file.exists();
                DataContent dataContent;
                if (!fileExists) {
                    dataContent = new DataContent();
                    dataContent.accounts = new ArrayList<>();
                } else {
                    try (FileInputStream ifInput = new FileInputStream(file)) {
                        dataContent = loadFromStream(ifInput);
                    }
                }

                // A PIN record without a device id gets one here in memory only; it reaches the
                // file with the next save.
                if (dataContent.appPin != null) {
                    if (dataContent.appPin.deviceId == null) {
                        final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
                        MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
                        byte[] data = mediaDrm.getPropertyByteArray("deviceUniqueId");
                        dataContent.appPin.deviceId = Arrays.toString(data);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                            mediaDrm.release();
                    }
                }

                m_content = dataContent;
                m_lastAccountID = 0;
                for (Account account : dataContent.accounts) {
                    if (account.id > m_lastAccountID) {
                        m_lastAccountID = account.id;
                    }
                }
                // The callback runs before the LiveData is posted, on the pool thread, which is
                // why postValue rather than setValue is used.
                res.handle(dataContent.accounts, null);
                m_dataAccounts.postValue(dataContent.accounts);
            } catch (Exception e) {
                res.handle(null, e);
            }
        });
    }

    /**
     * Makes sure an RSA master key pair exists under MASTER_KEY_ALIAS in AndroidKeyStore and loads
     * both halves into the fields. Otherwise it reads the stored private key and the public key
     * from the stored certificate, and throws KeyStoreException when either is missing.
     */
    private void loadKey() throws Exception {

        KeyStore keyStore;

        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with a null parameter before any lookup.
        keyStore.load(null);

        if (!keyStore.containsAlias(MASTER_KEY_ALIAS)) {

            KeyPair keyPair = null;

            Date startDate = null;
            Date endDate = null;


            // API 23 and later use KeyGenParameterSpec with PKCS#1 padding and a certificate valid
            // 100 years.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.YEAR, 100);
                endDate = endCalendar.getTime();

                final KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                        MASTER_KEY_ALIAS, KeyProperties.PURPOSE_DECRYPT )
                        .setKeySize(m_rsaKeySize)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setCertificateNotAfter(endDate).build();

                final KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                kpg.initialize(keyGenParameterSpec);
                keyPair = kpg.generateKeyPair();
            } else {
                // Older releases use KeyPairGeneratorSpec, which needs an explicit subject, serial
                // number and validity window; here the window is 1000 years from now.
                Calendar startCalendar = Calendar.getInstance();
                startDate = startCalendar.getTime();

                Calendar endCalendar = Calendar.getInstance();
                endCalendar.add(Calendar.YEAR, 1000);
                endDate = endCalendar.getTime();

                final KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(App.instance())
                        .setAlias(MASTER_KEY_ALIAS)
                        .setKeySize(m_rsaKeySize)
                        .setSubject(new X500Principal( String.format("CN=%s, OU=%s", MASTER_KEY_ALIAS,App.instance().getPackageName())))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(startDate)
                        .setEndDate(endDate).build();

                final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(keyPairGeneratorSpec);
                keyPair = kpg.generateKeyPair();
            }
            m_masterPrivateKey = keyPair.getPrivate();

            m_masterPublicKey = keyPair.getPublic();

            // A new key cannot decrypt the old data file, so drop it
            File path = App.instance().getProfilePath(false);
            if (path == null)
                throw new Exception("Could not create profile path");

            File file = new File(path, m_accountsFilename);
            if (file.exists()) {
                file.delete();
            }
        }

        else {
            // AndroidKeyStore entries have no password, hence null.
            Key key = keyStore.getKey(MASTER_KEY_ALIAS, null);
            if (key != null) {
                m_masterPrivateKey = (PrivateKey) key;
            } else {
                throw new KeyStoreException("KeyStore.getKey returns null");
            }

            Certificate certificate = keyStore.getCertificate(MASTER_KEY_ALIAS);
            if (certificate != null) {
                m_masterPublicKey = certificate.getPublicKey();
                if (m_masterPublicKey == null) {
                    throw new KeyStoreException("Certificate.getPublicKey returns null");
                }
            } else {
                throw new KeyStoreException("KeyStore.getCertificate returns null");
            }
        }
    }

    /**
     * Adds or replaces an account on the caller's thread, working on a copy of the list. With
     * INVALID_ID it looks for a duplicate by login, issuer and type. On a duplicate, UNKNOWN fails
     * with IdenticalAccountException, OVERWRITE gives the new account the old id and slot, and any
     * other choice adds it as a separate account with a fresh id. With a set id it replaces the
     * account with that id in place, or inserts it and raises lastId when needed.
     */
    public void put(Account account, BaseAccount.IdenticalTokensSolution rType, ResHandler<Long> res) {
        try {
            List<Account> accounts = m_content.accounts == null ? new ArrayList<>(): new ArrayList<>(m_content.accounts);
            long lastId = m_lastAccountID;
            int i;
            Account a = null;
            if (account.id == Account.INVALID_ID) {
                for (i = 0; i != accounts.size(); i++) {
                    a = accounts.get(i);
                    boolean found = a.login.equals(account.login) && a.issuer.equals(account.issuer) && a.type.equals(account.type);
                    // For MOBILE accounts where both sides have jas data, the token UID and
                    // address must also match before they count as duplicates.
                    if (found && (a.jas != null && account.jas != null && account.type == BaseAccount.Type.MOBILE))
                        found = account.jas.tokenUID.equals(a.jas.tokenUID) && account.jas.address.equals(a.jas.address);
                    if (found){
                        if(rType == BaseAccount.IdenticalTokensSolution.UNKNOWN){
                            res.handle(null, new IdenticalAccountException("equalsAccounts"));
                            return;
                        }
                        if(rType == BaseAccount.IdenticalTokensSolution.OVERWRITE) {
                            account.id = a.id;
                            accounts.remove(i);
                            accounts.add(i, account);
                        } else {
                            // Clearing a makes the code below treat the account as new, so it is
                            // stored alongside the existing one.
                            a = null;
                        }
                        break;
                    }
                    // a is reset on every non-matching pass, so after the loop it is non-null only
                    // for an overwrite.
                    a = null;
                }
                if (a == null) {
                    account.id = ++lastId;
                    // OTP accounts are inserted right after the last OTP so they stay grouped
                    // ahead of the others. With exactly one account, a lone MOBILE account gets
                    // the new OTP placed before it, and anything else gets it appended. Example:
                    // [OTP, OTP, MOBILE] gives index 2, so the list becomes [OTP, OTP, new,
                    // MOBILE]; an empty list gives index 0.
                    if (account.type == BaseAccount.Type.OTP) {
                        if (accounts.size() == 1) {
                            if (accounts.get(0).type == BaseAccount.Type.MOBILE)
                                accounts.add(0, account);
                            else
                                accounts.add(account);
                        } else accounts.add(getLastOtpId(accounts), account);
                    } else accounts.add(account);
                }
            } else {
                for (i = 0; i != accounts.size(); i++) {
                    a = accounts.get(i);
                    if (a.id != account.id) {
                        a = null;
                        continue;
                    }
                    accounts.remove(i);
                    accounts.add(i, account);
                    break;
                }
                if (a == null) {
                    // An explicit id above the counter moves the counter up, so later new accounts
                    // cannot collide with it.
                    if (account.id > lastId) {
                        lastId = account.id;
                    }
                    if (account.type == BaseAccount.Type.OTP) accounts.add(getLastOtpId(accounts), account);
                    else accounts.add(account);
                }
            }

            // On a replacement, name, date and label are kept from the stored account, so put
            // cannot change them.
            if (a != null) {
                account.name = a.name;
                account.date = a.date;
                account.label = a.label;
            }

            // New accounts get the current time as their date.
            if (account.date == null) {
                account.date = new Date();
            }

            // A missing or automatic label is recomputed from the OTP type, then MOBILE overrides
            // it with PUSH; a custom label is kept. Example: a MOBILE account with an HOTP otp
            // ends up labelled PUSH.
            if (account.label == null
                    || account.label.isEmpty()
                    || account.label.equals("HOTP")
                    || account.label.equals("TOTP")
                    || account.label.equals("PUSH")) {
                if(account.otp != null && account.otp.type == Otp.Type.HOTP) {
                    account.label = "HOTP";
                } else if (account.otp != null && account.otp.type == Otp.Type.TOTP){
                    account.label = "TOTP";
                }
                if(account.type == BaseAccount.Type.MOBILE){
                    account.label = "PUSH";
                }
            }

            // An HOTP account with no date gets the epoch, Date(0).
            if (account.otp  != null && account.otp.type == Otp.Type.HOTP) {
                if (account.otp.h.date == null) {
                    account.otp.h.date = new Date(0);
                }
            }

            // Commits only after save succeeds, then publishes the list and reports the id, which
            // for new accounts is the freshly assigned one.
            DataContent newDataContent;
            newDataContent = new DataContent(m_content, accounts);
            save(newDataContent);
            m_content = newDataContent;
            m_lastAccountID = lastId;
            m_dataAccounts.postValue(accounts);
            res.handle(account.id, null);
        } catch (Exception e) {
            res.handle(null, e);
        }
    }

    /**
     * Returns the index just after the last OTP account, or the list size when there is none.
     * Examples: [MOBILE, OTP, MOBILE] gives 2, [MOBILE] gives 1, and [] gives 0.
     */
    private int getLastOtpId(List<Account> accounts){
        int id = accounts.size();
        for(int i = 0; i<accounts.size(); i++){
            if(accounts.get(i).type == BaseAccount.Type.OTP){
                id = i + 1;
            }
        }
        return id;
    }

    /**
     * The default resolution for duplicates is to overwrite them.
     */
    public void put(Account account, ResHandler<Long> res) {
        put(account, BaseAccount.IdenticalTokensSolution.OVERWRITE, res);
    }

    /**
     * Uses setValue, so it must be called on the main thread. A save failure is thrown before
     * m_content or the LiveData changes.
     */
    public void saveNewPositions(List<Account> accounts) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        DataContent dataContent = new DataContent(m_content, accounts);
        save(dataContent);
        m_content = dataContent;
        m_dataAccounts.setValue(accounts);
    }

    /**
     * Edits m_content.accounts in place rather than a copy, so the swap below is visible in memory
     * before save runs, and the LiveData is not posted. A null list, an unknown id or a non-HOTP
     * account all end as NoSuchElementException passed to res.
     */
    public void setHotpCounter(long accountId, long newCounter, Date date, ResHandler<Void> res) {
        try {
            List<Account> accounts = m_content.accounts;

            if (accounts == null) {
                throw new NoSuchElementException();
            }

            int pos = -1;
            for (int i = 0; i != accounts.size(); i++) {
                Account a = accounts.get(i);
                if (a.id == accountId) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                throw new NoSuchElementException();
            }
            final Account account = accounts.get(pos);
            if (!(account.otp != null && account.otp.type == Otp.Type.HOTP)) {
                throw new NoSuchElementException();
            }

            Account newAccount = new Account(account);
            if (newAccount.otp != null) {
                newAccount.otp.h.counter = newCounter;
                // date must be non-null; it is cloned so later changes to the caller's Date do not
                // reach the stored account.
                newAccount.otp.h.date = new Date(date.getTime());
            }
            accounts.remove(pos);
            accounts.add(pos, newAccount);

            DataContent newDataContent;
            newDataContent = new DataContent(m_content, accounts);
            save(newDataContent);
            m_content = newDataContent;
            res.handle(null, null);
        } catch (Exception e) {
            res.handle(null, e);
        }
    }

    /**
     * Works like setHotpCounter but requires jas data and stores the last live date as given,
     * including null. It also edits the list in place and does not post the LiveData.
     */
    public void setJasTotpLastLiveDate(long accountId, Date last_live_date, ResHandler<Void> res) {
        try {
            List<Account> accounts = m_content.accounts;

            if (accounts == null) {
                throw new NoSuchElementException();
            }

            int pos = -1;
            for (int i = 0; i != accounts.size(); i++) {
                Account a = accounts.get(i);
                if (a.id == accountId) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                throw new NoSuchElementException();
            }

            final Account account = accounts.get(pos);
            if (!(account.jas != null)) {
                throw new NoSuchElementException();
            }

            Account newAccount = new Account(account);
            if (newAccount.jas != null) {
                newAccount.jas.totpLastLiveDate = last_live_date;
            }
            accounts.remove(pos);
            accounts.add(pos, newAccount);

            DataContent newDataContent;
            newDataContent = new DataContent(m_content, accounts);
            save(newDataContent);
            m_content = newDataContent;
            res.handle(null, null);
        } catch (Exception e) {
            res.handle(null, e);
        }
    }


    /**
     * Works on a copy of the list. An unknown id fails with NoSuchElementException and nothing is
     * saved. m_lastAccountID is not lowered.
     */
    public void remove(long accountId, ResHandler<Void> res) {
        try {
            List<Account> accounts = m_content.accounts == null ? new ArrayList<>(): new ArrayList<>(m_content.accounts);
            int pos = -1;
            for (int i = 0; i != accounts.size(); i++) {
                Account a = accounts.get(i);
                if (a.id == accountId) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                throw new NoSuchElementException();
            }
            accounts.remove(pos);

            DataContent newDataContent;
            newDataContent = new DataContent(m_content, accounts);
            save(newDataContent);
            m_content = newDataContent;
            m_dataAccounts.postValue(accounts);
            res.handle(null, null);
        } catch (Exception e) {
            res.handle(null, e);
        }
    }

    public boolean isAppPinSet() {
        return m_content.appPin != null;
    }

    /**
     * Returns 0 when no PIN is set, so 0 also means there is no PIN.
     */
    public int appPinLen() {
        return m_content.appPin != null ? m_content.appPin.pinLen : 0;
    }

    public AppPinInfo appPinInfo() {
        if (m_content.appPin == null) {
            return new AppPinInfo(0, null);
        } else {
            return new AppPinInfo(m_content.appPin.failedCount, m_content.appPin.enterTime);
        }
    }

    /**
     * Derives a 512-bit PBKDF2-HMAC-SHA1 hash from the PIN and a fresh 16-byte random salt with 10
     * iterations. It stores both Base64-encoded together with the PIN length and the current time.
     * The previous record's lockout counters, force flag and device id carry over through the
     * AppPin constructor.
     */
    public void setAppPin(String pin, ResHandler<Void> res) {
        try {

            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[16];
            random.nextBytes(salt);

            KeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, AppPin.keyIterations, AppPin.keyLen);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] hash = factory.generateSecret(spec).getEncoded();

            AppPin appPin = new AppPin(m_content.appPin, pin.length(), Base64.encodeToString(hash, Base64.DEFAULT),
                    Base64.encodeToString(salt, Base64.DEFAULT), new Date(System.currentTimeMillis()));

            DataContent newDataContent = new DataContent(m_content, appPin);
            // With no previous record the device id is still null here. A MediaDrm failure goes to
            // res, and nothing is saved.
            if (newDataContent.appPin.deviceId == null) {
                final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
                MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
                byte[] data = mediaDrm.getPropertyByteArray("deviceUniqueId");
                newDataContent.appPin.deviceId = Arrays.toString(data);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                    mediaDrm.release();
            }

            save(newDataContent);
            m_content = newDataContent;

            res.handle(null, null);

        }  catch (Exception e) {
            res.handle(null, e);
        }
    }

    /**
     * Recomputes the hash with the stored salt and compares the Base64 text. On a match it clears
     * the counters, sets enterTime, saves and reports ok. On a mismatch it increments failedCount,
     * stamps failedTime, saves and reports the count and unlock time. Example: the third wrong
     * entry gives failedCount 3 and an unlock time 30 seconds from now. Only a correct entry
     * resets the counter.
     */
    public void checkPin(String pin, ResHandler<CheckPinResult> res) {
        try {
            if (m_content.appPin == null) {
                throw new Exception("Application password not set");
            }

            byte[] salt = Base64.decode(m_content.appPin.pinSalt, Base64.DEFAULT);

            KeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, AppPin.keyIterations, AppPin.keyLen);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            byte[] hash = factory.generateSecret(spec).getEncoded();
            // Both sides use Base64.DEFAULT, so the compared strings match in line breaks as well
            // as bytes.
            if (Base64.encodeToString(hash, Base64.DEFAULT).equals(m_content.appPin.pinHash)) {
                AppPin appPin = new AppPin(m_content.appPin);
                appPin.enterTime = new Date(System.currentTimeMillis());
                appPin.failedTime = null;
                appPin.failedCount = 0;

                DataContent newDataContent = new DataContent(m_content, appPin);
                save(newDataContent);
                m_content = newDataContent;

                res.handle(new CheckPinResult(), null);
            } else {
                AppPin appPin = new AppPin(m_content.appPin);
                appPin.failedTime = new Date();
                appPin.failedCount = m_content.appPin.failedCount + 1;
                DataContent newDataContent = new DataContent(m_content, appPin);
                save(newDataContent);
                m_content = newDataContent;

                res.handle(new CheckPinResult(appPin.failedCount, appPin.makeUnlockTime(), m_content.appPin.enterTime), null);
            }
        } catch (Exception e) {
            res.handle(null, e);
        }
    }

    /**
     * Reads the whole file at once, with available() taken as its length; a short read throws
     * IOException. An empty file gives empty content. After decrypt and the JSON parse, a null
     * content or list becomes empty. A PIN record missing its hash or salt is dropped, so
     * isAppPinSet reports false.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private DataContent loadFromStream(FileInputStream ifStream)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        DataContent dataContent;
        int inLength = ifStream.available();
        if (inLength == 0) {
            dataContent = new DataContent();
            dataContent.accounts = new ArrayList<>();
        } else {
            byte[] data = new byte[inLength];
            if (ifStream.read(data) != inLength) {
                throw new IOException();
            }

            byte[] bytes;
            bytes = m_encrypt ? decrypt(data) : data;

            String json = new String(bytes, StandardCharset.UTF_8);
            dataContent = m_gson.fromJson(json, DataContent.class);
            if (dataContent == null) {
                dataContent = new DataContent();
            }
            if (dataContent.accounts == null) {
                dataContent.accounts = new ArrayList<>();
            }
            if (dataContent.appPin != null) {
                if (dataContent.appPin.pinHash == null || dataContent.appPin.pinSalt == null) {
                    dataContent.appPin = null;
                }
            }
        }
        return dataContent;
    }

    /**
     * Serializes the whole content and encrypts it with a fresh AES key on every call, then
     * overwrites the file in one write. Any failure propagates before the caller replaces
     * m_content.
     */
    private void save(DataContent dataContent) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        File path = App.instance().getProfilePath(true);
        File file = new File(path, m_accountsFilename);
        String json = m_gson.toJson(dataContent);
        byte[] bytes;
        byte[] jsonBytes = json.getBytes(StandardCharset.UTF_8);
        bytes = m_encrypt ? encrypt(jsonBytes) : jsonBytes;
        try (FileOutputStream ofStream = new FileOutputStream(file, false)) {
            ofStream.write(bytes);
        }
    }

    /**
     * Runs on the thread pool and picks the format from version. sP is a short-PIN backup whose
     * last dot-separated part is a PBKDF2 salt, fL is a JWE keyed directly by the PIN, and
     * anything else is keyed by the PIN joined with this device's id text. sP and fL require the
     * backup's device id to equal this device's, else JOSEException "DRM FAILED". The default path
     * instead stamps this device's id onto the restored record.
     */
    public void uploadFromBackup(String encryptedBackup, String version, String pin, ResHandler<Void> res){
        App.instance().threadPool().execute(() -> {
            try {
                BackupContent backupContent;
                // A null backup restores no accounts and a null PIN record; the merge below then
                // clears the PIN.
                if(encryptedBackup == null){
                    backupContent = new BackupContent();
                    backupContent.accounts = new ArrayList<>();
                } else {
                    final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
                    MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
                    switch (version){
                        case "sP":
                            // Splits off the salt. Example: "a.b.c.d.e.s" gives salt "s" and the
                            // five-part compact JWE "a.b.c.d.e".
                            ArrayList<String> encrypted = new ArrayList<>(Arrays.asList(encryptedBackup.split("\\.")));
                            String enc_salt = encrypted.get(encrypted.size() - 1);
                            encrypted.remove(encrypted.size()-1);
                            String jweEncrypted = String.join(".", encrypted);
                            byte[] salt = Base64.decode(enc_salt, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                            KeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, AppPin.keyIterations, AppPin.keyLen);
                            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

                            // Mirrors backup. The Base64.DEFAULT text of the derived hash is the
                            // passphrase for backupDecrypt, so any difference in encoding changes
                            // the SHA-256 key.
                            byte[] hash = factory.generateSecret(spec).getEncoded();
                            backupContent = backupDecrypt(Base64.encodeToString(hash, Base64.DEFAULT), jweEncrypted);
                            if (backupContent.appPin == null || !Arrays.toString(mediaDrm.getPropertyByteArray("deviceUniqueId")).equals(backupContent.appPin.deviceId))
                                throw new JOSEException("DRM FAILED");
                            break;
                        case "fL":
                            backupContent = backupDecrypt(pin, encryptedBackup);
                            if (backupContent.appPin == null || !Arrays.toString(mediaDrm.getPropertyByteArray("deviceUniqueId")).equals(backupContent.appPin.deviceId))
                                throw new JOSEException("DRM FAILED");
                            break;
                        default:
                            backupContent = backupDecrypt( pin + Arrays.toString(mediaDrm.getPropertyByteArray("deviceUniqueId")), encryptedBackup);
                            backupContent.appPin.deviceId = Arrays.toString(mediaDrm.getPropertyByteArray("deviceUniqueId"));
                            break;
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                        mediaDrm.release();
                }

                // Into an empty store, backup accounts get ids 1 to n in order. Otherwise existing
                // accounts are kept, and each backup account gets the next id unless it matches
                // one of them. Accounts with jas data are compared with secureEquals and others
                // with insecureEquals. Example: with ids up to 5 and two unmatched backup
                // accounts, they get 6 and 7.
                List<Account> result = new ArrayList<>();
                if (m_content.accounts.isEmpty()) {
                    m_lastAccountID = 0;
                    for (BaseAccount baseAccount : backupContent.accounts) {
                        Account restorAcc = new Account(baseAccount);
                        m_lastAccountID++;
                        restorAcc.id = m_lastAccountID;
                        result.add(restorAcc);
                    }
                }else{
                    result.addAll(m_content.accounts);
                    for (BaseAccount baseAccount : backupContent.accounts) {
                        Account acc = new Account(baseAccount);
                        boolean found = false;
                        if(acc.jas != null){
                            for(Account accContent : m_content.accounts){
                                found = acc.secureEquals(accContent);
                                if(found)
                                    break;
                            }
                        } else {
                            for(Account accContent : m_content.accounts){
                                found = acc.insecureEquals(accContent);
                                if(found)
                                    break;
                            }
                        }
                        if (!found) {
                            m_lastAccountID++;
                            acc.id = m_lastAccountID;
                            result.add(acc);
                        }
                    }
                }
                // m_content is changed in place before save, and the restored PIN record replaces
                // the current one.
                m_content.accounts = result;
                m_content.appPin = backupContent.appPin;
                m_dataAccounts.postValue(result);
                save(m_content);
                res.handle(null, null);
            } catch (Exception e) {
                res.handle(null, e);
            }
        });
    }

    public BackupContent backupDecrypt(String pin, String encryptedBackup) throws ParseException, NoSuchAlgorithmException, JOSEException {
        MessageDigest _sha = MessageDigest.getInstance("SHA-256");
        byte[] mPinHash = _sha.digest((pin).getBytes(StandardCharset.UTF_8));
        if(encryptedBackup.length() == 0){
            BackupContent backupContent = new BackupContent();
            backupContent.accounts = new ArrayList<>();
            return backupContent;
        }
        String decryptedString;
        JWEObject jweObject = JWEObject.parse(encryptedBackup);
        JWEDecrypter decrypter = new DirectDecrypter(mPinHash);
        jweObject.decrypt(decrypter);
        Payload accountPayload = jweObject.getPayload();
        decryptedString = accountPayload.toString();
        return m_gson.fromJson(decryptedString , BackupContent.class);
    }

    /**
     * A PIN whose length is not 4 is used directly as the passphrase, with prefix "fL.". A
     * 4-character PIN first goes through PBKDF2 with a fresh salt, gets prefix "sP." and has the
     * salt appended after a final dot, giving sP.<five-part JWE>.<salt>. The result is stored in
     * the EXIF UserComment of a freshly copied image. backupPin is cleared only on success.
     */
    public void backup(String pin, ResHandler<Void> res) {
        try {
            String encrypted;
            if(pin.length() != 4) {
                encrypted = "fL." + backupEncrypt(pin);
            } else {
                SecureRandom random = new SecureRandom();
                byte[] salt = new byte[16];
                random.nextBytes(salt);
                // The salt uses URL-safe Base64 without padding or wrapping, so it cannot contain
                // a dot and the restore path can split it off as the last part.
                String strSalt = "."+Base64.encodeToString(salt, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                KeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, AppPin.keyIterations, AppPin.keyLen);
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

                byte[] hash = factory.generateSecret(spec).getEncoded();
                encrypted = "sP." + backupEncrypt(Base64.encodeToString(hash, Base64.DEFAULT)) + strSalt;
            }
            // The returned path is checked for existence because a failed MediaStore insert still
            // yields a File object.
            File backup = addImageToGallery(R.raw.a2fa_bkp, App.instance().backupStore().getBackupName());
            if(!backup.exists()){
                res.handle(null,new ru.valvaria.a2fa.tools.Error(App.instance().getString(R.string.errorLoadData)));
                return;
            }
            ExifInterface exif = new ExifInterface(backup);
            exif.setAttribute("UserComment", encrypted);
            exif.saveAttributes();
            setBackupPin(null);
            res.handle(null, null);
        } catch (Exception e) {
            res.handle(null, e);
        }
    }

    /**
     * Inserts a JPEG entry under a Pictures subfolder in MediaStore, copies the raw resource into
     * it in 1 KB chunks and asks the media scanner to index it. It returns a path built from the
     * same folder and name whether or not the insert worked. RELATIVE_PATH is a MediaStore column
     * from API 29.
     */
    public File addImageToGallery(int image, String filename) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Aladdin Recovery");
        Uri uri = App.instance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (InputStream in = App.instance().getResources().openRawResource(image);
                 OutputStream out = App.instance().getContentResolver().openOutputStream(uri)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    if (out != null) {
                        out.write(buf, 0, len);
                    }
                }
            }
            MediaScannerConnection.scanFile(App.instance(), new String[]{uri.toString()}, null, null);
        }
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Aladdin Recovery", filename);
    }

    /**
     * Serializes baseAccounts() to JSON and encrypts it as a compact JWE with alg dir, enc
     * A128CBC-HS256 and the SHA-256 of the passphrase as the key. backupDecrypt with the same
     * passphrase reverses it.
     */
    private String backupEncrypt(String pin) throws NoSuchAlgorithmException, JOSEException {
        MessageDigest _sha = MessageDigest.getInstance("SHA-256");
        byte[] mPinHash = _sha.digest(pin.getBytes(StandardCharset.UTF_8));

        JWEHeader header = new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256);

        Payload payload = new Payload(m_gson.toJson(baseAccounts()));

        JWEObject jweObject = new JWEObject(header,payload);
        JWEEncrypter encrypter = new DirectEncrypter(mPinHash);
        jweObject.encrypt(encrypter);
        return jweObject.serialize();
    }

    /**
     * Hybrid encryption. A new random AES-128 key encrypts the data in CBC mode, and the RSA
     * public key wraps that AES key. Output layout: 256-byte wrapped key, then the 16-byte IV,
     * then the ciphertext. Example: 100 bytes of JSON pad to 112, giving 256 + 16 + 112 = 384
     * bytes.
     */
    private byte[] encrypt(byte[] data) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        // Generate a 128-bit  AES key to wrap
        KeyGenerator aesKeyGenerator = KeyGenerator.getInstance("AES");
        aesKeyGenerator.init(128);
        SecretKey aesKey = aesKeyGenerator.generateKey();

        // Wrap the already generated 128-bit AES key with the RSA public key
        Cipher rsaForKeyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaForKeyCipher.init(Cipher.ENCRYPT_MODE, m_masterPublicKey);
        byte[] aesKeyEncrypted = rsaForKeyCipher.doFinal(aesKey.getEncoded());

        byte[] iv = new byte[16];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);

        // Layout: wrapped AES key, then IV, then AES ciphertext
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(aesKeyEncrypted);
        bos.write(iv);
        // Closing the cipher stream writes the final padded block; without close the last block
        // would be missing.
        CipherOutputStream cos = new CipherOutputStream(bos, aesCipher);
        cos.write(data);
        cos.close();

        return bos.toByteArray();
    }

    /**
     * Reverses encrypt. The first 256 bytes are unwrapped with the RSA private key, the next 16
     * bytes are the IV, and the rest is AES-CBC ciphertext.
     */
    private byte[] decrypt(byte[] data)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {

        // 256 + 16 = 272 bytes. Shorter input cannot hold a wrapped key and an IV and is rejected
        // before any cipher work.
        final int holisticCryptoKeyLengthBytes = (m_rsaKeySize / 8) + (128 / 8);
        if (data.length < holisticCryptoKeyLengthBytes) {
            throw new IllegalBlockSizeException(String.format("Input data length less %d bytes", holisticCryptoKeyLengthBytes));
        }

        // decrypt the AES key with RSA decrypt
        Cipher rsaForKeyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaForKeyCipher.init(Cipher.DECRYPT_MODE, m_masterPrivateKey);
        byte[] aesKeyDecrypted = rsaForKeyCipher.doFinal(data, 0, m_rsaKeySize / 8);

        // Get iv bytes from data
        IvParameterSpec ivSpec = new IvParameterSpec(data, m_rsaKeySize / 8, 128 / 8);

        // decrypt the rest of data with AES-128 using iv
        SecretKeySpec aesKey = new SecretKeySpec(aesKeyDecrypted, 0, aesKeyDecrypted.length, "AES");
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
        // Padding is checked here, so a wrong key or corrupted data surfaces as
        // BadPaddingException.
        return aesCipher.doFinal(data, holisticCryptoKeyLengthBytes, data.length - holisticCryptoKeyLengthBytes);
    }
}
