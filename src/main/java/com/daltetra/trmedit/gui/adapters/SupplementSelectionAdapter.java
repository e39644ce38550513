/*
 * Feeds an expandable list with supplement categories as groups and their supplements as children,
 * taken from a map keyed by category name. The constructor fixes the group order once in a name
 * list, and every count, group and child lookup goes through that list into the map. Each child
 * row shows its price as the difference from the first supplement of its group and highlights the
 * group's selected position. It also reports amount changes to the registered
 * AmountChangedListener, while setSupplementSelected changes the selection in the shared map and
 * redraws.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Supplement;
import com.daltetra.trmedit.gui.components.AmountInputView;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SupplementSelectionAdapter extends BaseExpandableListAdapter {

    /**
     * Holds the views of one supplement row; getChildView builds a fresh one on every call and
     * stores it as the row's tag.
     */
    protected static class ChildViewholder {
        public ImageView icon;
        public TextView title;
        public TextView description;
        public TextView price;
        public LinearLayout amountContainer;
        public TextView subtitle;
        public AmountInputView amount;
    }

    protected static class GroupViewholder {
        public TextView title;
    }
    /**
     * Receives the supplement of a row and its new amount whenever that row's amount input
     * changes.
     */
    public interface AmountChangedListener {
        public void onAmountChanged(Supplement item, int amount);
    }

    /**
     * The context is held weakly so the adapter does not keep it alive; inflation and string
     * lookups read it through get().
     */
    protected WeakReference<Context> contextRef;
    /**
     * Maps each category name to its group of supplements; getSupplements returns this same map
     * and setSupplementSelected changes it in place.
     */
    protected Map<String, Group<Supplement>> supplements;
    /**
     * Display order of the category names, built once in the constructor; group positions index
     * into this list.
     */
    protected List<String> groups;
    protected NumberFormat priceFormat;
    protected AmountChangedListener listener = null;

    public SupplementSelectionAdapter(Context context, Map<String, Group<Supplement>> supplements) {
        this.contextRef = new WeakReference<>(context);
        this.supplements = supplements;
        // Prices are formatted as euro currency with Spanish conventions whatever the device
        // locale, e.g. 15 shows as "15,00 €".
        this.priceFormat = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));
        this.groups = new ArrayList<>();
        // The accommodation category is always shown first
        for (String category: supplements.keySet()) {
            if (category.equals("ACCOMMODATION")) {
                // Inserting at index 0 moves the accommodation category ahead of those already
                // added, and the rest keep the map's iteration order, e.g. keys A, ACCOMMODATION,
                // B give ACCOMMODATION, A, B.
                groups.add(0, category);
            } else {
                groups.add(category);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts go through the ordered names, so a position maps to the same category here as in
        // getGroupView.
        return supplements.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the Group object itself, not its name; getGroupName gives the name.
        return supplements.get(groups.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return supplements.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Recycle view
        GroupViewholder groupViewholder;
        // With no recycled header, inflate one and keep its title view in the tag, so later calls
        // skip findViewById.
        if (null == convertView) {
            convertView = LayoutInflater.from(contextRef.get()).inflate(R.layout.header_supplement_category, parent, false);
            groupViewholder = new GroupViewholder();
            groupViewholder.title = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(groupViewholder);
        } else {
            groupViewholder = (GroupViewholder) convertView.getTag();
        }

        // Modify view
        String title = groups.get(groupPosition);
        // Only the accommodation key is replaced by a localized title; other category names are
        // shown as stored.
        if (title.equals("ACCOMMODATION")) {
            title = contextRef.get().getString(R.string.ancillary_selection_accommodation_title);
        }
        groupViewholder.title.setText(title);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Create view
        LayoutInflater inflater = LayoutInflater.from(contextRef.get());
        // A new row is inflated on every call and convertView is not reused, so each row gets its
        // own listener bound to its own positions.
        View element = inflater.inflate(R.layout.item_supplement_selection, parent, false);
        ChildViewholder viewholder = new ChildViewholder();
        viewholder.icon = (ImageView) element.findViewById(R.id.supplement_selection_item_icon);
        viewholder.title = (TextView) element.findViewById(R.id.supplement_selection_item_title);
        viewholder.description = (TextView) element.findViewById(R.id.supplement_selection_item_subtitle);
        viewholder.price = (TextView) element.findViewById(R.id.supplement_selection_item_price);
        viewholder.amountContainer = (LinearLayout) element.findViewById(R.id.supplement_selection_item_countContainer);
        viewholder.subtitle = (TextView) element.findViewById(R.id.supplement_selection_item_countSubtitle);
        viewholder.amount = (AmountInputView) element.findViewById(R.id.supplement_selection_item_countInputView);
        viewholder.amount.setOnAmountInputListener(new AmountInputView.OnAmountInputListener() {
            @Override
            public void onExpanding(AmountInputView source) {
            }

            @Override
            public void onExpanded(AmountInputView source) {
            }

            @Override
            public void onCollapsing(AmountInputView source) {
            }

            @Override
            public void onCollapsed(AmountInputView source) {
            }

            // The supplement is looked up again by the captured positions when the value changes.
            // Only newValue is forwarded, and nothing happens when no listener is set.
            @Override
            public void onValueChanged(AmountInputView source, int oldValue, int newValue) {
                if(listener != null){
                    listener.onAmountChanged((Supplement)getChild(groupPosition, childPosition), newValue);
                }
            }
        });
        element.setTag(viewholder);

        // Modify view
        // Price is shown relative to the first supplement of the group
        Supplement supplement = (Supplement) getChild(groupPosition, childPosition);
        // Prices are relative to the first child: with a first price of 20 and this one at 35, the
        // row shows "+ " followed by 15 formatted, and the first child itself shows 0.
        float supplementPrice = ((Supplement) getChild(groupPosition, 0)).getSupplementValue().getPrice();
        float priceDifference = supplement.getSupplementValue().getPrice() - supplementPrice;
        // Outside group position 0, a row that costs no more than the first is labelled as no
        // supplement; in group 0 (accommodation when present) the supplement's own title is used.
        if (groupPosition != 0 && !(priceDifference > 0)) {
            viewholder.title.setText(contextRef.get().getString(R.string.supplement_selection_no_supplement));
        } else {
            viewholder.title.setText(supplement.getSupplementTitle());
        }
        // The description line is removed from the layout when the subtitle is empty.
        viewholder.description.setVisibility(StringUtils.isEmpty(supplement.getSupplementSubtitle())? View.GONE : View.VISIBLE);
        viewholder.description.setText(supplement.getSupplementSubtitle());
        viewholder.price.setText("+ " + priceFormat.format(priceDifference));

        // Populate icon
        int icon = R.drawable.img_no_supplement_default;
        // Group 0 shows the supplement's icon, or the default when its icon is 0. Other groups set
        // only the default for icon 0 and otherwise keep the layout's own image.
        if (groupPosition == 0) {
            icon = (supplement.getSupplementIcon() != 0) ? supplement.getSupplementIcon() : icon;
            viewholder.icon.setImageResource(icon);
        } else if (supplement.getSupplementIcon() == 0) {
            viewholder.icon.setImageResource(R.drawable.img_no_supplement_default);
        }

        // The row matching the group's selected position gets the highlight colour; every other
        // row gets a transparent background.
        element.setBackgroundResource((childPosition == ((Group) getGroup(groupPosition)).getSelectedPosition()) ? R.color.color_f1f1f1 : android.R.color.transparent);

        return element;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * An unknown category changes nothing, yet the list is still redrawn so the highlighted rows
     * follow the stored selection.
     */
    public void setSupplementSelected(String category, Supplement item){
        if(this.supplements.containsKey(category)){
            this.supplements.get(category).setSelectedItem(item);
        }

        this.notifyDataSetChanged();
    }

    public String getGroupName(Supplement item){
        if(null == this.groups){
            return null;
        }

        // Groups are searched in display order and the first whose group contains the item wins;
        // null is returned when none does.
        for(String group : groups){
            if(this.supplements.get(group).indexOf(item) != -1){
                return group;
            }
        }

        return null;
    }

    public String getGroupName(int position){
        if(null == this.groups){
            return null;
        }

        // A position outside the list gives null instead of an exception.
        return CollectionUtils.isInBounds(position, this.groups) ? this.groups.get(position) : null;
    }

    public void setListener(AmountChangedListener listener){
        this.listener = listener;
    }

    /**
     * Returns the map held by the adapter, not a copy; the group order stays as built in the
     * constructor.
     */
    public Map<String, Group<Supplement>> getSupplements(){
        return this.supplements;
    }
}
