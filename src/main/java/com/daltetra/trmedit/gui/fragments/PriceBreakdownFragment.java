/*
 * Renders the price summary of a Booking into a fixed layout. onCreateView looks up the views
 * once, grouping each journey direction's views into a JourneyBreakdownViewholder keyed by
 * Journey.Direction and each passenger count TextView keyed by Passenger.Type. updateContents then
 * pushes a booking through those holders: the outward and return sections, the three passenger
 * counts, vehicles, supplements, pets, insurance and the total. Each section is shown or hidden by
 * whether the booking has data for it. updateContents relies on fields filled in onCreateView, so
 * it has to be called after the view is created. All amounts go through one Spanish-locale
 * currency formatter.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.adapters.AncillaryBreakdownAdapter;
import com.daltetra.trmedit.gui.adapters.VehicleBreakdownAdapter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows a breakdown of the price of the current booking.
 */
public class PriceBreakdownFragment extends Fragment {

    public static final String TAG = "PriceBreakdownFragment";

    /**
     * Filled in onCreateView with one holder for OUTWARD and one for RETURN;
     * updateJourneyBreakdown returns early for a direction that has no entry.
     */
    private Map<Journey.Direction, JourneyBreakdownViewholder> journeyHolders = new HashMap<>();
    /**
     * Maps ADULT, CHILD and BABY to their count views; a view missing from the layout is stored as
     * null and then skipped by updatePassengerAmount.
     */
    private Map<Passenger.Type, TextView> passengerHolders = new HashMap<>();
    private LinearLayout vehiclesContainer;
    private ListView vehicleList;
    private LinearLayout supplements;
    private LinearLayout petContainer;
    private TextView petPrice;
    private TextView petTitle;
    private LinearLayout insuranceContainer;
    private TextView insurancePrice;
    private TextView totalAmount;
    /**
     * Created once in the constructor with the es-ES locale, so 12.5 is shown as "12,50 €".
     */
    private NumberFormat priceFormat;

    public PriceBreakdownFragment() {
        priceFormat = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_price_breakdown, container, false);

        totalAmount = findViewById(view, R.id.price_breakdown_total_amount);
        // The outward and return blocks below fill identical holders from their own view ids, so a
        // change to one section's layout has to be mirrored in the other.
        JourneyBreakdownViewholder oBreakdownHolder = new JourneyBreakdownViewholder();
        oBreakdownHolder.container = findViewById(view, R.id.price_breakdown_outward_container);
        oBreakdownHolder.date = findViewById(view, R.id.price_breakdown_outward_date);
        oBreakdownHolder.price = findViewById(view, R.id.price_breakdown_outward_price);
        oBreakdownHolder.departure = findViewById(view, R.id.price_breakdown_outward_departure);
        oBreakdownHolder.arrival = findViewById(view, R.id.price_breakdown_outward_arrival);
        oBreakdownHolder.ship = findViewById(view, R.id.price_breakdown_outward_ship);
        oBreakdownHolder.accommodationName = findViewById(view, R.id
                .price_breakdown_outward_accommodation_name);
        oBreakdownHolder.accommodationPrice = findViewById(view, R.id
                .price_breakdown_outward_accommodation_price);
        oBreakdownHolder.ancillariesContainer = findViewById(view, R.id
                .price_breakdown_outward_ancillaries_container);
        oBreakdownHolder.ancillariesList = findViewById(view, R.id
                .price_breakdown_outward_ancillaries_list);
        oBreakdownHolder.subtotal = findViewById(view, R.id.price_breakdown_outward_subtotal);
        journeyHolders.put(Journey.Direction.OUTWARD, oBreakdownHolder);

