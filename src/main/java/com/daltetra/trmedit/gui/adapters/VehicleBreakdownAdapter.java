/*
 * Lists vehicles with one text row each, showing only the description of each vehicle's category.
 * Rows are recycled through a holder kept as the view tag.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Vehicle;

import java.util.List;

public class VehicleBreakdownAdapter extends ArrayAdapter<Vehicle> {

    private class Viewholder {
        public TextView textView;
    }

    public VehicleBreakdownAdapter(final Context appContext, final List<Vehicle> objects) {
        // The layout passed here is the same one getView inflates itself, so the base class's own
        // view building is not used.
        super(appContext, R.layout.item_vehicle_breakdown, objects);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Viewholder viewholder;
        // Without a recycled row, inflate one and keep its text view in the tag; a recycled row
        // reuses the stored holder.
        if (null == convertView) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_vehicle_breakdown, parent, false);
            viewholder = new Viewholder();
            viewholder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }

        Vehicle vehicle = getItem(position);
        // Only the category description is shown, so vehicles of the same category appear with
        // identical text.
        viewholder.textView.setText(vehicle.getCategory().getDescription());

        return convertView;
    }
}
