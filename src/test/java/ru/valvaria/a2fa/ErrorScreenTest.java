/*
 * Robolectric scenarios for the error screen, reached while activating an account from a ticket
 * against a JasServer stub that is started before each test and closed after it. The first
 * scenario causes a real failure with a wrong ticket PIN and checks Help's page link, its mail
 * link with and without a mail app, closing by swipe, and system back returning to the PIN entry.
 * The second builds an Error.Info by hand and checks that Retry follows the navigation action
 * stored in it. Success is measured by the account list gaining the server's first token.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.MailTo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.UnknownHostException;

import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.stubs.jas.JasServer;
import ru.valvaria.a2fa.tools.Error;

/** The error screen: back and Retry go where its Error.Info says; Help, its link and its mail. */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {
    private final AppHost m_host = new AppHost();
    private JasServer m_server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port.
        m_server = new JasServer(0);
    }

    @After
    public void stopServer() {
        m_server.close();
    }

    @Test
    public void wrongTicketPinErrorGoesBackToThePinAndItsHelpLinksToTheHelpPageAndMail() {
        m_host.startWithNewPin("2580");
        JasServer.Ticket ticket = m_server.createTicket(4, false);
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(ticket.url)));
        // Opening the ticket link makes the app reach the server, and the test waits until the
        // server has recorded the PIN for that request.
        m_host.settleUntil(() -> m_server.sentPin(ticket.reqID) != null);
        String pin = m_server.sentPin(ticket.reqID);
        // The wrong PIN changes only the first digit, adding one modulo ten: 4821 becomes 5821,
        // and a leading 9 becomes 0.
        m_host.typePin((char) ('0' + (pin.charAt(0) - '0' + 1) % 10) + pin.substring(1));
        m_host.settleUntil(() -> m_host.shown() instanceof ErrorFragment);

        m_host.top().findViewById(R.id.help_button).performClick();
        m_host.settle();
        // The help sheet is found by its tag in the error fragment's parent fragment manager.
        FastHelpDialogFragment help = (FastHelpDialogFragment) m_host.shown().getParentFragmentManager().findFragmentByTag("helpDialog_requestCode");
        assertNotNull(help);
        clickLink(help.requireView().findViewById(R.id.fast_help_mid));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Error.Help.DEFAULT_URL, page.getDataString());

        // no mail app yet
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickLink(help.requireView().findViewById(R.id.fast_help_bottom));
        assertEquals(m_host.top().getString(R.string.install_a_mailbox), ShadowToast.getTextOfLatestToast());
        // A mail app is registered with an ACTION_SENDTO filter for mailto in the default
        // category, so the second click resolves and starts it.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        clickLink(help.requireView().findViewById(R.id.fast_help_bottom));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail body carries the error's text.
        assertTrue(MailTo.parse(mail.getDataString()).getBody().contains("Wrong PIN"));
        // a swipe straight down closes it
        View sheet = help.requireView();
        long down = SystemClock.uptimeMillis();
        // Six touch events 20 ms apart at x 200: a down at y 100, four moves, and an up at y 500,
        // which is a straight drag of 400 pixels downward.
        for (int i = 0; i <= 5; i++)
            sheet.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 200, 100 + i * 80, 0));
        m_host.settle();
        assertNull(m_host.shown().getParentFragmentManager().findFragmentByTag("helpDialog_requestCode"));

        // back (the system's: the activity's onBackPressed) goes to the ticket's PIN, asking no new SMS
        m_host.top().onBackPressed();
        m_host.settle();
        assertTrue(m_host.shown() instanceof EnterJasTicketPinFragment);
        // The correct PIN on the screen that back returned to finishes the activation.
        m_host.typePin(pin);
        m_host.settleUntil(() -> App.instance().accountsLiveData().accounts().getValue().size() == 1);
        assertEquals(m_server.tokenUIDs().get(0), App.instance().accountsLiveData().accounts().getValue().get(0).jas.tokenUID);
    }

    @Test
    public void retryGoesWhereTheErrorSays() throws Exception {
        m_host.startWithNewPin("2580");
        // the error a ticket without PIN gets when its server's name does not resolve (Android's
        // resolver message, which this host's does not give), offering to activate it again
        JasAccountTicket ticket = Otp.jasAccountTicketFromUrl(m_server.createTicket(0, false).url);
        Error.Info info = Error.info(Error.builder().setMessageID(R.string.errorActivateAccount)
                .build(new UnknownHostException("Unable to resolve host: No address associated with hostname")));
        // The retry fields name the navigation action and arguments that Retry uses: back to
        // activation with the same ticket and no PIN.
        info.retryNavResId = R.id.action_fragmentError_to_activateJasAccountTicketFragment;
        info.retryNavArgs = ActivateJasAccountTicketFragment.makeArgs(ticket, null);
        // Navigating from the account list hands the info over as the error fragment's arguments.
        NavHostFragment.findNavController(m_host.shown()).navigate(R.id.action_fragmentAccountList_to_fragmentError, info.toBundle());
        m_host.settle();

        m_host.top().findViewById(R.id.retry_button).performClick();
        // Retry has worked once the single account holds the server's first token UID.
        m_host.settleUntil(() -> App.instance().accountsLiveData().accounts().getValue().size() == 1);
        assertEquals(m_server.tokenUIDs().get(0), App.instance().accountsLiveData().accounts().getValue().get(0).jas.tokenUID);
    }

    // ---------------------------------------------------------------------------------------------

    /** Taps the link in the text view. */
    private static void clickLink(TextView view) {
        // Exactly one clickable span is expected, and its onClick is called directly, without
        // touch events.
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(view);
    }
}
