/*
 * Drives the app through AppHost to add accounts in each way it accepts, then checks the cards on
 * the account list. Each test starts a fresh install with a PIN. It then delivers a VIEW intent,
 * shared text, a QR frame built in memory, or text typed into the manual dialog, and reads the
 * resulting AccountViewHolders back out of the RecyclerView. Expected codes are computed here by
 * otp and assertTotpCode, independently of the app. The scanner tests reach the detector and
 * camera through reflection, and the ticket tests wait on a local JasServer before checking that
 * the ticket's PIN screen opens.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.valvaria.a2fa.accountCard.viewHolders.AccountViewHolder;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.qr.QrCameraX;
import ru.valvaria.a2fa.qr.QrCodeAnalysis;
import ru.valvaria.a2fa.qr.QrDetector;
import ru.valvaria.a2fa.stubs.jas.JasServer;

/** Adding accounts: otpauth links and shared text, QR frames, manual ticket entry. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
    // RFC 6238's test key "12345678901234567890" and another; the links carry them in base32
    private static final byte[] KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final String KEY_BASE32 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    private static final byte[] KEY2 = "abcdefghij".getBytes(StandardCharsets.US_ASCII);
    private static final String KEY2_BASE32 = "MFRGGZDFMZTWQ2LK";

    /**
     * One host per test instance, and JUnit builds a new instance for each test, so no activity
     * stack carries over between tests.
     */
    private final AppHost m_host = new AppHost();
    /**
     * Captured when the instance is built, before any test body changes the default.
     */
    private final Locale m_locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // The date test switches the default locale twice, so restoring it after every test keeps
        // later tests from formatting or parsing under ru_RU or en_US.
        Locale.setDefault(m_locale);
    }

    @Test
    public void otpauthLinkAndSharedTextAddTotpAndHotpAccountsWithTheirCodes() throws Exception {
        m_host.startWithNewPin("2580");
        // Taken before the link is opened, so the window given to assertTotpCode covers whichever
        // 30 s step the app computed its code in.
        long before = System.currentTimeMillis();
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/Bank:alice?secret=" + KEY_BASE32 + "&issuer=Bank")));
        AccountViewHolder totp = cards().get(0);
        assertEquals("Bank", totp.issuerTextView.getText().toString());
        assertEquals("alice", totp.userTextView.getText().toString());
        assertTotpCode(KEY, before, totp.mainTextView.getText().toString());

        m_host.start(share("otpauth://hotp/Shop:bob?secret=" + KEY2_BASE32 + "&counter=4"));
        List<AccountViewHolder> cards = cards();
        assertEquals(2, cards.size());
        AccountViewHolder hotp = cards.get(1);
        assertEquals("bob", hotp.userTextView.getText().toString());
        assertTrue(hotp.accountItem.data.accountAdded);
        // the card's "next code" button gives the code that follows the link's counter
        hotp.leftButtonLayout.performClick();
        m_host.settle();
        // The link carries counter 4, so after one tap the card must show the six-digit code of
        // counter 5, computed here from KEY2.
        assertEquals(otp(KEY2, 5, 6), hotp.mainTextView.getText().toString());

        // styled text, as a notes app shares it
        android.text.SpannableString styled = new android.text.SpannableString("otpauth://totp/Mail:carol?secret=GAYTEMZUGU3DOOBZ");
        // Bolding the first seven characters makes the shared extra and clip a SpannableString
        // rather than a String, and it must still yield a third card with the label's user.
        styled.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, 7, 0);
        m_host.start(share(styled));
        assertEquals("carol", cards().get(2).userTextView.getText().toString());
    }

    @Test
    public void theSameAccountAgainIsAddedAsDuplicateOrOverwritten() throws Exception {
        m_host.startWithNewPin("2580");
        String link = "otpauth://totp/Bank:alice?secret=" + KEY_BASE32 + "&issuer=Bank";
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Kept to tell the duplicate from the original, and to show later that overwriting reuses
        // this id.
        long firstId = cards().get(0).accountItem.account.id;

        // The same link again opens a choice dialog instead of adding at once; its neutral button
        // keeps both accounts, the new one under a fresh id.
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        m_host.clickDialogButton(DialogInterface.BUTTON_NEUTRAL); // Duplicate
        List<AccountViewHolder> cards = cards();
        assertEquals(2, cards.size());
        assertEquals("alice", cards.get(1).userTextView.getText().toString());
        assertTrue(cards.get(1).accountItem.account.id != firstId);

        long before = System.currentTimeMillis();
        // Same issuer and user but KEY2: the negative button replaces the first account in place,
        // so the count stays two, the first card keeps firstId and shows a code of KEY2.
        m_host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/Bank:alice?secret=" + KEY2_BASE32 + "&issuer=Bank")));
        m_host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // Overwrite
        cards = cards();
        assertEquals(2, cards.size());
        assertEquals(firstId, cards.get(0).accountItem.account.id);
        assertTotpCode(KEY2, before, cards.get(0).mainTextView.getText().toString());
        // Read from the account file by a separate AccountsLiveData, so this shows the overwrite
        // was also saved and not appended.
        assertEquals(2, m_host.savedAccounts().size());
    }

    @Test
    public void sharedTextOfAnUnknownSchemeShowsTheErrorScreen() {
        m_host.startWithNewPin("2580");
        // An https link is refused even though it carries a valid secret: the error screen shows
        // errorActivateAccount and no account is stored.
        m_host.start(share("https://example.org/totp?secret=" + KEY_BASE32));
        assertTrue(m_host.shown() instanceof ErrorFragment);
        assertEquals(m_host.top().getString(R.string.errorActivateAccount),
                ((TextView) m_host.top().findViewById(R.id.error_title_textView)).getText().toString());
        assertTrue(App.instance().accountsLiveData().accounts().getValue().isEmpty());
    }

    @Test
    public void aDateWrittenUnderTheRussianLocaleLoadsUnderEnglish() throws Exception {
        // the account file's reader, as AccountsLiveData registers it with its Gson
        Locale.setDefault(Locale.US);
        // The Russian-formatted string is read while the default locale is US, then the English
        // one under ru_RU, so the reader must accept either form whatever the default locale is.
        Date date = new AccountsLiveData.DateDeserializer().deserialize(
                new com.google.gson.JsonPrimitive("14 нояб. 2023 г., 22:13:20"), Date.class, null);
        Locale.setDefault(new Locale("ru", "RU"));
        Date back = new AccountsLiveData.DateDeserializer().deserialize(
                new com.google.gson.JsonPrimitive("Nov 14, 2023, 10:13:20 PM"), Date.class, null);
        // The expected instant uses a numeric pattern that no locale changes, in the default time
        // zone; 22:13:20 is the same moment as 10:13:20 PM.
        Date expected = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2023-11-14 22:13:20");
        assertEquals(expected, date);
        assertEquals(expected, back);
    }

    @Test
    public void scannedQrOfAnOtpauthUrlAddsItAndOneOfATicketOpensTheTicketsPinScreen() throws Exception {
        // try-with-resources closes the ticket server when the test ends, on failure too.
        try (JasServer server = new JasServer(0)) {
            m_host.startWithNewPin("2580");
            QrScanActivity scanner = openAddMenu(R.id.qr_scan);
            // Granting the camera request lets the scanner open its camera; this test registers no
            // front camera.
            m_host.answerPermissions(true);
            // no front camera here to switch to
            assertEquals(View.GONE, scanner.findViewById(R.id.change_camera).getVisibility());
            long before = System.currentTimeMillis();
            // The scanner then finishes, and settleUntil waits for the list activity to come back
            // on top before reading the card.
            scan(scanner, "otpauth://totp/Bank:alice?secret=" + KEY_BASE32 + "&issuer=Bank");
            m_host.settleUntil(() -> m_host.top() instanceof MainActivity);
            AccountViewHolder card = cards().get(0);
            assertEquals("alice", card.userTextView.getText().toString());
            assertTotpCode(KEY, before, card.mainTextView.getText().toString());
            // the scanned secret is kept out of the device log
            for (ShadowLog.LogItem item : ShadowLog.getLogs())
                assertFalse(item.msg, item.msg != null && item.msg.contains(KEY_BASE32));

            // A ticket URL instead of an otpauth link: the test waits until server.sentPin for the
            // ticket's reqID is non-null, then checks that the ticket's PIN screen is shown.
            JasServer.Ticket ticket = server.createTicket(4, false);
            scan(openAddMenu(R.id.qr_scan), ticket.url);
            m_host.settleUntil(() -> server.sentPin(ticket.reqID) != null);
            assertTrue(m_host.shown() instanceof EnterJasTicketPinFragment);
        }
    }

    @Test
    public void scannerAsksForTheCameraAndSwitchesToTheFrontOne() throws Exception {
        // A front-facing camera with id 1 is added to the shadow CameraManager before the app
        // starts, so the scanner has a camera to switch to.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadowOf(AppHost.context().getSystemService(CameraManager.class)).addCamera("1", front);
        m_host.startWithNewPin("2580");
        QrScanActivity scanner = openAddMenu(R.id.qr_scan);
        // The scanner's first permission request is for CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        m_host.answerPermissions(true);
        // Once permission is granted the pointing hint is visible and the detector's QrCameraX is
        // on the back camera.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.textPointCamQR).getVisibility());
        assertTrue(usesBackCamera(scanner));

        scanner.findViewById(R.id.change_camera).performClick();
        // Switching recreates the scanner; settle returns the new top, which must be another
        // instance on the front camera.
        QrScanActivity recreated = (QrScanActivity) m_host.settle();
        assertTrue(recreated != scanner);
        assertFalse(usesBackCamera(recreated));
    }

    @Test
    public void manualEntryTakesATicketToItsPinScreenAndAnswersOtpTextWithTheInsecureNotice() throws Exception {
        try (JasServer server = new JasServer(0)) {
            m_host.startWithNewPin("2580");
            QrScanActivity scanner = openAddMenu(R.id.manually_add);
            // Manual entry shows AddAccountDialog as the scanner's first fragment; its view holds
            // the text field, the submit button and the notice.
            View dialog = ((AddAccountDialog) scanner.getSupportFragmentManager().getFragments().get(0)).requireView();
            TextView notice = dialog.findViewById(R.id.detection_state_textView);
            ((TextView) dialog.findViewById(R.id.account_ticket_editText)).setText("otpauth://totp/Bank:alice?secret=" + KEY_BASE32);
            // Typed otpauth text is not added: the notice becomes visible with
            // insecureRegisterType, and the last check shows the list is still empty.
            dialog.findViewById(R.id.textSubmitAccount).performClick();
            assertEquals(View.VISIBLE, notice.getVisibility());
            assertEquals(scanner.getString(R.string.insecureRegisterType), notice.getText().toString());

            JasServer.Ticket ticket = server.createTicket(4, false);
            ((TextView) dialog.findViewById(R.id.account_ticket_editText)).setText(ticket.url);
            // The same field and button with a ticket URL reach the server and open the ticket's
            // PIN screen.
            dialog.findViewById(R.id.textSubmitAccount).performClick();
            m_host.settleUntil(() -> server.sentPin(ticket.reqID) != null);
            assertTrue(m_host.shown() instanceof EnterJasTicketPinFragment);
            assertTrue(App.instance().accountsLiveData().accounts().getValue().isEmpty());
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** The add menu's choice, from the list's add button; returns the scanner it opens. */
    private QrScanActivity openAddMenu(int choice) {
        // The add button opens a dialog; clicking the chosen view in the latest dialog starts the
        // scanner, which settle launches and returns.
        m_host.top().findViewById(R.id.fab_add).performClick();
        m_host.settle();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return (QrScanActivity) m_host.settle();
    }

    /**
     * A camera frame showing the QR code of text, handed as CameraX hands it to the analyser that
     * QrDetector's camera sets up (a QrCodeAnalysis passing frames to the detector).
     */
    private static void scan(QrScanActivity scanner, String text) throws Exception {
        // The detector is a private field of QrScanActivity, so it is read by reflection.
        QrDetector<?> detector = (QrDetector<?>) field(scanner, QrScanActivity.class, "m_detector");
        // analyze is called directly on the test thread with the built frame, and the analysis
        // passes it on to the detector's onCameraFrame.
        new QrCodeAnalysis(detector::onCameraFrame).analyze(new Frame(640, 480, text));
    }

    private static boolean usesBackCamera(QrScanActivity scanner) throws Exception {
        // Follows m_detector, then its m_camera, looking each field up on the class that declares
        // it.
        Object camera = field(field(scanner, QrScanActivity.class, "m_detector"), QrDetector.class, "m_camera");
        return (Boolean) field(camera, QrCameraX.class, "isBackCamera");
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared by type itself, not inherited ones, so
        // callers pass the declaring class rather than owner's runtime class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A YUV_420_888 frame, rotation 0: the QR code in the detector's scan area, grey chroma. */
    private static final class Frame implements ImageProxy {
        private final int m_width;
        private final int m_height;
        private final PlaneProxy[] m_planes;
        private Rect m_crop;

        Frame(int width, int height, String text) throws Exception {
            m_width = width;
            m_height = height;
            // The crop starts as the whole frame; setCropRect replaces it.
            m_crop = new Rect(0, 0, width, height);
            // Luma plane: one byte per pixel, all white.
            byte[] luma = new byte[width * height];
            Arrays.fill(luma, (byte) 0xff);
            // For 640x480 the requested size is 200, so a code whose modules and quiet zone fit is
            // drawn 200 pixels square.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2 - 40, height / 2 - 40);
            // Centred across and near the top: for 640x480 a 200-wide square starts at column 220
            // and row 36, and it must fit inside the frame for the writes below to stay within
            // luma.
            int left = (width - qr.getWidth()) / 2, top = height / 18 + 10;
            for (int y = 0; y < qr.getHeight(); y++)
                for (int x = 0; x < qr.getWidth(); x++)
                    if (qr.get(x, y))
                        luma[(top + y) * width + left + x] = 0;
            // Each chroma plane is a quarter of the luma, 320 bytes per row for a 640 width,
            // filled with 0x80, the neutral value, so the frame has no colour.
            byte[] chroma = new byte[width * height / 4];
            Arrays.fill(chroma, (byte) 0x80);
            // Planes in Y, U, V order; V gets its own copy, so the two chroma buffers are separate
            // arrays.
            m_planes = new PlaneProxy[] { new Plane(luma, width), new Plane(chroma, width / 2), new Plane(chroma.clone(), width / 2) };
        }

        /**
         * Nothing to release: the planes are plain arrays.
         */
        @Override public void close() {}
        @Override public Rect getCropRect() { return m_crop; }
        @Override public void setCropRect(Rect rect) { m_crop = rect; }
        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getHeight() { return m_height; }
        @Override public int getWidth() { return m_width; }
        @Override public PlaneProxy[] getPlanes() { return m_planes; }
        /**
         * No android.media.Image backs this frame, so only the plane buffers carry the picture.
         */
        @Override public Image getImage() { return null; }
        /**
         * A new ImageInfo on each call, with timestamp 0 and rotation 0, which matches the upright
         * code drawn into luma.
         */
        @Override public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                @Override public long getTimestamp() { return 0; }
                @Override public int getRotationDegrees() { return 0; }
                @Override public void populateExifData(ExifData.Builder exifBuilder) {}
            };
        }

        private static final class Plane implements PlaneProxy {
            private final byte[] m_bytes;
            private final int m_rowStride;

            Plane(byte[] bytes, int rowStride) {
                m_bytes = bytes;
                m_rowStride = rowStride;
            }

            @Override public int getRowStride() { return m_rowStride; }
            @Override public int getPixelStride() { return 1; }
            /**
             * Each call wraps the same array in a new buffer at position 0, so a reader that
             * drains one buffer does not move the next.
             */
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(m_bytes); }
        }
    }

    /** Text shared to the app, as the share sheet sends it. */
    private static Intent share(CharSequence text) {
        // The text goes into both EXTRA_TEXT and the ClipData, so a receiver reading either one
        // finds it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setClipData(ClipData.newPlainText(null, text));
        return intent;
    }

    private List<AccountViewHolder> cards() {
        // Walks the adapter's positions; findViewHolderForAdapterPosition gives null for a
        // position not laid out, so this needs every card to be on screen.
        RecyclerView list = m_host.top().findViewById(R.id.listAccounts);
        List<AccountViewHolder> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            cards.add((AccountViewHolder) list.findViewHolderForAdapterPosition(i));
        return cards;
    }

    /** The code shown is RFC 6238's (SHA1, 6 digits, 30 s) for a time step between since and now. */
    static void assertTotpCode(byte[] key, long since, String shown) throws Exception {
        List<String> codes = new ArrayList<>();
        // Steps are whole 30 s periods since the epoch, from since's step to now's inclusive, so
        // crossing a boundary mid-test still passes: since at 59 s and now at 61 s give steps 1
        // and 2.
        for (long step = since / 1000 / 30; step <= System.currentTimeMillis() / 1000 / 30; step++)
            codes.add(otp(key, step, 6));
        assertTrue(shown + " not in " + codes, codes.contains(shown));
    }

    /** RFC 4226's HOTP (HMAC-SHA1, dynamic truncation); TOTP is it of the time step. */
    static String otp(byte[] key, long counter, int digits) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // The counter as 8 bytes in big-endian order, ByteBuffer's default.
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
        // The low four bits of the last of the 20 HMAC-SHA1 bytes pick an offset 0 to 15, and four
        // bytes are read from there; 15 + 3 stays inside the 20.
        int o = h[h.length - 1] & 0xf;
        // The top bit is masked off, so bin is a non-negative 31-bit int and the remainder below
        // lies in 0 to 10^digits - 1.
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // For 6 digits the format is %06d and the modulus 1000000, so 42 shows as 000042;
        // Locale.ROOT keeps ASCII digits whatever default locale a test has set.
        return String.format(Locale.ROOT, "%0" + digits + "d", bin % (int) Math.pow(10, digits));
    }
}
