package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.data.model.Tariff;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.JourneySelectionActivity;
import com.daltetra.trmedit.gui.activities.PassageDetailActivity;
import com.daltetra.trmedit.gui.activities.SupplementSelectionActivity;
import com.daltetra.trmedit.gui.components.AmountInputView;
import com.daltetra.trmedit.utils.Settings;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;



/**
 * Booking steps 1 and 2 from the app's start, and the rules they rest on. Prices
 * come from stubs/server/data/booking.json: Barcelona - Palma at 44.50 a seat, 3.20 taxes a seat,
 * 1.50 fee per accommodation; children at 60%; tariffs PRO ×0.85, BAS ×1, FLX ×1.25; the
 * account's Balearic resident discount (75% off the fare) comes preselected from its profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookingTest {
    /** HomeBreakdownActivity's request code for the route screen. */
    private final AppHost host = new AppHost();

    /** Each test starts the app as a new process: the active promotion lives in static memory. */
    @Before
    public void newProcess() {
        Settings.setActivePromotionEnabled(false);
        Settings.setActivePromotionCode("");
    }

    /**
     * One adult, Barcelona - Palma and back: a return the day of the outward leaves before it, the
     * next day's is priced; the drawer shows the total, a promo code lowers it, the ship's details
     * open and close, and continue goes on to the supplements.
     */
    @Test
    public void picksSailingsDayByDaySeesPricesAppliesPromoCodeAndShipDetails() {
        JourneySelectionActivity journeys = journeys(1, 0);
        // PRO seat: 44.50 × 0.85 × 0.25 + 3.20 + 1.50 each way
        assertEquals("28,32 €", text(journeys, R.id.action_bar_price_amount_textView));

        day(journeys, R.id.journey_selection_returnView, R.id.journey_selection_previousDateView);
        assertEquals(journeys.getString(R.string.error_journey_selection_departure_before_return),
                dismissError(journeys));
        day(journeys, R.id.journey_selection_returnView, R.id.journey_selection_nextDateView);
        AppHost.idleUntil("the return's price", () -> journeys.findViewById(R.id.journey_selection_continue).isShown());

        AppHost.tap(journeys, R.id.journey_selection_promoCheckBox);
        promo(journeys, "SOLYMAR-15");
        assertEquals(journeys.getString(R.string.journey_selection_promo_message), dismissError(journeys));
        // 15% off the fare too: 44.50 × 0.85 × 0.85 × 0.25 + 4.70 each way
        AppHost.idleUntil("the promotion's prices",
                () -> text(journeys, R.id.action_bar_price_amount_textView).equals("25,48 €"));

        DrawerLayout drawer = journeys.findViewById(R.id.price_drawer_drawer);
        AppHost.tap(journeys, R.id.action_bar_price_summary);
        AppHost.frames(journeys);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        AppHost.show(journeys);
        assertEquals("25,48 €", text(journeys, R.id.price_breakdown_total_amount));
        assertEquals("12,74 €", text(journeys, R.id.price_breakdown_outward_price));
        AppHost.tap(journeys, R.id.action_bar_price_summary);
        AppHost.frames(journeys);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));

        row(journeys, R.id.journey_selection_departureView, 0).findViewById(R.id.journey_selection_ship_infoButton)
                .performClick();
        AppHost.idle();
        DialogFragment ship = (DialogFragment) journeys.getSupportFragmentManager()
                .findFragmentByTag("ShipDetailsDialogFragment");
        Dialog shipDialog = ship.requireDialog();
        assertEquals("Mar de Levante", text(shipDialog, R.id.ship_details_headerTextView));
        ViewPager gallery = shipDialog.findViewById(R.id.ship_details_galleryPager);
        AppHost.idleUntil("the ship's details", () -> gallery.getAdapter() != null);
        ExpandableListView services = shipDialog.findViewById(android.R.id.list);
        assertTrue(services.getExpandableListAdapter().getChildrenCount(0) > 0);
        AppHost.frames(journeys);
        AppHost.show(journeys);
        shipDialog.onBackPressed();
        AppHost.idle();
        assertFalse(ship.isAdded());

        AppHost.tap(journeys, R.id.journey_selection_continue);
        SupplementSelectionActivity supplements = host.next(SupplementSelectionActivity.class);
        AppHost.show(supplements);
        assertEquals("25,48 €", text(supplements, R.id.supplement_selection_total_price));
    }

    /**
     * Two adults and a child: double cabins out and a quadruple cabin back don't combine (the
     * cabins hold other people), double cabins both ways do; breakfast out, the refundable tariff
     * and a pet in a cage; the total handed on to the passage details is the stand-in's price.
     */
    @Test
    public void choosesSupplementsAndHandsTheBookingOn() {
        JourneySelectionActivity journeys = journeys(2, 1);
        AppHost.tap(journeys, R.id.journey_selection_continue);
        SupplementSelectionActivity supplements = host.next(SupplementSelectionActivity.class);
        View outward = supplements.findViewById(R.id.supplement_selection_outward);
        View back = supplements.findViewById(R.id.supplement_selection_return);
        View common = supplements.findViewById(R.id.supplement_selection_common);
        AppHost.idleUntil("the on-board services", () -> hasRow(back, "Sala VIP") && hasRow(common, "Reembolsable"));

        String doubles = "Camarote interior doble + Camarote interior doble";
        choose(supplements, outward, doubles);
        tapRow(back, "Camarote exterior cuádruple");
        assertEquals(supplements.getString(R.string.error_supplement_incompatible_accommodations),
                dismissError(supplements));
        choose(supplements, back, doubles);
        choose(supplements, outward, "Desayuno");
        choose(supplements, common, "Reembolsable");
        choose(supplements, common, supplements.getString(R.string.supplement_selection_pet_cage));
        AppHost.show(supplements);
        // each way FLX, double cabins: an adult and a child ((1.6 × 44.50 + 62) × 1.25 × 0.25 + 6.40
        // + 1.50) and an adult ((44.50 + 62) × 1.25 × 0.25 + 3.20 + 1.50); breakfast 3 × 9.50; cage 2 × 32
        assertEquals("267,52 €", text(supplements, R.id.supplement_selection_total_price));
        assertEquals("267,52 €", text(supplements, R.id.action_bar_price_amount_textView));

        AppHost.tap(supplements, R.id.supplement_selection_continue);
        Intent handed = shadowOf(AppHost.app()).peekNextStartedActivity();
        Booking booking = (Booking) handed.getSerializableExtra("__extra_booking");
        assertEquals(267.52f, booking.getPrice(), 0.001f);
        // the cancellation insurance priced for the next step: 6% of each cabin's fares both ways
        assertEquals(Arrays.asList(5.94f, 4.56f), booking.getInsuranceBreakdown());
        AppHost.show(host.next(PassageDetailActivity.class));
    }

    /**
     * The promotion dialog wants a code, of 10 characters; the stand-in refuses an unknown code
     * (blocking: the sailings chosen are dropped) and a code of another zone (non-blocking).
     */
    @Test
    public void promoCodeIsCheckedThenRefusedBlockingOrNot() {
        JourneySelectionActivity journeys = journeys(1, 0);
        AppHost.tap(journeys, R.id.journey_selection_promoCheckBox);
        assertEquals(journeys.getString(R.string.error_journey_selection_no_promo_code),
                promo(journeys, "").toString());
        assertEquals(journeys.getString(R.string.error_journey_selection_wrong_promo_code_length),
                promo(journeys, "SOLYMAR").toString());

        assertNull(promo(journeys, "NOEXISTE00"));
        assertEquals(journeys.getString(R.string.error_promotion_blocking), refusal(journeys));
        AppHost.tap(journeys, R.id.journey_selection_continue);
        assertEquals(journeys.getString(R.string.error_journey_selection_missing_departure),
                dismissError(journeys));

        AppHost.tap(journeys, R.id.journey_selection_promoCheckBox);
        AppHost.tap(journeys, R.id.journey_selection_promoCheckBox);
        promo(journeys, "ESTRECHO10");
        assertEquals(journeys.getString(R.string.journey_selection_promo_message), dismissError(journeys));
        pick(journeys, R.id.journey_selection_departureView, 0);
        pick(journeys, R.id.journey_selection_returnView, 0);
        assertEquals(journeys.getString(R.string.error_promotion_non_blocking), refusal(journeys));
    }

    /**
     * A journey costs its accommodations' tariffs plus the on-board services of each seated
     * passenger (babies take no seat); pets are added, the insurance only once taken. The ticket
     * amount leaves out the services and the insurance.
     */
    @Test
    public void bookingTotalAddsJourneysServicesPetsAndInsuranceOnlyWhenTaken() {
        Booking booking = new Booking();
        booking.getOccupation().setPassengerCount(Passenger.Type.ADULT, 2);
        booking.getOccupation().setPassengerCount(Passenger.Type.CHILD, 1);
        booking.getOccupation().setPassengerCount(Passenger.Type.BABY, 1);
        Tariff withBabyAndCar = tariff("1", 100.10f);
        withBabyAndCar.addPrice(Tariff.BABIES, 6, 0, 0);
        withBabyAndCar.addPrice(Tariff.VEHICLES, 68, 0, 0);
        Journey outward = journey(booking, distribution(accommodation("C", 1, 1, withBabyAndCar),
                accommodation("C", 1, 0, tariff("1", 50.05f))));
        Ancillary breakfast = new Ancillary();
        breakfast.setCode("BRKF");
        breakfast.setWebPrice(9.50f);
        Group<Ancillary> food = new Group<>();
        food.add(Ancillary.nullAncillary());
        food.add(breakfast);
        food.setSelectedItem(breakfast);
        Map<String, Group<Ancillary>> services = new HashMap<>();
        services.put("Food", food);
        outward.setAncillaries(services);
        booking.setJourney(Journey.Direction.OUTWARD, outward);
        booking.setJourney(Journey.Direction.RETURN,
                journey(booking, distribution(accommodation("B", 2, 1, tariff("1", 80)))));
        booking.updatePetInfo();
        booking.setPetPrice(PetInfo.Type.CAGE, new Tariff.AccountablePrice(32, 0, 0));
        booking.setPetAmount(PetInfo.Type.CAGE, 2);
        booking.setInsurancePrice(Arrays.asList(20.93f, 16.54f));

        // out: 104.80 + 6 + 68 and 54.75 for the cabins, 3 × 9.50 breakfast; back: 84.70; cages: 2 × 32
        assertEquals(262.05f, outward.getPrice(), 0.001f);
        assertEquals(410.75f, booking.getPrice(), 0.001f);
        booking.setHasInsurance(true);
        assertEquals(448.22f, booking.getPrice(), 0.001f);
        assertEquals(382.25f, booking.getTicketPriceAmount(), 0.001f);
    }

    /**
     * Accommodations of the two ways combine when they share a tariff's restriction and hold the
     * same adults and children (a seat holds anyone); both ways then take the same tariff.
     */
    @Test
    public void accommodationsCombineSharingATariffAndTheirPassengers() {
        Booking booking = new Booking();
        Journey outward = journey(booking, distribution(
                accommodation("C", 1, 1, tariff("1", 80), tariff("3", 100)),
                accommodation("C", 1, 0, tariff("1", 60), tariff("3", 75))));
        Distribution seat = distribution(accommodation("B", 2, 1, tariff("1", 40), tariff("3", 50)));
        Distribution quadruple = distribution(accommodation("C", 2, 1, tariff("1", 90), tariff("3", 110)));
        Distribution otherTariff = distribution(accommodation("C", 1, 1, tariff("2", 85)),
                accommodation("C", 1, 0, tariff("2", 65)));
        Distribution doubles = distribution(accommodation("C", 1, 1, tariff("1", 85), tariff("3", 105)),
                accommodation("C", 1, 0, tariff("1", 65), tariff("3", 80)));
        Journey back = journey(booking, seat, quadruple, otherTariff, doubles);
        booking.setJourney(Journey.Direction.OUTWARD, outward);
        booking.setJourney(Journey.Direction.RETURN, back);
        booking.setSelectedTariff(outward.getSelectedDistribution().getTariffFlexibility().get(1));

        assertFalse(booking.setSelectedDistribution(Journey.Direction.RETURN, quadruple));
        assertFalse(booking.setSelectedDistribution(Journey.Direction.RETURN, otherTariff));
        assertTrue(back.getSelectedDistribution() == seat);
        assertTrue(booking.setSelectedDistribution(Journey.Direction.RETURN, doubles));
        List<Tariff.Restriction> cheapest = Collections.singletonList(restriction("1"));
        assertEquals(cheapest, outward.getSelectedDistribution().getSelectedTariff().getRestrictionFilters());
        assertEquals(cheapest, doubles.getSelectedTariff().getRestrictionFilters());
        // 80 + 60 and 85 + 65, with 1.50 + 3.20 for each of the four cabins
        assertEquals(308.80f, booking.getPrice(), 0.001f);
    }

    /** Prices cents apart still order: the cheaper tariff is chosen, the cheaper accommodation gives the "from" price. */
    @Test
    public void centsApartTheCheaperTariffAndAccommodationComeFirst() {
        Accommodation cabin = accommodation("C", 1, 0, tariff("1", 30.90f), tariff("3", 30.20f));
        assertEquals("3", cabin.getSelectedTariff().getRestrictionFilters().get(0).getCode());
        Journey journey = journey(new Booking(), distribution(accommodation("C", 1, 0, tariff("1", 120.90f))),
                distribution(accommodation("C", 1, 0, tariff("1", 120.20f))));
        // 120.20 with its 1.50 fee and 3.20 taxes
        assertEquals(124.90f, journey.getMinimumPriceAmount(), 0.001f);
    }

    // ---------------------------------------------------------------- helpers

    /** From the start: logged in, a round trip Barcelona - Palma searched, its first prices in. */
    private JourneySelectionActivity journeys(int adults, int children) {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        LocalDate outward = LocalDate.now().plusDays(3);
        SearchForm.route(host, home, R.id.booking_search_departure_routeTextView, "Barcelona - Palma");
        SearchForm.day(home, R.id.booking_search_departure_dateTextView, outward);
        SearchForm.route(host, home, R.id.booking_search_return_routeTextView, "Palma - Barcelona");
        SearchForm.day(home, R.id.booking_search_return_dateTextView, outward.plusDays(1));
        for (int i = 1; i < adults; i++) {
            ((AmountInputView) home.findViewById(R.id.booking_search_adultInputView)).plusButton.performClick();
        }
        for (int i = 0; i < children; i++) {
            ((AmountInputView) home.findViewById(R.id.booking_search_childInputView)).plusButton.performClick();
        }
        AppHost.touch(home, R.id.booking_search_searchButton);
        JourneySelectionActivity journeys = host.next(JourneySelectionActivity.class);
        AppHost.idleUntil("the first prices", () -> journeys.findViewById(R.id.journey_selection_continue).isShown());
        AppHost.show(journeys);
        return journeys;
    }

    /** A tariff with a restriction: its passengers' fare plus 1.50 fee and 3.20 taxes, nothing else. */
    private static Tariff tariff(String restriction, float passengers) {
        Tariff tariff = new Tariff();
        tariff.addPrice(Tariff.PASSENGERS, passengers, 1.50f, 3.20f);
        tariff.addPrice(Tariff.BABIES, 0, 0, 0);
        tariff.addPrice(Tariff.VEHICLES, 0, 0, 0);
        tariff.setRestrictionFilters(Collections.singletonList(restriction(restriction)));
        return tariff;
    }

    private static Tariff.Restriction restriction(String code) {
        Tariff.Restriction restriction = new Tariff.Restriction();
        restriction.setCode(code);
        restriction.setName("restriction " + code);
        return restriction;
    }

    private static Accommodation accommodation(String type, int adults, int children, Tariff... tariffs) {
        Accommodation accommodation = new Accommodation();
        accommodation.setType(type);
        accommodation.getOccupation().setPassengerCount(Passenger.Type.ADULT, adults);
        accommodation.getOccupation().setPassengerCount(Passenger.Type.CHILD, children);
        for (Tariff tariff : tariffs) {
            accommodation.addTariff(tariff);
        }
        accommodation.sortTariffs();
        return accommodation;
    }

    private static Distribution distribution(Accommodation... accommodations) {
        Distribution distribution = new Distribution();
        for (Accommodation accommodation : accommodations) {
            distribution.addAccommodation(accommodation);
        }
        distribution.updateCheapestRestriction();
        return distribution;
    }

    /** A journey of the booking's passengers with those accommodations, the first one chosen. */
    private static Journey journey(Booking booking, Distribution... distributions) {
        Journey journey = new Journey();
        journey.setOccupation(booking.getOccupation());
        for (Distribution distribution : distributions) {
            journey.addDistribution(distribution);
        }
        journey.setSelectedDistribution(0);
        journey.setCagesLimit(2);
        return journey;
    }

    /** Waits for the prices asked to be refused; returns the refusal, dismissing the messages. */
    private static String refusal(FragmentActivity activity) {
        String applied = activity.getString(R.string.journey_selection_promo_message);
        AppHost.idleUntil("the refusal", () -> {
            DialogFragment top = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("ErrorDialogFragment");
            return top != null && !message(top).equals(applied);
        });
        String refusal = dismissError(activity);
        while (dismissError(activity) != null) {
            AppHost.idle();
        }
        return refusal;
    }

    private static void pick(Activity activity, int journeyView, int position) {
        ListView list = activity.findViewById(journeyView).findViewById(R.id.journey_selection_listView);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** A text view's text, its amounts' no-break spaces as plain ones. */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int journeyView, int position) {
        ListView list = activity.findViewById(journeyView).findViewById(R.id.journey_selection_listView);
        return list.getChildAt(position);
    }

    private static boolean hasRow(View section, String label) {
        return findRow(section.findViewById(R.id.supplement_selection_listView), label) >= 0;
    }

    private static int findRow(ExpandableListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.supplement_selection_item_title);
            if (title != null && title.getText().toString().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the supplement row with that title. */
    private static void tapRow(View section, String label) {
        ExpandableListView list = section.findViewById(R.id.supplement_selection_listView);
        int i = findRow(list, label);
        assertTrue("no row " + label, i >= 0);
        int position = list.getFirstVisiblePosition() + i;
        list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /**
     * Taps a supplement that changes the price and waits for the new price in the action bar: the
     * screen applies a choice when the old price has slid out, after any prices it asks for.
     */
    private static void choose(Activity activity, View section, String label) {
        String before = text(activity, R.id.action_bar_price_amount_textView);
        tapRow(section, label);
        AppHost.idleUntil("the new price",
                () -> !text(activity, R.id.action_bar_price_amount_textView).equals(before));
    }

    /** Taps a journey view's previous or next day. */
    private static void day(Activity activity, int journeyView, int link) {
        activity.findViewById(journeyView).findViewById(link).performClick();
        AppHost.idleUntil("the day's sailings", () -> row(activity, journeyView, 0) != null);
    }

    /** Types a code into the promotion dialog and accepts it; the field's error if it stays open. */
    static CharSequence promo(FragmentActivity activity, String code) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PromotionalCodeDialogFragment");
        TextView field = dialog.getView().findViewById(R.id.dialog_promocode_name);
        field.setText(code);
        dialog.getView().findViewById(R.id.dialog_accept_button).performClick();
        AppHost.idle();
        return dialog.isAdded() ? field.getError() : null;
    }

    /** The message of the error dialog on top, after tapping its accept button; null when none. */
    private static String dismissError(FragmentActivity activity) {
        AppHost.idle();
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ErrorDialogFragment");
        if (error == null) {
            return null;
        }
        String message = message(error);
        error.getView().findViewById(R.id.dialog_accept_button).performClick();
        AppHost.idle();
        return message;
    }

    private static String message(DialogFragment error) {
        return ((TextView) error.getView().findViewById(R.id.dialog_message_textView)).getText().toString();
    }
}
