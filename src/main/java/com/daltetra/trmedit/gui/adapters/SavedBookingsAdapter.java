package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.RecordedBooking;
import com.daltetra.trmedit.gui.TrasmediterraneaApplication;
import com.daltetra.trmedit.gui.components.TwoLineSavedBookingsView;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An adapter for saved bookings list.
 */
public class SavedBookingsAdapter extends BaseExpandableListAdapter {
    /**
     * The context is held weakly so the adapter does not keep it alive; every inflation and string
     * lookup goes through contextRef.get().
     */
    private WeakReference<Context> contextRef;
    //List of registered bookings.
    private List<RecordedBooking> objects;
    //Sections list.
    private List<Integer> sections;
    //Section titles list.
    private List<Integer> sectionTitles;

    // Edit mode state
    private boolean editMode = false;

    // Item remove interface
    private ItemRemoveListener listener;

    /**
     * Interface method to communicate to the view when a request of removing an item has been done.
     */
    public interface ItemRemoveListener {

        /**
         * Method to invoke when a removing operation item has been made.
         * @param booking booking to remove.
         */
        void onRemoveRequested(RecordedBooking booking);
    }

    /**
     * Adapter constructor. It needs the context and the list of saved bookings to set it
     * @param context        current Context
     * @param booking        list of RecordedBooking's
     * @param removeListener listener to remove items when a removing request is done.
     */
    public SavedBookingsAdapter(Context context, List<RecordedBooking> booking, ItemRemoveListener removeListener) {
        contextRef = new WeakReference<>(context);

        // The caller's list is kept by reference, so remove() and clear() change that same list.
        objects = booking;
        listener = removeListener;
        // Sections have to be built here, because sections is only created inside
        // refreshSections() and the group methods read it.
        refreshSections();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each entry of sections is the index in objects where a group starts, so a child is found
        // by offset. Example: with sections [0, 3], group 1 child 2 is objects[5].
        return objects.get(sections.get(groupPosition) + childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0xC101;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ChildViewholder viewHolder = null;

        // dateAlert is two days before now. Departures later than it are drawn in the highlight
        // colour, and older ones in black.
        Calendar dateAlertCalendar = Calendar.getInstance();
        dateAlertCalendar.setTime(new Date());
        dateAlertCalendar.add(Calendar.DAY_OF_MONTH, -2);

        Date dateAlert = dateAlertCalendar.getTime();

        if (rowView == null) {
            // get a new view and setup the view holder
            LayoutInflater inflater = LayoutInflater.from(contextRef.get());
            // The row is inflated against parent so its layout params apply, but it is not
            // attached, because the list attaches it itself.
            rowView = inflater.inflate(R.layout.item_saved_booking, parent, false);
            viewHolder = new ChildViewholder();
            viewHolder.outwardJourney = rowView.findViewById(R.id.item_savedBooking_outwardTextView);
            viewHolder.returnJourney = rowView.findViewById(R.id.item_savedBooking_returnTextView);
            viewHolder.deleteButton = rowView.findViewById(R.id.item_savedBooking_deleteButton);
            rowView.setTag(viewHolder);
        } else {
            // view was not null, so view holder has already been setup, grab it with the tag
            viewHolder = (ChildViewholder) rowView.getTag();
        }

        // get values and set them...
        RecordedBooking booking = (RecordedBooking) getChild(groupPosition, childPosition);
        Booking emBooking = booking.getBooking();
        // The quoted parts are literal, so the text is day/month/year, " - ", then 24-hour hours
        // and minutes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd'/'MM'/'yyyy' - 'HH':'mm");

        viewHolder.outwardJourney.setBottomText(emBooking != null ?
                emBooking.getJourney(Journey.Direction.OUTWARD).getRoute().getDescription() : "");
        viewHolder.outwardJourney.setTopText(TrasmediterraneaApplication.resources.getString(R.string.trip_outward)
                + " " + (emBooking != null ? dateFormat.format(emBooking.getJourney(Journey.Direction.OUTWARD).getSchedule().getDeparture()) : ""));

        // The comparison is done in epoch milliseconds. Only departures strictly after dateAlert
        // get the highlight colour.
        if (emBooking != null && emBooking.getJourney(Journey.Direction.OUTWARD).getSchedule().getDeparture().getTime() > dateAlert.getTime()) {
            viewHolder.outwardJourney.setTopTextColor(R.color.color_f91816);
        } else {
            viewHolder.outwardJourney.setTopTextColor(R.color.color_000000);
        }

        // Visibility is set on every bind because rows are recycled. A reused round-trip row would
        // otherwise keep showing its return line.
        viewHolder.returnJourney.setVisibility(emBooking != null && emBooking.hasJourney(Journey.Direction.RETURN) ? View.VISIBLE: View.GONE);

        if (emBooking != null && emBooking.hasJourney(Journey.Direction.RETURN)) {
            viewHolder.returnJourney.setBottomText(emBooking.getJourney(Journey.Direction.RETURN).getRoute().getDescription());
            viewHolder.returnJourney.setBottomTextColor(R.color.color_000000);
            viewHolder.returnJourney.setTopText(TrasmediterraneaApplication.resources.getString(R.string.trip_return)
                    + " " + dateFormat.format(emBooking.getJourney(Journey.Direction.RETURN).getSchedule().getDeparture()));

            if (emBooking.getJourney(Journey.Direction.RETURN).getSchedule().getDeparture().getTime() > dateAlert.getTime()) {
                viewHolder.returnJourney.setTopTextColor(R.color.color_f91816);
            } else {
                viewHolder.returnJourney.setTopTextColor(R.color.color_000000);
            }
        }

        // The button is shown or hidden on every bind so that toggling edit mode takes effect on
        // recycled rows.
        viewHolder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The listener is replaced on every bind. A recycled row must not keep a click handler for
        // the booking it showed before.
        viewHolder.deleteButton.setOnClickListener(v -> {
            if(listener != null) {
                // The booking is looked up when the click happens, using the section layout
                // current at that moment.
                listener.onRemoveRequested(getItem(groupPosition, childPosition));
            }
        });

        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group's size is the distance to the next group's start, and the last group runs to the
        // end of the list. Example: sections [0, 3, 5] with 7 bookings gives sizes 3, 2 and 2.
        int start = sections.get(groupPosition);
        //If it is the last one.
        if (groupPosition == (sections.size() - 1)) {
            return objects.size() - start;
        } else {
            int end = sections.get(groupPosition + 1);
            return end - start;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sectionTitles.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0xC100;
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView = convertView;
        GroupViewholder viewHolder = null;
        if (rowView == null) {
            // get a new view and setup the view holder
            LayoutInflater inflater = LayoutInflater.from(contextRef.get());
            rowView = inflater.inflate(R.layout.header_saved_booking, parent, false);
            viewHolder = new GroupViewholder();
            viewHolder.title = rowView.findViewById(R.id.saved_booking_section_headerTextView);
            rowView.setTag(viewHolder);
        } else {
            // view was not null, so view holder has already been setup, grab it with the tag
            viewHolder = (GroupViewholder) rowView.getTag();
        }

        // get values and set them...
        String sectionTitle = contextRef.get().getString(((int) getGroup(groupPosition)));
        // When the resolved title is the literal "ACCOMMODATION", the accommodation title string
        // is shown instead.
        if (sectionTitle.equals("ACCOMMODATION")) {
            sectionTitle = contextRef.get().getString(R.string.ancillary_selection_accommodation_title);
        }
        viewHolder.title.setText(sectionTitle);
        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Set the edit mode state.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Visible rows are rebound so their delete buttons appear or disappear.
        this.notifyDataSetChanged();
    }

    /**
     * Returns the number of items in the list.
     */
    public int getCount() {
        // A null list counts as zero items.
        return objects != null ? objects.size(): 0;
    }

    /**
     * Deletes a specific item.
     * @param item the item to remove
     */
    public void remove(RecordedBooking item) {
        // Sections are recomputed because every group start after the removed item moves back by
        // one. The notify call is outside the check, so the list redraws in either case.
        if (objects != null) {
            objects.remove(item);
            refreshSections();
        }
        notifyDataSetChanged();
    }

    /**
     * Cleans the list.
     */
    public void clear() {
        if (objects != null) {
            objects.clear();
            refreshSections();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a specific item of the list.
     * @param groupPosition position of the section.
     * @param position position of the item inside the section.
     * @return a RecordedBooking on the position provided.
     */
    public RecordedBooking getItem(int groupPosition, int position) {
        return (RecordedBooking) getChild(groupPosition, position);
    }

    /**
     * View holder class for a child item of the list.
     */
    private static class ChildViewholder {
        private TwoLineSavedBookingsView outwardJourney;
        private TwoLineSavedBookingsView returnJourney;
        private ImageView deleteButton;
    }


    /**
     * Refresh sections on the list.
     */
    private void refreshSections() {
        // The two lists are created once, on the first call from the constructor, and are cleared
        // and refilled afterwards.
        if (sections == null) {
            sections = new ArrayList<>();
            sectionTitles = new ArrayList<>();
        }

        sections.clear();
        sectionTitles.clear();

        // An empty or null list leaves zero groups.
        if(CollectionUtils.isEmpty(objects))
            return;

        //The first section's title depends on the state of the first booking.
        sections.add(0);
        // The first group is titled from the first booking's state: active gives pending,
        // otherwise cancelled gives cancelled, otherwise expired.
        sectionTitles.add(objects.get(0).isActive() ?
                R.string.saved_bookings_pending_title :
                objects.get(0).isCancelled() ?
                        R.string.saved_bookings_cancelled_title:
                        R.string.saved_bookings_expired_title);

        // A new group starts where a cancelled booking follows a non-cancelled one, or where an
        // expired booking follows an active one. Only neighbouring pairs are compared. Example:
        // active, active, expired, cancelled, cancelled gives sections [0, 2, 3] titled pending,
        // expired, cancelled.
        for (int i = 1; i < getCount(); i++) {
            if (objects.get(i).isCancelled() && !objects.get(i - 1).isCancelled() ) {
                sections.add(i);
                sectionTitles.add(R.string.saved_bookings_cancelled_title);
            } else if (objects.get(i).isExpired() && objects.get(i - 1).isActive()) {
                sections.add(i);
                sectionTitles.add(R.string.saved_bookings_expired_title);
            }
        }
    }

    /**
     * ViewHolder class for a group item.
     */
    protected static class GroupViewholder {
        public TextView title;
    }
}
