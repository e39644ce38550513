/*
 * Shows supplements in an expandable list whose groups cannot be collapsed, with a header and top
 * and bottom text views above and below it. An adapter supplied through setSupplements fills the
 * list, and the view registers itself as that adapter's amount listener. Child clicks and amount
 * changes are both routed by group name to a listener registered for that group. setSupplements
 * empties the listener map, so group listeners must be registered after each adapter is set.
 */
package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Supplement;
import com.daltetra.trmedit.gui.adapters.SupplementSelectionAdapter;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class SupplementSelectionView extends LinearLayout implements SupplementSelectionAdapter.AmountChangedListener {

    private ExpandableListView listView;
    private SupplementSelectionAdapter adapter;
    private TextView topTextView;
    private TextView bottomTextView;
    private LinearLayout headerView;

    /**
     * Keyed by the group name the adapter reports; a group with no entry receives no callbacks.
     */
    private Map<String, SupplementGroupListener> listeners;

    public SupplementSelectionView(Context context) {
        super(context);
        listeners = new HashMap<String, SupplementGroupListener>();
        setupComponent(null);
    }

    public SupplementSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listeners = new HashMap<String, SupplementGroupListener>();
        setupComponent(attrs);
    }

    public SupplementSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listeners = new HashMap<String, SupplementGroupListener>();
        setupComponent(attrs);
    }

    private void setupComponent(AttributeSet attrs) {
        this.setOrientation(VERTICAL);
        // Attaching to this layout makes the inflated views its children, which lets the
        // findViewById calls below locate them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_supplements_selection, this, true);

        headerView = (LinearLayout) findViewById(R.id.supplement_selection_header);
        listView = (ExpandableListView) findViewById(R.id.supplement_selection_listView);
        topTextView = (TextView) findViewById(R.id.supplement_selection_topTextView);
        bottomTextView = (TextView) findViewById(R.id.supplement_selection_bottomTextView);

        // Groups are kept always expanded
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Re-expanding at once undoes any collapse, so every group's children stay
                // reachable.
                listView.expandGroup(groupPosition);
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The position is turned into a name because listeners are stored by name, not by
                // index.
                String group = adapter.getGroupName(groupPosition);

                // A null or empty group name drops the click silently.
                if (!StringUtils.isEmpty(group)) {
                    SupplementGroupListener listener = listeners.get(group);

                    if (listener != null) {
                        // The group is cast to Group and its child at childPosition to Supplement,
                        // so the adapter must hold exactly those types.
                        listener.onSupplementSelected((Supplement) ((Group) adapter.getGroup(groupPosition)).get(childPosition));
                    }
                }
                // Returning true marks the click as handled even when no listener ran.
                return true;
            }
        });
    }

    public TextView getTopTextView() {
        return topTextView;
    }

    public TextView getBottomTextView() {
        return bottomTextView;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setSupplements(SupplementSelectionAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            // The adapter reports amount edits back through onAmountChanged below.
            this.adapter.setListener(this);
        }

        listView.setAdapter(adapter);
        if (adapter != null) {
            // Every group is expanded once here, because the collapse guard only keeps open groups
            // that are already open.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
        // Listeners belong to the previous adapter's groups, so they are discarded and must be
        // re-registered after this call.
        listeners.clear();
    }

    public void setSupplementViewListener(String group, SupplementGroupListener supplementSelectionViewListener) {
        // Registering a second listener for the same group replaces the first.
        listeners.put(group, supplementSelectionViewListener);
    }

    public SupplementSelectionAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onAmountChanged(Supplement item, int amount) {
        // The group is found from the item itself, since no list position comes with this
        // callback.
        String group = adapter.getGroupName(item);
        if (!StringUtils.isEmpty(group)) {
            SupplementGroupListener listener = listeners.get(group);

            if (listener != null) {
                listener.onSupplementAmountChanged(item, amount);
            }
        }
    }

    /**
     * One implementation is registered per group name and receives both clicks and amount changes
     * for that group.
     */
    public static interface SupplementGroupListener {
        public void onSupplementSelected(Supplement supplement);

        public void onSupplementAmountChanged(Supplement item, int amount);
    }
}
