/*
 * Lists a ship's onboard services in an expandable list with a single group. The constructor
 * parses the JSON array found under the "OnBoardServices" key of the details map: services maps
 * each element's imageUrl to its title, and serviceTitles records each imageUrl once, in
 * first-seen order, to fix child positions. Each child row shows the drawable named by its
 * imageUrl beside the matching title. The group header shows only its title, with the arrow icon
 * hidden.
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

public class ShipDetailsDialogAdapter extends BaseExpandableListAdapter {

    private static final int DETAIL_HEADERS[] = {R.string.fleet_onboard_services};

    private WeakReference<Context> contextRef;
    private Map<String, String> services;
    private List<String> serviceTitles;

    public ShipDetailsDialogAdapter(Context context, Map<String, String> details) {
        contextRef = new WeakReference<>(context);
        serviceTitles = new ArrayList<>();
        services = new HashMap<>();
        // When details is null, no services are parsed and the list has no children.
        String serviceJson = details != null ? details.get("OnBoardServices") : "";
        if (!StringUtils.isEmpty(serviceJson)) {
            // Only the JSONArray constructor throws JSONException here, so a malformed string
            // leaves both collections empty.
            try {
                JSONArray array = new JSONArray(serviceJson);
                for (int i = 0; i < array.length(); i++) {
                    String title = array.optJSONObject(i).optString("title");
                    String icon = array.optJSONObject(i).optString("imageUrl");
                    // A repeated imageUrl is listed only once, but put keeps the last title, so
                    // elements ("a","X") then ("a","Y") give one row showing Y.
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
        // Rows carry no model object, so every position returns null.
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

        // A recycled view without a holder tag is replaced by a newly inflated row rather than
        // cast.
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
        // The imageUrl serves as a drawable resource name in this package; getIdentifier yields 0
        // when no drawable has that name.
        viewHolder.detailIcon.setImageResource(contextRef.get().getResources().getIdentifier(detail, "drawable", contextRef.get().getPackageName()));
        viewHolder.detailText.setText(services.get(detail));

        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child count equals the size of serviceTitles, since each key enters that list only once,
        // so every child position is a valid index.
        return services.size();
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
        return 1;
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
        // The header icon is hidden on every bind, including recycled header views.
        viewHolder.icon.setVisibility(View.GONE);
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
