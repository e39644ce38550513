/*
 * Shows a booking's passengers and vehicles in one list, each row titled by the object's form
 * title.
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
import com.daltetra.trmedit.data.model.FormObject;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Vehicle;

public class BookingFormObjectsAdapter extends ArrayAdapter<FormObject> {

    /**
     * Items are added passengers first, then vehicles; with 2 passengers and 1 vehicle, positions
     * 0 and 1 are the passengers and position 2 is the vehicle.
     */
    public BookingFormObjectsAdapter(Context context, Booking booking) {
        super(context, 0);

        for(Passenger p : booking.getPassengerList()) {
            add(p);
        }
        for(Vehicle v : booking.getVehicles()) {
            add(v);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Viewholder viewholder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_route_selection, parent, false);
            viewholder = new Viewholder();
            // The row layout must contain a view with the platform text1 id, which serves as the
            // title.
            viewholder.title = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }

        FormObject object = getItem(position);
        viewholder.title.setText(object.getFormTitle());

        return convertView;
    }

    private class Viewholder {
        public TextView title;
    }
}
