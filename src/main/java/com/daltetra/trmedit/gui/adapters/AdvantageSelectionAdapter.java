/*
 * Shows a two-level list of advantage groups: each group is a header with an info icon, and each
 * child is a selectable option with a switch image. Group positions index the headers list, which
 * is built once from the map's key order, and every lookup goes through that list into the shared
 * map. Tapping the icon reports the group's key to the listener. setSelectedPosition changes a
 * group's selection and redraws, so the switch images follow each group's selected position.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.Group;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdvantageSelectionAdapter extends BaseExpandableListAdapter {

    /**
     * Callback for the header info icon; it receives the map key of the tapped group, not its
     * position.
     */
    public interface AdvantageGroupListener {
        void onInfoRequested(String groupId);
    }

    /**
     * Map keys in the map's own iteration order; index i here is group position i everywhere in
     * the adapter.
     */
    private List<String> headers;
    private Map<String, Group<Advantage>> advantages;
    /**
     * Held weakly, so each use calls get() on it while the adapter's views are being built.
     */
    private WeakReference<Context> contextRef;
    /**
     * When true, the first group shows the advice text in its header and renders its children as
     * empty views.
     */
    private boolean showResidentAdvice = false;
    private AdvantageGroupListener listener;

    public AdvantageSelectionAdapter(Context context, boolean showResidentAdvice, Map<String, Group<Advantage>> advantages, AdvantageGroupListener listener) {
        contextRef = new WeakReference<>(context);
        this.showResidentAdvice = showResidentAdvice;
        if(advantages != null) {
            this.advantages = advantages;
            // Copied once in the constructor, so keys added to the map later get no group
            // position.
            headers = new ArrayList<>(advantages.keySet());
        }
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return advantages.get(headers.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return advantages.get(headers.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return advantages.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition; // header
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition; // data item
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupViewholder viewholder;

        if(convertView == null) {
            convertView = LayoutInflater.from(contextRef.get()).inflate(R.layout.header_advantage_selection, parent, false);

            viewholder = new GroupViewholder();
            viewholder.header = (TextView)convertView.findViewById(R.id.advantage_selection_headerTextView);
            viewholder.iconImage = (ImageView)convertView.findViewById(R.id.advantage_selection_headerImageView);
            viewholder.adviseHeader = (TextView)convertView.findViewById(R.id.advantage_selection_headerAdviseTextView);

            convertView.setTag(viewholder);
        } else {
            viewholder = (GroupViewholder)convertView.getTag();
        }

        // The header text is looked up by resource name at run time, so a key such as X must have
        // a string resource named advantage_selection_group_X.
        String identifierValue = "advantage_selection_group_" + headers.get(groupPosition);
        int resId = contextRef.get().getResources().getIdentifier(identifierValue, "string", contextRef.get().getPackageName());
        viewholder.header.setText(resId);

        // The advice text is parsed as HTML in legacy mode and set on every bind, whether or not
        // it is then shown.
        viewholder.adviseHeader.setText( HtmlCompat.fromHtml( contextRef.get().getString(R.string.advantage_advise_message), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Visibility is set in both branches because a reused header view may have been showing a
        // different group.
        if(showResidentAdvice && (groupPosition == 0)) {
            viewholder.adviseHeader.setVisibility(View.VISIBLE);
        } else {
            viewholder.adviseHeader.setVisibility(View.GONE);
        }
        // Set again on every bind so a reused header reports the key of the group it now shows.
        viewholder.iconImage.setOnClickListener(v -> {
            if (listener != null) {
                listener.onInfoRequested(headers.get(groupPosition));
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Children of the advice group become blank views without a tag, which is why the other
        // branch checks the tag type before reusing a view.
        if(showResidentAdvice && (groupPosition == 0)) {
            return new View(contextRef.get());
        } else {
            final ChildViewholder viewholder;

            if (convertView == null || !(convertView.getTag() instanceof ChildViewholder)) {
                convertView = LayoutInflater.from(contextRef.get()).inflate(R.layout.item_advantage_selection, parent, false);

                viewholder = new ChildViewholder();
                viewholder.advantage = (TextView) convertView.findViewById(R.id.advantage_selection_itemTextView);
                viewholder.switchImage = (ImageView) convertView.findViewById(R.id.advantage_selection_itemImageView);

                convertView.setTag(viewholder);
            } else {
                viewholder = (ChildViewholder) convertView.getTag();
            }

            // The switch is checked only for the child whose position equals the group's selected
            // position; e.g. with selected position 2, child 2 shows the checked image and every
            // other child the default one.
            int selected = ((Group<Advantage>)getGroup(groupPosition)).getSelectedPosition();
            Advantage advantage = (Advantage)getChild(groupPosition, childPosition);

            viewholder.advantage.setText(advantage.getDescription());
            viewholder.switchImage.setImageResource((childPosition == selected) ? R.drawable.img_switch_checked : R.drawable.img_switch_default);
            return convertView;
        }
    }

    public void setSelectedPosition(int groupPosition, int childPosition) {
        // Resolves the group through headers just as the read methods do, then leaves it to
        // toggleSelectedItem to change the item's selection; notifyDataSetChanged makes the list
        // redraw the switch images.
        Group<Advantage> advgroup = advantages.get(headers.get(groupPosition));

        Advantage item = advgroup.get(childPosition);
        advgroup.toggleSelectedItem(item);
        notifyDataSetChanged();
    }

    /**
     * Returns the same map the adapter reads, so callers see selections made through
     * setSelectedPosition.
     */
    public Map<String, Group<Advantage>> getItems() {
        return advantages;
    }

    private class GroupViewholder {
        public TextView header, adviseHeader;
        public ImageView iconImage;
    }

    private class ChildViewholder {
        public TextView advantage;
        public ImageView switchImage;
    }
}
