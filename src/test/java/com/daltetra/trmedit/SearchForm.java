package com.daltetra.trmedit;

import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.RouteSelectionActivity;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import hirondelle.date4j.DateTime;

import java.time.LocalDate;
import java.util.List;

/** The home search form as a user fills it: routes from the route list, days from the calendar. */
final class SearchForm {
    /** HomeBreakdownActivity's request code for the route list. */
    private static final int REQUEST_ROUTE = 100;

    private SearchForm() {
    }

    /** Taps a route field, and picks the route by its name in the list the app offers. */
    static void route(AppHost host, HomeBreakdownActivity home, int field, String name) {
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
    static void day(HomeBreakdownActivity home, int field, LocalDate day) {
        AppHost.tap(home, field);
        CaldroidFragment calendar = calendar(home);
        AppHost.show(home);
        tapDay(calendar, day);
        assertFalse(calendar.isAdded());
    }

    /** The calendar on show, once it has the route's sailing days. */
    static CaldroidFragment calendar(HomeBreakdownActivity home) {
        CaldroidFragment calendar = (CaldroidFragment) home.getSupportFragmentManager().findFragmentByTag("TAG");
        AppHost.idleUntil("the sailing days", () -> {
            for (DateGridFragment page : calendar.getFragments()) {
                // a page not yet laid out has no grid
                if (page.getGridView() != null && !(page.getGridAdapter().getDatetimeList().isEmpty())
                        && page.getGridView().getChildCount() > 0 && isShownAvailable(page)) {
                    return true;
                }
            }
            return false;
        });
        return calendar;
    }

    /** Whether the page draws any day in black, as it does once the sailing days have come. */
    private static boolean isShownAvailable(DateGridFragment page) {
        for (int i = 0; i < page.getGridView().getChildCount(); i++) {
            if (((TextView) page.getGridView().getChildAt(i)).getCurrentTextColor() == 0xFF000000) {
                return true;
            }
        }
        return false;
    }

    /** Taps that day on the calendar's page for its month, turning pages forward as needed. */
    static void tapDay(CaldroidFragment calendar, LocalDate day) {
        while (calendar.getMonth() != day.getMonthValue() || calendar.getYear() != day.getYear()) {
            calendar.getRightArrowButton().performClick();
            AppHost.idle();
        }
        DateTime target = DateTime.forDateOnly(day.getYear(), day.getMonthValue(), day.getDayOfMonth());
        for (DateGridFragment page : calendar.getFragments()) {
            List<DateTime> days = page.getGridAdapter().getDatetimeList();
            for (int i = 0; days.get(15).getMonth() == day.getMonthValue() && i < days.size(); i++) {
                if (days.get(i).isSameDayAs(target)) {
                    page.getGridView().performItemClick(page.getGridView().getChildAt(i), i, i);
                    AppHost.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no page shows " + day);
    }
}
