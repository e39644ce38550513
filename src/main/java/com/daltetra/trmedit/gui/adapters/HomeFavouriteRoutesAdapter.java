/*
 * Shows BookingSearch items through ArrayAdapter's default binding, so each row in
 * item_favourite_route_home shows the item's toString() text.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.BookingSearch;

import java.util.List;

public class HomeFavouriteRoutesAdapter extends ArrayAdapter<BookingSearch> {

    public HomeFavouriteRoutesAdapter(Context context, List<BookingSearch> items){
        super(context, R.layout.item_favourite_route_home, items);
    }

}
