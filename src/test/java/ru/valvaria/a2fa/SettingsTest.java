/*
 * Checks the settings screen reached from MainActivity. It covers back navigation and the refused
 * backup with no accounts, biometric unlock turned on and off together with the PIN-on-entry
 * switch, and the PIN change that asks for the current PIN and then the new one twice. Opening
 * settings, relaunching and reading strings and views all come from AppLockTest's static helpers.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvaria.a2fa.AppLockTest.biometricKeyExists;
import static ru.valvaria.a2fa.AppLockTest.openSettings;
import static ru.valvaria.a2fa.AppLockTest.relaunch;
import static ru.valvaria.a2fa.AppLockTest.string;
import static ru.valvaria.a2fa.AppLockTest.text;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.valvaria.a2fa.AppLock.AppLock;
import ru.valvaria.a2fa.AppLock.SetAppPinActivity;
import ru.valvaria.a2fa.AppLock.UnlockAppActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void backReturnsToTheAccountListAndABackupWithoutAccountsIsRefused() {
        AppHost host = new AppHost();
        host.startWithNewPin("2580");
        openSettings(host);
        assertEquals(R.id.settingsFragment, destination(host));

        // With no accounts, the backup row shows the tokens_not_present toast and leaves
        // MainActivity on top.
        host.top().findViewById(R.id.create_backup_linearLayout).performClick();
        host.settle();
        assertEquals(string(R.string.tokens_not_present), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof MainActivity);

        // Back from settings returns to the account list inside the same activity.
        host.pressBack();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(R.id.fragmentAccountList, destination(host));
    }

    @Test
    public void biometricsFromSettingsUnlockByFingerprintAndDisablingDeletesTheKey() throws Exception {
        AppHost host = new AppHost();
        host.startWithNewPin("2580");
        openSettings(host);

        host.top().findViewById(R.id.biometric_linearLayout).performClick();
        // Completing the system prompt is what creates the biometric key.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.settle();
        assertTrue(biometricKeyExists());
        assertTrue(((CompoundButton) host.top().findViewById(R.id.biometric_switch)).isChecked());
        // The PIN-on-entry row is visible once biometrics are on.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.entry_pin_linearLayout).getVisibility());

        // PIN on entry: on by default, switched off and kept
        assertTrue(App.instance().accountsLiveData().getForcePin());
        host.top().findViewById(R.id.entry_pin_linearLayout).performClick();
        host.settle();
        // One click turns the flag off, and it must survive the relaunch below.
        assertFalse(App.instance().accountsLiveData().getForcePin());

        relaunch(host);
        assertTrue(host.top() instanceof UnlockAppActivity);
        // where the host makes RootBeer see a rooted device, the prompt follows the root notice
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // With the entry PIN off, the relaunched lock screen offers the fingerprint prompt, and
        // passing the prompt alone unlocks the app.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(App.instance().appLock().isUnlocked());

        openSettings(host);
        // Settings still show the entry PIN switch off after the fingerprint unlock.
        assertFalse(((CompoundButton) host.top().findViewById(R.id.entry_pin_switch)).isChecked());
        // A second click on the biometric row turns biometrics off and deletes the key.
        host.top().findViewById(R.id.biometric_linearLayout).performClick();
        host.settle();
        assertFalse(biometricKeyExists());
        assertEquals(AppLock.BiometricState.Disabled, App.instance().appLock().isBiometricEnabled());
        // Turning biometrics off leaves the PIN-on-entry flag as it was.
        assertFalse(App.instance().accountsLiveData().getForcePin());
    }

    @Test
    public void changePinFromSettingsAsksTheCurrentPinThenTheNewOneTwice() {
        AppHost host = new AppHost();
        host.startWithNewPin("2580");
        openSettings(host);

        host.top().findViewById(R.id.pin_code_linearLayout).performClick();
        host.settle();
        // Changing the PIN first goes through UnlockAppActivity, with its text asking for the
        // current PIN.
        assertTrue(host.top() instanceof UnlockAppActivity);
        assertEquals(string(R.string.inputCurrentPin), text(R.id.middle_pin_textView, host));
        host.typePin("2580");
        assertTrue(host.top() instanceof SetAppPinActivity);
        // The new PIN is typed twice on SetAppPinActivity, and matching entries return to
        // MainActivity.
        host.typePin("1397");
        host.typePin("1397");
        assertTrue(host.top() instanceof MainActivity);

        relaunch(host);
        // After the relaunch the old PIN is refused and the lock screen stays on top.
        host.typePin("2580");
        assertTrue(host.top() instanceof UnlockAppActivity);
        host.typePin("1397");
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(App.instance().appLock().isUnlocked());
    }

    private static int destination(AppHost host) {
        // The id of the nav graph destination on show in the top activity's nav host.
        return Navigation.findNavController(host.top(), R.id.nav_host_fragment).getCurrentDestination().getId();
    }
}
