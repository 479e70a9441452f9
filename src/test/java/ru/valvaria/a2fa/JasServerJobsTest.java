/*
 * Drives the whole app through AppHost against a local JasServer made new for each test. Tickets
 * opened as links become saved MOBILE accounts, a wrong PIN ends on the error screen, logins that
 * the server starts are answered from the confirm dialog, and a token the server dropped is
 * deleted at the next start. Each test begins from a fresh install locked with APP_PIN. It then
 * waits with settleUntil or with the poll loop in awaitConfirmDialog, because the server's answers
 * arrive outside the main looper's steps.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomappbar.BottomAppBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import ru.valvaria.a2fa.accountCard.viewHolders.AccountViewHolder;
import ru.valvaria.a2fa.accountCard.viewHolders.MobileViewHolder;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.stubs.jas.JasServer;

/** The server jobs, from the app's start against the running JAS stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JasServerJobsTest {
    /**
     * The app's own lock PIN, typed at setup and after a restart. It is not the PIN that a
     * ticket's server sends.
     */
    private static final String APP_PIN = "2580";

    private final AppHost m_host = new AppHost();
    private JasServer m_server;

    @Before
    public void startServer() throws IOException {
        // A new server for every test, so tickets, tokens and answers never carry over from one
        // test to the next.
        m_server = new JasServer(0);
    }

    @After
    public void stopServer() {
        // Runs after every test, failed ones included, so no server is left running.
        m_server.close();
    }

    @Test
    public void ticketWithPinIsActivatedIntoASavedMobileCard() {
        m_host.startWithNewPin(APP_PIN);
        // A nonzero first argument makes the ticket need a PIN. The test therefore waits until the
        // server has recorded the PIN it sent before typing it.
        JasServer.Ticket ticket = m_server.createTicket(4, false);
        openTicket(ticket);
        m_host.settleUntil(() -> m_server.sentPin(ticket.reqID) != null);
        assertTrue(m_host.shown() instanceof EnterJasTicketPinFragment);

        String pin = m_server.sentPin(ticket.reqID);
        // the server holds its answer (it serves one call at a time): the activation offers no back button
        synchronized (m_server) {
            m_host.typePin(pin);
            assertTrue(m_host.shown() instanceof ActivateJasAccountTicketFragment);
            // The FAB sits centred while the activation call is pending. The check has to run
            // inside the lock, because once the lock is released the server answers and the screen
            // moves on.
            assertEquals(BottomAppBar.FAB_ALIGNMENT_MODE_CENTER, ((BottomAppBar) m_host.top().findViewById(R.id.bottom_app_bar)).getFabAlignmentMode());
        }
        Account saved = savedMobileAccount();
        // The saved account keeps the UID of the first and only token that the server issued.
        assertEquals(m_server.tokenUIDs().get(0), saved.jas.tokenUID);
        assertTrue(m_host.shown() instanceof AccountListFragment);
        // The card for the saved account is drawn with MobileViewHolder.
        assertTrue(card() instanceof MobileViewHolder);
    }

    @Test
    public void ticketWithKeyAndNoPinIsActivatedFromTheEncryptedAnswer() {
        m_host.startWithNewPin(APP_PIN);
        // A ticket with no PIN and a key activates with no PIN screen, so the server is never
        // asked to send a PIN, as the last assertion checks.
        JasServer.Ticket ticket = m_server.createTicket(0, true);
        openTicket(ticket);
        Account saved = savedMobileAccount();
        assertEquals(m_server.tokenUIDs().get(0), saved.jas.tokenUID);
        assertNull(m_server.sentPin(ticket.reqID));
    }

    @Test
    public void wrongPinShowsTheServersMessage() {
        m_host.startWithNewPin(APP_PIN);
        JasServer.Ticket ticket = m_server.createTicket(4, false);
        openTicket(ticket);
        m_host.settleUntil(() -> m_server.sentPin(ticket.reqID) != null);
        String pin = m_server.sentPin(ticket.reqID);
        // The typed PIN differs only in its first digit, raised by one modulo 10. A sent 4821
        // becomes 5821, and a leading 9 wraps to 0.
        m_host.typePin((char) ('0' + (pin.charAt(0) - '0' + 1) % 10) + pin.substring(1));

        m_host.settleUntil(() -> m_host.shown() instanceof ErrorFragment);
        // The error screen shows the text that the server sent back.
        assertEquals("Wrong PIN", ((TextView) m_host.top().findViewById(R.id.error_message_textView)).getText().toString());
        // A rejected PIN leaves no account in memory.
        assertTrue(App.instance().accountsLiveData().accounts().getValue().isEmpty());
    }

    @Test
    public void loginOnTheServerIsRejectedThenConfirmedInTheDialog() {
        Account account = activate();
        // Opens a login session for the activated token. The string is the metadata that the
        // dialog shows, and it is what tells the two logins apart.
        JasServer.Session first = m_server.startLogin(account.jas.tokenUID, "Login to reject", 60);
        ConfirmDialogFragment dialog = awaitConfirmDialog("Login to reject");
        // While a login waits for its answer, the list's first card reports it as AVAILABLE.
        assertEquals(AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE, card().accountItem.data.confirmState);

        dialog.requireDialog().findViewById(R.id.reject_button).performClick();
        // Each button press sends one answer, so counting answers waits for exactly this request
        // to reach the server.
        m_host.settleUntil(() -> m_server.answers().size() == 1);
        assertEquals(JasServer.Answer.REJECTED, m_server.answers().get(0).result);
        assertEquals(first.sessionID, m_server.answers().get(0).sessionID);

        // A second session on the same token must raise a new dialog. awaitConfirmDialog finds it
        // by its metadata, not by the first dialog.
        JasServer.Session second = m_server.startLogin(account.jas.tokenUID, "Login to confirm", 60);
        dialog = awaitConfirmDialog("Login to confirm");
        dialog.requireDialog().findViewById(R.id.confirm_button).performClick();
        m_host.settleUntil(() -> m_server.answers().size() == 2);
        assertEquals(JasServer.Answer.CONFIRMED, m_server.answers().get(1).result);
        assertEquals(second.sessionID, m_server.answers().get(1).sessionID);
    }

    @Test
    public void tokenRemovedOnTheServerIsDeletedOnTheNextStart() {
        Account account = activate();
        // The token is removed only on the server, so the app still holds the account until it
        // starts again.
        m_server.removeToken(account.jas.tokenUID);

        // Back leaves the app, and launch starts it again behind its PIN lock. The wait after
        // unlocking ends only when the account is gone from memory, and the saved file must be
        // empty too.
        m_host.pressBack();
        m_host.launch();
        m_host.typePin(APP_PIN);
        m_host.settleUntil(() -> App.instance().accountsLiveData().accounts().getValue().isEmpty());
        assertTrue(m_host.savedAccounts().isEmpty());
    }

    // ---------------------------------------------------------------------------------------------

    /** A fresh install that activates a ticket with neither PIN nor key. */
    private Account activate() {
        m_host.startWithNewPin(APP_PIN);
        openTicket(m_server.createTicket(0, false));
        return savedMobileAccount();
    }

    /** The ticket's link opened with the app. */
    private void openTicket(JasServer.Ticket ticket) {
        // An ACTION_VIEW intent carrying the ticket's URL, as when the link is opened from outside
        // the app.
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(ticket.url)));
    }

    /** Waits for the app to hold one account and checks that the account file keeps it as a MOBILE card. */
    private Account savedMobileAccount() {
        // Waits on the in-memory list first. The file read by savedAccounts must then hold exactly
        // one matching entry.
        m_host.settleUntil(() -> App.instance().accountsLiveData().accounts().getValue().size() == 1);
        List<Account> saved = m_host.savedAccounts();
        assertEquals(1, saved.size());
        Account account = saved.get(0);
        assertEquals(BaseAccount.Type.MOBILE, account.type);
        // The account keeps this test's server base URL as its address.
        assertEquals(m_server.baseUrl(), account.jas.address);
        assertNotNull(account.jas.authkey);
        return account;
    }

    /** The first card of the account list. */
    private AccountViewHolder card() {
        // Position 0 is the only card, since each test holds one account. RecyclerView gives null
        // for a position that is not laid out.
        return (AccountViewHolder) ((RecyclerView) m_host.top().findViewById(R.id.listAccounts)).findViewHolderForAdapterPosition(0);
    }

    /** Lets MainActivity's /updateTokens polls run until the confirm dialog shows the login. */
    private ConfirmDialogFragment awaitConfirmDialog(String metadata) {
        // Ten seconds of wall-clock time bound the loop. Each round, idleFor moves the main
        // looper's simulated clock on by one poll timeout so the app's polls can come back.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JasServer.DEFAULT_POLL_TIMEOUT));
            m_host.settle();
            Fragment navHost = ((FragmentActivity) m_host.top()).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            // The dialog is found by its tag in the nav host's child fragment manager. It must
            // also be resumed and show the expected metadata, so an earlier dialog on its way out
            // is never returned.
            Fragment dialog = navHost.getChildFragmentManager().findFragmentByTag("confirm_request");
            if (dialog != null && dialog.isResumed() && metadata.equals(((TextView) ((ConfirmDialogFragment) dialog).requireDialog()
                    .findViewById(R.id.metadata_value_textView)).getText().toString()))
                return (ConfirmDialogFragment) dialog;
        }
        // Reached only when ten seconds pass without a matching dialog.
        throw new AssertionError("No confirm dialog");
    }
}
