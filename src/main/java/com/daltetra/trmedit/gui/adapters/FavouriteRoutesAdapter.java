/*
 * Binds saved BookingSearch entries into list rows that show a title, outward and return route
 * descriptions and a passenger and vehicle summary. getView reuses recycled rows through a
 * Viewholder kept in the view tag. It refills every field on each call, because a recycled row
 * still shows the previous item. An edit-mode flag, changed through setEditMode, switches the row
 * background and shows a delete button. Pressing that button passes the row position to the
 * FavouriteRemoveListener given at construction, and the adapter itself removes nothing.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;

import java.util.List;

public class FavouriteRoutesAdapter extends ArrayAdapter<BookingSearch> {

    private FavouriteRemoveListener listener;
    /**
     * Starts false, so delete buttons stay hidden until setEditMode(true) is called.
     */
    private boolean editMode = false;

    /**
     * Caches the row's subviews so findViewById runs only when a row is first inflated.
     */
    private static class Viewholder {
        private TextView title;
        private TextView outwardRoute;
        private TextView returnRoute;
        private TextView occupation;
        private ImageView deleteButton;
        private LinearLayout returnContainer;
        private LinearLayout container;
    }

    public FavouriteRoutesAdapter(Context context, List<BookingSearch> items, FavouriteRemoveListener listener){
        // Resource id 0 is enough here because getView inflates its own layout and never falls
        // back to ArrayAdapter's default row creation.
        super(context, 0, items);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Viewholder holder;
        View v;

        // A null convertView means no recycled row is available; the layout is inflated without
        // attaching because the list attaches the returned view itself.
        if(convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_favourite_route, parent, false);
            holder = new Viewholder();
            holder.title = v.findViewById(R.id.item_favRoute_titleTextView);
            holder.outwardRoute = v.findViewById(R.id.item_favRoute_outwardTextView);
            holder.returnRoute = v.findViewById(R.id.item_favRoute_returnTextView);
            holder.occupation = v.findViewById(R.id.item_favRoute_occupationTextView);
            holder.deleteButton = v.findViewById(R.id.item_favRoute_deleteButton);
            holder.returnContainer = v.findViewById(R.id.item_favRoute_returnContainer);
            holder.container = v.findViewById(R.id.item_favRoute_container);
            // The reuse branch below reads the holder back from this tag, so every inflated row
            // must carry it.
            v.setTag(holder);
        }
        else{
            holder = (Viewholder) convertView.getTag();
            v = convertView;
        }

        BookingSearch favourite = getItem(position);
        // Set on every bind, because a recycled row may still have the look of the other mode.
        holder.container.setBackgroundResource(editMode ? R.color.color_ffffff : R.drawable.selector_item_bg);
        holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Re-registered on each bind so the lambda captures this row's current position; an old
        // lambda on a recycled row would report the wrong one. With a null listener the click does
        // nothing.
        holder.deleteButton.setOnClickListener(v1 -> { if(listener != null) listener.onRemoveRequested(position); });
        holder.title.setText(favourite.toString());
        // A missing outward route shows an empty string, so text from a recycled row does not stay
        // visible.
        holder.outwardRoute.setText( favourite.getRoute(Journey.Direction.OUTWARD) != null ? favourite.getRoute(Journey.Direction.OUTWARD).getDescription() : "");
        holder.returnContainer.setVisibility(favourite.isOneWay() ? View.GONE : View.VISIBLE);
        // For one-way searches the return text is left as is, but the container was hidden just
        // above, so stale text is not visible.
        if(!favourite.isOneWay()) holder.returnRoute.setText( favourite.getRoute(Journey.Direction.RETURN) != null ? favourite.getRoute(Journey.Direction.RETURN).getDescription() : "");
        holder.occupation.setText(getOccupationString(favourite));

        return v;
    }


    /**
     * Joins the non-zero counts in a fixed order: adults, children, babies, vehicles. The
     * separator stays empty until the first part is added, so there is never a leading comma. For
     * example, 2 adults, 0 children, 1 baby and 1 vehicle give three plural strings joined by ",
     * ". All counts at zero give "". Each count both picks the plural form and fills its format
     * argument.
     */
    private String getOccupationString(BookingSearch favourite) {
        String occupationText = "";
        String separator = "";
        int adults = favourite.getPassengerCount(Passenger.Type.ADULT),
                childs = favourite.getPassengerCount(Passenger.Type.CHILD),
                babies = favourite.getPassengerCount(Passenger.Type.BABY),
                numberOfVehicles = favourite.getVehicles().size();
        Resources resources = getContext().getResources();
        if(adults > 0) {
            occupationText += resources.getQuantityString(R.plurals.passenger_count_adults, adults, adults);
            separator = ", ";
        }
        if(childs > 0) {
            occupationText += separator + resources.getQuantityString(R.plurals.passenger_count_children, childs, childs);
            separator = ", ";
        }
        if(babies > 0) {
            occupationText += separator + resources.getQuantityString(R.plurals.passenger_count_babies, babies, babies);
            separator = ", ";
        }
        // Vehicles come last, so the separator does not need updating afterwards.
        if(numberOfVehicles > 0) occupationText += separator + resources.getQuantityString(R.plurals.passenger_count_vehicle, numberOfVehicles, numberOfVehicles);

        return occupationText;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Makes the visible rows bind again so their backgrounds and delete buttons follow the new
        // mode.
        this.notifyDataSetChanged();
    }

    /**
     * Receives the adapter position of the row whose delete button was pressed.
     */
    public interface FavouriteRemoveListener{
        public void onRemoveRequested(int position);
    }
}
