/*
 * Locks the app while it is in the background and protects unlocking with a keystore AES key bound
 * to strong biometrics. Activity lifecycle callbacks count the started activities. When the count
 * drops to zero the app is marked locked, and when the first activity starts again
 * `UnlockAppActivity` is launched. The biometric half creates, checks and deletes that key. It
 * then runs `BiometricPrompt` with a cipher from the key and reports `true`, `false` or an error
 * through `ResHandler`. A success only counts once the authenticated cipher actually encrypts
 * data.
 */
package ru.valvaria.a2fa.AppLock;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
import static androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
import static androidx.biometric.BiometricPrompt.ERROR_CANCELED;
import static androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON;
import static androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.QrScanActivity;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.Error;

public class AppLock {
    /**
     * `Enabled` means the stored key still opens a cipher. `SystemChanged` means the key was
     * invalidated, which a new biometric enrollment causes because the key is built with
     * `setInvalidatedByBiometricEnrollment(true)`. `Disabled` covers every other case.
     */
    public enum BiometricState {
        Enabled,
        Disabled,
        SystemChanged
    }

    private boolean m_enabled = false;
    /**
     * Set when the last tracked activity stops or the unlock screen is launched. Cleared by
     * `enable()`, by `disable()`, or when an activity starts without needing an unlock.
     */
    private boolean m_locked  = false;

    /**
     * Used as a set keyed by `activity.hashCode()` (the value is always `true`). Its size is the
     * number of started activities, not counting the unlock screen.
     */
    private final HashMap<Integer,Boolean> m_startedActivities = new HashMap<>();

    /**
     * Held from creation to destruction of the unlock screen, so `needUnlock` can ask whether that
     * screen already succeeded.
     */
    private UnlockAppActivity m_unlockAppActivity = null;

    /**
     * Bit flags combined with `|` into the `flags` argument of `showBiometricPrompt`.
     */
    public static final int PROMPT_SHOW_ERROR = 1;
    public static final int PROMPT_SETUP_BIOMETRIC = 2;

    BiometricManager m_biometricManager = null;
    KeyStore m_keyStore;
    private static final String BIOMETRIC_KEY_ALIAS = "BiometricKey";

    /**
     * Cached result of `containsAlias`, refreshed by the constructor, `createPromptCipher` and
     * `clearPromptCipher`. All key operations check it first.
     */
    boolean m_biometricKeyExists = false;

    /**
     * Requires `App.instance()` to be ready. Any failure here leaves `m_keyStore` null, and then
     * the create, get and clear key methods all do nothing.
     */
    public AppLock()
    {
        try {
            m_biometricManager = BiometricManager.from(App.instance().getApplicationContext());
            m_keyStore = KeyStore.getInstance("AndroidKeyStore");
            m_keyStore.load(null);
            m_biometricKeyExists = m_keyStore.containsAlias(BIOMETRIC_KEY_ALIAS);
        } catch (Exception ignore) {
            m_keyStore = null;
        }
    }

    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() { return m_activityLifecycleCallbacks; }

    /**
     * Resets the lock state. The unlock screen appears right away only if `showPin` is set and
     * some activity is started; otherwise the next `onActivityStarted` decides through
     * `needUnlock`.
     */
    public void enable(boolean showPin, boolean showBiometric, boolean backupPin, String heading) {
        m_enabled = true;
        m_locked = false;
        if (showPin && !m_startedActivities.isEmpty())
            showUnlockActivity(showBiometric, backupPin, heading);
    }
    /**
     * The shorter overloads fill in defaults: the `inputPin` heading, `backupPin` false, and
     * `showBiometric` true.
     */
    public void enable(boolean showPin, boolean showBiometric, boolean backupPin) { enable(showPin, showBiometric, backupPin, App.instance().getString(R.string.inputPin)); }
    public void enable(boolean showPin, boolean showBiometric, String heading) { enable(showPin, showBiometric, false, heading); }
    public void enable(boolean showPin, boolean showBiometric) { enable(showPin, showBiometric, false); }
    public void enable(boolean showPin) { enable(showPin, true); }

    public void disable() {
        m_enabled = false;
        m_locked = false;
    }

    /**
     * A disabled lock reports false here, not true.
     */
    public boolean isUnlocked() {
        return m_enabled && !m_locked;
    }

