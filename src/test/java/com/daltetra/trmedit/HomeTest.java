/*
 * Exercises the home search form from a logged-in start. Routes and dates are filled through
 * SearchForm, counts through the plus buttons of AmountInputView, and vehicles and discounts
 * through their own screens, whose results reach home under the request codes below. Each test
 * then checks one of three things: the BookingSearch extra handed to JourneySelectionActivity, the
 * error dialog's text, or the summary line home shows for the chosen vehicles or discounts. The
 * helpers call AppHost.idle after each click, so the next lookup sees its effect.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.gui.activities.AdvantageSelectionActivity;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.JourneySelectionActivity;
import com.daltetra.trmedit.gui.activities.VehicleSelectionActivity;
import com.daltetra.trmedit.gui.components.AmountInputView;
import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidFragment;


import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.server.Vehicles;

/** Home: the search form, vehicles and discounts, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    // HomeBreakdownActivity's request codes for the screens it starts for a result
    private static final int REQUEST_ADVANTAGES = 110;
    private static final int REQUEST_VEHICLES = 120;

    /**
     * JUnit creates a fresh instance for every test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    /**
     * A round trip for two adults and one child that must arrive intact in the search handed to
     * journey selection.
     */
    @Test
    public void roundTripSearchHandsTheBookingToJourneySelection() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        ViewPager slideshow = home.findViewById(R.id.booking_search_galleryPager);
        AppHost.idleUntil("the home images", () -> slideshow.getAdapter() != null);
        assertTrue(slideshow.isShown());

        // Both days are built in the system zone, like the dates read back through local, so the
        // comparisons line up.
        LocalDate outward = LocalDate.now().plusDays(1);
        LocalDate back = outward.plusDays(3);
        SearchForm.route(host, home, R.id.booking_search_departure_routeTextView, "Barcelona - Palma");
        SearchForm.day(home, R.id.booking_search_departure_dateTextView, outward);
        SearchForm.route(host, home, R.id.booking_search_return_routeTextView, "Palma - Barcelona");
        SearchForm.day(home, R.id.booking_search_return_dateTextView, back);
        // One tap on each counter takes adults from their starting 1 to 2 and children from 0 to
        // 1, as asserted at the end.
        amountPlus(home, R.id.booking_search_adultInputView);
        amountPlus(home, R.id.booking_search_childInputView);

        AppHost.tap(home, R.id.booking_search_pet_infoTextView);
        // The pet info opens a dialog fragment tagged __WEB_VIEW_ACTIVITY. Its WebView is found by
        // walking the view tree, and the loaded URL must be the server base followed by the pet
        // page path.
        DialogFragment pets = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("__WEB_VIEW_ACTIVITY");
        WebView page = findWebView(pets.getView());
        assertEquals(AppHost.server() + "/MobileMW/Data/Data/es/mascotas.html", shadowOf(page).getLastLoadedUrl());
        // The dialog is closed and idled away before the search is made.
        pets.dismiss();
        AppHost.idle();

        AppHost.show(home);
        AppHost.touch(home, R.id.booking_search_searchButton);
        JourneySelectionActivity journeys = host.next(JourneySelectionActivity.class);
        AppHost.show(journeys);
        // The search travels as a serializable intent extra under this key.
        BookingSearch search = (BookingSearch) journeys.getIntent().getSerializableExtra("__extra_booking_search");
        // legs joins origin and destination, so each direction's route is checked as a single
        // string.
        assertEquals("BCN-PMI", legs(search, Journey.Direction.OUTWARD));
        assertEquals("PMI-BCN", legs(search, Journey.Direction.RETURN));
        assertEquals(outward, local(search.getDate(Journey.Direction.OUTWARD)));
        assertEquals(back, local(search.getDate(Journey.Direction.RETURN)));
        assertEquals(2, search.getPassengerCount(Passenger.Type.ADULT));
        assertEquals(1, search.getPassengerCount(Passenger.Type.CHILD));
    }

    /**
     * The form's checks come in order (outward route, outward date, return route, return date),
     * the calendar takes only days the route sails, and a one-way search needs no return.
     */
    @Test
    public void searchFormChecksComeInOrderAndTheCalendarTakesSailingDaysOnly() {
        // Tapping discounts before any route is set raises the same missing-route error that
        // searching does.
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        AppHost.tap(home, R.id.booking_search_discountsTextView);
        assertEquals(home.getString(R.string.error_booking_search_missing_departure_route), dismissError(home));
        search(home, R.string.error_booking_search_missing_departure_route);

        SearchForm.route(host, home, R.id.booking_search_departure_routeTextView, "Valencia - Palma");
        search(home, R.string.error_booking_search_missing_departure_date);
        // Valencia - Palma sails on Mondays, Wednesdays and Fridays
        LocalDate tuesday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY));
        AppHost.tap(home, R.id.booking_search_departure_dateTextView);
        CaldroidFragment calendar = SearchForm.calendar(home);
        SearchForm.tapDay(calendar, tuesday);
        // A Tuesday is not a sailing day, so the calendar stays open. The next day, a Wednesday,
        // is taken and closes it.
        assertTrue(calendar.isAdded());
        SearchForm.tapDay(calendar, tuesday.plusDays(1));
        assertFalse(calendar.isAdded());
        search(home, R.string.error_booking_search_missing_return_route);

        SearchForm.route(host, home, R.id.booking_search_return_routeTextView, "Palma - Valencia");
        search(home, R.string.error_booking_search_missing_return_date);

        // One-way lifts the return route and return date checks, so the same form now searches.
        AppHost.tap(home, R.id.booking_search_oneWayRadioButton);
        AppHost.touch(home, R.id.booking_search_searchButton);
        BookingSearch search = (BookingSearch) host.next(JourneySelectionActivity.class).getIntent().getSerializableExtra("__extra_booking_search");
        assertTrue(search.isOneWay());
        // The outward date is the Wednesday the calendar accepted.
        assertEquals(tuesday.plusDays(1), local(search.getDate(Journey.Direction.OUTWARD)));
    }

    @Test
    public void vehicleNeedsItsModelAndShowsOnHome() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        VehicleSelectionActivity vehicles = vehicles(home);
        amountPlus(vehicles, R.id.vehicle_selection_amount);
        View car = vehicles.findViewById(R.id.vehicle_selection_vehicle1);
        typeIn(car, R.id.vehicle_selection_item_trademark, "Seat");
        // A brand alone is refused with the empty-fields error.
        accept(vehicles);
        assertEquals(vehicles.getString(R.string.error_empty_blanks), dismissError(vehicles));

        model(car, "Leon");
        AppHost.show(vehicles);
        accept(vehicles);
        // Accepting finishes the vehicle screen, and its result reaches home under
        // REQUEST_VEHICLES.
        host.returnResult(vehicles, home, REQUEST_VEHICLES);
        TextView summary = home.findViewById(R.id.booking_search_vehiclesTextView).findViewById(R.id.two_lines_bottom);
        // No length was picked for this known model, and the length is shown with a decimal comma.
        assertEquals("Turismo, hasta 2 m de altura (4,4 m)", summary.getText().toString());
        AppHost.show(home);
    }

    /** A model the catalogue lacks needs a length from its type's range, and is reported. */
    @Test
    public void unknownModelNeedsALengthAndIsReported() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        VehicleSelectionActivity vehicles = vehicles(home);
        amountPlus(vehicles, R.id.vehicle_selection_amount);
        View car = vehicles.findViewById(R.id.vehicle_selection_vehicle1);
        typeIn(car, R.id.vehicle_selection_item_trademark, "Seat");
        model(car, "Arona");
        accept(vehicles);
        // Without a length, the unknown model is still refused with the empty-fields error.
        assertEquals(vehicles.getString(R.string.error_empty_blanks), dismissError(vehicles));

        car.findViewById(R.id.vehicle_selection_length_prompt).performClick();
        Spinner length = car.findViewById(R.id.vehicle_selection_lenght_spinner);
        // cars run from 3 to 6 m in half metres
        assertEquals("3.0", length.getAdapter().getItem(0));
        assertEquals("6.0", length.getAdapter().getItem(length.getAdapter().getCount() - 1));
        // Index 2 of the half-metre list 3.0, 3.5, 4.0 and so on is 4.0, which home later shows as
        // 4,0 m.
        length.setSelection(2);
        AppHost.idle();
        AppHost.show(vehicles);
        // The notice count is taken before accepting, so once the count grows, the new notice sits
        // at that index.
        int reported = Vehicles.notices().size();
        accept(vehicles);
        host.returnResult(vehicles, home, REQUEST_VEHICLES);
        AppHost.idleUntil("the new model notice", () -> Vehicles.notices().size() > reported);
        // Notices arrive as JSON objects, and their make, model and type are joined to compare in
        // one string.
        JsonObject notice = Vehicles.notices().get(reported);
        assertEquals("Seat/Arona/CAR", notice.get("make").getAsString() + "/" + notice.get("model").getAsString()
                + "/" + notice.get("type").getAsString());
        TextView summary = home.findViewById(R.id.booking_search_vehiclesTextView).findViewById(R.id.two_lines_bottom);
        assertEquals("Turismo, hasta 2 m de altura (4,0 m)", summary.getText().toString());
    }

    /** One adult: a motorbike takes no second vehicle, and a second vehicle can only be towed. */
    @Test
    public void vehicleLimitsFollowTheAdults() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        VehicleSelectionActivity vehicles = vehicles(home);
        AmountInputView amount = vehicles.findViewById(R.id.vehicle_selection_amount);
        // Two taps make two vehicles, which is the limit for one adult, so the plus button hides.
        amountPlus(vehicles, R.id.vehicle_selection_amount);
        amountPlus(vehicles, R.id.vehicle_selection_amount);
        View second = vehicles.findViewById(R.id.vehicle_selection_vehicle2);
        AppHost.show(vehicles);
        // The second vehicle may only be towed, so its car and motorbike choices are disabled
        // while caravan and trailer stay enabled.
        assertFalse(second.findViewById(R.id.vehicle_selection_item_tourism).isEnabled());
        assertFalse(second.findViewById(R.id.vehicle_selection_item_motorcycle).isEnabled());
        assertTrue(second.findViewById(R.id.vehicle_selection_item_caravan).isEnabled());
        assertTrue(second.findViewById(R.id.vehicle_selection_item_trailer).isEnabled());
        assertFalse(amount.plusButton.isShown());

        // Making the first vehicle a motorbike drops the count back to 1 and hides the second
        // vehicle.
        vehicles.findViewById(R.id.vehicle_selection_vehicle1).findViewById(R.id.vehicle_selection_item_motorcycle).performClick();
        AppHost.idle();
        AppHost.show(vehicles);
        assertEquals(1, amount.getAmount());
        assertFalse(second.isShown());
        assertFalse(amount.plusButton.isShown());
    }

    /** A motorbike's size is kept when the vehicles are opened again. */
    @Test
    public void motorbikeSizeStaysWhenVehiclesReopen() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        VehicleSelectionActivity vehicles = vehicles(home);
        amountPlus(vehicles, R.id.vehicle_selection_amount);
        View bike = vehicles.findViewById(R.id.vehicle_selection_vehicle1);
        bike.findViewById(R.id.vehicle_selection_item_motorcycle).performClick();
        AppHost.idle();
        // The 250 to 500 cc size is the choice that must survive reopening.
        bike.findViewById(R.id.vehicle_selection_bike_250_500).performClick();
        typeIn(bike, R.id.vehicle_selection_item_trademark, "Honda");
        model(bike, "CB500F");
        accept(vehicles);
        host.returnResult(vehicles, home, REQUEST_VEHICLES);

        // Reopening starts a new VehicleSelectionActivity from home, which must show the size
        // choice already checked.
        VehicleSelectionActivity again = vehicles(home);
        AppHost.show(again);
        View reopened = again.findViewById(R.id.vehicle_selection_vehicle1);
        assertTrue(((CompoundButton) reopened.findViewById(R.id.vehicle_selection_bike_250_500)).isChecked());
        accept(again);
        host.returnResult(again, home, REQUEST_VEHICLES);
        TextView summary = home.findViewById(R.id.booking_search_vehiclesTextView).findViewById(R.id.two_lines_bottom);
        // Accepting the reopened screen unchanged gives home the motorbike size as its summary.
        assertEquals("moto de 250 a 500 cc", summary.getText().toString());
    }

    /** A discount set the route's restrictions forbid is refused; an allowed one reaches home. */
    @Test
    public void discountsTheRestrictionsForbidAreRefused() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        SearchForm.route(host, home, R.id.booking_search_departure_routeTextView, "Barcelona - Palma");
        TextView chosen = home.findViewById(R.id.booking_search_discountsTextView).findViewById(R.id.two_lines_bottom);
        // the profile's resident zone is picked for the route
        AppHost.idleUntil("the profile's discount", () -> chosen.getText().length() > 0);
        // The profile's resident zone is preselected before any discount screen is opened.
        assertEquals("Residente en Baleares", chosen.getText().toString());

        AppHost.tap(home, R.id.booking_search_discountsTextView);
        AdvantageSelectionActivity discounts = host.next(AdvantageSelectionActivity.class);
        // a user's look at the list, while the route's restrictions come (nothing shows them)
        long looked = System.currentTimeMillis() + 1000;
        AppHost.idleUntil("a look at the list", () -> System.currentTimeMillis() > looked);
        AppHost.show(discounts);
        // Adding the special large-family discount is refused by the route's restrictions, with
        // the restriction error.
        discount(discounts, "Familia numerosa especial");
        accept(discounts);
        assertEquals(discounts.getString(R.string.error_advantage_filter_restriction), dismissError(discounts));

        discount(discounts, "Familia numerosa general");
        accept(discounts);
        host.returnResult(discounts, home, REQUEST_ADVANTAGES);
        // Home joins the chosen discounts with " + ", keeping the preselected zone first.
        assertEquals("Residente en Baleares + Familia numerosa general", chosen.getText().toString());
        AppHost.show(home);
    }

    private static String legs(BookingSearch search, Journey.Direction direction) {
        return search.getRoute(direction).getOrigin() + "-" + search.getRoute(direction).getDestination();
    }

    /**
     * Uses the default zone, matching LocalDate.now(), so a day built in the test compares equal
     * to the date read back.
     */
    private static LocalDate local(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static void search(HomeBreakdownActivity home, int error) {
        // Searches and expects exactly that error in the dialog, which dismissError then clears.
        AppHost.touch(home, R.id.booking_search_searchButton);
        assertEquals(home.getString(error), dismissError(home));
    }

    /** The text of the error dialog on show, after tapping its accept button. */
    private static String dismissError(FragmentActivity activity) {
        // The message is read before accept is clicked, so the text is captured while the dialog
        // is still present.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        String text = ((TextView) error.getView().findViewById(R.id.dialog_message_textView)).getText().toString();
        error.getView().findViewById(R.id.dialog_accept_button).performClick();
        AppHost.idle();
        return text;
    }

    /** Taps the action bar's right button (accept). */
    private static void accept(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.action_bar_rightContainer)).getChildAt(0).performClick();
        AppHost.idle();
    }

    private static void amountPlus(Activity activity, int id) {
        ((AmountInputView) activity.findViewById(id)).plusButton.performClick();
        AppHost.idle();
    }

    private static void typeIn(View parent, int id, String text) {
        TextView field = parent.findViewById(id);
        field.requestFocus();
        field.setText(text);
        AppHost.idle();
    }

    /** Focuses the model field, which asks for the brand's models, and types the model. */
    private static void model(View vehicle, String name) {
        // Focusing the field triggers the fetch of models, and the wait holds until the field's
        // adapter is set.
        AutoCompleteTextView model = vehicle.findViewById(R.id.vehicle_selection_item_model);
        model.requestFocus();
        AppHost.idleUntil("the models", () -> model.getAdapter() != null);
        model.setText(name);
        AppHost.idle();
    }

    private VehicleSelectionActivity vehicles(HomeBreakdownActivity home) {
        AppHost.tap(home, R.id.booking_search_vehiclesTextView);
        VehicleSelectionActivity vehicles = host.next(VehicleSelectionActivity.class);
        // The wait keys on the activity's static vehiclesListLoaded flag rather than on any view.
        AppHost.idleUntil("the brands", () -> VehicleSelectionActivity.vehiclesListLoaded);
        return vehicles;
    }

    private static void discount(AdvantageSelectionActivity activity, String name) {
        ExpandableListView list = activity.findViewById(R.id.advantage_selection_list);
        // Searches every group and child by toString and clicks the first match. A name that is
        // not found fails with an AssertionError.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (list.getExpandableListAdapter().getChild(g, c).toString().equals(name)) {
                    // The packed child position becomes a flat list position, and subtracting the
                    // first visible position turns it into the child view's index.
                    int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
                    AppHost.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no discount " + name);
    }

    private static WebView findWebView(View view) {
        // A depth-first search that returns the first WebView found, or null when the tree has
        // none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
