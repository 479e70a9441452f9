/*
 * Exercises the account list under Robolectric by dispatching touch events through the top
 * activity: taps on card buttons, long presses, swipes and drags. Each test starts from a fresh
 * install with a PIN and adds accounts by opening otpauth links. Where a push card is needed, it
 * also opens a ticket from a stub JasServer. The tests then check what the cards show and what the
 * account file holds. Shared static list state and the paused frame clock are reset around every
 * test, so the order of tests does not matter.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import ru.valvaria.a2fa.accountCard.AccountListState;
import ru.valvaria.a2fa.accountCard.viewHolders.AccountViewHolder;
import ru.valvaria.a2fa.accountCard.viewHolders.HotpViewHolder;
import ru.valvaria.a2fa.accountCard.viewHolders.MobileViewHolder;
import ru.valvaria.a2fa.accountCard.viewHolders.TotpViewHolder;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.stubs.jas.JasServer;

/** The account cards, driven on the list as a finger would: codes, copy, next HOTP code, swipe actions, info, drag. */
@RunWith(RobolectricTestRunner.class)
// a screen tall enough for all cards (a drag past the list's edge would scroll it)
@Config(qualifiers = "w360dp-h1000dp")
public class AccountCardsTest {
    // RFC 6238's test key "12345678901234567890" and two others, in the links in base32
    private static final byte[] KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final String TOTP_BANK = "otpauth://totp/Bank:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Bank";
    private static final byte[] KEY2 = "abcdefghij".getBytes(StandardCharsets.US_ASCII);
    /**
     * The HOTP link starts at counter 4, so the first code asked for on its card is for counter 5.
     */
    private static final String HOTP_SHOP = "otpauth://hotp/Shop:bob?secret=MFRGGZDFMZTWQ2LK&counter=4";
    private static final byte[] KEY3 = "0123456789".getBytes(StandardCharsets.US_ASCII);
    private static final String TOTP_MAIL = "otpauth://totp/Mail:carol?secret=GAYTEMZUGU3DOOBZ&issuer=Mail";

    private final AppHost m_host = new AppHost();
    /**
     * Created only by the tests that add a push account; closed after each test.
     */
    private JasServer m_server;

    /** The list's menu state is static: each test starts, and leaves, it as a new process has it (menus closed). */
    @Before
    @After
    public void freshListState() {
        AccountListState.menuState = AccountListState.MENU_CLOSED;
        AccountListState.menuBlocked = false;
        AccountListState.mainId = -1;
        // The first test pauses the frame clock; unpausing here keeps later tests drawing frames.
        ShadowChoreographer.setPaused(false);
    }

    @After
    public void stopServer() {
        if (m_server != null)
            m_server.close();
    }

