/*
 * Drives favourite routes, recent routes and saved trips through the app's screens under
 * Robolectric. Each test starts logged in on home and moves through the drawer, lists,
 * confirmation dialogs and the activities they open. Small helpers repeat the recurring gestures,
 * such as picking a route in the route picker and handing its result back to home, or saving the
 * picked route under a name through the star and its dialog. Most checks read what the screens
 * show. The storage checks instead read saved orders through SavedBookingsLoader after settle has
 * let a fixed stretch of time pass, and compare locator numbers with outward ticket counts before
 * and after screen actions.
 */
package com.daltetra.trmedit;

import static com.daltetra.trmedit.Screens.drawer;
import static com.daltetra.trmedit.AppHost.frames;
import static com.daltetra.trmedit.Screens.inDialog;
import static com.daltetra.trmedit.Screens.closeDrawer;
import static com.daltetra.trmedit.Screens.row;
import static com.daltetra.trmedit.Screens.tapRow;
import static com.daltetra.trmedit.Screens.text;
import static com.daltetra.trmedit.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daltetra.trmedit.data.database.SavedBookingsLoader;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.gui.activities.CheckingDetailsActivity;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.RouteSelectionActivity;
import com.daltetra.trmedit.gui.activities.ScheduleSelectionActivity;
import com.daltetra.trmedit.gui.activities.TrasmediterraneaActivity.ActionBarPosition;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Favourite routes (server side, with the star), recent favourite routes (on the device) and my
 * trips, from the app's start with the stand-in's account and its bookings made elsewhere. The
 * stand-in keeps its state for the whole class: each test changes only bookings and favourites of
 * its own. The screen is a tall phone's, so that the whole list of trips shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+h1000dp")
public class TripsTest {

    /**
     * One AppHost per test, since JUnit builds a new TripsTest for each test method.
     */
    private final AppHost host = new AppHost();

    @Test
    public void favouriteRouteIsSavedWithTheStarListedAndBoughtAgain() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        // With no route picked yet, the star shows a save error instead of the naming dialog. It
        // is dismissed before a route is picked, so the later star tap in saveFavourite opens the
        // dialog.
        AppHost.tap(home, R.id.favourite_star);
        assertTrue(AppHost.show(home).contains(home.getString(R.string.save_favorite_route_error)));
        inDialog(home, "ErrorDialogFragment", R.id.dialog_accept_button);
        pickRoute(home, "Barcelona - Palma");
        saveFavourite(home, "");

