/*
 * Shows the check-in result screens for one booking in a single frame, adding each new fragment on
 * top of the previous one. When launched with an external success or failure extra, it goes
 * straight to the boarding-pass success or error screen. Otherwise it reads the booking and the
 * outward and return locator lists from the intent and shows a booking summary in check-in mode.
 * The summary and the later fragments call back into this activity, which adds the next fragment
 * to the back stack and sets a matching action bar title. onBackPressed reads the top fragment's
 * tag to restore the title or finish, and the locator lists kept from onCreate are reused to build
 * the e-mail share text.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.database.Realm.ManchaRealm;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.gui.fragments.BoardingPassFragment;
import com.daltetra.trmedit.gui.fragments.BoardingPassesErrorFragment;
import com.daltetra.trmedit.gui.fragments.BoardingPassesSuccessFragment;
import com.daltetra.trmedit.gui.fragments.BookingSummaryFragment;
import com.daltetra.trmedit.gui.fragments.CheckInShareCardsFragment;
import com.daltetra.trmedit.gui.fragments.ShareDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CheckingDetailsActivity extends TrasmediterraneaActivity  implements ShareDialogFragment.OnDismissListener, BookingSummaryFragment.CallbacksListener, BoardingPassesSuccessFragment.CallbacksListener, CheckInShareCardsFragment.CallbacksListener {

    public static final String EXTRA_SUMMARY_TYPE = "__EXTRA_SUMMARY_TYPE";
    public static final String EXTRA_RECORDED_BOOKING = "__EXTRA_RECORDED_BOOKING";
    /**
     * The two external keys each carry a string and each bypasses the summary screen entirely;
     * onCreate checks the success key first.
     */
    public static final String EXTRA_EXTERNAL_BOOKING_FAIL = "__EXTRA_EXTERNAL_BOOKING_FAIL";
    public static final String EXTRA_EXTERNAL_BOOKING_SUCCES = "__EXTRA_EXTERNAL_BOOKING_SUCCES";
    public static final String EXTRA_DEPARTURE_LOCATORS = "__EXTRA_DEPARTURE_LOCATORS";
    public static final String EXTRA_RETURN_LOCATORS = "__EXTRA_RETURN_LOCATORS";

    private BookingSummaryFragment summaryFragment;

    /**
     * Both lists are filled only on the summary path of onCreate, and returnLocators stays null
     * unless the booking has a return journey; shareDialogText iterates over them.
     */
    private ArrayList<Locator> departureLocators = null;
    private ArrayList<Locator> returnLocators = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frame);
        setActionBarTitle(R.string.booking_summary_title);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> onBackPressed());
        setActionBarView(ActionBarPosition.RIGHT, null, null);

        // Success is tested before failure, so if both extras are present only the success screen
        // is shown.
        if (getIntent().hasExtra(EXTRA_EXTERNAL_BOOKING_SUCCES)){
            onCheckingSuccesExternal(getIntent().getStringExtra(EXTRA_EXTERNAL_BOOKING_SUCCES));
        } else if (getIntent().hasExtra(EXTRA_EXTERNAL_BOOKING_FAIL)){
            onCheckingFailExternal(getIntent().getStringExtra(EXTRA_EXTERNAL_BOOKING_FAIL));
        } else {
            Bundle args = new Bundle();
            // Assigns the booking field inherited from the base activity, which onEmailClicked
            // later passes to shareDialogText; the extra must be present because hasJourney is
            // called on it a few lines below.
            booking = (Booking) getIntent().getSerializableExtra("__extra_booking");
            args.putSerializable("__args_form_booking", booking);
            this.departureLocators = (ArrayList<Locator>) getIntent().getSerializableExtra(EXTRA_DEPARTURE_LOCATORS);
            args.putSerializable("__args_form_departure_locators", this.departureLocators);
            // One-way bookings skip this, so the fragment gets no return-locator argument and
            // returnLocators remains null.
            if(booking.hasJourney(Journey.Direction.RETURN)){
                this.returnLocators = (ArrayList<Locator>) getIntent().getSerializableExtra(EXTRA_RETURN_LOCATORS);
                args.putSerializable("__args_form_return_locators", this.returnLocators);
            }

            args.putBoolean("__args_show_controls", false);
            args.putString("MODE", "checkinMode");

            if (this.getIntent().getExtras() != null) {
                // SummaryType falls back to "DeleteBuyDisable" when the extra is missing. Only
                // "DeleteBuyEnable", in any letter case, also forwards the recorded booking; for
                // example an extra of "deletebuyenable" passes equalsIgnoreCase and adds it.
                args.putString("SummaryType", this.getIntent().getExtras().getString(EXTRA_SUMMARY_TYPE, "DeleteBuyDisable"));
                if (this.getIntent().getExtras().getString(EXTRA_SUMMARY_TYPE, "DeleteBuyDisable").equalsIgnoreCase("DeleteBuyEnable")) {
                    args.putSerializable("__args_form_recorded_booking", this.getIntent().getExtras().getSerializable(EXTRA_RECORDED_BOOKING));
                }
            } else {
                args.putString("SummaryType", "DeleteBuyDisable");
            }

            summaryFragment = new BookingSummaryFragment();
            summaryFragment.setArguments(args);
            summaryFragment.setCallbacksListener(this);
            // The summary uses replace with no back stack entry, so it becomes the bottom fragment
            // that the later added screens pop back to.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.single_frame_content, summaryFragment, "BookingSummaryFragment")
                    .commit();
        }

    }



    @Override
    public void onBackPressed() {
        // The pop happens first, so the tag read next belongs to the fragment now on top, and the
        // title is set to match it; any other tag finishes the activity.
        super.onBackPressed();
        String currentFragmentTag = getCurrentFragmentTag();
        if (currentFragmentTag.equals("BookingSummaryFragment")) {
            setActionBarTitle(R.string.booking_summary_title);
        } else if(currentFragmentTag.equals("BoardingPassesSuccessFragment")){
            setActionBarTitle(R.string.action_bar_title_boarding_cards);
        } else {
            finish();
        }

    }


    @Override
    public void onContinuePressed() {
    }


    /**
     * Builds the plain-text e-mail body. It holds the outward route, the departure time and the
     * outward locator codes, and then the same three items for the return journey when there is
     * one.
     */
    private String shareDialogText(Booking booking){
        Journey journeyDeparture = booking.getJourney(Journey.Direction.OUTWARD);

        // No locale or time zone is given, so the device defaults apply.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

        String locatorCodes = "";
        String concat = "";
        // concat is empty for the first code and ", " afterwards, so codes A1 and B2 give "A1, B2"
        // with no leading separator; the return loop below works the same way.
        for (Locator currentLocator : this.departureLocators) {
            locatorCodes += concat + currentLocator.getCode();
            concat = ", ";
        }
        String bookingText = String.format(this.getString(R.string.booking_share_departure_text),
                journeyDeparture.getRoute().getDescription(),
                dateFormat.format(journeyDeparture.getSchedule().getDeparture()),
                locatorCodes);
        if (booking.hasJourney(Journey.Direction.RETURN)){
            Journey returnJourney = booking.getJourney(Journey.Direction.RETURN);
            String locatorCodes2 = "";
            String concat2 = "";
            for (Locator currentLocator : this.returnLocators) {
                locatorCodes2 += concat2 + currentLocator.getCode();
                concat2 = ", ";
            }
            bookingText += String.format(this.getString(R.string.booking_share_return_text),
                    returnJourney.getRoute().getDescription(),
                    dateFormat.format(returnJourney.getSchedule().getDeparture()),
                    locatorCodes2);
        }

        return bookingText;
    }

    @Override
    public void onFacebookClicked() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The Facebook post format is filled with the share URL and the post text, and the result
        // is opened in WebViewActivity through the __EXTRA_URL extra.
        String facebookUrl = String.format(this.getString(R.string.social_network_facebook_post), this.getString(R.string.booking_share_facebook_url),
                this.getString(R.string.booking_share_facebook_post));
        intent.putExtra("__EXTRA_URL", facebookUrl);
        startActivity(intent);
    }

    @Override
    public void onTwitterClicked() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The Twitter format gets one argument, the post text and the Facebook share URL string
        // joined by a space.
        String twitterUrl = String.format(this.getString(R.string.social_network_twitter_post), this.getString(R.string.booking_share_twitter_post) + " " + this.getString(R.string.booking_share_facebook_url));
        intent.putExtra("__EXTRA_URL", twitterUrl);
        startActivity(intent);
    }

    @Override
    public void onEmailClicked() {
        // ACTION_SEND with text/plain lets the system offer the sending apps; the recipient list
        // is empty, so the user enters addresses.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        intent.putExtra(Intent.EXTRA_TEXT, shareDialogText(this.booking));
        intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.booking_share_subject));
        startActivity(intent);
    }

    @Override
    public void onSavedBookingsPressed() {

    }

    @Override
    public void onBreakdownPressed() {

    }

    @Override
    public void onSaveRoutePressed() {

    }


    /**
     * The error fragment is added above the summary with a back stack entry, so back pops it and
     * returns to the summary title.
     */
    @Override
    public void onCheckingFail(String msg) {
        setActionBarView(ActionBarPosition.RIGHT, null, null);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> onBackPressed());
        setActionBarTitle(R.string.action_bar_title_boarding_cards);

        BoardingPassesErrorFragment boardingPassesErrorFragment;
        boardingPassesErrorFragment = new BoardingPassesErrorFragment();

        Bundle args = new Bundle();
        args.putString("__extra_error", msg);
        boardingPassesErrorFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.single_frame_content, boardingPassesErrorFragment, "BoardingPassesErrorFragment")
                .addToBackStack("BoardingPassesErrorFragment")
                .commit();

    }

    /**
     * Uses the same error screen as onCheckingFail, but it is called from onCreate with no summary
     * underneath, so its back button pops and then also finishes the activity.
     */
    public void onCheckingFailExternal(String msg) {
        setActionBarView(ActionBarPosition.RIGHT, null, null);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> {
            onBackPressed();
            finish();
        });
        setActionBarTitle(R.string.action_bar_title_boarding_cards);

        BoardingPassesErrorFragment boardingPassesErrorFragment;
        boardingPassesErrorFragment = new BoardingPassesErrorFragment();

        Bundle args = new Bundle();
        args.putString("__extra_error", msg);
        boardingPassesErrorFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.single_frame_content, boardingPassesErrorFragment, "BoardingPassesErrorFragment")
                .addToBackStack("BoardingPassesErrorFragment")
                .commit();

    }

    /**
     * The success fragment is added above the summary, and its back button finishes the activity
     * directly instead of popping. This activity is registered as its listener, so onShare and
     * onFinish arrive here.
     */
    @Override
    public void onCheckingSucces(String locator) {
        setActionBarView(ActionBarPosition.RIGHT, null, null);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> finish());
        setActionBarTitle(R.string.action_bar_title_boarding_cards);

        BoardingPassesSuccessFragment boardingPassesSuccessFragment;
        boardingPassesSuccessFragment = new BoardingPassesSuccessFragment();
        boardingPassesSuccessFragment.setCallbacksListener(this);
        Bundle args = new Bundle();
        args.putString("__args_locator", locator);
        boardingPassesSuccessFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.single_frame_content, boardingPassesSuccessFragment, "BoardingPassesSuccessFragment")
                .addToBackStack("BoardingPassesSuccessFragment")
                .commit();
    }

    /**
     * Matches onCheckingSucces, but onCreate calls it on the external success path, so no summary
     * sits below the fragment.
     */
    public void onCheckingSuccesExternal(String locator) {
        setActionBarView(ActionBarPosition.RIGHT, null, null);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> finish());
        setActionBarTitle(R.string.action_bar_title_boarding_cards);

        BoardingPassesSuccessFragment boardingPassesSuccessFragment;
        boardingPassesSuccessFragment = new BoardingPassesSuccessFragment();
        boardingPassesSuccessFragment.setCallbacksListener(this);
        Bundle args = new Bundle();
        args.putString("__args_locator", locator);
        boardingPassesSuccessFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.single_frame_content, boardingPassesSuccessFragment, "BoardingPassesSuccessFragment")
                .addToBackStack("BoardingPassesSuccessFragment")
                .commit();
    }

    @Override
    public void onFinish() {
        // Result code 1, the value of Activity.RESULT_FIRST_USER, is set before finishing.
        this.setResult(1);
        finish();
    }

    // Share cards fragment
    @Override
    public void onShare(String locator) {
        CheckInShareCardsFragment boardingPassFragment = new CheckInShareCardsFragment();
        boardingPassFragment.setCallbacksListener(this);

        Bundle args = new Bundle();
        // This fragment reads the key __arg_locator, while the success fragment is given
        // __args_locator.
        args.putString("__arg_locator", locator);

        boardingPassFragment.setArguments(args);
        setActionBarTitle(R.string.action_bar_title_share_cards);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.single_frame_content, boardingPassFragment, "CheckInShareCardsFragment")
                .addToBackStack("CheckInShareCardsFragment")
                .commit();
    }

    @Override
    public void onSeeCards(Journey journey, List<Locator> departureLocators, List<ManchaRealm> passengers) {
        BoardingPassFragment boardingPassFragment;
        boardingPassFragment = new BoardingPassFragment();
        // The journey, locators and passengers reach the fragment through setData rather than
        // through an arguments Bundle.
        boardingPassFragment.setData(journey, departureLocators, passengers);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.single_frame_content, boardingPassFragment, "BoardingPassFragment")
                .addToBackStack("BoardingPassFragment")
                .commit();
        setActionBarTitle(R.string.action_bar_title_boarding_cards);
    }

}
