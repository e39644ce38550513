/*
 * Shows journeys grouped by departure day in an expandable list, where each group is a date and
 * its children are the journeys the supplied map holds for that date. The constructor copies the
 * map's keys into a sorted list, so a group position resolves first to a date through journeyDates
 * and then to that date's journey list through journeyMap. Child rows show departure and arrival
 * times, a day offset when arrival falls on a later day, the trip duration and the ship name.
 * Group headers show the date in a pattern read from string resources.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScheduleSelectionAdapter extends BaseExpandableListAdapter {

    private WeakReference<Context> contextRef;
    /**
     * Journeys per day, looked up by date on every getChild and getChildrenCount call; each date
     * in journeyDates must remain a key here, or Map.get returns null for it.
     */
    private Map<Date, List<Journey>> journeyMap;
    private ArrayList<Date> journeyDates;
    private SimpleDateFormat headerDateFormat;
    /**
     * One 24-hour "HH:mm" formatter serves every child row's departure and arrival times.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public ScheduleSelectionAdapter(Context context, Map<Date, List<Journey>> journeyMap) {
        contextRef = new WeakReference<>(context);
        this.journeyMap = journeyMap;

        // The keys are copied and sorted ascending, so groups run from the earliest date: for keys
        // 12 March and 10 March, group 0 is 10 March. Keys added to the map after construction
        // never become groups.
        journeyDates = new ArrayList<Date>(journeyMap.keySet());
        Collections.sort(journeyDates);

        // The header pattern is a string resource, so each locale can lay out the date
        // differently.
        headerDateFormat = new SimpleDateFormat(context.getString(R.string.schedule_selection_header_date_format));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return journeyMap.get(getGroup(groupPosition)).get(childPosition);
    }

    /**
     * The id is the child's index within its own day, so children of different days can share an
     * id.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ChildViewholder viewHolder = null;
        if (rowView == null) {
            // get a new view and setup the view holder
            LayoutInflater inflater = LayoutInflater.from(contextRef.get());
            rowView = inflater.inflate(R.layout.item_schedule_selection, parent, false);
            viewHolder = new ChildViewholder();
            viewHolder.departure = (TextView) rowView.findViewById(R.id.journey_selection_departureTextView);
            viewHolder.arrival = (TextView) rowView.findViewById(R.id.journey_selection_arrivalTextView);
            viewHolder.duration = (TextView) rowView.findViewById(R.id.journey_selection_durationTextView);
            viewHolder.ship = (TextView) rowView.findViewById(R.id.journey_selection_shipTextView);
            rowView.setTag(viewHolder);
        } else {
            // view was not null, so view holder has already been setup, grab it with the tag
            viewHolder = (ChildViewholder) rowView.getTag();
        }
        // get values and set them...
        Journey item = (Journey) getChild(groupPosition, childPosition);

        viewHolder.departure.setText(timeFormat.format(item.getSchedule().getDeparture()));

        String arrivalText = timeFormat.format(item.getSchedule().getArrival());
        // For an arrival on a later day, getLengthInDays both picks the plural form and fills its
        // placeholder, so a length of 2 selects the form for 2 and formats 2 into it, after two
        // spaces.
        if (!item.getSchedule().arrivesAtSameDay()) {
            arrivalText += "  " +
                    contextRef.get().getResources().getQuantityString(
                            R.plurals.journey_selection_plus_day,
                            item.getSchedule().getLengthInDays(),
                            item.getSchedule().getLengthInDays());
        }

        // The duration text comes from StringUtils.toTime applied to the journey's duration value.
        String durationText = StringUtils.toTime(item.getDuration());

        viewHolder.duration.setText(durationText);
        viewHolder.arrival.setText(arrivalText);
        viewHolder.ship.setText(item.getShip().getName());
        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return journeyMap.get(getGroup(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return journeyDates.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return journeyDates.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView = convertView;
        GroupViewholder viewHolder = null;
        if (rowView == null) {
            // get a new view and setup the view holder
            LayoutInflater inflater = LayoutInflater.from(contextRef.get());
            rowView = inflater.inflate(R.layout.item_schedule_selection_header, parent, false);
            viewHolder = new GroupViewholder();
            // The header text view is looked up by the platform id android.R.id.text1 inside this
            // app's header layout.
            viewHolder.title = (TextView) rowView.findViewById(android.R.id.text1);
            rowView.setTag(viewHolder);
        } else {
            // view was not null, so view holder has already been setup, grab it with the tag
            viewHolder = (GroupViewholder) rowView.getTag();
        }
        // get values and set them...
        Date item = (Date) getGroup(groupPosition);
        viewHolder.title.setText(headerDateFormat.format(item));
        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class GroupViewholder {
        public TextView title;
    }


    private class ChildViewholder {
        public TextView departure;
        public TextView arrival;
        public TextView duration;
        public TextView ship;
    }
}
