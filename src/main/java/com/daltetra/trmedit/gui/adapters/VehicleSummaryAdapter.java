/*
 * Shows each vehicle's brand, model and registration number on one text line per row.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Vehicle;

import java.util.List;

public class VehicleSummaryAdapter extends ArrayAdapter<Vehicle> {

    public VehicleSummaryAdapter(final Context appContext, List<Vehicle> objects) {
        // The base class inflates this layout, finds the details text view by id and recycles rows
        // itself.
        super(appContext, R.layout.item_vehicle_summary, R.id.booking_summary_item_vehicle_details, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        Vehicle vehicle = getItem(position);
        TextView details = (TextView) view.findViewById(R.id.booking_summary_item_vehicle_details);
        // Overwrites the text the base class set from the vehicle, joining brand, model and
        // registration with ", ".
        details.setText(vehicle.getBrand() + ", " + vehicle.getModel() + ", " + vehicle.getRegistrationNumber());
        return view;
    }
}
