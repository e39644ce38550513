/*
 * Turns the shared supplement selection list into a tariffs group, always first, and a pets group
 * that is added only when the supplements hold a _PETS entry. Each child's price is shown as the
 * difference from the first child of its group. Pet children also get an amount control, bounded
 * by the pet's limit, and a highlight once an amount is chosen.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.data.model.Supplement;

import java.util.ArrayList;

public class BookingSupplementSelectionAdapter extends SupplementSelectionAdapter {

    public BookingSupplementSelectionAdapter (Context context, Booking booking) {
        super(context, booking.getSupplements());

        groups = new ArrayList<>();
        // The tariffs group is always position 0, and getChildView relies on this when it hides
        // icons.
        groups.add("_TARIFFS");

        if (supplements.get("_PETS") != null) {
            groups.add("_PETS");
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        convertView = super.getGroupView(groupPosition, isExpanded, convertView, parent);

        GroupViewholder viewholder = (GroupViewholder)convertView.getTag();

        String group = groups.get(groupPosition);

        switch (group) {
            case "_TARIFFS":
                viewholder.title.setText(contextRef.get().getString(R.string.ancillary_selection_tariff_title));
                break;

            case "_PETS":
                viewholder.title.setText(contextRef.get().getString(R.string.ancillary_selection_pet_title));
                break;
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        convertView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

        ChildViewholder viewholder = (ChildViewholder)convertView.getTag();
        Supplement supplement = (Supplement) getChild(groupPosition, childPosition);
        Supplement firstSupplement = (Supplement) getChild(groupPosition, 0);

        String supplementLabel = supplement.getSupplementTitle();

        // Relative to child 0 of the same group; e.g. tariffs costing 30, 45 and 50 show + 0, + 15
        // and + 20 after formatting.
        float price = supplement.getSupplementValue().getPrice() - firstSupplement.getSupplementValue().getPrice();

        // Icons are hidden only in the first group, the tariffs.
        viewholder.icon.setVisibility((groupPosition == 0) ? View.GONE : View.VISIBLE);

        String group = groups.get(groupPosition);

        int icon = R.drawable.img_no_supplement_default;

        switch (group) {
            case "_TARIFFS":
                // Tariff rows keep the supplement's own title and the default icon value.
                break;

            case "_PETS":
                // Child 0 of the pets group is the no-pet option and keeps the default icon.
                if (childPosition == 0) {
                    supplementLabel = contextRef.get().getString(R.string.supplement_selection_no_pet);
                } else {
                    // Every other pet child must be a PetInfo; its label depends only on whether
                    // its type is CAGE.
                    PetInfo info = (PetInfo) supplement;
                    supplementLabel = contextRef.get().getString((info.getType().equals(PetInfo.Type.CAGE)) ? R.string.supplement_selection_pet_cage : R.string.supplement_selection_pet_carrier);
                    icon = supplement.getSupplementIcon();
                    viewholder.amountContainer.setVisibility(View.VISIBLE);
                    viewholder.amount.setAmount(info.getAmount());
                    viewholder.amount.setMaximum(info.getLimit());
                    // Rows with at least one pet get a light grey background, the others a
                    // transparent one.
                    convertView.setBackgroundResource((info.getAmount() > 0) ? R.color.color_f1f1f1 : android.R.color.transparent);
                }
                break;
        }

        viewholder.title.setText(supplementLabel);

        viewholder.icon.setImageResource(icon);
        viewholder.price.setText("+ " + priceFormat.format(price));

        return convertView;
    }
}
