/*
 * Drives the app under Robolectric from a logged-in start, through the drawer's route list, to one
 * route's timetable of a month, and checks the days and sailings each month lists. It then pages
 * between months with the previous and next buttons. openTimetable fills the schedule and days
 * fields, which page, month, monthShown and label(int) then read, so each screen test calls it
 * first. A month counts as loaded once either the day list or the error text shows, so a month
 * without sailings also ends the wait. The last test builds Schedule objects directly and needs no
 * screen.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetra.trmedit.data.model.Schedule;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.ScheduleSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;

/** Routes and a month of timetables, and booking a sailing from them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimetablesTest {

    /**
     * One AppHost per test, since JUnit builds a new TimetablesTest for each test method.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by openTimetable; until then page, month, monthShown and label(int) fail on null.
     */
    private ScheduleSelectionActivity schedule;
    private ExpandableListView days;

    /** From the start to the timetable of the route picked by name in the drawer's routes screen. */
    private void openTimetable(String route) {
        openTimetable(R.id.route_selector_mediterraneanRadioButton, route);
    }

    /** The same, the route picked in the area that button shows. */
    private void openTimetable(int area, String route) {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        AppHost.openMenu(home);
        AppHost.tap(home, R.id.home_drawer_routesTextView);
        AppHost.frames(home);
        // The routes screen is a fragment inside home, found by its tag, so its list is read from
        // the fragment's view.
        View screen = home.getSupportFragmentManager().findFragmentByTag("__ROUTE_SELECTION_ACTIVITY").getView();
        ListView routes = screen.findViewById(android.R.id.list);
        // getChildCount counts rows already laid out, so this wait also makes sure getChildAt
        // below has views; the same wait is repeated after the area button is clicked.
        AppHost.idleUntil("the routes", () -> routes.getAdapter() != null && routes.getChildCount() > 0);
        screen.findViewById(area).performClick();
        AppHost.idle();
        AppHost.idleUntil("the area's routes", () -> routes.getAdapter() != null && routes.getChildCount() > 0);
        // Linear search on each item's toString. The found position serves both as adapter index
        // and as child index for getChildAt, and the two match only while the first visible row is
        // item 0.
        int position = 0;
        while (!routes.getAdapter().getItem(position).toString().equals(route)) position++;
        routes.performItemClick(routes.getChildAt(position), position, position);
        schedule = host.next(ScheduleSelectionActivity.class);
        days = schedule.findViewById(R.id.schedule_selection_list);
        AppHost.idleUntil("the month", this::monthShown);
    }

    private boolean monthShown() {
        // isShown also needs every ancestor visible, unlike getVisibility.
        return days.getVisibility() == View.VISIBLE || schedule.findViewById(R.id.schedule_selection_errorTextView).isShown();
    }

    private void page(int id) {
        AppHost.tap(schedule, id);
        AppHost.idleUntil("the month", this::monthShown);
    }

    private YearMonth month(int group) {
        // Group entries of the day list are Dates, read in the system zone as YearMonth.now() is,
        // so the two compare directly.
        return YearMonth.from(((Date) days.getExpandableListAdapter().getGroup(group)).toInstant().atZone(ZoneId.systemDefault()));
    }

    @Test
    public void browseMonthsAndBookSailing() {
        openTimetable("Barcelona - Ibiza");
        assertEquals(YearMonth.now(), month(0));
        page(R.id.schedule_selection_previousDateView);
        assertTrue("a past month has no sailings", schedule.findViewById(R.id.schedule_selection_errorTextView).isShown());
        AppHost.show(schedule);
        // Two taps on next: the first goes back to the current month, the second reaches the one
        // after it.
        page(R.id.schedule_selection_nextDateView);
        page(R.id.schedule_selection_nextDateView);
        String texts = AppHost.show(schedule);
        assertEquals(YearMonth.now().plusMonths(1), month(0));
        // 21:00 to 06:00 the next day is 9 hours, shown as 9:00 beside the +1 for the next-day
        // arrival.
        assertTrue(texts, texts.contains("| 21:00 | 06:00  +1 día | 9:00 | Isla Blanca"));

        // Group 0, child 0 is the first sailing under the first listed day. Its flat position is
        // also used as a child index, which holds while the list starts at its top.
        int first = days.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        days.performItemClick(days.getChildAt(first), first, 0);
        HomeBreakdownActivity home = host.next(HomeBreakdownActivity.class);
        AppHost.show(home);
        assertEquals("Barcelona - Ibiza", ((TextView) home.findViewById(R.id.booking_search_departure_routeTextView)).getText().toString());
        // The search shows the chosen day in the device's short date format.
        assertEquals(DateFormat.getDateFormat(home).format((Date) days.getExpandableListAdapter().getGroup(0)),
                ((TextView) home.findViewById(R.id.booking_search_departure_dateTextView)).getText().toString());
    }

    /** A crossing of over a day lists its sailings, arriving the days after. */
    @Test
    public void longCrossingArrivesDaysLater() {
        openTimetable(R.id.route_selector_canaryRadioButton, "Cádiz - Santa Cruz de Tenerife");
        page(R.id.schedule_selection_nextDateView);
        String texts = AppHost.show(schedule);
        // 18:00 to 15:00 two days later is 6 + 24 + 15 = 45 hours.
        assertTrue(texts, texts.contains("| 18:00 | 15:00  +2 días |"));
    }

    /** Each later month asks for its 1st to its last day; the labels name the months around it. */
    @Test
    public void monthsRunFromFirstToLastDay() {
        openTimetable("Barcelona - Palma");
        // Each pass taps next once more: ahead 1 checks next month, ahead 2 the one after.
        for (int ahead = 1; ahead <= 2; ahead++) {
            page(R.id.schedule_selection_nextDateView);
            YearMonth shown = YearMonth.now().plusMonths(ahead);
            ExpandableListAdapter adapter = days.getExpandableListAdapter();
            // Group 0's day, placed in group 0's own month, must equal the 1st of the shown month.
            assertEquals(shown.atDay(1), month(0).atDay(dayOf(adapter.getGroup(0))));
            // One group per day, e.g. 31 for a 31-day month, 28 or 29 for February.
            assertEquals(shown.lengthOfMonth(), adapter.getGroupCount());
            // Only the last group's day number is checked, placed in the shown month.
            assertEquals(shown.atEndOfMonth(), shown.atDay(dayOf(adapter.getGroup(adapter.getGroupCount() - 1))));
            // Side labels use the full month name (MMMM), the middle one the short name (MMM).
            // Each label takes its own month's year, so across a year's end the next label carries
            // the following year.
            assertEquals(label(shown.minusMonths(1), "MMMM"), label(R.id.schedule_selection_previousDateView));
            assertEquals(label(shown, "MMM"), label(R.id.schedule_selection_currentDateView));
            assertEquals(label(shown.plusMonths(1), "MMMM"), label(R.id.schedule_selection_nextDateView));
        }
    }

    private static int dayOf(Object date) {
        return ((Date) date).toInstant().atZone(ZoneId.systemDefault()).getDayOfMonth();
    }

    private static String label(YearMonth month, String pattern) {
        // Midnight of the month's first day in the system zone, so a zone offset cannot move the
        // name to a neighbouring month.
        Date date = Date.from(month.atDay(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return month.getYear() + " " + new SimpleDateFormat(pattern).format(date);
    }

    private String label(int id) {
        View view = schedule.findViewById(id);
        // Top and bottom lines joined by a space, the same shape as label(YearMonth, String)
        // builds from year and month name.
        return ((TextView) view.findViewById(R.id.two_lines_top)).getText() + " "
                + ((TextView) view.findViewById(R.id.two_lines_bottom)).getText();
    }

    /** A sailing arriving the next day counts one day, also over the end of a leap year. */
    @Test
    public void overnightSailingLastsOneDay() {
        // Both sailings run 23:00 to 06:00 across a year's end, the second across a leap year's
        // end: 7 hours counting as 1 day.
        assertEquals(1, new Schedule(at(2026, 12, 31, 23), at(2027, 1, 1, 6)).getLengthInDays());
        assertEquals(1, new Schedule(at(2028, 12, 31, 23), at(2029, 1, 1, 6)).getLengthInDays());
        // Two hours within the leap day count 0, so a same-day arrival adds no day.
        assertEquals(0, new Schedule(at(2028, 2, 29, 8), at(2028, 2, 29, 10)).getLengthInDays());
    }

    private static Date at(int year, int month, int day, int hour) {
        return Date.from(java.time.LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant());
    }
}
