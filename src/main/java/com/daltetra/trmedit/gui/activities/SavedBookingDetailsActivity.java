/*
 * Shows a saved booking and lets the user share it. onCreate takes the booking and its outward
 * locators from the Intent, adds the return locators when the booking has a return journey, and
 * hands them with a mode string to BookingSummaryFragment. The share button opens
 * ShareDialogFragment with this activity as its listener, and the chosen channel arrives in
 * onFacebookClicked, onTwitterClicked or onEmailClicked. The email path calls shareDialogText,
 * which reads the locator lists that onCreate stored.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.gui.fragments.BookingSummaryFragment;
import com.daltetra.trmedit.gui.fragments.ShareDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SavedBookingDetailsActivity extends TrasmediterraneaActivity
        implements ShareDialogFragment.OnDismissListener {

    public static final String EXTRA_DEPARTURE_LOCATORS = "__EXTRA_DEPARTURE_LOCATORS";
    public static final String EXTRA_RETURN_LOCATORS = "__EXTRA_RETURN_LOCATORS";
    /**
     * Optional extra. When it is absent the fragment is told BOOKING_MODE, and any value given is
     * passed on unchanged, even one equal to neither mode constant.
     */
    public static final String MODE ="MODE";
    public static final String BOOKING_MODE ="bookingMode";
    public static final String CHECKIN_MODE ="checkinMode";

    /**
     * Filled in onCreate and read later by shareDialogText. returnLocators stays null for a
     * booking without a return journey.
     */
    private ArrayList<Locator> departureLocators = null;
    private ArrayList<Locator> returnLocators = null;
    private BookingSummaryFragment summaryFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = new Bundle();

        setContentView(R.layout.activity_single_frame);
        setActionBarTitle(R.string.action_bar_title_saved_bookings);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> finish());
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_share, v -> {
            ShareDialogFragment shareDialogFragment = ShareDialogFragment.newInstance();
            shareDialogFragment.setOnDismissListener(SavedBookingDetailsActivity.this);
            shareDialogFragment.show(getSupportFragmentManager(), "ShareDialogFragment");
        });

        Intent intent = getIntent();
        String mode = BOOKING_MODE;
        if (intent.hasExtra(MODE)){
            mode = intent.getStringExtra(MODE);
        }

        args.putString(MODE, mode);
        // Assigns the inherited booking field, which the email share reads later.
        booking = (Booking)intent.getSerializableExtra("__extra_booking");
        departureLocators = (ArrayList<Locator>)intent.getSerializableExtra(EXTRA_DEPARTURE_LOCATORS);
        args.putSerializable("__args_form_departure_locators", departureLocators);
        args.putSerializable("__args_form_booking", booking);
        // Return locators are read only for a return booking, and shareDialogText checks the same
        // condition before iterating them.
        if (booking.hasJourney(Journey.Direction.RETURN)) {
            returnLocators = (ArrayList<Locator>) intent.getSerializableExtra(EXTRA_RETURN_LOCATORS);
            args.putSerializable("__args_form_return_locators", returnLocators);
        }

        // Turns off the fragment's controls flag.
        args.putBoolean("__args_show_controls", false);
        summaryFragment = new BookingSummaryFragment();
        summaryFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.single_frame_content, summaryFragment, "BookingSummaryFragment").commit();
    }



    /**
     * Builds the email body. It holds the departure text with the route description, the departure
     * time formatted as day/month/year then 24-hour time, and the locator codes joined by commas.
     * The same block follows for the return leg when there is one.
     */
    private String shareDialogText(Booking booking) {
        String result;
        Journey departureJourney = booking.getJourney(Journey.Direction.OUTWARD);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
        String codes = "";
        // sep starts empty and becomes ", " after the first code, so codes A1 and B2 give "A1, B2"
        // with no leading separator.
        String sep = "";
        for (Locator locator : departureLocators) {
            codes += sep + locator.getCode();
            sep = ", ";
        }
        result = String.format(getString(R.string.booking_share_departure_text),
                departureJourney.getRoute().getDescription(),
                formatter.format(departureJourney.getSchedule().getDeparture()),
                codes);
        if (booking.hasJourney(Journey.Direction.RETURN)) {
            Journey returnJourney = booking.getJourney(Journey.Direction.RETURN);
            codes = "";
            sep = "";
            for (Locator locator : returnLocators) {
                codes += sep + locator.getCode();
                sep = ", ";
            }
            result += String.format(getString(R.string.booking_share_return_text),
                    returnJourney.getRoute().getDescription(),
                    formatter.format(returnJourney.getSchedule().getDeparture()),
                    codes);
        }

        return result;
    }

    @Override
    public void onFacebookClicked() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The Facebook post template is filled with the share URL and the post text, then opened
        // in WebViewActivity.
        intent.putExtra("__EXTRA_URL", String.format(getString(R.string.social_network_facebook_post), getString(R.string.booking_share_facebook_url), getString(R.string.booking_share_facebook_post)));
        startActivity(intent);
    }

    @Override
    public void onTwitterClicked() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The Twitter template takes a single argument: the post text, a space, then the same
        // share URL used for Facebook.
        intent.putExtra("__EXTRA_URL", String.format(getString(R.string.social_network_twitter_post), getString(R.string.booking_share_twitter_post) + " " + getString(R.string.booking_share_facebook_url)));
        startActivity(intent);
    }

    @Override
    public void onEmailClicked() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // An empty recipient array leaves the address for the user to fill in.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
        emailIntent.putExtra(Intent.EXTRA_TEXT, shareDialogText(booking));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.booking_share_subject));
        startActivity(emailIntent);
    }

}
