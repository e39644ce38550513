/*
 * Shows the confirmation summary of a finished booking and handles what the user does from it.
 * onCreate clears the active promotion and reads the booking and Order from the intent. It splits
 * the order's locators by direction into the arguments of BookingSummaryFragment, whose callbacks
 * land here. The share button opens ShareDialogFragment for the Facebook, Twitter and email
 * handlers, and saving a route goes through FavouriteRouteNameDialogFragment and onAccept. Back,
 * continue and saved bookings all navigate up to the parent activity.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NavUtils;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.UserInfoSupplier;
import com.daltetra.trmedit.data.database.Realm.ManchaRealm;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.gui.fragments.BookingSummaryFragment;
import com.daltetra.trmedit.gui.fragments.FavouriteRouteNameDialogFragment;
import com.daltetra.trmedit.gui.fragments.ShareDialogFragment;
import com.daltetra.trmedit.utils.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Summarizes the booking information for a user to check.
 */
public class BookingSummaryActivity extends TrasmediterraneaActivity implements BookingSummaryFragment.CallbacksListener,
        FavouriteRouteNameDialogFragment.OnDismissListener, ShareDialogFragment.OnDismissListener {

    public final static String EXTRA_ORDER = "__EXTRA_DEPARTURE_LOCATORS";
    private BookingSummaryFragment bookingSummaryFragment;

    /**
     * Set in onCreate and read later by shareDialogText for the locator codes, so sharing relies
     * on onCreate having run.
     */
    private Order order = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clear the active promotion code
        Settings.setActivePromotionCode("");
        Settings.setActivePromotionEnabled(false);
        setContentView(R.layout.activity_single_frame);
        setActionBarTitle(R.string.booking_confirmation_title);
        // The dialog reports back to this activity through its OnDismissListener.
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_share, v -> {
            final ShareDialogFragment dialog = ShareDialogFragment.newInstance();
            dialog.setOnDismissListener(this);
            dialog.show(getSupportFragmentManager(), "ShareDialogFragment");
        });
        // The left slot is empty, so the bar has no back arrow and the back key goes through
        // onBackPressed.
        setActionBarView(ActionBarPosition.LEFT, null, null);
        final Bundle b = new Bundle();
        booking = (Booking) getIntent().getSerializableExtra("__extra_booking");
        b.putSerializable("__args_form_booking", booking);
        order = (Order) getIntent().getSerializableExtra(EXTRA_ORDER);
        // The cast to ArrayList selects the Serializable putSerializable overload and throws if
        // getLocators returns another List type; a missing order extra fails here with a
        // NullPointerException.
        b.putSerializable("__args_form_departure_locators", (ArrayList<Locator>) order.getLocators(Journey.Direction.OUTWARD));
        // Return locators are added only for a round trip, so a one-way summary carries no return
        // key.
        if (booking.hasJourney(Journey.Direction.RETURN))
            b.putSerializable("__args_form_return_locators", (ArrayList<Locator>) order.getLocators(Journey.Direction.RETURN));

        final String mode = getIntent().getStringExtra("MODE");
        if (mode != null)
            b.putString("MODE",mode);
        bookingSummaryFragment = new BookingSummaryFragment();
        bookingSummaryFragment.setArguments(b);
        bookingSummaryFragment.setCallbacksListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.single_frame_content, bookingSummaryFragment, "BookingSummaryFragment").commit();
    }


    @Override
    public void onBackPressed() {
        // navigateUpTo returns to the parent and finishes this screen, clearing screens stacked
        // above the parent when it is in the task, rather than popping to the previous screen.
        Intent upIntent = NavUtils.getParentActivityIntent(this);

        NavUtils.navigateUpTo(BookingSummaryActivity.this, upIntent);


    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onContinuePressed() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);

        NavUtils.navigateUpTo(BookingSummaryActivity.this, upIntent);
    }

    /**
     * The name dialog is prefilled with the booking's name; the chosen name comes back through
     * onAccept.
     */
    @Override
    public void onSaveRoutePressed() {
        // Save favourite route
        final FavouriteRouteNameDialogFragment dialog = FavouriteRouteNameDialogFragment.newInstance(booking.getName());
        dialog.setOnDismissListener(this);
        dialog.show(getSupportFragmentManager(), "FavouriteRouteNameDialogFragment");
    }


    @Override
    public void onCheckingSucces(String msg) {
    }

    @Override
    public void onCheckingFail(String msg) {
    }

    @Override
    public void onBreakdownPressed() {
        final Intent intent = new Intent(this, PriceBreakdownActivity.class);
        intent.putExtra("__extra_booking", booking);
        startActivity(intent);
    }

    @Override
    public void onSavedBookingsPressed() {
        final Intent upIntent = NavUtils.getParentActivityIntent(this);
        // Same navigation as back, with __EXTRA_OPEN_SAVED_BOOKINGS set to true on the up intent.
        upIntent.putExtra("__EXTRA_OPEN_SAVED_BOOKINGS", true);
        NavUtils.navigateUpTo(BookingSummaryActivity.this, upIntent);
    }

    @Override
    public void onAccept(String name) {
        // Both outcomes are reported through showErrorMessage, the success text included.
        UserInfoSupplier.storeBookingSearch(name, booking, new BaseCommListener() {
            @Override
            public void onCommSuccess(Object object) {
                BookingSummaryActivity.this.showErrorMessage(R.string.favourite_routes_save_success);
            }

            @Override
            public void onCommError(int code, String message) {
                BookingSummaryActivity.this.showErrorMessage(R.string.favourite_routes_save_failed);
            }
        });
    }
    /**
     * Builds the plain-text email body: the outward route description, departure and locator
     * codes, then the same for the return leg if there is one. The separator starts empty, so
     * codes AB1 and CD2 join as AB1, CD2 with no leading comma.
     */
    private String shareDialogText(Booking booking){
        final Journey journey = booking.getJourney(Journey.Direction.OUTWARD);

        // Formats with the device's default locale and time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

        String locatorsText = "";
        String adding = "";
        for (Locator loc : order.getLocators(Journey.Direction.OUTWARD)){
            locatorsText+= adding+loc.getCode();
            adding=", ";
        }

        String shareText =  String.format(getString(R.string.booking_share_departure_text), journey.getRoute().getDescription(),
                sdf.format(journey.getSchedule().getDeparture()), locatorsText);

        if (booking.hasJourney(Journey.Direction.RETURN)) {
            final Journey returnJourney = booking.getJourney(Journey.Direction.RETURN);

            locatorsText = "";
            adding = "";
            for (Locator loc : order.getLocators(Journey.Direction.RETURN)){
                locatorsText+= adding+loc.getCode();
                adding=", ";
            }

            shareText += String.format(getString(R.string.booking_share_return_text), returnJourney.getRoute().getDescription(),
                    sdf.format(returnJourney.getSchedule().getDeparture()), locatorsText);
        }

        return shareText;
    }

    @Override
    public void onFacebookClicked() {
        // Fills the Facebook post template with the share URL and post text and opens it in the
        // in-app WebViewActivity under __EXTRA_URL.
        final String url = getString(R.string.booking_share_facebook_url);
        final String text = getString(R.string.booking_share_facebook_post);
        final Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("__EXTRA_URL", String.format(getString(R.string.social_network_facebook_post), url, text));
        startActivity(intent);
    }

    @Override
    public void onTwitterClicked() {
        // The Twitter template takes a single argument: the post text and share URL joined by a
        // space.
        final String url = getString(R.string.booking_share_twitter_post) + " " + getString(R.string.booking_share_facebook_url);
        final Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("__EXTRA_URL", String.format(getString(R.string.social_network_twitter_post), url));
        startActivity(intent);
    }

    @Override
    public void onEmailClicked() {
        // The empty recipient array leaves the address to the user; startActivity throws
        // ActivityNotFoundException if no app handles plain-text sends.
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        i.putExtra(Intent.EXTRA_TEXT, shareDialogText(booking));
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.booking_share_subject));
        startActivity(i);
    }

    @Override
    public void onSeeCards(Journey journey, List<Locator> locators, List<ManchaRealm> manchas) {
    }
}
