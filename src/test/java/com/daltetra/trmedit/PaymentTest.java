/*
 * Runs the booking flow from the app's start through passenger, vehicle and contact details, the
 * payment page and the confirmation. Each test checks both the screens and the requests StubServer
 * answered. The data rules of Passenger, Vehicle and ContactPerson are also tested directly.
 * newProcess records each counted route's total before a test, and served() subtracts it.
 * passageDetails takes home to the passage details. pay and browse carry the payment, with browse
 * fetching each page and reporting it to the app's WebViewClient. BankPage answers unpaid unless
 * pay switches it to paid, and unpaid() switches it back after each test.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.daltetra.trmedit.data.database.SavedBookingsLoader;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.ContactPerson;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Tariff;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.activities.BookingSummaryActivity;
import com.daltetra.trmedit.gui.activities.FormPassengerActivity;
import com.daltetra.trmedit.gui.activities.FormVehicleActivity;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.InsuranceConditionsActivity;
import com.daltetra.trmedit.gui.activities.JourneySelectionActivity;
import com.daltetra.trmedit.gui.activities.LoginActivity;
import com.daltetra.trmedit.gui.activities.PassageDetailActivity;
import com.daltetra.trmedit.gui.activities.PaymentGatewayActivity;
import com.daltetra.trmedit.gui.activities.PriceBreakdownActivity;
import com.daltetra.trmedit.gui.activities.SplashActivity;
import com.daltetra.trmedit.gui.activities.SupplementSelectionActivity;
import com.daltetra.trmedit.gui.activities.VehicleSelectionActivity;
import com.daltetra.trmedit.gui.components.AmountInputView;
import com.daltetra.trmedit.gui.fragments.DatePickerDialogFragment;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;



import stub.server.BankPage;
import stub.server.Payments;
import stub.server.StubServer;

/**
 * Booking steps 3 and 4 and the confirmation from the app's start, and the
 * rules they rest on. Jorge Sanz (stubs/server/data/accounts.json) books Barcelona - Palma in
 * three days; the bank's page answers unpaid unless a test makes it pay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UpNavigation.class)
public class PaymentTest {
    /** An account of the stand-in's no other test changes. */
    private static final String MAIL = "jorge.sanz@example.com";
    private static final String PASSWORD = "Barco2024";
    /** The request codes of HomeBreakdownActivity and PassageDetailActivity. */
    private static final int REQUEST_VEHICLES = 120, REQUEST_PASSENGER = 100,
            REQUEST_VEHICLE = 110, REQUEST_PAYMENT_GATEWAY = 120, REQUEST_INSURANCE = 230;
    private final AppHost host = new AppHost();
    /** A promotion code typed at the sailings, or null. */
    private String promotion;
    /** The children searched for besides the adult. */
    private int children;

    /** The stand-in's routes these tests count, with the counts at each test's start. */
    private final Map<String, Integer> counted = new HashMap<>();

    /** Each test starts the app as a new process (the active promotion lives in static memory), and counts. */
    @Before
    public void newProcess() {
        // Both promotion settings are reset first, so a promotion that an earlier test left active
        // cannot alter this test's prices.
        Settings.setActivePromotionEnabled(false);
        Settings.setActivePromotionCode("");
        AppHost.server();
        for (String route : new String[]{"POST Ticket.svc/SimulateTicket", "POST Ticket.svc/PostTpvKO",
                "POST Ticket.svc/PostTpvOK", "POST /v1/Payment/EpgPrePostTPV", "POST Ancillary.svc/SubmitSale",
                "POST PassengerInfo.svc/ResidentConditionCheck", "POST /v1/User/CreateBooking", "POST Insurance.svc/GetPrice",
                "POST Promotion.svc/DisabledCode"}) {
            // These counts are the baseline for served(). For example, if a route had already
            // answered 4 requests and then answers 1 more during the test, served() returns 5 - 4
            // = 1.
            counted.put(route, StubServer.served(route));
        }
    }

    @After
    public void unpaid() {
        // Resetting the bank page after each test keeps pay()'s paid answer from reaching a later
        // test, whose payment must answer unpaid.
        BankPage.setPaidForTests(false);
    }

    /**
     * A passenger typed without a document number, then with it, and offered from the passengers
     * typed before; the car's registration, and the car offered from the vehicles typed before;
     * the contact's mobile typed wrong, then right; the buyer; the privacy terms; continue without
     * a marketing choice, then with one: the ticket is simulated and the bank's page answers
     * unpaid.
     */
    @Test
    public void passengerVehicleAndContactDetailsGoToThePaymentPageWhichAnswersUnpaid() throws Exception {
        // Passing true adds the car during the search, so the vehicle list on this screen has a
        // row to fill.
        PassageDetailActivity passage = passageDetails(jorge(), true);
        AppHost.show(passage);
        tapItem(passage, R.id.contact_info_form_passengers_list, 0);
        FormPassengerActivity form = host.next(FormPassengerActivity.class);
        passenger(form, "Marta", "Vidal", "Serra", LocalDate.of(2031, 5, 20), "Mujer", LocalDate.of(1990, 2, 14));
        // The first accept comes before any document number is typed, so the form must refuse with
        // the document-number error.
        accept(form);
        assertEquals(form.getString(R.string.error_passenger_details_document_number), dismissError(form));
        // A lower-case final letter is accepted here, and passengerDataRules checks the same
        // number as valid.
        AppHost.type(form, R.id.passenger_form_identity_number, "12345678z");
        AppHost.show(form);
        accept(form);
        // The form's result goes back to the passage screen under REQUEST_PASSENGER.
        host.returnResult(form, passage, REQUEST_PASSENGER);

        tapItem(passage, R.id.contact_info_form_vehicles_list, 0);
        FormVehicleActivity vehicle = host.next(FormVehicleActivity.class);
        // With no registration typed, the vehicle form refuses with its validation error.
        accept(vehicle);
        assertEquals(vehicle.getString(R.string.error_vehicle_form_validation), dismissError(vehicle));
        AppHost.type(vehicle, R.id.vehicle_form_registration_number, "1234KLM");
        AppHost.show(vehicle);
        accept(vehicle);
        host.returnResult(vehicle, passage, REQUEST_VEHICLE);
        tapItem(passage, R.id.contact_info_form_vehicles_list, 0);
        FormVehicleActivity offered = host.next(FormVehicleActivity.class);
        // Opened again, the form must offer the vehicle just saved. The wait ends when its history
        // title gets a click listener.
        AppHost.idleUntil("the vehicles typed before", () -> offered.findViewById(R.id.form_history_title).hasOnClickListeners());
        accept(offered);
        host.returnResult(offered, passage, REQUEST_VEHICLE);

        tapItem(passage, R.id.contact_info_form_passengers_list, 0);
        FormPassengerActivity again = host.next(FormPassengerActivity.class);
        // The passenger typed first is offered in the history list under the full name, which is
        // picked once the history title is shown.
        AppHost.idleUntil("the passengers typed before", () -> again.findViewById(R.id.form_history_title).isShown());
        AppHost.tap(again, R.id.form_history_title);
        AppHost.frames(again);
        AppHost.pick(again, "Marta Vidal Serra");
        AppHost.show(again);
        accept(again);
        host.returnResult(again, passage, REQUEST_PASSENGER);

        AppHost.tap(passage, R.id.user_profile_personal_data);
        // A mobile number with spaces is refused, matching the rule in contactDataRules. The same
        // number without spaces passes.
        AppHost.type(passage, R.id.phone, "611 222 333");
        accept(passage);
        assertEquals(passage.getString(R.string.error_form_incomplete_or_bad), dismissError(passage));
        AppHost.type(passage, R.id.phone, "622333444");
        accept(passage);
        AppHost.tap(passage, R.id.buyerSpinner);
        AppHost.pick(passage, "Jorge Sanz Pardo");
        // The privacy terms are reached by touching the link text inside the disclaimer, as there
        // is no separate button for them.
        tapLink(passage.findViewById(R.id.contact_info_form_disclaimer), "política de privacidad");
        // The terms open as a dialog fragment tagged __WEB_VIEW_ACTIVITY, and the wait polls for
        // that tag.
        AppHost.idleUntil("the privacy terms", () -> passage.getSupportFragmentManager().findFragmentByTag("__WEB_VIEW_ACTIVITY") != null);
        DialogFragment privacy = (DialogFragment) passage.getSupportFragmentManager().findFragmentByTag("__WEB_VIEW_ACTIVITY");
        WebView page = privacy.getView().findViewById(R.id.web_view_main);
        // The terms are loaded as URL-encoded data rather than from an address, so the data is
        // decoded before its text is searched.
        String terms = URLDecoder.decode(shadowOf(page).getLastLoadData().data, "UTF-8");
        assertTrue(terms, terms.contains("Protección de datos de tu reserva"));
        // Dismissing the terms returns to the form before continue is tapped.
        privacy.dismiss();
        AppHost.show(passage);
        AppHost.tap(passage, R.id.contact_info_form_continue);
        // Continuing with neither marketing answer picked is refused. Picking no lets the same tap
        // go on to the payment page.
        assertEquals(passage.getString(R.string.choose_spam_option), dismissError(passage));
        AppHost.tap(passage, R.id.registration_advise_no);
        AppHost.tap(passage, R.id.contact_info_form_continue);

        PaymentGatewayActivity gateway = host.next(PaymentGatewayActivity.class);
        browse(gateway);
        // The test waits until the gateway finishes itself after browse has reported the bank's
        // pages to it.
        AppHost.idleUntil("the payment page to close", gateway::isFinishing);
        host.returnResult(gateway, passage, REQUEST_PAYMENT_GATEWAY);
        AppHost.show(passage);
        assertEquals(passage.getString(R.string.error_payment_gateway), dismissError(passage));
        // One simulation, one KO report and no OK report show that the unpaid answer was reported
        // as failed.
        assertEquals(1, served("POST Ticket.svc/SimulateTicket"));
        assertEquals(1, served("POST Ticket.svc/PostTpvKO"));
        assertEquals(0, served("POST Ticket.svc/PostTpvOK"));
    }

    /**
     * A promotion code, breakfast on board, the resident discount, Jorge Sanz travelling and
     * buying: paid at the bank's page, the tickets are issued, the breakfast sold, the residents
     * checked, the promotion code spent, the order stored and shown, and the booking put on the
     * account.
     */
    @Test
    public void paidAtTheBankPageTheTicketsAreIssuedStoredAndShown() throws Exception {
        promotion = "SOLYMAR-15";
        PassageDetailActivity passage = passageDetails(jorge(), false, "Desayuno");
        String price = text(passage, R.id.action_bar_price_amount_textView);
        ExpandableListView resident = passage.findViewById(R.id.contact_info_form_resident_advantages_list);
        // The second row of the resident list is picked. The wait below ends once the shown total
        // differs from the price read before.
        resident.performItemClick(resident.getChildAt(1), 1, 0);
        AppHost.idleUntil("the resident's price", () -> !text(passage, R.id.action_bar_price_amount_textView).equals(price));
        AppHost.tap(passage, R.id.contact_info_form_is_a_passenger);
        // The account holder is chosen as buyer by name in the buyer spinner.
        AppHost.tap(passage, R.id.buyerSpinner);
        AppHost.pick(passage, "Jorge Sanz Pardo");
        // A marketing answer is given so that continue is not refused.
        AppHost.tap(passage, R.id.registration_advise_yes);
        AppHost.show(passage);
        BookingSummaryActivity summary = pay(passage);
        // The locator is read from the order the summary was started with. It is then looked for
        // in the summary's text, the saved bookings and the profile.
        String locator = locator(summary);
        assertTrue(AppHost.show(summary).contains("Localizador " + locator));
        assertTrue(SavedBookingsLoader.getOrderList().stream()
                .anyMatch(order -> order.getLocators(Journey.Direction.OUTWARD).get(0).getCode().equals(locator)));
        // The buyer recorded for the issued ticket must be the name picked in the buyer spinner.
        assertEquals("Jorge Sanz Pardo", Payments.issued(locator).get("buyer").getAsString());
        assertEquals(1, served("POST Ancillary.svc/SubmitSale"));
        assertEquals(1, served("POST PassengerInfo.svc/ResidentConditionCheck"));
        assertEquals(1, served("POST Promotion.svc/DisabledCode"));
        // The test waits for the booking to be put on the account instead of asserting it at once,
        // since that request is not checked to have happened by the time the summary is up.
        AppHost.idleUntil("the booking on the account", () -> served("POST /v1/User/CreateBooking") == 1);
        // The profile is read with the app's own session token, so the locator must be on this
        // account.
        assertTrue(get("/api/es/v1/User/GetProfile").contains("{\"locator\":\"" + locator + "\"}"));
    }

    /**
     * The confirmation of a paid booking for an adult and a child: its passengers, its price
     * breakdown, the mail to share it (the route, the departure and the locator), and my
     * bookings, which list it.
     */
    @Test
    public void confirmationShowsTheBreakdownSharesByMailAndLeadsToMyBookings() throws Exception {
        // One child makes passageDetails tap the child counter once, so the passenger list has a
        // second row at index 1.
        children = 1;
        PassageDetailActivity passage = passageDetails(jorge(), false);
        AppHost.tap(passage, R.id.contact_info_form_is_a_passenger);
        tapItem(passage, R.id.contact_info_form_passengers_list, 1);
        FormPassengerActivity child = host.next(FormPassengerActivity.class);
        passenger(child, "Pau", "Sanz", "Vidal", LocalDate.of(2030, 3, 9), "Hombre", LocalDate.of(2016, 6, 1));
        AppHost.type(child, R.id.passenger_form_identity_number, "87654321X");
        AppHost.show(child);
        accept(child);
        host.returnResult(child, passage, REQUEST_PASSENGER);
        AppHost.tap(passage, R.id.registration_advise_yes);
        // The price is read before paying so it can be compared later with the breakdown's total.
        String price = text(passage, R.id.action_bar_price_amount_textView);
        BookingSummaryActivity summary = pay(passage);
        String locator = locator(summary);
        // The summary's text must count the travellers searched for.
        assertTrue(AppHost.show(summary).contains("1 adulto + 1 niño"));

        AppHost.tap(summary, R.id.booking_summary_breakdown);
        PriceBreakdownActivity breakdown = host.next(PriceBreakdownActivity.class);
        AppHost.show(breakdown);
        // The breakdown's total must equal the price shown on the passage screen before paying.
        assertEquals(price, text(breakdown, R.id.price_breakdown_total_amount));
        ((ViewGroup) breakdown.findViewById(R.id.action_bar_leftContainer)).getChildAt(0).performClick();
        assertTrue(breakdown.isFinishing());
        // The left button finishes the breakdown, and host.back() brings the summary up again.
        host.back();

        ((ViewGroup) summary.findViewById(R.id.action_bar_rightContainer)).getChildAt(0).performClick();
        AppHost.idle();
        // The share dialog is looked up only after idling, because a fragment added through the
        // fragment manager is attached later, not at the click.
        DialogFragment share = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
        AppHost.show(summary);
        share.getDialog().findViewById(R.id.dialog_share_email_textView).performClick();
        AppHost.idle();
        // Picking mail dismisses the share dialog and starts an ACTION_SEND.
        assertFalse(share.isAdded());
        Intent mail = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The departure is built the same way the search chose it: the day three days from today
        // in dd/MM/yyyy, followed by the sailing's time.
        String departure = LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " - 23:00";
        assertEquals("Ida: Barcelona - Palma, " + departure + ". Localizadores: " + locator + ".",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        AppHost.tap(summary, R.id.booking_summary_bookings);
        HomeBreakdownActivity home = host.next(HomeBreakdownActivity.class);
        // My bookings must list the trip as direction, departure and route. The wait ends when the
        // home screen's text contains that line.
        AppHost.idleUntil("my bookings", () -> AppHost.show(home).contains("Ida " + departure + " | Barcelona - Palma"));
        assertTrue(summary.isFinishing());
    }

    /**
     * The cancellation insurance offered with the contact details opens its conditions in the
     * document viewer: backed out of, it is not taken; accepted, its price is added to the total
     * shown and charged at the bank's page.
     */
    @Test
    public void insuranceTakenOnItsConditionsPageIsAddedToTheTotalShownAndCharged() throws Exception {
        PassageDetailActivity passage = passageDetails(jorge(), false);
        AppHost.tap(passage, R.id.contact_info_form_is_a_passenger);
        AppHost.tap(passage, R.id.registration_advise_yes);
        String price = text(passage, R.id.action_bar_price_amount_textView);
        InsuranceConditionsActivity conditions = insurance(passage);
        // The conditions are shown through the document viewer, which is given the server's PDF
        // path as its url parameter.
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + AppHost.server()
                + "/MobileMW/Data/Data/es/pdf/condiciones_seguro_cancelacion.pdf",
                shadowOf((WebView) conditions.findViewById(R.id.web_view_main)).getLastLoadedUrl());
        ((ViewGroup) conditions.findViewById(R.id.action_bar_leftContainer)).getChildAt(0).performClick();
        // Backing out returns no acceptance, so the total must still be the one read before.
        host.returnResult(conditions, passage, REQUEST_INSURANCE);
        assertEquals(price, text(passage, R.id.action_bar_price_amount_textView));

        conditions = insurance(passage);
        // Accepting on the conditions page takes the insurance.
        accept(conditions);
        host.returnResult(conditions, passage, REQUEST_INSURANCE);
        AppHost.show(passage);
        // 42.52 and the insurance's minimum, 3.50
        assertEquals("46,02\u00a0€", text(passage, R.id.action_bar_price_amount_textView));
        AppHost.tap(passage, R.id.contact_info_form_continue);
        PaymentGatewayActivity gateway = host.next(PaymentGatewayActivity.class);
        browse(gateway);
        AppHost.idleUntil("the payment page to close", gateway::isFinishing);
        // The bank page is charged in cents, so 46,02 appears as Ds_Amount=4602 in the address the
        // gateway returns.
        assertTrue(shadowOf(gateway).getResultIntent().getStringExtra(PaymentGatewayActivity.EXTRA_URL)
                .contains("&Ds_Amount=4602&"));
    }

    /**
     * A quote the ticket office prices otherwise is refused before paying: the screen's booking
     * made 6 cents dearer than the simulated ticket is a payment error and no payment page opens,
     * 4 cents (rounding) pass.
     */
    @Test
    public void theSimulatedTicketMustCostWhatWasQuoted() {
        PassageDetailActivity passage = passageDetails(jorge(), false);
        AppHost.tap(passage, R.id.contact_info_form_is_a_passenger);
        AppHost.tap(passage, R.id.registration_advise_yes);
        // The booking is the one the screen was started with. The selected tariff of its outward
        // sailing's first accommodation is the one whose passenger price is changed.
        Booking booking = (Booking) passage.getIntent().getSerializableExtra("__extra_booking");
        Tariff tariff = booking.getJourney(Journey.Direction.OUTWARD).getSelectedDistribution().getAccommodation(0)
                .getSelectedTariff();
        Tariff.AccountablePrice fare = (Tariff.AccountablePrice) tariff.getPrice(Tariff.PASSENGERS);
        // Only the base price moves, because fee and rate are reused. This leaves the booking 0.06
        // dearer than the simulated ticket.
        tariff.addPrice(Tariff.PASSENGERS, fare.basePrice + 0.06f, fare.fee, fare.rate);
        AppHost.tap(passage, R.id.contact_info_form_continue);
        // The refusal follows the simulation's answer, so the test waits for that request before
        // reading the error.
        AppHost.idleUntil("the simulation", () -> served("POST Ticket.svc/SimulateTicket") == 1);
        assertEquals(passage.getString(R.string.error_payment_gateway), dismissError(passage));
        // With no activity waiting to start, the payment page never opened.
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());

        // A difference of 0.04 is within the tolerance the check allows, so this time the payment
        // page opens.
        tariff.addPrice(Tariff.PASSENGERS, fare.basePrice + 0.04f, fare.fee, fare.rate);
        AppHost.tap(passage, R.id.contact_info_form_continue);
        // host.next finding the gateway shows that the payment page opened this time.
        host.next(PaymentGatewayActivity.class);
    }

    /**
     * Of the pages the payment's web view goes through, the payment page itself and a bank page
     * naming the OK page in its query end nothing; the merchant's error page ends it as failed,
     * reported as the KO page is.
     */
    @Test
    public void onlyTheResultPagesEndThePayment() {
        PassageDetailActivity passage = passageDetails(jorge(), false);
        AppHost.tap(passage, R.id.contact_info_form_is_a_passenger);
        AppHost.tap(passage, R.id.registration_advise_yes);
        AppHost.tap(passage, R.id.contact_info_form_continue);
        PaymentGatewayActivity gateway = host.next(PaymentGatewayActivity.class);
        WebView web = gateway.findViewById(R.id.web_view_main);
        // The gateway loads the payment page asynchronously, so its client is taken only once a
        // URL has been loaded.
        AppHost.idleUntil("the payment page", () -> shadowOf(web).getLastLoadedUrl() != null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The two pages started here must neither close the gateway nor send the pre-post request,
        // which served() then confirms at zero.
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        // This address contains the OK page only inside its query string.
        client.onPageStarted(web, AppHost.server() + "/Payment/EpgPay?back=" + AppHost.server() + "/Payment/EpgOK", null);
        AppHost.idle();
        assertFalse(gateway.isFinishing());
        assertEquals(0, served("POST /v1/Payment/EpgPrePostTPV"));

        // The merchant's error page ends the payment. The gateway closes, the pre-post request and
        // the KO report are each sent once, and the passage screen shows the payment error.
        client.onPageStarted(web, AppHost.server() + "/Payment/EpgError?code=SIS0051", null);
        AppHost.idleUntil("the payment page to close", gateway::isFinishing);
        host.returnResult(gateway, passage, REQUEST_PAYMENT_GATEWAY);
        assertEquals(passage.getString(R.string.error_payment_gateway), dismissError(passage));
        assertEquals(1, served("POST /v1/Payment/EpgPrePostTPV"));
        assertEquals(1, served("POST Ticket.svc/PostTpvKO"));
    }

    /** A passenger's data: names of 3 to 30 letters, a document that checks, in date, matching the nationality. */
    @Test
    public void passengerDataRules() {
        Passenger passenger = new Passenger();
        passenger.setName("Marta");
        passenger.setFirstSurname("Vidal");
        passenger.setSecondSurname("Serra");
        passenger.setValue("documentType", "D");
        passenger.setValue("documentNumber", "12345678z");
        // 86400000 ms is one day, so the document expires one day from now. Subtracting the same
        // amount below makes it expired.
        passenger.setValue("documentExpirationDate", System.currentTimeMillis() + 86400000L);
        passenger.setGender("F");
        passenger.setNationality("ESP");
        // hasValidData() with no argument checks the whole passenger, while a field name checks
        // only that rule. This lets each case below break a single field.
        assertTrue(passenger.hasValidData());

        // Two letters fall below the minimum of three, and a name containing a digit fails as
        // well.
        passenger.setName("Ma");
        assertFalse(passenger.hasValidData("name"));
        passenger.setName("Marta2");
        assertFalse(passenger.hasValidData("name"));
        passenger.setSecondSurname("");
        assertFalse(passenger.hasValidData("secondSurname"));
        // Setting hasOnlyFirstName lifts the second-surname rule, so an empty second surname
        // passes.
        passenger.setValue("hasOnlyFirstName", true);
        assertTrue(passenger.hasValidData("secondSurname"));
        // Changing the final letter of the document number makes its check fail.
        passenger.setValue("documentNumber", "12345678A");
        assertFalse(passenger.hasValidData("documentNumber"));
        passenger.setValue("documentExpirationDate", System.currentTimeMillis() - 86400000L);
        assertFalse(passenger.hasValidData("documentExpirationDate"));
        // A French nationality with the Spanish document type fails the Spanish-document check.
        passenger.setNationality("FRA");
        assertFalse(passenger.hasValidData("checkSpanishDocument"));
        passenger.setValue("documentType", "I");
        passenger.setValue("documentNumber", "X1234567L");
        assertTrue(passenger.hasValidData("documentNumber"));
        assertTrue(passenger.hasValidData("checkForeignDocument"));
        passenger.setNationality("ESP");
        assertFalse(passenger.hasValidData("checkForeignDocument"));
    }

    /** A vehicle's data: brand, model, registration and a weight above zero. */
    @Test
    public void vehicleDataRules() {
        Vehicle.Category car = new Vehicle.Category();
        car.setCode("CAR");
        Vehicle vehicle = new Vehicle(car);
        vehicle.setBrand("Seat");
        vehicle.setModel("Leon");
        vehicle.setLength(4.37f);
        // Brand, model and length alone are not enough, since registration and weight are still
        // unset.
        assertFalse(vehicle.hasValidData());
        vehicle.setValue("registrationNumber", "1234KLM");
        vehicle.setValue("weight", "1290");
        assertTrue(vehicle.hasValidData());
        // A weight written with a separator and a unit fails, whereas plain 1290 passed.
        vehicle.setValue("weight", "1.290 kg");
        assertFalse(vehicle.hasValidData("weight"));
        vehicle.setValue("weight", "1290");
        // Emptying the registration makes the whole vehicle invalid again.
        vehicle.setValue("registrationNumber", "");
        assertFalse(vehicle.hasValidData());
    }

    /**
     * The contact's data: a mobile of digits (a leading + allowed) under 12 characters, a mail, a
     * document that checks; the contact data form leaves the marketing choice to the booking form.
     */
    @Test
    public void contactDataRules() {
        ContactPerson contact = new ContactPerson();
        contact.setName("Jorge");
        contact.setFirstSurname("Sanz");
        contact.setSecondSurname("Pardo");
        contact.setValue("documentType", "D");
        contact.setValue("documentNumber", "34567890V");
        contact.setEmail(MAIL);
        contact.setMobilePhone("611222333");
        contact.setPostCode("08001");
        assertTrue(contact.hasValidContactData());
        // hasValidContactData passes without a marketing choice, but hasValidData needs one.
        // Setting 3 makes it pass.
        assertFalse(contact.hasValidData());
        contact.setMarketing(3);
        assertTrue(contact.hasValidData());

        // A number with spaces, a 12-character number with its plus, and a number containing a
        // letter each fail. An 11-character number with a plus passes, since the mobile must be
        // under 12 characters.
        for (String mobile : new String[]{"611 222 333", "+34611222333", "6112223a"}) {
            contact.setMobilePhone(mobile);
            assertFalse(mobile, contact.hasValidData("mobilePhone"));
        }
        contact.setMobilePhone("+3461122233");
        assertTrue(contact.hasValidData("mobilePhone"));
        // This address, which has no dot after the @, fails.
        contact.setEmail("jorge.sanz@example");
        assertFalse(contact.hasValidData("email"));
        // A different final letter on the document number fails its check.
        contact.setValue("documentNumber", "34567890T");
        assertFalse(contact.hasValidData("documentNumber"));
    }

    /** A guest at the passage details logs in through the booking's dialog; the contact comes from the profile. */
    @Test
    public void aGuestLogsInThroughTheBookingDialog() {
        PassageDetailActivity passage = passageDetails(guest(), false);
        // A guest cannot continue, because the continue button is hidden until someone logs in.
        assertFalse(passage.findViewById(R.id.contact_info_form_continue).isShown());
        AppHost.tap(passage, R.id.contact_info_form_login);
        DialogFragment login = (DialogFragment) passage.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment");
        AppHost.show(passage);
        ((TextView) login.getDialog().findViewById(R.id.login_dialog_username)).setText("jorge.sanz");
        login.getDialog().findViewById(R.id.login_dialog_login).performClick();
        assertEquals(passage.getString(R.string.email_not_valid), dismissError(passage));
        ((TextView) login.getDialog().findViewById(R.id.login_dialog_username)).setText(MAIL);
        ((TextView) login.getDialog().findViewById(R.id.login_dialog_password)).setText(PASSWORD);
        login.getDialog().findViewById(R.id.login_dialog_login).performClick();
        // After login, the contact field shows the profile's full name and the wait ends. The
        // dialog must then be gone and continue shown.
        AppHost.idleUntil("the profile's contact", () -> text(passage, R.id.user_profile_personal_data).equals("Jorge Sanz Pardo"));
        assertFalse(login.isAdded());
        assertTrue(passage.findViewById(R.id.contact_info_form_continue).isShown());
        AppHost.show(passage);
    }

    /** A guest at the passage details registers through the booking's dialog and may go on. */
    @Test
    public void aGuestRegistersThroughTheBookingDialog() {
        PassageDetailActivity passage = passageDetails(guest(), false);
        AppHost.tap(passage, R.id.contact_info_form_register);
        DialogFragment registration = (DialogFragment) passage.getSupportFragmentManager().findFragmentByTag("RegistrationDialogFragment");
        // All five fields are filled, with the mail and the password each typed twice to match.
        Dialog dialog = registration.getDialog();
        ((TextView) dialog.findViewById(R.id.form_user_name_et)).setText("Jordi");
        ((TextView) dialog.findViewById(R.id.form_user_mail_et)).setText("jordi.puig@example.com");
        ((TextView) dialog.findViewById(R.id.form_user_repeatmail_et)).setText("jordi.puig@example.com");
        ((TextView) dialog.findViewById(R.id.form_user_password_et)).setText("Barco2025");
        ((TextView) dialog.findViewById(R.id.form_user_repeatpassword_et)).setText("Barco2025");
        // The marketing answer inside the dialog is chosen before registering.
        dialog.findViewById(R.id.registration_advise_no).performClick();
        AppHost.show(passage);
        dialog.findViewById(R.id.registration_dialog_register).performClick();
        AppHost.idleUntil("the new account", () -> passage.findViewById(R.id.contact_info_form_continue).isShown());
        assertFalse(registration.isAdded());
        // The new account must exist on StubServer: logging in with its mail and password returns
        // non-null.
        assertNotNull(StubServer.accounts().login("jordi.puig@example.com", "Barco2025"));
    }

    /** A GET of the stand-in's with the app's session, as its body. */
    private static String get(String path) throws Exception {
        // The request goes to the same server the app uses, with the trust set up in tls().
        HttpsURLConnection request = (HttpsURLConnection) new URL(AppHost.server() + path).openConnection();
        request.setSSLSocketFactory(tls().getSocketFactory());
        // The app's session token is sent as a bearer token, so the response is the logged-in
        // user's data.
        request.setRequestProperty("Authorization", "Bearer " + Session.getToken());
        try (InputStream in = request.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The device's TLS: it trusts the stand-in's certificate (AppHost). */
    private static SSLContext tls() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store.
        trust.init((KeyStore) null);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls;
    }

    /** The locator of the order a summary shows. */
    private static String locator(BookingSummaryActivity summary) {
        // The first outward locator of the order extra is the one every test compares.
        return ((Order) summary.getIntent().getSerializableExtra(BookingSummaryActivity.EXTRA_ORDER))
                .getLocators(Journey.Direction.OUTWARD).get(0).getCode();
    }

    /** Continues to the bank's page, which a test makes pay, and on to the summary. */
    private BookingSummaryActivity pay(PassageDetailActivity passage) throws Exception {
        AppHost.tap(passage, R.id.contact_info_form_continue);
        PaymentGatewayActivity gateway = host.next(PaymentGatewayActivity.class);
        // The bank page is switched to paid only now, after the gateway has opened and before
        // browse fetches the page. unpaid() switches it back after the test.
        BankPage.setPaidForTests(true);
        browse(gateway);
        AppHost.idleUntil("the payment page to close", gateway::isFinishing);
        host.returnResult(gateway, passage, REQUEST_PAYMENT_GATEWAY);
        // A paid result sends the passage screen on to the booking summary.
        return host.next(BookingSummaryActivity.class);
    }

    /** Picks the insurance offered at the passage details, which opens its conditions. */
    private InsuranceConditionsActivity insurance(PassageDetailActivity passage) {
        ExpandableListView list = passage.findViewById(R.id.contact_info_form_insurance_selection)
                .findViewById(R.id.supplement_selection_listView);
        int i = row(list, passage.getString(R.string.supplement_selection_insurance));
        // row() gives an index among the visible child views, but performItemClick wants the list
        // position, so the first visible position is added. For example, with position 2 first on
        // screen, child 1 is position 3.
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        return host.next(InsuranceConditionsActivity.class);
    }

    /** From the start, logged in as Jorge Sanz. */
    private HomeBreakdownActivity jorge() {
        return host.startLoggedIn(MAIL, PASSWORD);
    }

    /** From the start, as a guest. */
    private HomeBreakdownActivity guest() {
        host.launch(SplashActivity.class);
        // Touching the no-registration option on the login screen leads to home without logging
        // in.
        AppHost.touch(host.next(LoginActivity.class), R.id.login_noreg);
        return host.next(HomeBreakdownActivity.class);
    }

    /**
     * From home: one adult (with a Renault Clio, with those on-board services) one way Barcelona -
     * Palma in three days, the first sailing's cheapest seat (under the promotion code, if one is
     * set), on to the passage details once their prices (and a session's contact) are in.
     */
    private PassageDetailActivity passageDetails(HomeBreakdownActivity home, boolean car, String... services) {
        // Route, one-way and date come first. The date is always three days ahead, which the
        // departure built in the mail test relies on.
        SearchForm.route(host, home, R.id.booking_search_departure_routeTextView, "Barcelona - Palma");
        AppHost.tap(home, R.id.booking_search_oneWayRadioButton);
        SearchForm.day(home, R.id.booking_search_departure_dateTextView, LocalDate.now().plusDays(3));
        // Each plus click adds one child to the search, so children = 1 gives one adult and one
        // child.
        for (int i = 0; i < children; i++) {
            ((AmountInputView) home.findViewById(R.id.booking_search_childInputView)).plusButton.performClick();
        }
        if (car) {
            AppHost.tap(home, R.id.booking_search_vehiclesTextView);
            VehicleSelectionActivity vehicles = host.next(VehicleSelectionActivity.class);
            // vehiclesListLoaded is a static flag of VehicleSelectionActivity. The vehicle count
            // and brand are set only once it is true.
            AppHost.idleUntil("the brands", () -> VehicleSelectionActivity.vehiclesListLoaded);
            ((AmountInputView) vehicles.findViewById(R.id.vehicle_selection_amount)).plusButton.performClick();
            View first = vehicles.findViewById(R.id.vehicle_selection_vehicle1);
            first.findViewById(R.id.vehicle_selection_item_tourism).performClick();
            TextView brand = first.findViewById(R.id.vehicle_selection_item_trademark);
            brand.requestFocus();
            brand.setText("Renault");
            AutoCompleteTextView model = first.findViewById(R.id.vehicle_selection_item_model);
            model.requestFocus();
            // The model field gets focus first, and the model is typed only once its suggestions
            // adapter exists.
            AppHost.idleUntil("the models", () -> model.getAdapter() != null);
            model.setText("Clio");
            accept(vehicles);
            host.returnResult(vehicles, home, REQUEST_VEHICLES);
        }
        AppHost.touch(home, R.id.booking_search_searchButton);
        JourneySelectionActivity journeys = host.next(JourneySelectionActivity.class);
        // The continue button's visibility on the sailings screen serves as the sign that prices
        // have arrived.
        AppHost.idleUntil("the prices", () -> journeys.findViewById(R.id.journey_selection_continue).isShown());
        // With a promotion, the code is typed and the error dialog that follows is dismissed. The
        // wait then ends when the shown total changes.
        if (promotion != null) {
            String price = text(journeys, R.id.action_bar_price_amount_textView);
            AppHost.tap(journeys, R.id.journey_selection_promoCheckBox);
            BookingTest.promo(journeys, promotion);
            dismissError(journeys);
            AppHost.idleUntil("the promotion's prices", () -> !text(journeys, R.id.action_bar_price_amount_textView).equals(price));
        }
        AppHost.tap(journeys, R.id.journey_selection_continue);
        SupplementSelectionActivity supplements = host.next(SupplementSelectionActivity.class);
        ExpandableListView outward = supplements.findViewById(R.id.supplement_selection_outward)
                .findViewById(R.id.supplement_selection_listView);
        // Each service row is picked once it appears in the outward list, and the loop waits until
        // the shown total moves before the next service.
        for (String service : services) {
            String price = text(supplements, R.id.action_bar_price_amount_textView);
            AppHost.idleUntil("the on-board services", () -> row(outward, service) >= 0);
            int i = row(outward, service);
            outward.performItemClick(outward.getChildAt(i), outward.getFirstVisiblePosition() + i, 0);
            AppHost.idleUntil("the new price", () -> !text(supplements, R.id.action_bar_price_amount_textView).equals(price));
        }
        // The insurance price requests are counted before continuing, and the passage screen is
        // taken as ready once that count rises.
        int insured = served("POST Insurance.svc/GetPrice");
        AppHost.tap(supplements, R.id.supplement_selection_continue);
        PassageDetailActivity passage = host.next(PassageDetailActivity.class);
        AppHost.idleUntil("the passage's prices", () -> served("POST Insurance.svc/GetPrice") > insured);
        // With a session, the personal-data field first shows its placeholder string. The wait
        // ends when it no longer shows that placeholder, meaning the profile's contact has been
        // filled in.
        if (Session.existToken()) {
            AppHost.idleUntil("the profile's contact", () -> !text(passage, R.id.user_profile_personal_data)
                    .equals(passage.getString(R.string.user_profile_personal_data)));
        }
        return passage;
    }

    /**
     * The web view's part, which Robolectric's lacks: loads the page the app asked for from the
     * server and follows its redirects, telling the app's WebViewClient of each page it starts,
     * as a browser does.
     */
    private static void browse(Activity activity) throws Exception {
        WebView web = activity.findViewById(R.id.web_view_main);
        AppHost.idleUntil("the payment page", () -> shadowOf(web).getLastLoadedUrl() != null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        SSLContext tls = tls();
        // Each pass reports one page. onPageStarted comes first, then idling lets the app react,
        // which may finish the gateway, and only then is the page fetched.
        for (String url = shadowOf(web).getLastLoadedUrl(); url != null; ) {
            client.onPageStarted(web, url, null);
            AppHost.idle();
            HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
            page.setSSLSocketFactory(tls.getSocketFactory());
            // Redirects are not followed automatically, so every hop passes through onPageStarted
            // as the app would see it.
            page.setInstanceFollowRedirects(false);
            // Dividing the status by 100 picks out every 3xx. A 302 gives 3 and its Location
            // becomes the next URL. A 200 gives 2, so the page is final, onPageFinished is sent
            // and the loop ends.
            String next = page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : null;
            page.disconnect();
            if (next == null) {
                client.onPageFinished(web, url);
            }
            url = next;
        }
    }

    /** How many requests a route of the stand-in has answered since the test began. */
    private int served(String route) {
        // Only the nine routes recorded in newProcess can be asked for. For any other route
        // counted.get returns null, and unboxing it throws a NullPointerException.
        return StubServer.served(route) - counted.get(route);
    }

    /** The position among the list's views of the supplement row with that title, or -1. */
    private static int row(ExpandableListView list, String title) {
        // Only laid-out children are searched, so a row that is not on screen yields -1.
        // passageDetails waits until the row is found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.supplement_selection_item_title);
            if (view != null && view.getText().toString().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Touches the link with that text in a text view, as a finger would. */
    private static void tapLink(TextView view, String link) {
        Layout layout = view.getLayout();
        // Aiming one character into the link keeps the touch inside it. If the text lacks the
        // link, indexOf's -1 plus one touches offset 0.
        int offset = view.getText().toString().indexOf(link) + 1;
        int line = layout.getLineForOffset(offset);
        // The view's total padding shifts layout coordinates into the view's own touch
        // coordinates. y is the vertical middle of the link's line.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make the tap. Idling afterwards lets
        // the link's action run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    private static void tapItem(Activity activity, int list, int position) {
        ListView items = activity.findViewById(list);
        // The position is also passed as the item id to performItemClick.
        items.performItemClick(items.getChildAt(position), position, position);
        AppHost.idle();
    }

    /** Fills a Spanish passenger's form with a DNI, all but its number. */
    private static void passenger(FormPassengerActivity form, String name, String firstSurname, String secondSurname,
                                  LocalDate expiry, String gender, LocalDate birth) {
        AppHost.type(form, R.id.passenger_form_name, name);
        AppHost.type(form, R.id.passenger_form_first_surname, firstSurname);
        AppHost.type(form, R.id.passenger_form_second_surname, secondSurname);
        // Each prompt goes through choose(), which waits for its list. Each date goes through the
        // date picker that its field opens.
        choose(form, R.id.passenger_form_identity_document_type_prompt, "DNI");
        AppHost.tap(form, R.id.passenger_form_identity_expire_date);
        date(form, expiry);
        choose(form, R.id.passenger_form_gender_prompt, gender);
        AppHost.tap(form, R.id.passenger_form_birthdate);
        date(form, birth);
        choose(form, R.id.passenger_form_nationality_prompt, "España");
    }

    /** Taps a choice's prompt, which loads its list, and picks the row with that text. */
    private static void choose(Activity activity, int prompt, String text) {
        AppHost.tap(activity, prompt);
        // The prompt hides once its list is shown, which signals that the rows can be picked.
        AppHost.idleUntil("the list of " + text, () -> !activity.findViewById(prompt).isShown());
        AppHost.pick(activity, text);
    }

    /** Picks a day in the date picker on show: its year and month, then the day. */
    private static void date(FragmentActivity activity, LocalDate day) {
        DatePickerDialogFragment picker = (DatePickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        Spinner years = picker.getView().findViewById(R.id.dialog_year_spinner);
        for (int i = 0; i < years.getCount(); i++) {
            // Years are compared as boxed integers, so a spinner item must equal the Integer year.
            // With no match, the selection stays as it was.
            if (years.getItemAtPosition(i).equals(day.getYear())) {
                years.setSelection(i);
            }
        }
        AppHost.idle();
        ((Spinner) picker.getView().findViewById(R.id.dialog_month_spinner)).setSelection(day.getMonthValue() - 1);
        // Idling after each spinner change lets the picker redraw its days before tapDay picks
        // one.
        AppHost.idle();
        SearchForm.tapDay(picker, day);
    }

    /** Taps the action bar's right button (accept, save). */
    private static void accept(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.action_bar_rightContainer)).getChildAt(0).performClick();
        AppHost.idle();
    }

    /** The message of the error dialog on show, after tapping its accept button. */
    private static String dismissError(FragmentActivity activity) {
        // The error dialog may appear after background work, so its fragment is waited for by tag
        // before its text is read.
        AppHost.idleUntil("an error", () -> activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") != null);
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        String text = ((TextView) error.getView().findViewById(R.id.dialog_message_textView)).getText().toString();
        // Idling after the accept tap lets the dialog close before the caller goes on.
        error.getView().findViewById(R.id.dialog_accept_button).performClick();
        AppHost.idle();
        return text;
    }
}
