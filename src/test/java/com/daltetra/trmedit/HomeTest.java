package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.JourneySelectionActivity;
import com.daltetra.trmedit.gui.activities.RouteSelectionActivity;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import hirondelle.date4j.DateTime;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Home: the search form (job 6), vehicles (job 7) and discounts (job 8). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    private static final int REQUEST_ROUTE = 100;

    private final AppHost host = new AppHost();

    @Test
    public void roundTripSearchHandsTheBookingToJourneySelection() {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        LocalDate outward = LocalDate.now().plusDays(1);
        LocalDate back = outward.plusDays(3);
        route(home, R.id.booking_search_departure_routeTextView, "Barcelona - Palma");
        day(home, R.id.booking_search_departure_dateTextView, outward);
        route(home, R.id.booking_search_return_routeTextView, "Palma - Barcelona");
        day(home, R.id.booking_search_return_dateTextView, back);
        AppHost.show(home);
        AppHost.touch(home, R.id.booking_search_searchButton);

        JourneySelectionActivity journeys = host.next(JourneySelectionActivity.class);
        AppHost.show(journeys);
        BookingSearch search = (BookingSearch) journeys.getIntent().getSerializableExtra("__extra_booking_search");
        assertEquals("BCN-PMI", search.getRoute(Journey.Direction.OUTWARD).getOrigin() + "-" + search.getRoute(Journey.Direction.OUTWARD).getDestination());
        assertEquals("PMI-BCN", search.getRoute(Journey.Direction.RETURN).getOrigin() + "-" + search.getRoute(Journey.Direction.RETURN).getDestination());
        assertEquals(outward, local(search.getDate(Journey.Direction.OUTWARD)));
        assertEquals(back, local(search.getDate(Journey.Direction.RETURN)));
    }

    private static LocalDate local(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Taps a route field, and picks the route by its name in the list the app offers. */
    private void route(HomeBreakdownActivity home, int field, String name) {
        AppHost.tap(home, field);
        RouteSelectionActivity routes = host.next(RouteSelectionActivity.class);
        ListView list = routes.findViewById(android.R.id.list);
        AppHost.idleUntil("the routes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        AppHost.show(routes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(name)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                host.returnResult(routes, home, REQUEST_ROUTE);
                return;
            }
        }
        throw new AssertionError("no route " + name);
    }

    /** Taps a date field, and taps the day in the calendar the app shows. */
    private void day(HomeBreakdownActivity home, int field, LocalDate day) {
        AppHost.tap(home, field);
        CaldroidFragment calendar = (CaldroidFragment) home.getSupportFragmentManager().findFragmentByTag("TAG");
        AppHost.show(home);
        AppHost.idleUntil("the day picked", () -> {
            if (calendar.getMonth() != day.getMonthValue()) {
                calendar.getRightArrowButton().performClick();
            }
            for (DateGridFragment page : calendar.getFragments()) {
                List<DateTime> days = page.getGridAdapter().getDatetimeList();
                for (int i = 0; days.get(15).getMonth() == calendar.getMonth() && i < days.size(); i++) {
                    if (days.get(i).isSameDayAs(DateTime.forDateOnly(day.getYear(), day.getMonthValue(), day.getDayOfMonth()))) {
                        page.getGridView().performItemClick(page.getGridView().getChildAt(i), i, i);
                        AppHost.idle();
                        return !calendar.isAdded();
                    }
                }
            }
            return false;
        });
    }
}