        drawer(home, R.id.home_drawer_home);
        // Home reopened from the drawer shows its search without the route picked above.
        assertTrue(!AppHost.show(home).contains("Barcelona - Palma"));
        drawer(home, R.id.home_drawer_favRoutesTextView);
        ListView favourites = home.findViewById(R.id.favourite_routes_listView);
        // Waits for both the list being visible and at least one row, so texts below reads loaded
        // rows.
        AppHost.idleUntil("the favourites", () -> favourites.isShown() && favourites.getCount() > 0);
        // an empty name saves the route under the dialog's default name
        assertTrue(texts(favourites).contains("Rutas favoritas Barcelona - Palma"));
        // Tapping the row by the default name opens that favourite's summary, which holds the
        // buy-again button.
        tapRow(favourites, "Rutas favoritas");
        AppHost.show(home);
        AppHost.tap(home, R.id.booking_summary_buy_again_button);
        // Buying again starts a new home activity, so the route is read from that one, not from
        // the old reference.
        home = host.next(HomeBreakdownActivity.class);
        assertEquals("Barcelona - Palma", text(home, R.id.booking_search_departure_routeTextView));
    }

    @Test
    public void recentFavouriteRouteReopensFromTheDrawer() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        drawer(home, R.id.home_drawer_routesTextView);
        ListView routes = home.findViewById(android.R.id.list);
        AppHost.idleUntil("the routes", () -> routes.getCount() > 0);
        tapRow(routes, "Valencia - Palma");
        ScheduleSelectionActivity schedule = host.next(ScheduleSelectionActivity.class);
        // The timetable's right action bar button opens the naming dialog, which is accepted with
        // the name it already holds.
        schedule.<View>getActionBarView(ActionBarPosition.RIGHT).performClick();
        AppHost.idle();
        inDialog(schedule, "FavouriteRouteNameDialogFragment", R.id.dialog_accept_button);
        // Saving ends later, and its success message comes in the same ErrorDialogFragment tag
        // used for errors, so the wait is on that fragment appearing.
        AppHost.idleUntil("the route saved", () -> schedule.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") != null);
        assertTrue(AppHost.show(schedule).contains(schedule.getString(R.string.favourite_routes_save_success)));
        inDialog(schedule, "ErrorDialogFragment", R.id.dialog_accept_button);
        schedule.<View>getActionBarView(ActionBarPosition.LEFT).performClick();
        // Left action bar button, then back, returns to the home started at the top of the test.
        host.back();

        // The recent routes list sits in home's drawer and fills from the device.
        ListView recent = home.findViewById(R.id.home_drawer_favRoutesListView);
        AppHost.idleUntil("the recent routes", () -> recent.getCount() > 0);
        drawer(home, 0);
        tapRow(recent, "Valencia - Palma");
        // The drawer is closed after the row tap, before the next home activity is taken.
        closeDrawer(home);
        home = host.next(HomeBreakdownActivity.class);
        AppHost.show(home);
        assertEquals("Valencia - Palma", text(home, R.id.booking_search_departure_routeTextView));
    }

    @Test
    public void myTripsAreListedRefreshedDeletedAndBoughtAgain() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        drawer(home, R.id.home_drawer_savedBookingsTextView);
        ExpandableListView trips = home.findViewById(R.id.saved_bookings_listView);
        AppHost.idleUntil("the trips", () -> texts(trips).contains("Barcelona - Palma"));
        AppHost.show(home);

        // an upcoming trip opens its details; back there, the list is loaded again
        tapRow(trips, "Barcelona - Palma");
        CheckingDetailsActivity details = host.next(CheckingDetailsActivity.class);
        // The details screen names the trip by its locator number.
        assertTrue(AppHost.show(details).contains("Localizador 40017325"));
        details.<View>getActionBarView(ActionBarPosition.LEFT).performClick();
        host.back();
        View loading = home.findViewById(R.id.saved_bookings_loadingView);
        // Checked before any idling, since once the reload ends the loading view hides again.
        assertTrue(loading.isShown());
        frames(home, "the trips again", () -> !loading.isShown());

        // delete from the list in edit mode: cancel keeps the trip, delete takes it away for good
        home.<View>getActionBarView(ActionBarPosition.RIGHT).performClick();
        // Edit mode is recognised by the right button's label changing to the done label; ending
        // it changes the label back to the edit label.
        frames(home, "edit mode", () -> home.<TextView>getActionBarView(ActionBarPosition.RIGHT).getText().toString()
                .equals(home.getString(R.string.action_bar_done_label)));
        tapDeleteOnRow(trips, "Barcelona - Mahón");
        // The first delete tap opens a confirmation, and cancelling it must leave the row.
        inDialog(home, "ConfirmOperationDialogFragment", R.id.dialog_cancel_button);
        assertTrue(texts(trips).contains("Barcelona - Mahón"));
        tapDeleteOnRow(trips, "Barcelona - Mahón");
        AppHost.show(home);
        // The second delete tap, now accepted, must take the row out of the same list.
        inDialog(home, "ConfirmOperationDialogFragment", R.id.dialog_accept_button);
        assertTrue(!texts(trips).contains("Barcelona - Mahón"));
        home.<View>getActionBarView(ActionBarPosition.RIGHT).performClick();
        frames(home, "edit mode ended", () -> home.<TextView>getActionBarView(ActionBarPosition.RIGHT).getText().toString()
                .equals(home.getString(R.string.action_bar_edit_label)));
        drawer(home, R.id.home_drawer_savedBookingsTextView);
        // Looked up again after reopening from the drawer, so the check runs on the list as loaded
        // afresh.
        ExpandableListView reloaded = home.findViewById(R.id.saved_bookings_listView);
        AppHost.idleUntil("the trips reloaded", () -> texts(reloaded).contains("Barcelona - Palma"));
        assertTrue(!texts(reloaded).contains("Barcelona - Mahón"));

        // a past trip offers to buy it again, which fills home's search with its route and passengers
        tapRow(reloaded, "Ceuta - Algeciras");
        AppHost.show(home);
        AppHost.tap(home, R.id.booking_summary_buy_again_button);
        HomeBreakdownActivity search = host.next(HomeBreakdownActivity.class);
        AppHost.show(search);
        // The search takes both legs in order: departure Algeciras - Ceuta, return Ceuta -
        // Algeciras, and 2 adults as passengers.
        assertEquals("Algeciras - Ceuta", text(search, R.id.booking_search_departure_routeTextView));
        assertEquals("Ceuta - Algeciras", text(search, R.id.booking_search_return_routeTextView));
        assertTrue(texts(search.findViewById(R.id.booking_search_adultInputView)).contains("2"));
    }

    @Test
    public void deletingAFavouriteKeepsTheOthers() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        pickRoute(home, "Barcelona - Palma");
        // Two favourites under their own names, each saved right after its route is picked.
        saveFavourite(home, "Mallorca");
        pickRoute(home, "Valencia - Palma");
        saveFavourite(home, "Desde Valencia");
        drawer(home, R.id.home_drawer_favRoutesTextView);
        ListView favourites = home.findViewById(R.id.favourite_routes_listView);
        // Waits on the name saved last.
        AppHost.idleUntil("the favourites", () -> texts(favourites).contains("Desde Valencia"));

        // back from a favourite's summary the list is still there
        tapRow(favourites, "Mallorca");
        home.<View>getActionBarView(ActionBarPosition.LEFT).performClick();
        AppHost.idle();
        ListView again = home.findViewById(R.id.favourite_routes_listView);
        // Each row reads as name then route, the Mallorca row ahead of the Valencia one.
        assertTrue(texts(again).contains("Mallorca Barcelona - Palma Desde Valencia Valencia - Palma"));

        tapRow(again, "Desde Valencia");
        AppHost.tap(home, R.id.booking_summary_remove_button);
        // The removal is done once the summary fragment under the
        // BookingSummaryFavoriteRouteFragment tag is gone.
        AppHost.idleUntil("the favourite deleted",
                () -> home.getSupportFragmentManager().findFragmentByTag("BookingSummaryFavoriteRouteFragment") == null);
        String left = texts(home.findViewById(R.id.favourite_routes_listView));
        // The remaining text must still hold the other favourite and no longer the deleted one.
        assertTrue(left, left.contains("Mallorca Barcelona - Palma") && !left.contains("Desde Valencia"));
    }

    @Test
    public void savedTripsAreStoredOnceAndRemovedWhole() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        drawer(home, R.id.home_drawer_savedBookingsTextView);
        AppHost.idleUntil("the trips", () -> texts(home.findViewById(R.id.saved_bookings_listView)).contains("Málaga - Melilla"));
        // Reads of the store wait for settle, so writes started by the list load are done.
        settle();
        Map<String, Integer> stored = storedTickets();
        // Counts are summed per locator number, so a second copy of an order would double them,
        // e.g. 3 becoming 6; equal counts show each order stored once.
        assertEquals(Integer.valueOf(3), stored.get("40017325"));
        assertEquals(Integer.valueOf(2), stored.get("39911840"));

        // opening a trip and coming back stores the list again
        tapRow(home.findViewById(R.id.saved_bookings_listView), "Málaga - Melilla");
        home.<View>getActionBarView(ActionBarPosition.LEFT).performClick();
        AppHost.idleUntil("the trips again", () -> texts(home.findViewById(R.id.saved_bookings_listView)).contains("Málaga - Melilla"));
        settle();
        // The whole map must match, so coming back stores neither extra orders nor extra tickets.
        assertEquals(stored, storedTickets());

        tapRow(home.findViewById(R.id.saved_bookings_listView), "Málaga - Melilla");
        AppHost.tap(home, R.id.booking_summary_remove_button);
        AppHost.idleUntil("the trip deleted",
                () -> home.getSupportFragmentManager().findFragmentByTag("BookingSummaryFavoriteRouteFragment") == null);
        settle();
        // The deleted trip drops its number from the map entirely, not merely lowering its count.
        stored.remove("39911840");
        assertEquals(stored, storedTickets());
    }

    @Test
    public void tripsSplitIntoUpcomingAndPast() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        drawer(home, R.id.home_drawer_savedBookingsTextView);
        ExpandableListView trips = home.findViewById(R.id.saved_bookings_listView);
        AppHost.idleUntil("the trips", () -> texts(trips).contains("Barcelona - Palma"));
        String shown = texts(trips);
        // upcoming by departure, the half sailed one first; past ones newest first
        assertInOrder(shown, "Próximos viajes", "Palma - Ibiza", "Ibiza - Palma", "Barcelona - Palma", "Ibiza - Barcelona",
                "Viajes realizados", "Algeciras - Ceuta", "Algeciras - Ceuta", "Ceuta - Algeciras");

        // within two days of sailing a trip still opens its check-in details, later its summary
        tapRow(trips, "Algeciras - Ceuta ");
        // This past trip still opens check-in details as an activity of its own.
        assertTrue(AppHost.show(host.next(CheckingDetailsActivity.class)).contains("Localizador 40008127"));
        host.back();
        // Looked up again after back. Palma - Ibiza, listed first among upcoming trips, opens its
        // summary inside home, recognised by the buy-again label.
        tapRow(home.findViewById(R.id.saved_bookings_listView), "Palma - Ibiza");
        assertTrue(AppHost.show(home).contains(home.getString(R.string.booking_summary_buy_again)));
    }

    // ---- helpers

    private static void assertInOrder(String shown, String... parts) {
        // Each search starts after the end of the previous match, so a part named twice needs two
        // separate occurrences. An example is the two Algeciras - Ceuta entries in
        // tripsSplitIntoUpcomingAndPast.
        int at = 0;
        for (String part : parts) {
            at = shown.indexOf(part, at);
            assertTrue(part + " in order in " + shown, at >= 0);
            at += part.length();
        }
    }

    /** Lets the app's background writes to its database finish. */
    private static void settle() {
        // A fixed 1500 ms of wall-clock time from the call, with idleUntil polling in between.
        long end = System.currentTimeMillis() + 1500;
        AppHost.idleUntil("the writes", () -> System.currentTimeMillis() > end);
    }

    /** The stored trips: locator number → outward tickets. */
    private static Map<String, Integer> storedTickets() {
        Map<String, Integer> tickets = new TreeMap<>();
        for (Order order : SavedBookingsLoader.getOrderList()) {
            // Orders sharing a number add up, e.g. two orders of 3 outward tickets give 6. Only
            // the first outward locator's tickets count, and get(0) throws on an order with no
            // outward locator.
            tickets.merge(order.getNumber(), order.getLocators(Journey.Direction.OUTWARD).get(0).getTickets().size(), Integer::sum);
        }
        return tickets;
    }

    private void pickRoute(HomeBreakdownActivity home, String route) {
        AppHost.tap(home, R.id.booking_search_departure_routeTextView);
        RouteSelectionActivity routes = host.next(RouteSelectionActivity.class);
        ListView list = routes.findViewById(android.R.id.list);
        AppHost.idleUntil("the routes", () -> list.getCount() > 0);
        tapRow(list, route);
        // host.returnResult passes the picker's result to home, after which home's search holds
        // the picked route.
        host.returnResult(routes, home, 100);
    }

    private static void saveFavourite(HomeBreakdownActivity home, String name) {
        // Needs a route picked first; with none, the star shows the error dialog and the lookup
        // below finds no naming dialog.
        AppHost.tap(home, R.id.favourite_star);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("FavouriteRouteNameDialogFragment");
        ((TextView) dialog.getView().findViewById(R.id.dialog_route_name)).setText(name);
        AppHost.show(home);
        inDialog(home, "FavouriteRouteNameDialogFragment", R.id.dialog_accept_button);
    }

    private static void tapDeleteOnRow(ExpandableListView list, String text) {
        row(list, text).findViewById(R.id.item_savedBooking_deleteButton).performClick();
        // Idles so the confirmation dialog exists before the caller's inDialog.
        AppHost.idle();
    }


}
