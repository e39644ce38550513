/*
 * Shows the same expandable summary of Locators as the plain locator summary, one header and one
 * detail child per locator. The difference is in how passenger presence is judged and how the
 * header summary is built. The child view decides whether to show the accommodation and passenger
 * rows from the size of the passenger list on the locator's distribution, occupation and passage
 * chain, not from the passenger count. getOccupationString lists adults, children and vehicles
 * together, followed by pets and babies, instead of letting pets or babies replace the rest. The
 * group and child views read the same Locator by position from the shared list, and view holders
 * in the tags cache sub-view lookups.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.List;

public class LocatorSummaryFavoriteRoutesAdapter extends BaseExpandableListAdapter {

    /**
     * Every Context use goes through contextRef.get() at call time, since the reference is weak.
     */
    private WeakReference<Context> contextRef;
    /**
     * Stored by reference; the group count and every position lookup follow this list.
     */
    private List<Locator> locators;

    public LocatorSummaryFavoriteRoutesAdapter(Context context, List<Locator> locators) {
        contextRef = new WeakReference<Context>(context);
        this.locators = locators;
    }

    /**
     * The single child of each group is the group's own Locator.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition);
    }

    /**
     * Constant ids for all children and groups; hasStableIds returns false, so the list does not
     * depend on them.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return 49153L;
    }

    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewholder viewholder;
        // Inflate and look up sub-views once per new view, and reuse the cached holder when the
        // view is recycled.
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

        // The count comes from the size of the passenger list reached through the distribution,
        // occupation and passage, so every step of that chain must be non-null here.
        final int adultCount = locator.getDistribution().getOccupation().getPassage().getPassengers().size();

        // Both the accommodation row and the passenger row depend on the passage passenger list,
        // while insurance still checks the seat count.
        viewholder.accommodationContainer.setVisibility(adultCount > 0 ? View.VISIBLE : View.GONE);
        viewholder.insuranceContainer.setVisibility(locator.hasInsurance() && locator.getPassengerSeatCount() > 0 ? View.VISIBLE : View.GONE);
        viewholder.passengerContainer.setVisibility(adultCount > 0 ? View.VISIBLE : View.GONE);
        viewholder.vehicleContainer.setVisibility(locator.getVehicleCount() > 0 ? View.VISIBLE : View.GONE);
        // Every row's visibility is reset on each bind so that a recycled view drops the previous
        // locator's state.
        viewholder.petContainer.setVisibility(locator.getPetCount() > 0 ? View.VISIBLE : View.GONE);

        // This is the same passage-list size as adultCount. The passenger adapter and
        // accommodation text are set only when that list is non-empty.
        if (locator.getDistribution().getOccupation().getPassage().getPassengers().size() > 0) {
            viewholder.accommodationText.setText(locator.getDistribution().getDescription());
            viewholder.passengerList.setAdapter(new TicketSummaryAdapter(contextRef.get(), locator.getTickets()));
        }

        if (locator.getVehicleCount() > 0) {
            viewholder.vehicleList.setAdapter(new VehicleSummaryAdapter(contextRef.get(), locator.getVehicles()));
        }

        if (locator.getPetCount() > 0) {
            // Cage counts win over carrier counts. When neither is positive, the text falls back
            // to the zero plural form plus an empty label.
            int petCount = 0;
            String petType = "";

            if (locator.getPetCount(PetInfo.Type.CAGE) > 0) {
                petCount = locator.getPetCount(PetInfo.Type.CAGE);
                petType = contextRef.get().getString(R.string.booking_confirmation_cage);
            } else if (locator.getPetCount(PetInfo.Type.PET_CARRIER) > 0) {
                petCount = locator.getPetCount(PetInfo.Type.PET_CARRIER);
                petType = contextRef.get().getString(R.string.booking_confirmation_carrier);
            }

            // petCount selects the plural form and is also substituted into it, then the type
            // label follows after a space.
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

        // The title formats the Locator object as its argument. If the lookup throws
        // IndexOutOfBoundsException, "-" is used as the argument instead.
        try {
            viewholder.title.setTopText(contextRef.get().getString(R.string.booking_confirmation_locator, locators.get(groupPosition)));
        } catch (IndexOutOfBoundsException IOFBex) {
            viewholder.title.setTopText(contextRef.get().getString(R.string.booking_confirmation_locator, "-"));
        }
        viewholder.title.setBottomText(getOccupationString(locator));

        // Disabled locators always show the disabled icon; enabled ones show an up arrow when
        // expanded and a down arrow when collapsed.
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
     * Builds the header summary from two lists. occupationPassengerType holds the adult, child and
     * vehicle parts, and occupationText holds the pet part followed by the baby part. Each list
     * adds an entry only when its count is positive.
     */
    private String getOccupationString(Locator locator) {

        List<String> occupationPassengerType = new ArrayList<>();
        List<String> occupationText = new ArrayList<>();

        Resources resources = contextRef.get().getResources();

        String occupationStringPet = "";
        String occupationStringBaby = "";

        // The pet entry is added first, so in the final text pets come before babies.
        if (locator.getPetCount() > 0) {
            occupationStringPet = resources.getQuantityString(R.plurals.passenger_count_pet, locator.getPetCount(), locator.getPetCount());
            occupationText.add(resources.getQuantityString(R.plurals.passenger_count_pet, locator.getPetCount(), locator.getPetCount()));
        }

        // The baby entry is added after pets. A locator with 1 pet and 2 babies contributes "<1
        // pet>, <2 babies>".
        if (locator.getPassengerCount(Passenger.Type.BABY) > 0) {
            occupationStringBaby = resources.getQuantityString(R.plurals.passenger_count_babies,
                    locator.getPassengerCount(Passenger.Type.BABY), locator.getPassengerCount(Passenger.Type.BABY));
            occupationStringPet = occupationStringBaby.concat(", ").concat(occupationStringPet);
            occupationText.add(resources.getQuantityString(R.plurals.passenger_count_babies,
                    locator.getPassengerCount(Passenger.Type.BABY), locator.getPassengerCount(Passenger.Type.BABY)));
        }

        String occupationString = "";
        String separator = "";

        // Adult, child and vehicle parts are added in that fixed order, which is the order they
        // appear joined by " + ".
        if (locator.getPassengerCount(Passenger.Type.ADULT) > 0) {
            occupationString += resources.getQuantityString(R.plurals.passenger_count_adults,
                    locator.getPassengerCount(Passenger.Type.ADULT), locator.getPassengerCount(Passenger.Type.ADULT));
            occupationPassengerType.add(resources.getQuantityString(R.plurals.passenger_count_adults,
                    locator.getPassengerCount(Passenger.Type.ADULT), locator.getPassengerCount(Passenger.Type.ADULT)));
            separator = " + ";
        }

        if (locator.getPassengerCount(Passenger.Type.CHILD) > 0) {
            occupationString += separator + resources.getQuantityString(R.plurals.passenger_count_children,
                    locator.getPassengerCount(Passenger.Type.CHILD), locator.getPassengerCount(Passenger.Type.CHILD));
            occupationPassengerType.add(resources.getQuantityString(R.plurals.passenger_count_children,
                    locator.getPassengerCount(Passenger.Type.CHILD), locator.getPassengerCount(Passenger.Type.CHILD)));
            separator = " + ";
        }

        if (locator.getVehicleCount() > 0) {
            occupationString += separator + resources.getQuantityString(R.plurals.passenger_count_vehicle,
                    locator.getVehicleCount(), locator.getVehicleCount());
            occupationPassengerType.add(resources.getQuantityString(R.plurals.passenger_count_vehicle,
                    locator.getVehicleCount(), locator.getVehicleCount()));
        }

        occupationString.concat(", ").concat(occupationStringPet);

        String result = "";
        String occupationTextString = "";

        // TextUtils.join puts " + " between the passenger-type parts, for example "<2 adults> + <1
        // child> + <1 vehicle>".
        if(occupationPassengerType.size() > 0)
            result = TextUtils.join(" + ", occupationPassengerType);

        // The pet and baby parts are joined with ", ".
        if(occupationText.size() > 0)
            occupationTextString = TextUtils.join(", ", occupationText);

        // The comma goes between the two groups only when both are non-empty. With 2 adults and 1
        // pet the result is "<2 adults>, <1 pet>", with only 1 pet it is "<1 pet>", and with no
        // counts at all it is "".
        if(result.length() > 0 && occupationTextString.length() > 0)
            result = result.concat(", ").concat(occupationTextString);
        else
            result = result.concat(occupationTextString);

        return result;
    }

    /**
     * Holds the header's title and icon views for reuse.
     */
    private class GroupViewholder {
        public TwoLineView title;
        public ImageView icon;
    }

    /**
     * Holds the detail panel's rows and content views for reuse.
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
