/*
 * Lists ancillaries as name and total-price rows, scaling each ancillary by the passenger count
 * given when the adapter is built.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Ancillary;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class AncillaryBreakdownAdapter extends ArrayAdapter<Ancillary> {

    /**
     * One multiplier for every row, fixed at construction.
     */
    private int passengerAmount;

    public AncillaryBreakdownAdapter(Context context, List<Ancillary> items, int passengerAmount) {
        super(context, 0, items);
        this.passengerAmount = passengerAmount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Viewholder viewholder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_valuable, parent, false);
            viewholder = new Viewholder();
            viewholder.name = (TextView) convertView.findViewById(R.id.item_valuable_name_textView);
            viewholder.price = (TextView) convertView.findViewById(R.id.item_valuable_price_textView);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }

        Ancillary item = getItem(position);

        // Prices are always formatted as euros in Spanish style, whatever the device locale.
        NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));

        // Example: an ancillary priced 12.5 with 3 passengers shows its title followed by x3, and
        // a price line of + 37,50 €.
        viewholder.name.setText(item.getSupplementTitle() + " x" + passengerAmount);
        viewholder.price.setText("+ " + currencyInstance.format(item.getPrice() * passengerAmount));

        return convertView;
    }

    private class Viewholder {
        public TextView name, price;
    }
}
