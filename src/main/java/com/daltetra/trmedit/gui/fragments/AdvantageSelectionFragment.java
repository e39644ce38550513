/*
 * Shows a list of advantage groups that always stays expanded. The list is read from a serialized
 * map in the fragment arguments, and the user picks one child per group through
 * AdvantageSelectionAdapter. The arguments bundle must hold ARGS_ADVANTAGE_LIST before the view is
 * created, because onCreateView reads it without a null check. When a group asks for info, the
 * adapter passes the group key to the CallbacksListener set through setListener.
 * getSelectedAdvantages then returns the adapter's items as the current selection.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.gui.adapters.AdvantageSelectionAdapter;

import java.util.HashMap;
import java.util.Map;

public class AdvantageSelectionFragment extends Fragment {

    public static final String TAG = "__ADVANTAGE_SELECTION_ACTIVITY";

    private ExpandableListView list;
    private AdvantageSelectionAdapter adapter;
    /**
     * Holds the map exactly as deserialized from the arguments. The unchecked cast assumes the
     * stored value is a HashMap.
     */
    private HashMap<String, Group<Advantage>> advantageList;
    private AdvantageSelectionFragment.CallbacksListener listener;

    public static final String ARGS_ADVANTAGE_LIST = "__advantage_list";
    public static final String ARGS_ADVANTAGE_ROUTE = "__advantage_route";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advantage_selection, container, false);

        list = (ExpandableListView) view.findViewById(R.id.advantage_selection_list);
        // A child tap only records the group and child position in the adapter. Returning true
        // marks the click as handled.
        list.setOnChildClickListener((android.widget.ExpandableListView parent, View v, int groupPosition, int childPosition, long id) -> {
            adapter.setSelectedPosition(groupPosition, childPosition);
            return true;
        });
        // Groups are kept permanently expanded
        list.setOnGroupCollapseListener(groupPosition -> list.expandGroup(groupPosition));

        advantageList = (HashMap<String, Group<Advantage>>) getArguments().getSerializable(ARGS_ADVANTAGE_LIST);
        // When the map is missing or empty, no adapter is created, so getSelectedAdvantages keeps
        // returning null.
        if(advantageList != null && advantageList.size() > 0) {
            populateList(advantageList);
        }

        return view;
    }

    private void populateList(Map<String, Group<Advantage>> advantagesList) {
        // The listener is checked when an info request arrives, not when the adapter is built, so
        // setListener may be called after the view exists.
        adapter = new AdvantageSelectionAdapter(getActivity(), true, advantagesList, key -> {
            if(listener != null) {
                listener.onGroupInfoRequested(key);
            }
        });
        list.setAdapter(adapter);

        // The group count is only known once the adapter is set, so the groups are expanded here
        // rather than in onCreateView.
        for (int i=0; i < adapter.getGroupCount(); i++)
            list.expandGroup(i);
    }

    public CallbacksListener getListener() {
        return listener;
    }

    public void setListener(CallbacksListener listener) {
        this.listener = listener;
    }

    /**
     * Returns whatever the adapter holds as its items, or null if populateList never ran.
     */
    public Map<String, Group<Advantage>> getSelectedAdvantages(){
        if (adapter != null){
            return adapter.getItems();
        }
        return null;
    }

    public interface CallbacksListener {
        void onGroupInfoRequested(String key);
    }

}
