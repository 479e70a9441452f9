/*
 * Robolectric scenarios for creating and restoring backups. Accounts are added through otpauth
 * links, and backups are made from Settings, sealed either by the app PIN or by a generated
 * password. They are restored either after a simulated reinstall or into a running app. Backups
 * are JPEG files in the Pictures/Aladdin Recovery folder, and their EXIF user comment starts with
 * a BackupMediaStore type prefix, which the tests read to tell the two kinds apart. One AppHost
 * per test drives the UI. reinstall clears the app's private data, keys and permissions but keeps
 * that folder.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.valvaria.a2fa.AppLock.UnlockAppActivity;
import ru.valvaria.a2fa.backup.screens.CreateBackupActivity;
import ru.valvaria.a2fa.backup.screens.UploadBackupActivity;
import ru.valvaria.a2fa.backup.tools.BackupMediaStore;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.stubs.device.AndroidKeyStoreProvider;
import ru.valvaria.a2fa.stubs.device.WidevineMediaDrm;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The app PIN every scenario sets, and the secrets of the three test accounts that addAccount
     * puts into otpauth links.
     */
    private static final String PIN = "2580";
    private static final String A = "JBSWY3DPEHPK3PXP";
    private static final String B = "GEZDGNBVGY3TQOJQ";
    private static final String C = "MFRGGZDFMZTWQ2LK";

    private final AppHost m_host = new AppHost();

    @Test
    public void aBackupFromSettingsIsSealedByThePinOrByTheGeneratedPassword() throws Exception {
        m_host.startWithNewPin(PIN);
        addAccount("A", A);

        createBackup(false);
        String[] pinBackup = backupFolder().list();
        Thread.sleep(1000); // the names tell the seconds apart
        String password = createBackup(true);
        List<String> names = new ArrayList<>(Arrays.asList(backupFolder().list()));
        // Taking away the names that existed after the first backup leaves only the file name of
        // the password backup.
        names.removeAll(Arrays.asList(pinBackup));

        assertEquals(1, pinBackup.length);
        assertEquals(1, names.size());
        // A backup name is four digits, five dash-separated two-digit fields, then the fixed
        // suffix and the jpeg extension.
        assertTrue(pinBackup[0].matches("\\d{4}(-\\d\\d){5}_AladdinA2FABkp\\.jpeg"));
        assertTrue(userComment(pinBackup[0]).startsWith(BackupMediaStore.BACKUP_SIMPLE + "."));
        // The generated password is 16 ASCII letters or digits.
        assertTrue(password.matches("[A-Za-z0-9]{16}"));
        assertTrue(userComment(names.get(0)).startsWith(BackupMediaStore.BACKUP_FULL + "."));
        assertEquals(MainActivity.class, m_host.top().getClass());
    }

    @Test
    public void aPinBackupIsMadeAlsoAfterTheScreenTurns() throws Exception {
        m_host.startWithNewPin(PIN);
        addAccount("A", A);
        openSettings();
        click(R.id.create_backup_linearLayout);
        m_host.typePin(PIN);
        m_host.settleUntil(() -> m_host.top() instanceof CreateBackupActivity);
        m_host.rotate();
        // the turned screen starts anew, and the lock asks for the PIN again
        assertTrue(m_host.top() instanceof UnlockAppActivity);
        m_host.typePin(PIN);
        // Done on the activity shown after the turn must still write a PIN backup and return to
        // the account list.
        click(R.id.create_backup_done_button);
        m_host.settleUntil(() -> m_host.top() instanceof MainActivity);
        assertTrue(userComment(backupFolder().list()[0]).startsWith(BackupMediaStore.BACKUP_SIMPLE + "."));
    }

    @Test
    public void aFreshInstallRestoresAPinBackupAndThenAsksForItsPin() throws Exception {
        m_host.startWithNewPin(PIN);
        addAccount("A", A);
        createBackup(false);
        // reinstall keeps the backup in shared storage, so the next launch finds it and offers to
        // restore it.
        reinstall();

        m_host.launch();
        m_host.settleUntil(() -> isShowing(R.string.beforeUploadBackup));
        m_host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Saying yes first asks for BackupMediaStore's storage permission, before the restore
        // screen opens.
        assertEquals(BackupMediaStore.STORAGE_PERMISSION, shadowOf(m_host.top()).getLastRequestedPermission().requestedPermissions[0]);
        m_host.answerPermissions(true);
        assertTrue(m_host.top() instanceof UploadBackupActivity);
        // The PIN typed here is the one the backup was sealed with. After the restore that PIN is
        // also the app's lock PIN, which the unlock further on uses.
        m_host.typePin(PIN);
        click(R.id.upload_backup_done_button);
        m_host.settleUntil(() -> m_host.top() instanceof UnlockAppActivity);
        assertEquals(Arrays.asList("A"), names());
        assertTrue(App.instance().accountsLiveData().isAppPinSet());

        m_host.answerPermissions(true); // notifications, asked at this install's first unlock
        m_host.typePin(PIN);
        m_host.settleUntil(() -> m_host.top() instanceof MainActivity);
    }

    @Test
    public void aPasswordBackupRestoredFromSettingsJoinsTheAccountsThere() throws Exception {
        m_host.startWithNewPin(PIN);
        addAccount("A", A);
        addAccount("C", C);
        String password = createBackup(true);
        reinstall();
        // the restore offered at the first start is declined, a PIN set, accounts added
        m_host.launch();
        m_host.settleUntil(() -> isShowing(R.string.beforeUploadBackup));
        // The restore is declined, and the two PIN entries that follow set a new PIN. The last
        // negative button turns down biometrics.
        m_host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        m_host.answerPermissions(true);
        m_host.typePin(PIN);
        m_host.typePin(PIN);
        m_host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        addAccount("B", B);
        // A is added again so that the restore has to merge a duplicate. The result B, A, C keeps
        // the existing order and appends only C, the one account that was missing.
        addAccount("A", A);

        openSettings();
        click(R.id.upload_backup_linearLayout);
        m_host.answerPermissions(true);
        // A wrong password shows errorMacFailed. Back returns to the restore screen, where the
        // right password then restores and merges.
        restore("Abcdefgh12345678");
        m_host.settleUntil(() -> shows(R.string.errorMacFailed));
        m_host.pressBack();
        restore(password);
        m_host.settleUntil(() -> m_host.top() instanceof MainActivity);
        assertEquals(Arrays.asList("B", "A", "C"), names());
    }

    @Test
    public void aWrongPinAnotherDevicesBackupOrNoBackupIsRefused() throws Exception {
        m_host.startWithNewPin(PIN);
        addAccount("A", A);
        openSettings();
        click(R.id.upload_backup_linearLayout);
        m_host.answerPermissions(true);
        // With no backup in the folder, the restore entry only shows the not-found toast.
        assertEquals(AppHost.context().getString(R.string.backupNotFound), ShadowToast.getTextOfLatestToast());

        createBackup(false);
        click(R.id.upload_backup_linearLayout);
        // A PIN backup opened with a wrong PIN is refused with errorMacPinFailed.
        m_host.typePin("1111");
        restore(null);
        m_host.settleUntil(() -> shows(R.string.errorMacPinFailed));
        // Back is pressed until the account list is on top again, however many screens the error
        // left.
        while (!(m_host.top() instanceof MainActivity))
            m_host.pressBack();

        // With a different device id from the Widevine stub, the same PIN backup opened with the
        // right PIN is refused with the DRM error, and the accounts stay unchanged.
        WidevineMediaDrm.setDeviceUniqueId("another-device".getBytes(StandardCharsets.US_ASCII));
        click(R.id.upload_backup_linearLayout);
        m_host.typePin(PIN);
        restore(null);
        m_host.settleUntil(() -> shows(R.string.drm_failed_error));
        assertEquals(Arrays.asList("A"), names());

        // a password backup whose payload holds nothing, not even the app's PIN with this device's id
        while (!(m_host.top() instanceof MainActivity))
            m_host.pressBack();
        // The user comment is rewritten to the full-backup prefix with nothing after the dot. The
        // file then reads as a password backup with an empty payload, which must also end in the
        // DRM error.
        ExifInterface exif = new ExifInterface(new File(backupFolder(), backupFolder().list()[0]));
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, BackupMediaStore.BACKUP_FULL + ".");
        exif.saveAttributes();
        click(R.id.upload_backup_linearLayout);
        restore("Abcdefgh12345678");
        m_host.settleUntil(() -> shows(R.string.drm_failed_error));
        assertEquals(Arrays.asList("A"), names());
    }

    private void addAccount(String label, String secret) {
        // Opening an otpauth TOTP link adds an account named by the label; the issuer is always X.
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/" + label + "?secret=" + secret + "&issuer=X")));
    }

    private static List<String> names() {
        List<String> labels = new ArrayList<>();
        // Names are read in list order from the live data's current value.
        for (Account account : App.instance().accountsLiveData().accounts().getValue())
            labels.add(account.name);
        return labels;
    }

    private static String userComment(String name) throws Exception {
        return new ExifInterface(new File(backupFolder(), name)).getAttribute(ExifInterface.TAG_USER_COMMENT);
    }

    /** Whether the dialog shown last is up and shows this message. */
    private static boolean isShowing(int message) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // True only when the latest dialog exists, is still up and its standard message view holds
        // exactly this string.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text != null && dialog.isShowing() && text.getText().toString().equals(AppHost.context().getString(message));
    }

    /** Settings, Create a backup, the app's PIN, the password switch, Done. Returns the password (null for a PIN backup). */
    private String createBackup(boolean withPassword) {
        openSettings();
        click(R.id.create_backup_linearLayout);
        // Creating a backup first asks for the app PIN on the unlock screen.
        assertTrue(m_host.top() instanceof UnlockAppActivity);
        m_host.typePin(PIN);
        m_host.settleUntil(() -> m_host.top() instanceof CreateBackupActivity);
        String password = null;
        if (withPassword) {
            ((CompoundButton) m_host.top().findViewById(R.id.enable_password)).setChecked(true);
            password = ((TextView) m_host.top().findViewById(R.id.createPasswordTextInputEditText)).getText().toString();
            ((TextView) m_host.top().findViewById(R.id.confirmPasswordTextInputEditText)).setText(password);
        }
        click(R.id.create_backup_done_button);
        m_host.settleUntil(() -> m_host.top() instanceof MainActivity);
        return password;
    }

    /** On the restore screen: the password typed (null for a PIN backup), Restore. */
    private void restore(String password) {
        if (password != null)
            ((TextView) m_host.top().findViewById(R.id.inputPasswordTextInputEditText)).setText(password);
        click(R.id.upload_backup_done_button);
    }

    private static File backupFolder() {
        // The backup folder under the shared Pictures directory, which reinstall leaves in place.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Aladdin Recovery");
    }

    /**
     * The user uninstalls the app and installs it again on this device. Android ends the app's
     * process and deletes the app's own data (files, preferences, databases, keystore keys) and
     * permissions; shared storage (the Pictures folder and the media store's items) stays.
     * Robolectric runs one application per test: the new process's App is this one with its
     * fields as construction leaves them, started again by its onCreate.
     */
    private void reinstall() throws Exception {
        // The process ends first, and only then is its data deleted.
        m_host.endProcess();
        App app = App.instance();
        for (String database : app.databaseList())
            app.deleteDatabase(database);
        // Preference files are named with an .xml suffix under shared_prefs, and the suffix is cut
        // because deleteSharedPreferences takes the bare name. A missing directory gives null and
        // is treated as empty.
        String[] preferences = new File(app.getDataDir(), "shared_prefs").list();
        for (String name : preferences == null ? new String[0] : preferences)
            app.deleteSharedPreferences(name.substring(0, name.length() - ".xml".length()));
        deleteTree(app.getFilesDir());
        // The keystore stub drops this app's keys.
        AndroidKeyStoreProvider.appUninstalled();
        // Every permission the manifest requests is revoked, so the new install has to ask again.
        shadowOf(app).denyPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppHost.startNewProcess();
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file, so the recursion stops there. Children are
        // deleted before their directory, since a directory that is not empty cannot be deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    /** Whether the top activity shows this text. */
    private boolean shows(int text) {
        return shows(m_host.top().getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, int text) {
        // A depth-first walk of the view tree. Only TextViews that are currently shown are
        // compared, and the first match ends the search.
        if (view instanceof TextView && view.isShown())
            return ((TextView) view).getText().toString().equals(view.getContext().getString(text));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The settings button of the account list's toolbar, unless Settings show already. */
    private void openSettings() {
        // If the create-backup row is present, Settings already show and nothing is clicked.
        if (m_host.top().findViewById(R.id.create_backup_linearLayout) != null)
            return;
        Toolbar toolbar = m_host.top().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Only the ImageButton whose drawable is the toolbar's navigation icon is clicked.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon())
                child.performClick();
        }
        m_host.settle();
    }

    private Activity click(int id) {
        m_host.top().findViewById(id).performClick();
        // Returns the activity on top once the main looper has settled after the click.
        return m_host.settle();
    }
}
