/*
 * Turns the shared supplement selection list into a single insurance group. The group exists only
 * when the booking has a nonzero insurance price. Its children are a no-insurance option at
 * position 0 followed by insurance options, and each price is shown relative to the first option.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Supplement;

import java.util.ArrayList;

public class BookingInsuranceSelectionAdapter extends SupplementSelectionAdapter {

    public BookingInsuranceSelectionAdapter (Context context, Booking booking) {
        super(context, booking.getSupplements());

        // Replaces the group list set by the superclass so that only the insurance group can
        // appear; with an insurance price of 0 there are no groups at all.
        groups = new ArrayList<>();

        if (booking.getInsurancePrice() != 0) {
            groups.add("_INSURANCE");
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        convertView = super.getGroupView(groupPosition, isExpanded, convertView, parent);

        GroupViewholder viewholder = (GroupViewholder)convertView.getTag();

        // Every header gets the insurance title, because this adapter has at most one group.
        viewholder.title.setText(contextRef.get().getString(R.string.ancillary_selection_insurance_title));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        convertView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

        ChildViewholder viewholder = (ChildViewholder)convertView.getTag();
        Supplement supplement = (Supplement) getChild(groupPosition, childPosition);
        Supplement firstSupplement = (Supplement) getChild(groupPosition, 0);

        // The price shown is the difference from child 0; e.g. if child 0 costs 5 and child 1
        // costs 20, child 1 shows + 15 and child 0 shows + 0.
        float price = supplement.getSupplementValue().getPrice() - firstSupplement.getSupplementValue().getPrice();

        supplement.getSupplementTitle();

        viewholder.icon.setVisibility(View.VISIBLE);

        String label = "";
        int icon = R.drawable.img_no_supplement_default;

        if (childPosition == 0) {
            label = contextRef.get().getString(R.string.supplement_selection_no_insurance);
        } else {
            label = contextRef.get().getString(R.string.supplement_selection_insurance);
            icon = R.drawable.img_insurance_static;
        }

        viewholder.title.setText(label);
        viewholder.icon.setImageResource(icon);
        viewholder.price.setText("+ " + priceFormat.format(price));

        return convertView;
    }

    /**
     * Rebuilds groups by the same rule as the constructor and takes the booking's current
     * supplements before redrawing; call it after the booking's prices change.
     */
    public void updateList (Booking booking) {
        groups = new ArrayList<>();

        if (booking.getInsurancePrice() != 0) {
            groups.add("_INSURANCE");
        }

        supplements = booking.getSupplements();

        notifyDataSetChanged();
    }
}
