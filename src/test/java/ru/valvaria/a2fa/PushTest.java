/*
 * Covers a login push through both push services. The message reaches the app's service, which
 * logs receipt to the server and posts a notification. Tapping that notification starts the app
 * behind its PIN lock, and confirming in the dialog sends the answer to the server. The second
 * test delivers the push to a new process that has not loaded its accounts. activateMobileAccount
 * makes the server and the account each test needs, and runUntil advances the main looper's clock
 * in 500 ms steps so the app's waits can finish.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.push.FirebasePushService;
import ru.valvaria.a2fa.push.HuaweiPushService;
import ru.valvaria.a2fa.stubs.jas.JasServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The app lock PIN, set at install and typed again after the notification is tapped.
     */
    private static final String PIN = "2580";

    private final AppHost m_host = new AppHost();
    /**
     * Made only by activateMobileAccount, so it stays null if a test fails before that point.
     */
    private JasServer m_jas;

    @After
    public void tearDown() {
        // The null check covers a test that failed before the server was made.
        if (m_jas != null)
            m_jas.close();
    }

    @Test
    public void aPushPostsItsNotificationAndConfirmingItAnswersTheServer() throws Exception {
        Account account = activateMobileAccount();
        // Sends the app to the background, so the push arrives with no screen of the app on show.
        m_host.background();
        // A login with no metadata for the activated token. Its IDs are what the push data, the
        // receipt log and the answer must all carry.
        JasServer.Session login = m_jas.startLogin(account.jas.tokenUID, null, 60);

        // FCM's part: a data message handed to the service that the manifest registers
        Robolectric.buildService(FirebasePushService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(pushData(login)).build());
        // The receipt log reaches the server asynchronously, so the test waits for it.
        m_host.settleUntil(() -> !m_jas.mobileLogs().isEmpty());

        JasServer.MobileLog log = m_jas.mobileLogs().get(0);
        assertEquals("pushNotificationReceived", log.messageType);
        assertEquals(login.sessionID, log.sessionID);
        // The log echoes the push's sessionID and jassessionid unchanged.
        assertEquals(login.jassessionid, log.jassessionid);

        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The title and the text come straight from push_title and push_body.
        assertEquals("Login request", shadowOf(notification).getContentTitle().toString());
        assertEquals("Someone logs in", shadowOf(notification).getContentText().toString());

        // the user taps the notification, unlocks the app and confirms in the dialog it opens
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's tap intent carries the action Main, and the test starts it as the
        // system would.
        assertEquals("Main", tap.getAction());
        m_host.start(tap);
        m_host.typePin(PIN);
        // the push opened the dialog: no poll has run since (the clock stood still)
        assertNotNull(confirmDialog());
        // The button may not be ready straight after unlock, so the clock runs on until the button
        // is shown and enabled.
        runUntil(() -> confirmButton() != null && confirmButton().isShown() && confirmButton().isEnabled());
        confirmButton().performClick();
        // The answer reaches the server asynchronously, and runUntil moves the clock so the call
        // can finish.
        runUntil(() -> !m_jas.answers().isEmpty());

        JasServer.Answer answer = m_jas.answers().get(0);
        assertEquals(JasServer.Answer.CONFIRMED, answer.result);
        assertEquals(login.sessionID, answer.sessionID);
    }

    @Test
    public void aColdStartLoadsTheAccountsBeforeTheHuaweiServiceHandlesThePush() throws Exception {
        Account account = activateMobileAccount();
        m_host.background();
        // Android ends the app's process in the background and starts a new one for the push
        AppHost.startNewProcess();
        // The new process has not loaded its accounts when the push arrives. The assertions below
        // pass only if the service gets the accounts loaded before it sends the log.
        assertFalse(App.instance().isInitialized());
        JasServer.Session login = m_jas.startLogin(account.jas.tokenUID, null, 60);

        // the HMS stand-in's part: the same data message for the Huawei service
        Robolectric.buildService(HuaweiPushService.class).create().get()
                .onMessageReceived(new com.huawei.hms.push.RemoteMessage(pushData(login)));
        m_host.settleUntil(() -> !m_jas.mobileLogs().isEmpty());

        // the log carries the loaded account's server address, or it would wait unsent
        assertEquals(login.sessionID, m_jas.mobileLogs().get(0).sessionID);
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Login request", shadowOf(posted.get(0)).getContentTitle().toString());
        // After a cold start the notification's tap intent still carries the Main action.
        assertEquals("Main", shadowOf(posted.get(0).contentIntent).getSavedIntent().getAction());
    }

    /**
     * Builds the data map that both services receive. The session's time and timeout are turned
     * into strings with String.valueOf.
     */
    private Map<String, String> pushData(JasServer.Session login) {
        Map<String, String> data = new HashMap<>();
        data.put("tokenUID", login.tokenUID);
        data.put("push_title", "Login request");
        data.put("push_body", "Someone logs in");
        data.put("time_sec", String.valueOf(login.time));
        data.put("timeout", String.valueOf(login.timeout));
        data.put("sessionID", login.sessionID);
        data.put("jassessionid", login.jassessionid);
        return data;
    }

    /** A fresh install with its PIN, then a server account activated from a ticket opened with the app. */
    private Account activateMobileAccount() throws Exception {
        // Each test makes its own server here, so tearDown closes it only when the test reached
        // this point. The poll timeout is set before the app first calls the server.
        m_jas = new JasServer(0);
        m_jas.setPollTimeout(300);
        m_host.startWithNewPin(PIN);
        // No PIN and a key, so activation needs no PIN typed.
        JasServer.Ticket ticket = m_jas.createTicket(0, true);
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(ticket.url)));
        // Waits only for the account to appear in memory; the saved file is not checked here.
        m_host.settleUntil(() -> mobileAccount() != null);
        return mobileAccount();
    }

    private static Account mobileAccount() {
        // The value is null until the accounts have loaded. The first MOBILE account is returned,
        // or null when there is none.
        List<Account> accounts = App.instance().accountsLiveData().accounts().getValue();
        if (accounts != null)
            for (Account account : accounts)
                if (account.type == BaseAccount.Type.MOBILE)
                    return account;
        return null;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ConfirmDialogFragment confirmDialog() {
        // A top activity that is not a FragmentActivity has no nav host to search, so the result
        // is null.
        if (!(m_host.top() instanceof FragmentActivity))
            return null;
        // Scans the nav host's child fragments for the first ConfirmDialogFragment, whatever its
        // tag.
        for (Fragment f : ((FragmentActivity) m_host.top()).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getFragments())
            if (f instanceof ConfirmDialogFragment)
                return (ConfirmDialogFragment) f;
        return null;
    }

    private android.view.View confirmButton() {
        ConfirmDialogFragment dialog = confirmDialog();
        // Null while the dialog or its view is missing, so callers can test for null.
        return dialog != null && dialog.getView() != null ? dialog.getView().findViewById(R.id.confirm_button) : null;
    }

    /** Settles, letting the clock run on (the app's polls wait for it), until the condition holds. */
    private void runUntil(BooleanSupplier condition) {
        // Twenty seconds of wall-clock time bound the wait, however far the simulated clock has
        // moved.
        Instant end = Instant.now().plusSeconds(20);
        // Settles once first, so a condition that already holds returns without moving the clock.
        m_host.settle();
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(end))
                throw new AssertionError("Timed out waiting for the app");
            // Each round advances the main looper by 500 ms of simulated time, then settles again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            m_host.settle();
        }
    }
}
