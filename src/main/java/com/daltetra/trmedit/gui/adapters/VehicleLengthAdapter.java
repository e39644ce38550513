/*
 * Offers the vehicle lengths allowed for a category as a list of floats, built once in the
 * constructor in half-unit steps. getView formats each length with at most one decimal.
 * getDropDownView reuses that row and adds the selector background.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.components.CustomTextView;

import java.text.DecimalFormat;

public class VehicleLengthAdapter extends ArrayAdapter<Float> {

    private class Viewholder {
        public CustomTextView name;
    }

    private DecimalFormat formatter;

    public VehicleLengthAdapter(final Context appContext, final Vehicle.Category category) {
        super(appContext, 0);
        formatter = new DecimalFormat();
        // At most one and at least zero fraction digits: 4.0 shows as "4" and 4.5 as "4.5", with
        // the default locale's separator.
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(0);
        // Lengths from the category minimum to its maximum in steps of 0.5
        for (float d = category.getMinLength(); d <= category.getMaxLength(); d += 0.5) {
            add(d);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder viewholder;
        if (convertView == null) {
            // Without a recycled row, inflate the generic item layout and keep its text view in
            // the tag.
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.item_generic_coded_item, parent, false);
            viewholder = new Viewholder();
            viewholder.name = (CustomTextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }

        Float item = this.getItem(position);
        viewholder.name.setText(formatter.format(item));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View item = this.getView(position, convertView, parent);
        // Dropdown rows differ from the closed row only by this selector background.
        item.setBackgroundResource(R.drawable.selector_item_bg);


        return item;
    }

}
