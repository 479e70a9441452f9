/*
 * Robolectric scenarios for the app's PIN and biometric lock, each driven through an AppHost that
 * launches the app, types PINs, answers permission requests and dialogs, and moves the app between
 * background and foreground. A first start sets the PIN with two entries. Later starts go through
 * relaunch, so the lock puts UnlockAppActivity on top. Results are read back from the top
 * activity's views, the latest toast or dialog, and the AccountsLiveData and AppLock of
 * App.instance(). The static helpers at the end read those views, toasts, dialogs and the Android
 * keystore, and the scenarios share them.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.time.Duration;

import ru.valvaria.a2fa.AppLock.AppLock;
import ru.valvaria.a2fa.AppLock.RootNotifyFragmentDialog;
import ru.valvaria.a2fa.AppLock.SetAppPinActivity;
import ru.valvaria.a2fa.AppLock.UnlockAppActivity;
import ru.valvaria.a2fa.stubs.device.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    @Test
    public void firstStartAsksPinTwiceStartsOverOnMismatchAndOffersBiometricsAfterSaving() {
        AppHost host = new AppHost();
        host.launch();
        // the account file's key is made on a background thread first
        host.settleUntil(() -> host.top() instanceof SetAppPinActivity);
        // The PIN screen asks for a permission on this first start, and it is granted before the
        // keypad is used.
        host.answerPermissions(true);

        host.typePin("1234");
        // The second entry differs from the first, so the mismatch error toast shows and nothing
        // is saved, which keeps isAppPinSet false.
        host.typePin("4321");
        assertEquals(string(R.string.errorAppPinConfirmNotEqual), errorToastText());
        assertFalse(App.instance().accountsLiveData().isAppPinSet());

        // the mismatch started over: two entries again
        host.typePin("2580");
        host.typePin("2580");
        assertTrue(App.instance().accountsLiveData().isAppPinSet());
        // Once the PIN is saved, the app asks whether to enable biometrics, and BUTTON_POSITIVE
        // answers yes.
        assertEquals(string(R.string.questionEnableBiometric), dialogMessage(ShadowDialog.getLatestDialog()));
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // "yes" asks for the fingerprint, which creates the key
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // A successful biometric session leaves the account list on top and the biometric state
        // Enabled.
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(AppLock.BiometricState.Enabled, App.instance().appLock().isBiometricEnabled());
    }

    @Test
    public void returningAppAsksPinShowsAttemptsLeftAndAfterFifteenFailuresOffersOnlyClearData() {
        AppHost host = new AppHost();
        // startWithNewPin runs a whole first start with this PIN, so the test begins at the
        // account list with the lock set.
        host.startWithNewPin("2580");

        Activity unlock = relaunch(host);
        assertTrue(unlock instanceof UnlockAppActivity);
        host.typePin("1111");
        // One wrong entry leaves 14 of the 15 attempts, and the middle text view shows that number
        // through the invalid_pin_toast format.
        assertEquals(string(R.string.invalid_pin_toast, 14), text(R.id.middle_pin_textView, host));
        host.typePin("2580");
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(App.instance().appLock().isUnlocked());

        relaunch(host);
        // Fifteen wrong entries in a row use up every attempt. The keypad layout is then gone, the
        // clear-data layout is the only way on, and the lock stays locked.
        for (int i = 0; i < 15; i++)
            host.typePin("0000");
        assertTrue(host.top() instanceof UnlockAppActivity);
        assertEquals(View.GONE, host.top().findViewById(R.id.layoutEnterPin).getVisibility());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.delete_data_constraintLayout).getVisibility());
        assertFalse(App.instance().appLock().isUnlocked());
    }

    @Test
    public void changedEnrolmentShowsItsAlertAndFallsBackToThePin() {
        AppHost host = new AppHost();
        host.launch();
        host.settleUntil(() -> host.top() instanceof SetAppPinActivity);
        host.answerPermissions(true);
        host.typePin("2580");
        host.typePin("2580");
        // The same first start as above, with biometrics accepted, so a biometric key exists
        // before enrolment changes.
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.settle();
        assertEquals(AppLock.BiometricState.Enabled, App.instance().appLock().isBiometricEnabled());

        // The keystore stub marks the enrolled biometrics as changed. On the next unlock there is
        // then no prompt, the change alert shows, and the biometric button is hidden, so only the
        // PIN is left.
        AndroidKeyStoreProvider.biometricEnrollmentChanged();
        relaunch(host);
        assertTrue(host.top() instanceof UnlockAppActivity);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(shownDialogMessages().contains(string(R.string.alertBiometricChanged)));
        assertEquals(View.GONE, host.top().findViewById(R.id.buttonBiometric).getVisibility());

        host.typePin("2580");
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(App.instance().appLock().isUnlocked());
    }

    @Test
    public void rootedDeviceGetsTheRootNoticeThatClosesItselfAfterItsCountdown() {
        // With these build tags the app treats the device as rooted, and the unlock screen adds
        // its notice under the tag root_dialog.
        ShadowBuild.setTags("test-keys");
        AppHost host = new AppHost();
        host.startWithNewPin("2580");

        relaunch(host);
        FragmentActivity unlock = (FragmentActivity) host.top();
        Fragment notice = unlock.getSupportFragmentManager().findFragmentByTag("root_dialog");
        assertTrue(notice instanceof RootNotifyFragmentDialog);

        // 5 shown, then the app is away for a while: the countdown waits for it
        host.background();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        host.foreground();
        // 4, 3, ... 0 a second apart, then it closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds after coming back the notice still shows. The next second closes it, which
        // proves the seven seconds spent in the background were not counted.
        assertTrue(((RootNotifyFragmentDialog) notice).getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
        assertNull(unlock.getSupportFragmentManager().findFragmentByTag("root_dialog"));
        host.typePin("2580");
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void unlockKeypadWorksWhenNotificationsWereRefusedBefore() {
        AppHost host = new AppHost();
        host.startWithNewPin("2580");
        // the first start on Android 13 after an update: the PIN is there, notifications were refused
        App.instance().getSharedPreferences(App.PREFERENCES_NAME, 0).edit().remove("firstStartOnTiramisu").commit();
        // A denied permission whose rationale flag is true models notifications that were refused
        // on an earlier start. The keypad must still accept the PIN on the unlock screen.
        shadowOf(App.instance()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(App.instance().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);

        relaunch(host);
        host.typePin("2580");
        assertTrue(host.top() instanceof MainActivity);
    }

    /** The app goes to the background and comes back. */
    static Activity relaunch(AppHost host) {
        host.background();
        // Returns the activity that foreground brings to the top; with a PIN set this is the
        // unlock screen.
        return host.foreground();
    }

    /**
     * Clicks every ImageButton among the toolbar's children, the navigation button among them,
     * then lets the main looper run.
     */
    static void openSettings(AppHost host) {
        Toolbar toolbar = host.top().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        host.settle();
    }

    static boolean biometricKeyExists() throws Exception {
        // The Android keystore is loaded with a null parameter. The result is true only if an
        // entry with the alias BiometricKey is present.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore.containsAlias("BiometricKey");
    }

    static String string(int id, Object... args) { return App.instance().getString(id, args); }

    static String text(int id, AppHost host) { return ((TextView) host.top().findViewById(id)).getText().toString(); }

    static String errorToastText() {
        // Error toasts carry their own view, so the text is read from its textToastError view and
        // not from the toast's plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToastError)).getText().toString();
    }

    static String dialogMessage(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Null when the dialog has no standard message view, as with a dialog that uses its own
        // layout.
        return message == null ? null : message.getText().toString();
    }

    static java.util.List<String> shownDialogMessages() {
        java.util.List<String> messages = new java.util.ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                messages.add(dialogMessage(dialog));
        return messages;
    }
}
