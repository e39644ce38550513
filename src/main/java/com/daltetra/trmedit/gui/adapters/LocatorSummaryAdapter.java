/*
 * Supplies an expandable list with one group per Locator, where the header shows the locator and a
 * short occupation summary, and the single child shows a detail panel. The header and the child
 * both read the same Locator from the shared list by group position. getGroupView fills the header
 * with a two-line title and an icon, and gets its second line from getOccupationString.
 * getChildView shows or hides the accommodation, insurance, passenger, vehicle and pet rows from
 * the locator's counts. It also plugs TicketSummaryAdapter and VehicleSummaryAdapter into the
 * nested lists. View holders stored in each view's tag let recycled rows skip the findViewById
 * lookups.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.gui.components.TwoLineView;

import java.lang.ref.WeakReference;
import java.util.List;

public class LocatorSummaryAdapter extends BaseExpandableListAdapter {

    /**
     * The Context is held through a WeakReference, and every inflate, string or resource lookup
     * goes through contextRef.get() at the time of the call.
     */
    private WeakReference<Context> contextRef;
    /**
     * The caller's list is kept by reference: the group count follows its size, and every position
     * indexes it directly.
     */
    private List<Locator> locators;

    public LocatorSummaryAdapter(Context context, List<Locator> locators) {
        contextRef = new WeakReference<Context>(context);
        this.locators = locators;
    }

    /**
     * Each group has exactly one child (getChildrenCount returns 1), and that child is the group's
     * own Locator, shown as a detail panel.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition);
    }

    /**
     * Every child and every group share one fixed id each. Because hasStableIds returns false, the
     * list does not rely on these ids to tell items apart.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return 49153L;
    }

    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    /**
     * Binds the detail panel for one Locator. Row visibility depends only on counts, and the
     * nested lists and text are filled only for the sections that are shown.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewholder viewholder;
        // A fresh view is inflated and all its sub-views are looked up once, then cached in the
        // tag. A recycled view reuses the holder from its tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(contextRef.get()).inflate(R.layout.item_booking_summary, parent, false);
            viewholder = new ChildViewholder();
            convertView.setTag(viewholder);
            viewholder.accommodationContainer = (TableRow) convertView.findViewById(R.id.booking_summary_item_accommodation_container);
            viewholder.accommodationText = (TextView) convertView.findViewById(R.id.booking_summary_item_accommodation_textView);
            viewholder.insuranceContainer = (TableRow) convertView.findViewById(R.id.booking_summary_item_insurance_container);
            viewholder.passengerContainer = (TableRow) convertView.findViewById(R.id.booking_summary_item_passenger_container);
            viewholder.passengerList = (ListView) convertView.findViewById(R.id.booking_summary_item_passenger_list);
            viewholder.vehicleContainer = (TableRow) convertView.findViewById(R.id.booking_summary_item_vehicle_container);
            viewholder.vehicleList = (ListView) convertView.findViewById(R.id.booking_summary_item_vehicle_list);
            viewholder.petContainer = (TableRow) convertView.findViewById(R.id.booking_summary_item_pet_container);
            viewholder.petText = (TextView) convertView.findViewById(R.id.booking_summary_item_pet_textView);
        } else {
            viewholder = (ChildViewholder) convertView.getTag();
        }

        Locator locator = (Locator) getChild(groupPosition, childPosition);

        // Visibility is reset on every bind because a recycled view still carries the state of the
        // locator it showed before.
        viewholder.accommodationContainer.setVisibility(locator.getPassengerSeatCount() > 0 ? View.VISIBLE : View.GONE);
        // The insurance row needs both insurance and at least one passenger seat, so insurance
        // without seats stays hidden.
        viewholder.insuranceContainer.setVisibility(locator.hasInsurance() && locator.getPassengerSeatCount() > 0 ? View.VISIBLE : View.GONE);
        viewholder.passengerContainer.setVisibility(locator.getPassengerCount() > 0 ? View.VISIBLE : View.GONE);
        viewholder.vehicleContainer.setVisibility(locator.getVehicleCount() > 0 ? View.VISIBLE : View.GONE);
        viewholder.petContainer.setVisibility(locator.getPetCount() > 0 ? View.VISIBLE : View.GONE);

        // The accommodation text and passenger list are refreshed only when there are passengers.
        // Otherwise their row has just been hidden, and any stale adapter stays out of sight.
        if (locator.getPassengerCount() > 0) {
            viewholder.accommodationText.setText(locator.getDistribution().getDescription());
            viewholder.passengerList.setAdapter(new TicketSummaryAdapter(contextRef.get(), locator.getTickets()));
        }

        if (locator.getVehicleCount() > 0) {
            viewholder.vehicleList.setAdapter(new VehicleSummaryAdapter(contextRef.get(), locator.getVehicles()));
        }

        if (locator.getPetCount() > 0) {
            // If pets exist but neither cage nor carrier count is positive, petCount stays 0 and
            // petType stays empty. The text then uses the zero plural form followed by a trailing
            // space.
            int petCount = 0;
            String petType = "";

            // Cage pets take precedence: with 1 cage and 2 carriers, only the cage count (1) and
            // the cage label are shown.
            if (locator.getPetCount(PetInfo.Type.CAGE) > 0) {
                petCount = locator.getPetCount(PetInfo.Type.CAGE);
                petType = contextRef.get().getString(R.string.booking_confirmation_cage);
            } else if (locator.getPetCount(PetInfo.Type.PET_CARRIER) > 0) {
                petCount = locator.getPetCount(PetInfo.Type.PET_CARRIER);
                petType = contextRef.get().getString(R.string.booking_confirmation_carrier);
            }

            // The plural string gets petCount both as the quantity selector and as the format
            // argument, and the type label is appended after one space.
            viewholder.petText.setText(contextRef.get().getResources()
                    .getQuantityString(R.plurals.passenger_count_pet, petCount, petCount) + " " + petType);
        }

        return convertView;
    }

    public Object getGroup(int groupPosition) {
        return locators.get(groupPosition);
    }

    public long getGroupId(int groupPosition) {
        return 49152L;
    }

    public int getGroupCount() {
        return locators.size();
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewholder viewholder;
        if(convertView == null) {
            convertView = LayoutInflater.from(contextRef.get()).inflate(R.layout.header_booking_summary, parent, false);
            viewholder = new GroupViewholder();
            viewholder.title = (TwoLineView) convertView.findViewById(R.id.header_booking_summary_locator_title);
            viewholder.icon = (ImageView) convertView.findViewById(R.id.header_booking_summary_locator_icon);
            convertView.setTag(viewholder);
        } else {
            viewholder = (GroupViewholder) convertView.getTag();
        }

        Locator locator = (Locator) getGroup(groupPosition);

        // The Locator object itself, not a field of it, is passed as the format argument of the
        // title string.
        viewholder.title.setTopText(contextRef.get().getString(R.string.booking_confirmation_locator, locators.get(groupPosition)));
        viewholder.title.setBottomText(getOccupationString(locator));

        // A disabled locator always shows the disabled icon, whatever its expansion state. Only
        // enabled locators switch between the up and down arrows.
        if (locator.isDisabled()) {
            viewholder.icon.setImageResource(R.drawable.img_disabled_locator_static);
        } else {
            viewholder.icon.setImageResource(isExpanded ? R.drawable.img_arrow_up_static : R.drawable.img_arrow_down_static);
        }

        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds the header's second line with strict precedence. If there are any pets, only the pet
     * count is returned. Otherwise, if there are any babies, only the baby count is returned.
     * Otherwise adults, children and vehicles are joined with " + ", and the result is empty when
     * all three are zero.
     */
    private String getOccupationString(Locator locator) {
        Resources resources = contextRef.get().getResources();

        if (locator.getPetCount() > 0) {
            return resources.getQuantityString(R.plurals.passenger_count_pet, locator.getPetCount(), locator.getPetCount());
        }

        if (locator.getPassengerCount(Passenger.Type.BABY) > 0) {
            return resources.getQuantityString(R.plurals.passenger_count_babies,
                    locator.getPassengerCount(Passenger.Type.BABY), locator.getPassengerCount(Passenger.Type.BABY));
        }

        String occupationString = "";
        // The separator starts empty and becomes " + " after the first part added. With 0 adults,
        // 1 child and 1 vehicle this gives "<children> + <vehicle>", with no leading separator.
        String separator = "";

        if (locator.getPassengerCount(Passenger.Type.ADULT) > 0) {
            occupationString += resources.getQuantityString(R.plurals.passenger_count_adults,
                    locator.getPassengerCount(Passenger.Type.ADULT), locator.getPassengerCount(Passenger.Type.ADULT));
            separator = " + ";
        }

        if (locator.getPassengerCount(Passenger.Type.CHILD) > 0) {
            occupationString += separator + resources.getQuantityString(R.plurals.passenger_count_children,
                    locator.getPassengerCount(Passenger.Type.CHILD), locator.getPassengerCount(Passenger.Type.CHILD));
            separator = " + ";
        }

        if (locator.getVehicleCount() > 0) {
            occupationString += separator + resources.getQuantityString(R.plurals.passenger_count_vehicle,
                    locator.getVehicleCount(), locator.getVehicleCount());
        }

        return occupationString;
    }

    /**
     * Caches the header's title and icon views in the view tag.
     */
    private class GroupViewholder {
        public TwoLineView title;
        public ImageView icon;
    }

    /**
     * Caches every row and content view of the detail panel, so each bind only updates them.
     */
    private class ChildViewholder {
        public TableRow accommodationContainer;
        public TextView accommodationText;
        public TableRow insuranceContainer;
        public TableRow passengerContainer;
        public ListView passengerList;
        public TableRow vehicleContainer;
        public ListView vehicleList;
        public TableRow petContainer;
        public TextView petText;
    }
}
