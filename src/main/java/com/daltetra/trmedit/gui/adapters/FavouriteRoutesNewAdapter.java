/*
 * Binds Order entries into list rows that show the booking alias and an "origin - destination"
 * line for the outward journey. A second such line appears only when the booking has a return
 * journey. Rows are recycled through a Viewholder stored in the view tag.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Order;

import java.util.List;

public class FavouriteRoutesNewAdapter extends ArrayAdapter<Order> {


    private static class Viewholder {
        private TextView alias;
        private TextView outwardRoute;
        private TextView returnRoute;
    }

    public FavouriteRoutesNewAdapter(Context context,  List<Order> items){
        // Resource id 0 is enough because getView inflates item_favourite_route_new itself.
        super(context, 0, items);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Viewholder holder;
        View v;

        if(convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_favourite_route_new, parent, false);
            holder = new Viewholder();
            holder.alias = v.findViewById(R.id.item_favorite_route_alias);
            holder.outwardRoute = v.findViewById(R.id.item_favorite_route_outwardTextView);
            holder.returnRoute = v.findViewById(R.id.item_favorite_route_returnTextView);
            v.setTag(holder);
        }
        else{
            holder = (Viewholder) convertView.getTag();
            v = convertView;
        }

        Order order = getItem(position);
        Booking booking = order.getBooking();
        holder.alias.setText(booking.getAlias());
        // Joins the outward route's origin name and destination name with " - " between them. The
        // outward journey is read without any hasJourney check.
        String outward = booking.getJourney(Journey.Direction.OUTWARD).getRoute().getOriginName()
                .concat(" - ").concat(booking.getJourney(Journey.Direction.OUTWARD).getRoute().getDestinationName());
        holder.outwardRoute.setText(outward);
        // Visibility is set in both branches, so a recycled round-trip row does not keep its
        // return line when it shows a one-way booking.
        if (booking.hasJourney(Journey.Direction.RETURN)) {
            String back = booking.getJourney(Journey.Direction.RETURN).getRoute().getOriginName()
                    .concat(" - ").concat(booking.getJourney(Journey.Direction.RETURN).getRoute().getDestinationName());
            holder.returnRoute.setText(back);
            holder.returnRoute.setVisibility(View.VISIBLE);
        }
        else {
            holder.returnRoute.setVisibility(View.GONE);
        }

        return v;
    }

}
