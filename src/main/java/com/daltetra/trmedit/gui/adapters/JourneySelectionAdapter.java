/*
 * Lists journeys as radio-style rows with departure and arrival times, the ship name and a price,
 * with one position marked as selected. setSelectedItem stores that position and makes the rows
 * bind again. Only the selected row shows the price prompt, plus either the price or a progress
 * bar, depending on whether a price is known yet. An optional listener receives taps on the ship
 * and info buttons, and gets onPriceChanged each time a row with a price is bound. clearPrices
 * clears the price on every item.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.utils.StringUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class JourneySelectionAdapter extends ArrayAdapter<Journey> {

    /**
     * -1 means no row is selected, since no list position can equal it.
     */
    private int selectedItem = -1;

    private JourneySelectionEventListener listener;

    public JourneySelectionEventListener getListener() {
        return listener;
    }

    public void setListener(JourneySelectionEventListener listener) {
        this.listener = listener;
    }

    private class Viewholder {
        public ImageView selected;
        public TextView departure;
        public TextView arrival;
        public TextView ship;
        public TextView price;
        public TextView pricePrompt;
        public ProgressBar priceProgressBar;
        public ImageView shipButton;
        public ImageView infoButton;
    }

    public JourneySelectionAdapter(Context context, List<Journey> items){
        super(context, 0, items);
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Viewholder holder;
        View v;

        if(convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_journey_selection, parent, false);
            holder = new Viewholder();
            holder.selected = v.findViewById(R.id.journey_selection_selectedImageView);
            holder.departure = v.findViewById(R.id.journey_selection_departureTextView);
            holder.arrival = v.findViewById(R.id.journey_selection_arrivalTextView);
            holder.ship = v.findViewById(R.id.journey_selection_shipTextView);
            holder.price = v.findViewById(R.id.journey_selection_priceTextView);
            holder.pricePrompt = v.findViewById(R.id.journey_selection_pricePromptTextView);
            holder.priceProgressBar = v.findViewById(R.id.journey_selection_priceProgressBar);
            holder.shipButton = v.findViewById(R.id.journey_selection_ship_infoButton);
            holder.infoButton = v.findViewById(R.id.journey_selection_journey_infoButton);
            v.setTag(holder);
        }
        else{
            holder = (Viewholder) convertView.getTag();
            v = convertView;
        }

        // Set on every bind because recycled rows may have been the selected one.
        v.setBackgroundResource((position == selectedItem ? R.color.color_f1f1f1 : R.color.color_ffffff ));
        Journey journey = getItem(position);
        SimpleDateFormat outputTimeFormat = new SimpleDateFormat("HH:mm");
        // Currency format for the es-ES locale, which formats amounts as euros with a comma as
        // decimal separator, such as 12.5 giving "12,50 €".
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));

        holder.selected.setImageResource(position == selectedItem ? R.drawable.img_radio_button_on : R.drawable.img_radio_button_off);

        holder.departure.setText(outputTimeFormat.format(journey.getSchedule().getDeparture()));
        // When the journey does not arrive on the same day, two spaces and a plural string are
        // added; getLengthInDays both chooses the plural form and fills its argument, so a length
        // of 1 gives the one-day form.
        holder.arrival.setText(

            outputTimeFormat.format(journey.getSchedule().getArrival())
            + (journey.getSchedule().arrivesAtSameDay() ? "" : "  " + getContext().getResources().getQuantityString(
                    R.plurals.journey_selection_plus_day,
                    journey.getSchedule().getLengthInDays(),
                    journey.getSchedule().getLengthInDays()
            ))
        );
        holder.ship.setText(journey.getShip().getName());
        // The "ERROR" text is only ever set when there is no price, and the next line keeps the
        // price hidden in that case.
        holder.price.setText(journey.hasPrice() ? nf.format(journey.getPrice()) : "ERROR");
        // The selected row with a price shows the price and no spinner. The selected row without a
        // price hides the price and shows the spinner. Other rows hide the price and prompt but
        // keep their space, and the spinner is gone.
        holder.price.setVisibility(position == selectedItem && journey.hasPrice() ? View.VISIBLE : View.INVISIBLE);
        holder.pricePrompt.setVisibility(position == selectedItem ? View.VISIBLE : View.INVISIBLE);
        holder.priceProgressBar.setVisibility(position == selectedItem && !journey.hasPrice() ? View.VISIBLE : View.GONE);
        // The info button appears only when a listener exists and the journey has non-empty
        // details.
        holder.infoButton.setVisibility(listener != null && !StringUtils.isEmpty(getItem(position).getDetails()) ? View.VISIBLE : View.GONE);
        // Click handlers are re-set on each bind so they capture this row's journey; with no
        // listener none are set.
        if (listener != null) {
            holder.shipButton.setOnClickListener(view -> listener.onShipInfoRequested(journey.getShip()));
            holder.infoButton.setOnClickListener(view -> listener.onJourneyInfoRequested(journey));
        }
        // Fires on every bind of a priced row, so it can repeat during scrolling or after
        // notifyDataSetChanged.
        if(journey.hasPrice() && listener != null){
            listener.onPriceChanged();
        }
        return v;
    }

    /**
     * Clears each item's price without calling notifyDataSetChanged, so visible rows change only
     * when they are next bound.
     */
    public void clearPrices(){
        for(int i=0; i<getCount(); i++)
            getItem(i).clearPrice();
    }

    /**
     * Callbacks for ship and journey info taps, and for a priced row being bound.
     */
    public interface JourneySelectionEventListener{
        public void onShipInfoRequested(Ship ship);
        public void onJourneyInfoRequested(Journey journey);
        public void onPriceChanged();
    }
}
