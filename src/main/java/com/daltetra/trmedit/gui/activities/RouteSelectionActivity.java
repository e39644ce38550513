/*
 * Lets the user pick a route and returns it to the activity that started this one for a result.
 * onCreate reads the direction and departure route extras, titles the screen by direction, and
 * passes the departure route to RouteSelectionFragment under "__departure_route". The fragment
 * calls onRouteSelected, which packs the choice into the result and finishes.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.gui.fragments.RouteSelectionFragment;

public class RouteSelectionActivity extends TrasmediterraneaActivity
    implements RouteSelectionFragment.CallbacksListener {

    public static final String EXTRA_ROUTE = "__EXTRA_ROUTE";
    public static final String EXTRA_DIRECTION = "__EXTRA_DIRECTION";
    public static final String EXTRA_SELECTED_ROUTE = "__EXTRA_SELECTED_ROUTE";

    /**
     * Echoed back in the result so the caller can match the pick to an outward or a return leg.
     */
    private Journey.Direction direction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        direction = (Journey.Direction)getIntent().getSerializableExtra(EXTRA_DIRECTION);
        Route departureRoute = (Route)getIntent().getSerializableExtra(EXTRA_ROUTE);

        setContentView(R.layout.activity_single_frame);
        // Any value other than OUTWARD gets the return-route title, and so does a missing extra.
        setActionBarTitle(direction == Journey.Direction.OUTWARD ? R.string.action_bar_title_select_departure_route : R.string.action_bar_title_select_return_route);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v ->  {
            // Back reports a cancel and attaches no result Intent.
            setResult(RESULT_CANCELED);
            finish();
        });

        RouteSelectionFragment fragment = new RouteSelectionFragment();
        fragment.setCallbacksListener(this);
        Bundle args = new Bundle();
        args.putSerializable("__departure_route", departureRoute);
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.single_frame_content, fragment, "__ROUTE_SELECTION_ACTIVITY").commit();
    }

    @Override
    public void onRouteSelected(Route route) {
        Intent i = new Intent();
        i.putExtra(EXTRA_DIRECTION, direction);
        i.putExtra(EXTRA_SELECTED_ROUTE, route);
        setResult(RESULT_OK, i);
        finish();
    }

}
