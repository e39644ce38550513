/*
 * Lists Ship items through ArrayAdapter's default binding, which puts each ship's toString() text
 * into the item_fleet_selection layout.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Ship;

import java.util.List;

public class FleetSelectionAdapter extends ArrayAdapter<Ship> {
    public FleetSelectionAdapter(Context context, List<Ship> shipsList) {
        super(context, R.layout.item_fleet_selection, shipsList);
    }
}
