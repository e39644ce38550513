/*
 * Robolectric tests, rendered with native graphics, that open every screen of the app and check
 * the text each one shows. Each screen is reached through an AppHost: host.next picks up the
 * screen just started. shows() prints the screen and asserts that its text contains the expected
 * strings. close() finishes it and steps the host back, so the next host.next finds the following
 * screen. Objects handed to later screens are read from the app itself: routes from JourneyLoader,
 * ships from CommonDataLoader, and trips and orders from the list of my trips via firstTrip.
 * Screens that no code starts get an Intent built here with the extras they read.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.database.JourneyLoader;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.RecordedBooking;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.CloudPageActivity;
import com.daltetra.trmedit.gui.activities.AdvantageSelectionActivity;
import com.daltetra.trmedit.gui.activities.BookingPDFWebViewActivity;
import com.daltetra.trmedit.gui.activities.BookingSummaryActivity;
import com.daltetra.trmedit.gui.activities.CheckingDetailsActivity;
import com.daltetra.trmedit.gui.activities.FormContactInfoDataActivity;
import com.daltetra.trmedit.gui.activities.FormPassengerActivity;
import com.daltetra.trmedit.gui.activities.FormVehicleActivity;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.InsuranceConditionsActivity;
import com.daltetra.trmedit.gui.activities.JourneySelectionActivity;
import com.daltetra.trmedit.gui.activities.LoginActivity;
import com.daltetra.trmedit.gui.activities.MyProfileActivity;
import com.daltetra.trmedit.gui.activities.PassageDetailActivity;
import com.daltetra.trmedit.gui.activities.PaymentGatewayActivity;
import com.daltetra.trmedit.gui.activities.PriceBreakdownActivity;
import com.daltetra.trmedit.gui.activities.RouteSelectionActivity;
import com.daltetra.trmedit.gui.activities.SavedBookingDetailsActivity;
import com.daltetra.trmedit.gui.activities.ScheduleSelectionActivity;
import com.daltetra.trmedit.gui.activities.ShipDetailsActivity;
import com.daltetra.trmedit.gui.activities.SplashActivity;
import com.daltetra.trmedit.gui.activities.SupplementSelectionActivity;
import com.daltetra.trmedit.gui.activities.VehicleSelectionActivity;
import com.daltetra.trmedit.gui.activities.WebViewActivity;
import com.daltetra.trmedit.gui.components.AmountInputView;
import com.daltetra.trmedit.gui.fragments.VehicleSelectionFragment;

import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every screen of the manifest opens and shows its texts, each started as the app starts it and
 * with the extras it reads. The objects handed on come from the stand-in through the app: routes
 * and ships from its stored reference lists, trips from the list of my trips, bookings from the
 * screen before. The screens no code starts get the intent their onCreate reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /** Splash, login and home with its drawer; the profile, a timetable, a ship, a web page and a cloud page. */
    @Test
    public void startHomeAndTheScreensHomeOpens() {
        SplashActivity splash = host.launch(SplashActivity.class);
        shows(splash, splash.getString(R.string.app_name));
        // Only the login screen is expected after the splash here. StartupTest shows that a stored
        // token leads to home instead.
        LoginActivity login = host.next(LoginActivity.class);
        shows(login, login.getString(R.string.login_login), login.getString(R.string.login_register_button));
        AppHost.type(login, R.id.login_username, AppHost.MAIL);
        AppHost.type(login, R.id.login_password, AppHost.PASSWORD);
        AppHost.tap(login, R.id.login_goon);
        HomeBreakdownActivity home = host.next(HomeBreakdownActivity.class);
        shows(home, home.getString(R.string.booking_search_departure_route), home.getString(R.string.booking_search_search));
        // Item 0 leaves the drawer open, so the assertion below reads its menu entries.
        Screens.drawer(home, 0);
        shows(home, home.getString(R.string.drawer_home), home.getString(R.string.my_profile),
                home.getString(R.string.action_bar_title_my_travels), home.getString(R.string.action_bar_title_checkin),
                home.getString(R.string.action_bar_title_fleet), home.getString(R.string.action_bar_title_contact));
        AppHost.tap(home, R.id.home_drawer_my_profile);
        // The profile screen is read only after the drawer has closed.
        Screens.closeDrawer(home);
        close(shows(host.next(MyProfileActivity.class), "Ana García López", home.getString(R.string.user_profile_personal_data)));

        // get(0) throws if the area has no stored routes.
        Route route = JourneyLoader.getRoutesInArea("ZOMEDITE").get(0);
        // The route is handed in through the callback a route choice triggers, not by tapping a
        // list.
        home.onRouteSelected(route);
        close(shows(host.next(ScheduleSelectionActivity.class), route.getDescription()));
        Ship ship = CommonDataLoader.getShipList().get(0);
        home.onShipSelected(ship);
        close(shows(host.next(ShipDetailsActivity.class), ship.getName(), home.getString(R.string.fleet_technical_data)));
        home.onPrivacyPolicyRequested();
        close(shows(host.next(WebViewActivity.class), home.getString(R.string.privacy_policy_header_legal_warning)));
        // Only the inbox action label is checked, not the loaded page.
        home.onPageCloudSelected("https://pages.example.com/oferta");
        close(shows(host.next(CloudPageActivity.class), home.getString(R.string.action_cloudpage_inbox)));
    }

    /** A trip's check-in details, its saved details and a boarding-cards document (the last two no code starts). */
    @Test
    public void tripScreens() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        // firstTrip leaves home showing my trips, and the trip's screens are then opened from
        // there.
        RecordedBooking trip = firstTrip(home);
        String route = trip.getBooking().getJourney(Journey.Direction.OUTWARD).getRoute().getDescription();
        // The locator is expected in its formatted label, built from the first outward locator's
        // code.
        String locator = home.getString(R.string.booking_confirmation_locator, trip.getLocators(Journey.Direction.OUTWARD).get(0).getCode());
        home.onBookingSelected4Cheking(trip);
        close(shows(host.next(CheckingDetailsActivity.class), home.getString(R.string.booking_summary_title), route, locator));

        // The booking goes under the literal key "__extra_booking", the key
        // PassageDetailActivity's intent is read with further on. The locator lists go as
        // ArrayLists, which are Serializable extras.
        home.startActivity(new Intent(home, SavedBookingDetailsActivity.class)
                .putExtra("__extra_booking", trip.getBooking())
                .putExtra(SavedBookingDetailsActivity.EXTRA_DEPARTURE_LOCATORS, locators(trip, Journey.Direction.OUTWARD))
                .putExtra(SavedBookingDetailsActivity.EXTRA_RETURN_LOCATORS, locators(trip, Journey.Direction.RETURN)));
        close(shows(host.next(SavedBookingDetailsActivity.class), home.getString(R.string.action_bar_title_saved_bookings), route, locator));
        // Only the boarding-cards title is checked. The transport conditions URL just fills
        // EXTRA_URL.
        home.startActivity(new Intent(home, BookingPDFWebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_URL, home.getString(R.string.transport_conditions_url)));
        close(shows(host.next(BookingPDFWebViewActivity.class), home.getString(R.string.action_bar_title_boarding_cards)));
    }

    /**
     * The search's screens, then a one-way sailing booked on through the screens that hand the
     * booking on: its passenger, vehicle and contact forms, the insurance conditions, the bank's
     * page, and the confirmation of an order from my trips with its price breakdown.
     */
    @Test
    public void searchBookingAndConfirmationScreens() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        // The order is taken while my trips is still on show, and the drawer's home item then
        // brings back the search form. BookingSummaryActivity needs this order at the end.
        Order order = firstTrip(home).getOrders().get(0);
        Screens.drawer(home, R.id.home_drawer_home);
        // "Barcelona - Palma" must be among the offered route names, or SearchForm.route fails.
        SearchForm.route(host, home, R.id.booking_search_departure_routeTextView, "Barcelona - Palma");
        home.onRouteRequested(Journey.Direction.RETURN);
        RouteSelectionActivity returns = host.next(RouteSelectionActivity.class);
        ListView list = returns.findViewById(android.R.id.list);
        // The return list fills after the screen opens. The wait ends once the adapter has at
        // least one item.
        AppHost.idleUntil("the return routes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // With Barcelona - Palma chosen as departure, the return list is expected to offer the
        // reverse sailing.
        close(shows(returns, home.getString(R.string.action_bar_title_select_return_route), "Palma - Barcelona"));
        home.onVehiclesRequested();
        // One tap of the plus button raises the amount to one vehicle.
        VehicleSelectionActivity vehicles = host.next(VehicleSelectionActivity.class);
        ((AmountInputView) vehicles.findViewById(R.id.vehicle_selection_amount)).plusButton.performClick();
        // the vehicle its accept button would hand on
        Vehicle car = ((VehicleSelectionFragment) vehicles.getSupportFragmentManager()
                .findFragmentByTag("__VEHICLE_SELECTION_ACTIVITY")).getSelectedVehicles().get(0);
        // The car is read from the fragment before the screen is closed, because the vehicle form
        // below needs it. get(0) needs the plus tap to have selected a vehicle.
        close(shows(vehicles, home.getString(R.string.vehicle_selection_count)));
        // The discounts screen is opened only once home.search holds a non-empty list of
        // advantages.
        AppHost.idleUntil("the discounts", () -> home.search.getAdvantages() != null && !home.search.getAdvantages().isEmpty());
        home.onAdvantagesRequested();
        close(shows(host.next(AdvantageSelectionActivity.class), home.getString(R.string.action_bar_title_select_advantages)));

        // The date is three days from today, and SearchForm.day pages the calendar forward if it
        // falls in the next month.
        SearchForm.day(home, R.id.booking_search_departure_dateTextView, LocalDate.now().plusDays(3));
        // One-way, so the search needs no return date.
        AppHost.tap(home, R.id.booking_search_oneWayRadioButton);
        AppHost.touch(home, R.id.booking_search_searchButton);
        JourneySelectionActivity journeys = host.next(JourneySelectionActivity.class);
        // The wait ends when the continue button is shown.
        AppHost.idleUntil("the prices", () -> journeys.findViewById(R.id.journey_selection_continue).isShown());
        shows(journeys, home.getString(R.string.action_bar_title_journey_selection), "Barcelona - Palma");
        // From here the screens stay open, because each starts the next and passage starts the
        // forms below.
        AppHost.tap(journeys, R.id.journey_selection_continue);
        SupplementSelectionActivity supplements = host.next(SupplementSelectionActivity.class);
        shows(supplements, home.getString(R.string.ancillary_selection_title), home.getString(R.string.ancillary_selection_accommodation_title));
        // Accepting the insurance opens its conditions. After close, the flow goes on from
        // supplements.
        supplements.onInsuranceAccepted(true);
        close(shows(host.next(InsuranceConditionsActivity.class), home.getString(R.string.booking_summary_insurance)));
        AppHost.tap(supplements, R.id.supplement_selection_continue);
        PassageDetailActivity passage = host.next(PassageDetailActivity.class);
        shows(passage, home.getString(R.string.action_bar_title_passage_details), home.getString(R.string.contact_info_form_contact_header));

        // This is the booking the flow built and handed to the passage screen. The forms, the bank
        // page and the summary reuse it.
        Booking booking = (Booking) passage.getIntent().getSerializableExtra("__extra_booking");
        Passenger adult = booking.getPassengerList().get(0);
        // The passenger form's title must be the passenger's own form title.
        passage.onFormObjectSelected(adult);
        close(shows(host.next(FormPassengerActivity.class), adult.getFormTitle(), home.getString(R.string.passenger_form_prompt_gender)));
        // The same callback opens the vehicle form when handed a Vehicle instead of a Passenger.
        passage.onFormObjectSelected(car);
        close(shows(host.next(FormVehicleActivity.class), home.getString(R.string.vehicle_tourism_less_than_2_meters)));
        passage.startActivity(new Intent(passage, FormContactInfoDataActivity.class)
                .putExtra(FormContactInfoDataActivity.EXTRA_FORM_OBJECT, adult)
                .putExtra(FormContactInfoDataActivity.EXTRA_FORM_BOOKING, booking));
        close(shows(host.next(FormContactInfoDataActivity.class), adult.getFormTitle(), home.getString(R.string.passenger_form_prompt_gender)));
        // The bank page shows no fixed text. The check is that its web view fragment exists, and
        // shows() with no texts only prints and photographs it.
        passage.startActivity(new Intent(passage, PaymentGatewayActivity.class).putExtra("__extra_booking", booking));
        PaymentGatewayActivity gateway = host.next(PaymentGatewayActivity.class);
        assertNotNull(gateway.getSupportFragmentManager().findFragmentByTag("__WEB_VIEW_ACTIVITY"));
        close(shows(gateway));

        // The summary shows the booking together with the order taken from my trips.
        passage.startActivity(new Intent(passage, BookingSummaryActivity.class)
                .putExtra("__extra_booking", booking).putExtra(BookingSummaryActivity.EXTRA_ORDER, order));
        BookingSummaryActivity summary = host.next(BookingSummaryActivity.class);
        shows(summary, home.getString(R.string.booking_confirmation_title), "Barcelona - Palma");
        summary.onBreakdownPressed();
        // The breakdown and the summary stay open, since nothing follows them in this test.
        shows(host.next(PriceBreakdownActivity.class), home.getString(R.string.action_bar_title_breakdown),
                home.getString(R.string.price_breakdown_total_label));
    }

    /** Prints and photographs the screen; it shows each of the texts. */
    private static <T extends Activity> T shows(T screen, String... texts) {
        // The whole printed text goes into each failure message, along with the screen's class
        // name.
        String shown = AppHost.show(screen);
        for (String text : texts) {
            assertTrue(screen.getClass().getSimpleName() + " shows no " + text + ": " + shown, shown.contains(text));
        }
        // The screen is returned so a call can be passed straight to close().
        return screen;
    }

    private void close(Activity screen) {
        // finish() is skipped when the screen is already finishing. host.back() then runs either
        // way.
        if (!screen.isFinishing()) screen.finish();
        host.back();
    }

    /** The first of my trips, as the list of my trips hands it on. */
    private static RecordedBooking firstTrip(HomeBreakdownActivity home) {
        // The item swaps home's content for my trips, which loads after the tap, hence the wait
        // for at least one group.
        Screens.drawer(home, R.id.home_drawer_savedBookingsTextView);
        ExpandableListView trips = home.findViewById(R.id.saved_bookings_listView);
        AppHost.idleUntil("my trips", () -> trips.getExpandableListAdapter() != null
                && trips.getExpandableListAdapter().getGroupCount() > 0);
        // The first group's first child is taken, so the first group must hold at least one trip.
        return (RecordedBooking) trips.getExpandableListAdapter().getChild(0, 0);
    }

    private static ArrayList<Locator> locators(RecordedBooking trip, Journey.Direction direction) {
        // The unchecked cast picks the Serializable putExtra overload. It throws
        // ClassCastException if the list is not an ArrayList.
        return (ArrayList<Locator>) trip.getLocators(direction);
    }
}
