/*
 * Shows a ship's details in two fixed expandable groups: technical data and onboard services. The
 * constructor keeps the details map for the technical group and parses the JSON array stored under
 * "OnBoardServices" into services, which maps each icon name to its title, and serviceTitles,
 * which fixes the order of those icon names. Group 0 always has one child, a single row that fills
 * eight text fields from the details map. Group 1 has one child per distinct icon name, shown as
 * an icon looked up by that name plus its title.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ShipDetailsAdapter extends BaseExpandableListAdapter {

    /**
     * Group titles by position, so index 0 is technical data and index 1 is onboard services;
     * getGroupCount returns 2 to match.
     */
    private static final int DETAIL_HEADERS[] = {R.string.fleet_technical_data, R.string.fleet_onboard_services};

    private WeakReference<Context> contextRef;
    private Map<String, String> details;
    private Map<String, String> services;
    private List<String> serviceTitles;

    public ShipDetailsAdapter(Context context, Map<String, String> details) {
        contextRef = new WeakReference<>(context);
        this.details = details;
        serviceTitles = new ArrayList<>();
        services = new HashMap<>();
        // With a null details map, no services are parsed and both service collections stay empty.
        String serviceJson = details != null ? details.get("OnBoardServices") : "";
        if (!StringUtils.isEmpty(serviceJson)) {
            // Inside this block only the JSONArray constructor throws JSONException, so a
            // malformed string leaves services empty and group 1 with no children.
            try {
                JSONArray array = new JSONArray(serviceJson);
                for (int i = 0; i < array.length(); i++) {
                    // Each element's imageUrl is both the key and the drawable name, and its title
                    // is the label. With duplicate imageUrls the map keeps the last title, and
                    // the icon is listed once so the child count matches the map size.
                    String title = array.optJSONObject(i).optString("title");
                    String icon = array.optJSONObject(i).optString("imageUrl");
                    if (!services.containsKey(icon)) {
                        serviceTitles.add(icon);
                    }
                    services.put(icon, title);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No model object backs a child, so callers get null for every position.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0xC101;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ChildViewholder viewHolder = null;

        // The technical row always gets a new view, ignoring convertView, because its layout
        // differs from the service rows and no holder is tagged on it.
        if (groupPosition == 0) {
            LayoutInflater inflater = LayoutInflater.from(contextRef.get());
            rowView = inflater.inflate(R.layout.item_ship_technical_data, parent, false);

            // Each field is set only when its key has a value, formatting the raw string into the
            // unit pattern for meters, knots, horsepower, passengers or vehicles; a missing key
            // gives empty text. With a null map, the fields keep the layout's own text.
            if (details != null) {
                ((TextView) rowView.findViewById(R.id.ship_technical_item_length_textView)).setText(
                        details.get("TotalLength") != null ? String.format(contextRef.get()
                                .getString(R.string.ship_detail_meters_android), details.get("TotalLength")) : "");
                ((TextView) rowView.findViewById(R.id.ship_technical_item_breadth_textView)).setText(
                        details.get("Breadth") != null ? String.format(contextRef.get()
                                .getString(R.string.ship_detail_meters_android), details.get("Breadth")) : "");
                ((TextView) rowView.findViewById(R.id.ship_technical_item_depth_textView)).setText(
                        details.get("Depth") != null ? String.format(contextRef.get()
                                .getString(R.string.ship_detail_meters_android), details.get("Depth")) : "");
                ((TextView) rowView.findViewById(R.id.ship_technical_item_linear_textView)).setText(
                        details.get("CapacityLineal") != null ? String.format(contextRef.get()
                                .getString(R.string.ship_detail_meters_android), details.get("CapacityLineal")) : "");
                ((TextView) rowView.findViewById(R.id.ship_technical_item_speed_textView)).setText(
                        details.get("Speed") != null ? String.format(contextRef.get()
                                .getString(R.string.ship_detail_knots_android), details.get("Speed")) : "");
                ((TextView) rowView.findViewById(R.id.ship_technical_item_engine_textView)).setText(
                        details.get("EnginePower") != null ? String.format(contextRef.get()
                                .getString(R.string.ship_detail_horsepower_android), details.get("EnginePower")) : "");
                ((TextView) rowView.findViewById(R.id.ship_technical_item_passengers_textView)).setText(
                        details.get("CapacityPassengers") != null ? String.format(contextRef.get()
                                .getString(R.string.ship_detail_passengers_android), details.get("CapacityPassengers")) : "");
                ((TextView) rowView.findViewById(R.id.ship_technical_item_vehicles_textView)).setText(
                        details.get("CapacityVehicles") != null ? String.format(contextRef.get()
                                .getString(R.string.ship_detail_vehicles_android), details.get("CapacityVehicles")) : "");
            }
        } else {
            // A recycled view may be the untagged technical row, so getTag returns null and the
            // next check inflates a proper service row instead of casting a view of the wrong
            // layout.
            if (rowView != null) {
                viewHolder = (ChildViewholder) rowView.getTag();
            }
            if (viewHolder == null || rowView == null) {
                // get a new view and setup the view holder
                LayoutInflater inflater = LayoutInflater.from(contextRef.get());
                rowView = inflater.inflate(R.layout.item_ship_detail, parent, false);
                viewHolder = new ChildViewholder();
                viewHolder.detailIcon = (ImageView) rowView.findViewById(R.id.ship_detail_item_icon);
                viewHolder.detailText = (TextView) rowView.findViewById(R.id.ship_detail_item_title);
                rowView.setTag(viewHolder);
            }
            // get values and set them...
            String detail = serviceTitles.get(childPosition);
            // The icon name is used as a drawable resource name in this package; getIdentifier
            // returns 0 when no drawable has that name.
            viewHolder.detailIcon.setImageResource(contextRef.get().getResources().getIdentifier(detail, "drawable", contextRef.get().getPackageName()));
            viewHolder.detailText.setText(services.get(detail));
        }

        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For group 1 the map size equals the length of serviceTitles, because each icon name
        // enters that list only once.
        return groupPosition == 0 ? 1 : services.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return DETAIL_HEADERS[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0xC100;
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView = convertView;
        GroupViewholder viewHolder = null;
        if (rowView == null) {
            // get a new view and setup the view holder
            LayoutInflater inflater = LayoutInflater.from(contextRef.get());
            rowView = inflater.inflate(R.layout.header_ship_detail, parent, false);
            viewHolder = new GroupViewholder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.ship_details_headerTextView);
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.ship_details_headerImageView);
            rowView.setTag(viewHolder);
        } else {
            // view was not null, so view holder has already been setup, grab it with the tag
            viewHolder = (GroupViewholder) rowView.getTag();
        }
        // get values and set them...
        viewHolder.title.setText(DETAIL_HEADERS[groupPosition]);
        // The header arrow points up while its group is expanded and down while it is collapsed.
        viewHolder.icon.setImageResource(isExpanded ? R.drawable.img_arrow_up_static : R.drawable.img_arrow_down_static);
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

    private class GroupViewholder {
        public TextView title;
        public ImageView icon;
    }


    private class ChildViewholder {
        public TextView detailText;
        public ImageView detailIcon;
    }
}
