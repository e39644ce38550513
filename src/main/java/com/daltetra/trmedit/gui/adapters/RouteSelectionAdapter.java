/*
 * Shows a list of Route objects in the route selection row layout; ArrayAdapter writes each
 * route's string form into it.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Route;

import java.util.List;

public class RouteSelectionAdapter extends ArrayAdapter<Route> {

    public RouteSelectionAdapter(Context context, List<Route> routes) {
        super(context, R.layout.item_route_selection, routes);
    }
}