        JourneyBreakdownViewholder rBreakdownHolder = new JourneyBreakdownViewholder();
        rBreakdownHolder.container = findViewById(view, R.id.price_breakdown_return_container);
        rBreakdownHolder.date = findViewById(view, R.id.price_breakdown_return_date);
        rBreakdownHolder.price = findViewById(view, R.id.price_breakdown_return_price);
        rBreakdownHolder.departure = findViewById(view, R.id.price_breakdown_return_departure);
        rBreakdownHolder.arrival = findViewById(view, R.id.price_breakdown_return_arrival);
        rBreakdownHolder.ship = findViewById(view, R.id.price_breakdown_return_ship);
        rBreakdownHolder.accommodationName = findViewById(view, R.id
                .price_breakdown_return_accommodation_name);
        rBreakdownHolder.accommodationPrice = findViewById(view, R.id
                .price_breakdown_return_accommodation_price);
        rBreakdownHolder.ancillariesContainer = findViewById(view, R.id
                .price_breakdown_return_ancillaries_container);
        rBreakdownHolder.ancillariesList = findViewById(view, R.id
                .price_breakdown_return_ancillaries_list);
        rBreakdownHolder.subtotal = findViewById(view, R.id.price_breakdown_return_subtotal);
        journeyHolders.put(Journey.Direction.RETURN, rBreakdownHolder);

        // These are cast directly instead of using the generic helper, since the map's value type
        // already fixes them as TextView.
        passengerHolders.put(Passenger.Type.ADULT, (TextView) view.findViewById(R.id
                .price_breakdown_passenger_adult));
        passengerHolders.put(Passenger.Type.CHILD, (TextView) view.findViewById(R.id
                .price_breakdown_passenger_child));
        passengerHolders.put(Passenger.Type.BABY, (TextView) view.findViewById(R.id
                .price_breakdown_passenger_baby));

        vehiclesContainer = findViewById(view, R.id.price_breakdown_vehicles_container);
        vehicleList = findViewById(view, R.id.price_breakdown_vehicles_list);

        supplements = findViewById(view, R.id.price_breakdown_common_ancillaries_container);

        petContainer = findViewById(view, R.id.price_breakdown_common_pets_container);
        petTitle = findViewById(view, R.id.price_breakdown_common_pets_titleView);
        petPrice = findViewById(view, R.id.price_breakdown_common_pets_priceView);

        insuranceContainer = findViewById(view, R.id.price_breakdown_common_insurance_container);
        insurancePrice = findViewById(view, R.id.price_breakdown_common_insurance_priceView);