    /**
     * These callbacks only take effect once they are registered with the `Application` through
     * `getActivityLifecycleCallbacks()`.
     */
    private final Application.ActivityLifecycleCallbacks m_activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            if (activity instanceof UnlockAppActivity) {
                m_unlockAppActivity = (UnlockAppActivity) activity;
            }
        }

        @Override public void onActivityStarted(@NonNull Activity activity) {
            if (activity instanceof  UnlockAppActivity)
                return;

            // The activity is recorded before `needUnlock` runs, so a count of 1 means it is the
            // only started activity. A count above 1 means the app never went to the background.
            m_startedActivities.put(activity.hashCode(), true);

            if (needUnlock(activity))
                showUnlockActivity(true, false, App.instance().getString(R.string.inputPin));
            else if (m_enabled)
                m_locked = false;
        }

        @Override public void onActivityStopped(@NonNull Activity activity) {
            if (activity instanceof UnlockAppActivity) {
                return;
            }

            m_startedActivities.remove(activity.hashCode());

            // Example: A starts (count 1), B starts (2), A stops (1), B stops (0). After the last
            // stop the app is locked.
            if (m_enabled && m_startedActivities.isEmpty()) {
                m_locked = true;
            }
        }

        @Override public void onActivityDestroyed(@NonNull Activity activity) {
            // The reference is cleared before the type check, so a destroyed unlock screen is no
            // longer asked whether it is unlocked.
            if (activity == m_unlockAppActivity)
                m_unlockAppActivity = null;

            if (activity instanceof  UnlockAppActivity)
                return;
            m_startedActivities.remove(activity.hashCode());
        }

        @Override public void onActivityResumed(@NonNull Activity activity) {}
        @Override public void onActivityPaused(@NonNull Activity activity) {}
        @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
    };

    /**
     * Example: with the lock enabled, the app returns from the background and activity A starts
     * alone (count 1). No unlock screen exists, so this returns true. A recreated `QrScanActivity`
     * is let through.
     */
    private boolean needUnlock(Activity activity) {
        if (!m_enabled)
            return false;
        if (activity instanceof UnlockAppActivity)
            return false;
        if (m_startedActivities.size() > 1)
            return false;
        if (App.instance().isRecreate() && activity instanceof QrScanActivity)
            return false;
        // True when no unlock screen exists, or when the existing one has not reported success.
        return m_unlockAppActivity == null || !m_unlockAppActivity.isUnlocked();
    }

    private void showUnlockActivity(boolean showBiometric, boolean backupPin, String heading) {
        // Marked locked before the screen launches, so `isUnlocked()` is false until the unlock
        // succeeds.
        m_locked = true;
        Intent intent = new Intent(App.instance().getApplicationContext(), UnlockAppActivity.class);
        // `FLAG_ACTIVITY_NEW_TASK` is needed because the activity is started from the application
        // context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The options travel under these exact extra keys, so the receiving activity must read the
        // same strings.
        intent.putExtra("Show biometric", showBiometric);
        intent.putExtra("Backup pin", backupPin);
        intent.putExtra("Heading", heading);
        App.instance().startActivity(intent);
    }

    public boolean isBiometricAvailable()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;
        return m_biometricManager.canAuthenticate(BIOMETRIC_STRONG) == BIOMETRIC_SUCCESS;
    }

    /**
     * Returns the raw `BiometricManager` code. Below API 24 it reports no hardware, so callers can
     * handle every version the same way.
     */
    public int getCanAuthenticate()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return BIOMETRIC_ERROR_NO_HARDWARE;
        return m_biometricManager.canAuthenticate(BIOMETRIC_STRONG);
    }

    public BiometricState isBiometricEnabled()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return BiometricState.Disabled;
        // A SystemChanged result keeps the key. A null cipher without an exception falls through
        // to `clearPromptCipher`, which deletes any stored key.
        if (!m_biometricKeyExists || !isBiometricAvailable())
            return BiometricState.Disabled;
        try {
            Cipher cipher = getPromptCipher();
            if (cipher != null)
                return BiometricState.Enabled;
        } catch (Exception ex) {
            if (ex instanceof KeyPermanentlyInvalidatedException) {
                return BiometricState.SystemChanged;
            }
            return BiometricState.Disabled;
        }
        clearPromptCipher();
        return BiometricState.Disabled;
    }

    /**
     * Throws when `createPromptCipher` returns null, which happens below API 24 or without a
     * keystore. Key generation errors propagate to the caller.
     */
    public void enableBiometricPrompt() throws Exception
    {
        Cipher cipher = createPromptCipher();
        if (cipher == null)
            throw new Exception("Failed to initialize crypto cipher");
    }

    public void disableBiometricPrompt()
    {
        clearPromptCipher();
    }

    /**
     * Deletes any old key first, so each setup replaces the key rather than reusing it. The new
     * key needs user authentication, which is why the returned encrypt cipher only becomes usable
     * through an authenticated `CryptoObject`.
     */
    private Cipher createPromptCipher() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeyException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return null;
        if (m_keyStore == null)
            return null;

        clearPromptCipher();

        KeyGenParameterSpec spec = new KeyGenParameterSpec
                .Builder(BIOMETRIC_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build();

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(spec);
        SecretKey key = generator.generateKey();
        m_biometricKeyExists = true;

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    /**
     * Loads the existing key and returns null when none is recorded. `cipher.init` throws
     * `KeyPermanentlyInvalidatedException` after biometric enrollment changes.
     */
    private Cipher getPromptCipher() throws KeyStoreException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnrecoverableKeyException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return null;
        if (m_keyStore == null)
            return null;
        if (!m_biometricKeyExists)
            return null;

        SecretKey key = (SecretKey)m_keyStore.getKey(BIOMETRIC_KEY_ALIAS, null);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    /**
     * Re-reads `containsAlias` after deleting, so the flag matches the store. If deletion fails,
     * it queries once more and falls back to false.
     */
    private void clearPromptCipher()
    {
        if (m_keyStore == null)
            return;
        if (!m_biometricKeyExists)
            return;
        try {
            m_keyStore.deleteEntry(BIOMETRIC_KEY_ALIAS);
            m_biometricKeyExists = m_keyStore.containsAlias(BIOMETRIC_KEY_ALIAS);
        } catch (Exception ignore) {
            try {
                m_biometricKeyExists = m_keyStore.containsAlias(BIOMETRIC_KEY_ALIAS);
            } catch (Exception ignore2) {
                m_biometricKeyExists = false;
            }
        }
    }

    public void showBiometricPrompt(FragmentActivity host, String title, String subTitle, String negativeBtnTitle, final int flags, final ResHandler<Boolean> res)
    {
        showBiometricPromptT(host, title, subTitle, negativeBtnTitle, flags, res);
    }

    /**
     * Results: `(false, null)` for a prompt error or cancel, `(null, ex)` for a failure, and
     * `(true, null)` for a verified success. The generic host type lets a `FragmentActivity` or a
     * `Fragment` through.
     */
    private <T> void showBiometricPromptT(T host, String title, String subTitle, String negativeBtnTitle, final int flags, final ResHandler<Boolean> res)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            res.handle(false, null);
            return;
        }
        Cipher cipher = null;
        if ((flags & PROMPT_SETUP_BIOMETRIC) != 0)
        {
            try {
                cipher = createPromptCipher();
            } catch (Exception e) {
                if ((flags&PROMPT_SHOW_ERROR) != 0)
                    Error.showToast(e);
                res.handle(null, e);
                return;
            }
        }
        else
        {
            try {
                cipher = getPromptCipher();
            } catch (Exception ex) {
                // An invalidated key is reported without a toast, even with `PROMPT_SHOW_ERROR`.
                // Any other load exception is swallowed and ends in the null-cipher branch below.
                if (ex instanceof KeyPermanentlyInvalidatedException) {
                    res.handle(null, ex);
                    return;
                }
            }
        }
        if (cipher == null)
        {
            Exception e = new Exception("Failed to initialize crypto cipher");
            if ((flags & PROMPT_SHOW_ERROR) != 0)
                Error.showToast(e);
            res.handle(null, e);
            return;
        }

        // Because device credentials are not allowed, `BiometricPrompt` requires the negative
        // button text, and `build()` throws if it is empty.
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setNegativeButtonText(negativeBtnTitle);
        if (subTitle != null)
            builder.setSubtitle(subTitle);
        BiometricPrompt.PromptInfo promptInfo = builder.build();

        // Callbacks run on the main thread, so `res` handlers may touch the UI.
        Executor executor = App.instance().threadPool().mainThreadExecutor();

        BiometricPrompt biometricPrompt = null;
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // During setup, any prompt error deletes the freshly created key, so a cancelled
                // setup leaves biometrics disabled.
                if ((flags&PROMPT_SETUP_BIOMETRIC) != 0)
                    disableBiometricPrompt();
                if ((flags&PROMPT_SHOW_ERROR) != 0) {
                    // The negative button and cancellations produce no toast, but still report
                    // `false`.
                    if (errorCode != ERROR_NEGATIVE_BUTTON
                            && errorCode != ERROR_CANCELED
                            && errorCode != ERROR_USER_CANCELED)
                        Error.showToast(new Exception(errString.toString()));
                }
                res.handle(false, null);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                try {
                    BiometricPrompt.CryptoObject co = result.getCryptoObject();
                    if (co == null)
                        throw new Exception("Crypto-object absent");
                    Cipher c = co.getCipher();
                    if (c == null)
                        throw new Exception("Cipher absent");
                    // Encrypting three bytes with the authenticated cipher proves the key was
                    // really unlocked. The output is discarded.
                    c.doFinal(new byte[]{1,2,3});
                } catch (Exception ex) {
                    if ((PROMPT_SHOW_ERROR&flags) != 0)
                        Error.showToast(ex);
                    res.handle(null, ex);
                    return;
                }
                res.handle(true, null);
            }

            // A non-matching attempt reports nothing. The prompt stays open for another try.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };

        if (FragmentActivity.class.isAssignableFrom(host.getClass()))
            biometricPrompt =  new BiometricPrompt((FragmentActivity)host, executor, callback);
        else if (Fragment.class.isAssignableFrom(host.getClass()))
            biometricPrompt = new BiometricPrompt((Fragment)host, executor, callback);
        else
        {
            Exception e = new Exception("showBiometricPromptT: unknown object type");
            if ((flags & PROMPT_SHOW_ERROR) != 0)
                Error.showToast(e);
            res.handle(null, e);
            return;
        }

        // Binding the cipher through a `CryptoObject` makes a successful authentication unlock
        // that key for use.
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
    }

}
