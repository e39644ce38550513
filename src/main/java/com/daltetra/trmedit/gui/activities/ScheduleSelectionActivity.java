/*
 * Shows the journeys of one route for a requested date and starts a booking search from the one
 * the user picks. onCreate reads the route, attaches ScheduleSelectionFragment and starts loading.
 * requestedDate starts at now and is the shared state: the month buttons shift it before each
 * reload, and onResume pushes it to the fragment. Picking a journey goes back to
 * HomeBreakdownActivity with a BookingSearch built from it. The save button stores the route as a
 * named favourite through UserInfoSupplier.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.BookingSupplier;
import com.daltetra.trmedit.comm.suppliers.UserInfoSupplier;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.gui.fragments.FavouriteRouteNameDialogFragment;
import com.daltetra.trmedit.gui.fragments.ScheduleSelectionFragment;

import java.util.Calendar;
import java.util.Map;

public class ScheduleSelectionActivity extends TrasmediterraneaActivity
    implements ScheduleSelectionFragment.CallbacksListener, FavouriteRouteNameDialogFragment.OnDismissListener {

    public static final String EXTRA_SELECTED_ROUTE= "__extra_selected_route";

    private ScheduleSelectionFragment fragment;
    private Route route;
    private Calendar requestedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_frame);
        route = (Route)getIntent().getSerializableExtra(EXTRA_SELECTED_ROUTE);
        requestedDate = Calendar.getInstance();

        // Without a route extra no fragment is made and no save button is added, which leaves only
        // the back button. onResume's null check covers this case.
        if(route!= null) {
            setActionBarTitle(route.getDescription());
            fragment = new ScheduleSelectionFragment();
            fragment.setCallbacksListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.single_frame_content, fragment, "ScheduleSelectionFragment").commit();
            loadJourneyList();
            // Save asks for the route's name; onAccept stores it.
            setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_save, v -> {
                FavouriteRouteNameDialogFragment dialog = FavouriteRouteNameDialogFragment.newInstance(route.getDescription());
                dialog.setOnDismissListener(this);
                dialog.show(getSupportFragmentManager(), FavouriteRouteNameDialogFragment.TAG);
            });
        }
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fragment != null) {
            // onCreate runs first, so this also gives the fragment its first date, today.
            fragment.setDate(requestedDate.getTime());
        }
    }

    /**
     * Fetches journeys for route at requestedDate. A null success response leaves the list as it
     * was, while an error clears it by passing null.
     */
    private void loadJourneyList() {
        BookingSupplier.fetchJourneyList(route, requestedDate.getTime(), new BaseCommListener() {
            @Override
            public void onCommSuccess(Object response) {
                if (response != null) {
                    fragment.setJourneys((Map) response);
                }
            }

            @Override
            public void onCommError(int errorCode, String message) {
                fragment.setJourneys(null);
            }
        });
    }

    @Override
    public void onJourneySelected(Journey journey) {
        Intent i = new Intent(this, HomeBreakdownActivity.class);
        i.putExtra("__extra_booking_search", new BookingSearch(journey));
        // Home is singleTop and below this screen: it gets the search in onNewIntent.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onNextDateSelected() {
        // Calendar.add moves one month and clamps the day, so the 31st becomes the last day of a
        // shorter next month. The fragment date and the fetch then both use the new value.
        requestedDate.add(Calendar.MONTH, 1);
        fragment.setDate(requestedDate.getTime());
        loadJourneyList();
    }

    @Override
    public void onPreviousDateSelected() {
        requestedDate.add(Calendar.MONTH, -1);
        fragment.setDate(requestedDate.getTime());
        loadJourneyList();
    }

    @Override
    public void onAccept(String name) {
        UserInfoSupplier.storeBookingSearch(name, route, new BaseCommListener() {
            @Override
            public void onCommSuccess(Object response) {
                // showErrorMessage is used for the success message too.
                showErrorMessage(R.string.favourite_routes_save_success);
            }

            @Override
            public void onCommError(int errorCode, String message) {
                showErrorMessage(R.string.favourite_routes_save_failed);
            }
        });
    }

    /**
     * Cancelling the name dialog stores nothing.
     */
    @Override
    public void onCancel() {

    }
}
