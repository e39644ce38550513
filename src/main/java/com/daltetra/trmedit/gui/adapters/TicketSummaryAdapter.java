/*
 * Shows one row per ticket, listing its passengers on top and the ticket's ancillaries below, or
 * hides the details when the ticket has no passengers. getView reuses rows through a holder kept
 * as the view tag. It rebuilds both texts from the ticket's distribution, occupation and passage
 * on each call.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.gui.components.TwoLineView;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.util.List;

public class TicketSummaryAdapter extends ArrayAdapter<Ticket> {

    private class ViewHolder {
        TwoLineView passengerDetails;
    }

    public TicketSummaryAdapter(final Context appContext, List<Ticket> objects) {
        // Resource 0 is passed because getView inflates its own layout and does not rely on the
        // base class for it.
        super(appContext, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_passenger_summary, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.passengerDetails = (TwoLineView) convertView.findViewById(R.id.booking_summary_item_passenger_details);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Ticket ticket = getItem(position);
        // Both the passenger count and the passenger list must be non-empty; otherwise the details
        // view is hidden, which also keeps a recycled row's old content out of sight.
        if (ticket.getDistribution().getOccupation().getPassengerCount() > 0
                && ticket.getDistribution().getOccupation().getPassage().getPassengers().size() > 0) {
            //Ancillary
            String ancillaries = "";
            String ancillarySeparator = "+";
            List<Ancillary> ancillaryList = ticket.getAncillaries();
            if (!CollectionUtils.isEmpty(ancillaryList)) {
                for (Ancillary ancillary : ancillaryList) {
                    // The first entry gets "+" and the rest "\n+", so ancillaries A and B give
                    // "+A\n+B".
                    ancillaries += ancillarySeparator + ancillary.getSupplementTitle();
                    ancillarySeparator = "\n+";
                }
            }

            //Passengers
            String passengers = "";
            String passengerPrefix = "-";
            String bottomText = "";
            // Passengers are joined the same way with "-", e.g. two passengers give "-P1\n-P2"
            // from their toString.
            for (Passenger passenger : ticket.getDistribution().getOccupation().getPassage().getPassengers()) {
                //Passenger
                passengers += passengerPrefix + passenger.toString();

                //Ancillaries
                //Babies get no ancillaries
                if (passenger.getType() != Passenger.Type.BABY) {
                    // The bottom text is the whole ancillary list when at least one passenger is
                    // not a baby; a ticket carrying only babies gets an empty bottom text.
                    bottomText = ancillaries;
                }

                passengerPrefix = "\n-";
            }

            viewHolder.passengerDetails.setBottomText(bottomText);
            viewHolder.passengerDetails.setVisibility(View.VISIBLE);
            viewHolder.passengerDetails.setTopText(passengers);
        } else {
            viewHolder.passengerDetails.setVisibility(View.GONE);
        }

        return convertView;
    }
}
