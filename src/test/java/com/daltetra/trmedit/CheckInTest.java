/*
 * Drives online check-in end to end under Robolectric. Each test starts logged in on the check-in
 * list through checkInList. It then opens a booking either from the saved list with tapRow or
 * through the other-bookings form with fillOther and checkInOther. The outcome is read off
 * CheckingDetailsActivity by which fragment tag is attached: success leads on to sharing or
 * viewing the passes, while refusals are read with refusal and left with close. The helpers look
 * up views by id on the home activity that checkInList returns, so they take that activity as
 * their argument.
 */
package com.daltetra.trmedit;

import static com.daltetra.trmedit.Screens.drawer;
import static com.daltetra.trmedit.Screens.inDialog;
import static com.daltetra.trmedit.Screens.tapRow;
import static com.daltetra.trmedit.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;

import com.daltetra.trmedit.gui.activities.CheckingDetailsActivity;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Online check-in from the app's start: my bookings (from the check-in list) and a booking not in
 * my list (by locator, document and direction), the boarding passes as cards or a PDF, sharing
 * them. The stand-in keeps its state for the whole run: each test checks in journeys of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+h1000dp")
public class CheckInTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own AppHost.
     * Activities the app starts are picked up through next and top, and earlier screens come back
     * through back and returnResult.
     */
    private final AppHost host = new AppHost();

    /**
     * Follows one saved booking through check-in, then a share by mail that is first refused and
     * then accepted, then reopens the booking to see the pass card and decode its QR image.
     */
    @Test
    public void myBookingIsCheckedInItsCardsShownAndShared() throws Exception {
        HomeBreakdownActivity home = checkInList();
        tapRow(home.findViewById(R.id.saved_bookings_listView), "Barcelona - Palma");
        // The row tap starts a new activity, and host.next returns it typed as
        // CheckingDetailsActivity.
        CheckingDetailsActivity details = host.next(CheckingDetailsActivity.class);
        AppHost.tap(details, R.id.booking_summary_check_in_button_outward);
        // The check-in answer arrives asynchronously, so the test waits until the success fragment
        // is attached under its tag before it touches that fragment's buttons.
        AppHost.idleUntil("the passes", () -> shown(details, "BoardingPassesSuccessFragment"));
        AppHost.show(details);

        // sharing with no mail is refused; with one, the passes are sent and the screen closes
        AppHost.tap(details, R.id.boarding_passes_success_share);
        // Sharing with no address filled must raise the empty-mail error dialog, and its accept
        // button is pressed next to clear it.
        AppHost.tap(details, R.id.share_cards_share_button);
        assertTrue(AppHost.show(details).contains(details.getString(R.string.share_cards_error_empty_emails)));
        inDialog(details, "ErrorDialogFragment", R.id.dialog_accept_button);
        // Only the second address field is filled, which shows that the first field may stay
        // empty.
        AppHost.type(details, R.id.share_cards_email2, "marcos.ruiz@example.com");
        AppHost.tap(details, R.id.share_cards_share_button);
        AppHost.idleUntil("the passes shared", () -> shown(details, "ConfirmOperationDialogFragment"));
        inDialog(details, "ConfirmOperationDialogFragment", R.id.dialog_accept_button);
        // Accepting the confirmation finishes the details screen, and host.back then brings home
        // forward so its list can be tapped again.
        assertTrue(details.isFinishing());
        host.back();

        // the booking's outward journey now has its cards (Barcelona reads them), one per ticket
        tapRow(home.findViewById(R.id.saved_bookings_listView), "Barcelona - Palma");
        // A fresh details screen is opened because the first one has finished.
        CheckingDetailsActivity again = host.next(CheckingDetailsActivity.class);
        AppHost.tap(again, R.id.booking_summary_see_passes_button_outward);
        String card = AppHost.show(again);
        assertTrue(card, card.contains("Ana García López") && card.contains("Mar de Levante"));
        ImageView qr = again.findViewById(R.id.boarding_pass_stain_image);
        // The QR image is decoded with ZXing and only the start of its text is checked, so
        // anything after that prefix is free to vary.
        assertTrue(read(((BitmapDrawable) qr.getDrawable()).getBitmap()).startsWith("4001732501|40017325|BCNPMI"));
    }

    /**
     * The first attempt sends a letter in the locator, a document refused on its letter and no
     * direction, and all three messages must appear in the one error dialog.
     */
    @Test
    public void bookingNotInMyListIsCheckedInByLocatorDocumentAndDirection() {
        HomeBreakdownActivity home = checkInList();
        AppHost.tap(home, R.id.check_in_other_bookings_button);
        AppHost.type(home, R.id.other_bookings_reference, "4003II77");
        AppHost.type(home, R.id.other_bookings_identity_document, "71234567X");
        AppHost.tap(home, R.id.other_bookings_check_in_button);
        String errors = AppHost.show(home);
        // Each expected message is looked up by resource id and searched for in the shown text, so
        // the messages may come in any order, but none may be missing.
        for (int message : new int[] {R.string.other_bookings_locator_not_numeric, R.string.other_bookings_dni_not_valid,
                R.string.other_bookings_direction_empty}) {
            assertTrue(errors, errors.contains(home.getString(message)));
        }
        inDialog(home, "ErrorDialogFragment", R.id.dialog_accept_button);

        // The corrected locator has digits only, and the document differs from the refused one
        // only in its final letter.
        CheckingDetailsActivity details = checkInOther(home, "40031177", "71234567W");
        assertTrue(shown(details, "BoardingPassesSuccessFragment"));
        // the passes are shared, and the answer comes after the device is turned
        AppHost.tap(details, R.id.boarding_passes_success_share);
        AppHost.type(details, R.id.share_cards_email1, "irene.soler@example.com");
        AppHost.answered("/v1/Checkin/ShareBoardCard", () -> {
            details.findViewById(R.id.share_cards_share_button).performClick();
            host.rotate(details);
        });
        // The rotation recreates the details activity, so host.top returns the new instance and
        // its fragments are found again by their tags.
        CheckingDetailsActivity turned = (CheckingDetailsActivity) host.top();
        // the turned screen opens the passes again, on top of the restored ones
        turned.getSupportFragmentManager().findFragmentByTag("BoardingPassesSuccessFragment").requireView()
                .findViewById(R.id.boarding_passes_success_finish).performClick();
        // The finished details screen's result is handed to home under request code 140.
        host.returnResult(turned, home, 140);
        AppHost.idleUntil("the check-in list again", () -> home.findViewById(R.id.check_in_other_bookings_button) != null);
        // Home is taken to be back on check-in when its action bar title equals the check-in title
        // string, with the surrounding whitespace trimmed.
        assertEquals(home.getString(R.string.action_bar_title_checkin), texts(home.findViewById(R.id.action_bar_titleView)).trim());
    }

    /**
     * Covers three refusals. An unknown booking gets the generic error on home itself. A document
     * of nobody on the booking opens details with the service's message. A second check-in of a
     * journey already done does the same with its own message.
     */
    @Test
    public void refusedCheckInsShowTheServiceMessage() {
        HomeBreakdownActivity home = checkInList();
        AppHost.tap(home, R.id.check_in_other_bookings_button);

        // a booking the service doesn't know
        fillOther(home, "40099999", "34567812P");
        // An unknown booking does not open the details screen here, so the test waits for the
        // error dialog on home.
        AppHost.idleUntil("the answer", () -> shown(home, "ErrorDialogFragment"));
        assertTrue(AppHost.show(home).contains(home.getString(R.string.error_generic_operation)));
        inDialog(home, "ErrorDialogFragment", R.id.dialog_accept_button);

        // a document of nobody on the booking
        CheckingDetailsActivity refused = checkInOther(home, "40044512", "12345678Z");
        // The refusal text is compared verbatim, so every character of it, punctuation included,
        // must match what the service sends.
        assertEquals("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.",
                refusal(refused));
        // the service's phone is called only with the permission to call
        AppHost.tap(refused, R.id.boarding_passes_error_phone1);
        // Without CALL_PHONE granted, the tap starts no activity, so the next started intent is
        // null.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        AppHost.tap(refused, R.id.boarding_passes_error_phone1);
        // Once the permission is granted, the same tap starts an ACTION_CALL intent.
        assertEquals(Intent.ACTION_CALL, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
        close(refused);

        // the same journey checked in twice
        CheckingDetailsActivity done = checkInOther(home, "40044512", "34567812P");
        assertTrue(shown(done, "BoardingPassesSuccessFragment"));
        AppHost.tap(done, R.id.boarding_passes_success_finish);
        host.returnResult(done, home, 140);
        AppHost.idleUntil("the check-in list again", () -> home.findViewById(R.id.check_in_other_bookings_button) != null);
        AppHost.tap(home, R.id.check_in_other_bookings_button);
        // Checking in the same outward journey a second time is refused with the already-issued
        // message.
        assertEquals("Tarjetas de embarque ya emitidas. Por favor, diríjase a las oficinas del puerto.",
                refusal(checkInOther(home, "40044512", "34567812P")));
    }

    /**
     * Uses one saved booking in both directions. Its outward leg is refused as already sailed. Its
     * return leg, once checked in, can only be viewed as a PDF after an advice dialog.
     */
    @Test
    public void passesComeAsAPdfFromAPortWithoutReaders() throws Exception {
        HomeBreakdownActivity home = checkInList();
        tapRow(home.findViewById(R.id.saved_bookings_listView), "Palma - Ibiza");
        CheckingDetailsActivity details = host.next(CheckingDetailsActivity.class);

        // the outward journey has sailed already
        AppHost.tap(details, R.id.booking_summary_check_in_button_outward);
        // This time the same tap ends in the error fragment, found by its tag, instead of the
        // success fragment.
        AppHost.idleUntil("the answer", () -> shown(details, "BoardingPassesErrorFragment"));
        assertEquals("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.",
                refusal(details));
        close(details);

        // the return leaves Ibiza, whose port reads no cards: the passes are a PDF
        tapRow(home.findViewById(R.id.saved_bookings_listView), "Palma - Ibiza");
        CheckingDetailsActivity checkIn = host.next(CheckingDetailsActivity.class);
        AppHost.tap(checkIn, R.id.booking_summary_check_in_button_return);
        AppHost.idleUntil("the passes", () -> shown(checkIn, "BoardingPassesSuccessFragment"));
        AppHost.tap(checkIn, R.id.boarding_passes_success_finish);
        // Finishing the success screen and going back returns to home's list. The booking is then
        // reopened so its return leg offers the see-passes button.
        host.back();
        tapRow(home.findViewById(R.id.saved_bookings_listView), "Palma - Ibiza");
        CheckingDetailsActivity again = host.next(CheckingDetailsActivity.class);
        AppHost.show(again);
        AppHost.tap(again, R.id.booking_summary_see_passes_button_return);
        // The advice is a platform AlertDialog, not a fragment, so it is taken from ShadowDialog's
        // latest dialog and its positive button is clicked afterwards.
        AlertDialog advice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.show(again).contains(again.getString(R.string.cards_pdf_advise)));
        advice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // the device's PDF viewer gets the file the stand-in made
        Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
        // The viewer intent carries the PDF type and a file URI, and the path of that URI is read
        // straight from disk.
        assertEquals("application/pdf", view.getType());
        String pdf = new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(Ana Garc\u00eda L\u00f3pez   4000993401) Tj") && pdf.contains("Ibiza - Palma"));
    }

    /** Logged in, my trips loaded once (the check-in list is made of them), then the check-in list. */
    private HomeBreakdownActivity checkInList() {
        // The saved-bookings screen is opened and waited on first, and only then is the check-in
        // list chosen from the drawer.
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        drawer(home, R.id.home_drawer_savedBookingsTextView);
        AppHost.idleUntil("my trips", () -> texts(home.findViewById(R.id.saved_bookings_listView)).contains("Barcelona - Palma"));
        drawer(home, R.id.home_drawer_check_in);
        // The wait checks both the other-bookings button and a known row, so the helper returns
        // only when the form and the rows are both in place.
        AppHost.idleUntil("the check-in list", () -> home.findViewById(R.id.check_in_other_bookings_button) != null
                && texts(home.findViewById(R.id.saved_bookings_listView)).contains("Barcelona - Palma"));
        AppHost.show(home);
        return home;
    }

    /**
     * Fills the locator and the document, and picks the first direction only when the direction
     * prompt is visible. Otherwise the form is sent with whatever direction it already holds.
     */
    private void fillOther(HomeBreakdownActivity home, String locator, String document) {
        AppHost.type(home, R.id.other_bookings_reference, locator);
        AppHost.type(home, R.id.other_bookings_identity_document, document);
        if (home.findViewById(R.id.other_bookings_going_return_prompt).isShown()) {
            AppHost.tap(home, R.id.other_bookings_going_return_prompt);
            ((Spinner) home.findViewById(R.id.other_bookings_going_return)).setSelection(0);
        }
        AppHost.tap(home, R.id.other_bookings_check_in_button);
    }

    /** Checks in a booking by the other-bookings form, outward; the details screen shows how it went. */
    private CheckingDetailsActivity checkInOther(HomeBreakdownActivity home, String locator, String document) {
        fillOther(home, locator, document);
        // The details screen opens whatever the outcome, and callers tell success from refusal by
        // fragment tag.
        CheckingDetailsActivity details = host.next(CheckingDetailsActivity.class);
        AppHost.show(details);
        return details;
    }

    /** Leaves a check-in's outcome with the back arrow. */
    private void close(CheckingDetailsActivity details) {
        // The left action-bar view is the back arrow. Tapping it must finish the activity, and
        // host.back then brings home forward.
        details.<android.view.View>getActionBarView(com.daltetra.trmedit.gui.activities.TrasmediterraneaActivity.ActionBarPosition.LEFT).performClick();
        assertTrue(details.isFinishing());
        host.back();
    }

    private static boolean shown(androidx.appcompat.app.AppCompatActivity activity, String tag) {
        // A non-null lookup by tag counts as shown; no visibility check is made.
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private static String refusal(CheckingDetailsActivity details) {
        // Fails at once when the check-in succeeded, since the error message view would not be
        // there to read.
        assertTrue(shown(details, "BoardingPassesErrorFragment"));
        return texts(details.findViewById(R.id.boarding_passes_error_message)).trim();
    }

    /** What a phone's camera reads in the QR code. */
    private static String read(Bitmap bitmap) throws Exception {
        // getPixels fills width × height ARGB ints row after row, because the stride equals the
        // width. RGBLuminanceSource turns them into grey levels and HybridBinarizer into black and
        // white. QRCodeReader throws if it finds no code.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
