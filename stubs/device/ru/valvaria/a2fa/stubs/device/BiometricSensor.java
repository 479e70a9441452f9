// Stand-in for the device's biometric sensor (not the real one, which is hardware and absent under
// Robolectric): Robolectric's BiometricPrompt shadow, driven as before by
// ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() and its siblings, with the one
// thing a device does that the shadow leaves out: a successful authentication hands back the
// CryptoObject that authenticate() was given (the shadow's result carries none).
package ru.valvaria.a2fa.stubs.device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executor;

@Implements(value = BiometricPrompt.class, minSdk = 30)
public class BiometricSensor extends ShadowBiometricPrompt {
    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthenticationHelp(helpCode, helpString);
            }

            @Override public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }

            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // AuthenticationResult has no public constructor, so it is built by reflection
                // from the CryptoObject given to authenticate and the shadow's authentication
                // type.
                callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                        ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                        ClassParameter.from(int.class, result.getAuthenticationType())));
            }
        });
    }
}