    @Test
    public void listShowsTotpHotpAndMobileCardsEachTotpWithItsCodeAndCountdown() throws Exception {
        m_server = new JasServer(0);
        long before = System.currentTimeMillis();
        start(TOTP_BANK, HOTP_SHOP);
        // The ticket link adds the push account. The assertions below show it sorted after the OTP
        // cards, at position 3 once the third OTP account arrives.
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(m_server.createTicket(0, true).url)));
        m_host.settleUntil(() -> list() != null && list().getAdapter().getItemCount() == 3);
        // Robolectric plays animations to their end as it idles; from here frames come only as the
        // clock is moved on, so that the countdowns of the cards drawn again for the new account run with it
        ShadowChoreographer.setPaused(true);
        // the countdowns are checked against the share of the period left: not at a period's end
        while (System.currentTimeMillis() / 1000 % 30 >= 24)
            Thread.sleep(200);
        // From here at least 6 s of the 30 s period remain: at second 26 of a period the loop
        // slept about 4 s into the next one.
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(TOTP_MAIL)));
        m_host.settleUntil(() -> list().getAdapter().getItemCount() == 4);
        // a frame lays the cards out, the next starts their countdowns
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        List<AccountViewHolder> cards = cards();
        assertTrue(cards.get(0) instanceof TotpViewHolder);
        assertTrue(cards.get(1) instanceof HotpViewHolder);
        assertTrue(cards.get(2) instanceof TotpViewHolder);
        assertTrue(cards.get(3) instanceof MobileViewHolder);
        // An HOTP card shows dashes until a code is asked for.
        assertEquals("------", cards.get(1).mainTextView.getText().toString());
        assertEquals(m_host.top().getString(R.string.push_auth_text), cards.get(3).mainTextView.getText().toString());
        assertEquals("PUSH", cards.get(3).labelTextView.getText().toString());

        AddAccountTest.assertTotpCode(KEY, before, cards.get(0).mainTextView.getText().toString());
        AddAccountTest.assertTotpCode(KEY3, before, cards.get(2).mainTextView.getText().toString());
        // each countdown starts at the share of the period left and runs down with the clock
        long left = 30 - System.currentTimeMillis() / 1000 % 30;
        // left counts the seconds left in the period. Example: 10 s in, left is 20, and the bars
        // should stand near 100 * 20 / 30 = 66.7, within 7.
        float[] start = {cards.get(0).visualToUpdateProgressBar.getProgress(), cards.get(2).visualToUpdateProgressBar.getProgress()};
        assertEquals(100f * left / 30, start[0], 7f);
        assertEquals(100f * left / 30, start[1], 7f);
        // left * 500 ms is half the time left, so each bar should have fallen to half its start
        // (66.7 to 33.3 in the example), within 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left * 500));
        assertEquals(start[0] / 2, cards.get(0).visualToUpdateProgressBar.getProgress(), 4f);
        assertEquals(start[1] / 2, cards.get(2).visualToUpdateProgressBar.getProgress(), 4f);
    }

    @Test
    public void copyButtonPutsTheCodeOnTheClipboard() throws Exception {
        long before = System.currentTimeMillis();
        start(TOTP_BANK);
        AccountViewHolder card = cards().get(0);
        // On an unswiped card the right button copies; after a swipe the same layout opens the
        // info screen, as infoButtonOfASwipedCardShowsItsData uses it.
        tap(card.rightButtonLayout);
        ClipboardManager clipboard = (ClipboardManager) App.instance().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(card.mainTextView.getText().toString(), copied);
        AddAccountTest.assertTotpCode(KEY, before, copied);
    }

    @Test
    public void hotpButtonGivesTheNextCodeAndSavesTheCounter() throws Exception {
        start(HOTP_SHOP);
        AccountViewHolder card = cards().get(0);
        tap(card.leftButtonLayout);
        // Counter 4 advances to 5: the shown code is the 6-digit code for counter 5, and the file
        // holds the new counter.
        assertEquals(AddAccountTest.otp(KEY2, 5, 6), card.mainTextView.getText().toString());
        assertEquals(5, m_host.savedAccounts().get(0).otp.h.counter);
    }

    @Test
    public void hotpButtonGivesANewCodeAgainOnceFiveSecondsHavePassed() throws Exception {
        start(HOTP_SHOP);
        AccountViewHolder card = cards().get(0);
        tap(card.leftButtonLayout);
        // Wall-clock time of the tap, the base of the 5 s wait below.
        long tapped = System.currentTimeMillis();
        // the card's clock runs ahead of the wall clock here: its look after 5 s finds the 5 s not yet over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Sleeps out whatever part of the 5 s the wall clock still lacks. The looper then runs
        // again, so the card's next look finds the interval over and the tap gives the code for
        // counter 6.
        Thread.sleep(Math.max(0, tapped + 5000 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap(card.leftButtonLayout);
        assertEquals(AddAccountTest.otp(KEY2, 6, 6), card.mainTextView.getText().toString());
    }

    @Test
    public void swipeEditSavesTheNewLabelAndIconAlsoAfterAHotpCode() {
        start(TOTP_BANK, HOTP_SHOP);
        AccountViewHolder card = cards().get(1);
        // a code first: the account file then holds a newer copy of the card's account
        tap(card.leftButtonLayout);
        swipeLeft(card);
        tap(card.itemView.findViewById(R.id.swipe_edit_button_layout));

        // The edit dialog is the latest one shown; its label text and the second icon of its
        // bottom row are set before saving.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.label_editText)).setText("Shop card");
        ((TableRow) dialog.findViewById(R.id.bottomRow)).getChildAt(1).performClick();
        dialog.findViewById(R.id.save_changes_textView).performClick();
        m_host.settle();

        Account saved = m_host.savedAccounts().get(1);
        assertEquals("Shop card", saved.label);
        assertEquals("label_icon_6", saved.labelIconName);
        // 5, not the link's 4: the edit keeps the counter that the earlier code saved.
        assertEquals(5, saved.otp.h.counter);
        assertEquals("Shop card", cards().get(1).labelTextView.getText().toString());
    }

    @Test
    public void swipeDeleteAfterConfirmingRemovesTheAccountFromTheFile() {
        start(TOTP_BANK, HOTP_SHOP);
        AccountViewHolder card = cards().get(0);
        swipeLeft(card);
        tap(card.itemView.findViewById(R.id.swipe_right_button_layout));
        // The delete button opens a confirmation dialog, and its positive button completes the
        // removal.
        m_host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        List<Account> saved = m_host.savedAccounts();
        assertEquals(1, saved.size());
        // The first, TOTP, account went; the HOTP one is left.
        assertEquals("bob", saved.get(0).login);
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void infoButtonOfASwipedCardShowsItsData() throws Exception {
        m_server = new JasServer(0);
        start(TOTP_BANK);
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(m_server.createTicket(0, true).url)));
        m_host.settleUntil(() -> list() != null && list().getAdapter().getItemCount() == 2);
        // The push card follows the TOTP card, at position 1.
        AccountViewHolder card = cards().get(1);
        Account account = card.accountItem.account;
        swipeLeft(card);
        tap(card.rightButtonLayout);

        assertTrue(m_host.shown() instanceof AccountInfoFragment);
        assertEquals(account.name, text(R.id.info_name_textView));
        assertEquals(account.issuer, text(R.id.info_issuer_textView));
        assertEquals("PUSH", text(R.id.info_label_textView));
        // The serial shown is the first token UID the stub server issued.
        assertEquals(m_server.tokenUIDs().get(0), text(R.id.info_sn_textView));
        // Medium date and short time in the default locale, as the info screen formats the
        // registration date.
        assertEquals(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(account.date), text(R.id.info_register_date_textView));
    }

    @Test
    public void draggingACardSavesTheNewOrder() {
        start(TOTP_BANK, HOTP_SHOP, TOTP_MAIL);
        AccountViewHolder first = cards().get(0);
        // a long press opens the menus of all cards, a second one picks the card up
        long down = press(first.foregroundAccountLayout);
        touch(MotionEvent.ACTION_UP, centre(first.foregroundAccountLayout), down);
        down = press(first.foregroundAccountLayout);
        float[] at = centre(first.foregroundAccountLayout);
        // Twenty moves, one frame apart, carry the card down by 1.5 card heights, past the middle
        // of the second card. The first two accounts therefore swap places and the third stays
        // last.
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(MotionEvent.ACTION_MOVE, new float[]{at[0], at[1] + i * first.itemView.getHeight() * 1.5f / 20}, down);
        }
        touch(MotionEvent.ACTION_UP, new float[]{at[0], at[1] + first.itemView.getHeight() * 1.5f}, down);
        m_host.settle();

        List<String> order = new ArrayList<>();
        for (Account account : m_host.savedAccounts())
            order.add(account.login);
        assertEquals(List.of("bob", "alice", "carol"), order);
    }

    // ---------------------------------------------------------------------------------------------

    /** A fresh install, unlocked on the account list, with the accounts of the links added through the app. */
    private void start(String... links) {
        m_host.startWithNewPin("2580");
        for (String link : links)
            m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Waits until there is one card per link, so each link must add exactly one account.
        m_host.settleUntil(() -> list().getAdapter().getItemCount() == links.length);
    }

    private RecyclerView list() { return m_host.top().findViewById(R.id.listAccounts); }

    private List<AccountViewHolder> cards() {
        List<AccountViewHolder> cards = new ArrayList<>();
        // findViewHolderForAdapterPosition gives null for a card that is not laid out, and the
        // tall screen of @Config keeps every card on it.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++)
            cards.add((AccountViewHolder) list().findViewHolderForAdapterPosition(i));
        return cards;
    }

    private String text(int id) { return ((TextView) m_host.top().findViewById(id)).getText().toString(); }

    // a finger on the screen, through MainActivity.dispatchTouchEvent, in window coordinates

    private float[] centre(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Window coordinates, because events go through the activity's dispatchTouchEvent rather
        // than to the view.
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    private void touch(int action, float[] at, long downTime) {
        // All events of one gesture share downTime; the event time comes from the same uptime
        // clock that Robolectric moves in idleFor.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        m_host.top().dispatchTouchEvent(event);
        // recycle hands the event back to MotionEvent's pool once dispatched; idle then runs the
        // work the touch posted.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(View view) {
        // Down and up come at one time and place, with no looper time passing in between, so no
        // long press can start.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, centre(view), down);
        touch(MotionEvent.ACTION_UP, centre(view), down);
        m_host.settle();
    }

    /** Puts a finger on the view and holds it there for a long press; returns the down time. */
    private long press(View view) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, centre(view), down);
        // Holds past the long-press timeout with 200 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        m_host.settle();
        return down;
    }

    /** Swipes the card to the left by half its width, uncovering its swipe menu. */
    private void swipeLeft(AccountViewHolder card) {
        float[] at = centre(card.foregroundAccountLayout);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at, down);
        // Ten moves of a twentieth of the width each, 10 ms apart, bring the finger half the width
        // to the left; 500 ms then lets the card settle.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(MotionEvent.ACTION_MOVE, new float[]{at[0] - i * card.itemView.getWidth() / 20f, at[1]}, down);
        }
        touch(MotionEvent.ACTION_UP, new float[]{at[0] - card.itemView.getWidth() / 2f, at[1]}, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        m_host.settle();
    }
}