        return view;
    }

    // Generic lookup so the callers need no cast
    @SuppressWarnings("unchecked")
    private <T> T findViewById(View view, int id) {
        // The unchecked cast is checked only where the result is assigned, so an id pointing to
        // the wrong view type fails there with a ClassCastException.
        return (T) view.findViewById(id);
    }

    /**
     * Fills one direction's section from booking.getJourney(direction): date, journey price,
     * origin and destination with times, ship, optional accommodation, subtotal and the
     * ancillaries list.
     */
    private void updateJourneyBreakdown(final Booking booking, final Journey.Direction direction) {
        Journey journey = booking.getJourney(direction);
        // Gives 24-hour times, for example "09:05"; the date formatter below gives "dd/MM/yyyy",
        // for example "03/07/2024".
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH':'mm");

        JourneyBreakdownViewholder viewholder = journeyHolders.get(direction);
        if (viewholder == null) {
            return;
        }

        // The section is hidden whenever the booking has no journey for this direction, and
        // nothing else in it is updated.
        viewholder.container.setVisibility(journey != null ? View.VISIBLE : View.GONE);
        if (journey == null) {
            return;
        }


        Date departure = journey.getSchedule().getDeparture();
        Date arrival = journey.getSchedule().getArrival();

        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd'/'MM'/'yyyy");
        viewholder.date.setText(dateFormatter.format(departure));
        viewholder.price.setText(priceFormat.format(journey.getPrice()));
        // Combines the place name and the time into one string, for example "Origin 09:05".
        viewholder.departure.setText(String.format("%1$s %2$s", journey.getRoute()
                .getOriginName(), timeFormatter.format(departure)));
        viewholder.arrival.setText(String.format("%1$s %2$s", journey.getRoute()
                .getDestinationName(), timeFormatter.format(arrival)));
        viewholder.ship.setText(journey.getShip().getName());

        Distribution selectedDistribution = journey.getSelectedDistribution();
        // Both accommodation rows are visible only when a distribution is selected, and its price
        // is shown as an add-on, for example "+ 12,50 €".
        viewholder.accommodationName.setVisibility(selectedDistribution != null ? View.VISIBLE :
                View.GONE);
        viewholder.accommodationPrice.setVisibility(selectedDistribution != null ? View.VISIBLE :
                View.GONE);
        if (selectedDistribution != null) {
            viewholder.accommodationName.setText(selectedDistribution.getDescription());
            viewholder.accommodationPrice.setText("+ " + priceFormat.format(selectedDistribution
                    .getPrice()));
        }
        // The subtotal uses journey.getPrice(), the same value shown in the section header.
        viewholder.subtotal.setText(getString(R.string.booking_summary_subtotal, priceFormat
                .format(journey.getPrice())));

        List<Ancillary> ancillaries = journey.getSelectedAncillaries();
        // An empty ancillary list hides the block. The adapter is replaced only when the list is
        // non-empty, so a hidden block may keep an old adapter.
        viewholder.ancillariesContainer.setVisibility(ancillaries.size() > 0 ? View.VISIBLE :
                View.GONE);
        if (ancillaries.size() > 0) {
            // The passenger seat count is passed along so the adapter can work out per-seat
            // amounts.
            viewholder.ancillariesList.setAdapter(new AncillaryBreakdownAdapter(getActivity(),
                    ancillaries, booking.getPassengerSeatCount()));
        }

    }

    /**
     * param is a plurals resource id. getQuantityString picks the plural form for amount and
     * formats amount into it, so 2 adults uses the plural form with "2" substituted. A count of 0
     * hides the view, although its text is still set.
     */
    private void updatePassengerAmount(Booking booking, Passenger.Type type, int param) {
        int amount = booking.getPassengerCount(type);

        TextView passengerTotal = passengerHolders.get(type);

        if (passengerTotal == null) {
            return;
        }

        passengerTotal.setVisibility(amount == 0 ? View.GONE : View.VISIBLE);
        String text = getResources().getQuantityString(param, amount, amount);
        passengerTotal.setText(text);
    }

    /**
     * A null booking leaves every view unchanged.
     */
    public void updateContents(Booking booking) {

        if (booking == null) {
            return;
        }

        updateJourneyBreakdown(booking, Journey.Direction.OUTWARD);
        updateJourneyBreakdown(booking, Journey.Direction.RETURN);

        updatePassengerAmount(booking, Passenger.Type.ADULT, R.plurals
                .passenger_count_adults);
        updatePassengerAmount(booking, Passenger.Type.CHILD, R.plurals
                .passenger_count_children);
        updatePassengerAmount(booking, Passenger.Type.BABY, R.plurals.passenger_count_babies);

        List<Vehicle> vehicles = booking.getVehicles();

        // As with ancillaries, the vehicle adapter is replaced only when there is at least one
        // vehicle.
        vehiclesContainer.setVisibility(vehicles.size() > 0 ? View.VISIBLE : View.GONE);

        // Update vehicle list with the booking's current vehicles
        if (vehicles.size() > 0) {
            vehicleList.setAdapter(new VehicleBreakdownAdapter(getActivity(), vehicles));
        }

        // Only the visibility of the supplements block is changed here; its contents are not
        // updated by this method.
        supplements.setVisibility(booking.hasSupplements() ? View.VISIBLE : View.GONE);

        petContainer.setVisibility(booking.getPetAmount() > 0 ? View.VISIBLE : View.GONE);
        // The title and price are always set, but they are visible only with at least one pet; 2
        // pets gives the pets label followed by " x2".
        petTitle.setText(getString(R.string.booking_summary_pets) + " x" + booking.getPetAmount());
        petPrice.setText("+ " + priceFormat.format(booking.getPetPriceAmount()));

        insuranceContainer.setVisibility(booking.hasInsurance() ? View.VISIBLE : View.GONE);
        // Set even when there is no insurance, in which case the container is hidden.
        insurancePrice.setText("+ " + priceFormat.format(booking.getInsurancePrice()));

        totalAmount.setText(priceFormat.format(booking.getPrice()));
        // A NaN booking price hides the total, even though its formatted text was already set on
        // the line above.
        totalAmount.setVisibility(Float.isNaN(booking.getPrice()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Plain holder for the views of one journey direction, filled once in onCreateView and read by
     * updateJourneyBreakdown.
     */
    private static class JourneyBreakdownViewholder {
        public LinearLayout container;
        public TextView date;
        public TextView price;
        public TextView departure;
        public TextView arrival;
        public TextView ship;

        public TextView accommodationName;
        public TextView accommodationPrice;

        public LinearLayout ancillariesContainer;
        public ListView ancillariesList;

        public TextView subtotal;
    }
}
