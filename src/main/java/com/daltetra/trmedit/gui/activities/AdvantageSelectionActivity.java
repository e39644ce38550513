/*
 * Lets the user pick an advantage per traveller group for a route and returns the choice to the
 * caller. onCreate passes the route and any earlier selection to AdvantageSelectionFragment. At
 * the same time it fetches the route's restricted advantages into restrictedAdvantages. The accept
 * button runs checkAdvantages, which either finishes with the fragment's selection under
 * EXTRA_SELECTED_ADVANTAGES or shows an error and stays open.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.CommonDataSupplier;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.gui.fragments.AdvantageSelectionFragment;
import com.daltetra.trmedit.gui.fragments.WebViewFragment;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that allows the user to choose the traveller groups to apply possible advantages.
 */
public class AdvantageSelectionActivity extends TrasmediterraneaActivity implements AdvantageSelectionFragment.CallbacksListener {

    public static final String EXTRA_SELECTED_ADVANTAGES = "__EXTRA_SELECTED_ADVANTAGES";
    public static final String EXTRA_ROUTE = "__EXTRA_ROUTE";
    public static final String EXTRA_ADVANTAGES = "__EXTRA_ADVANTAGES";

    private AdvantageSelectionFragment fragment;
    /**
     * Set only by a successful restriction fetch, so checkAdvantages sees whatever has arrived by
     * the time accept is pressed; an error or a pending fetch leaves it unchanged.
     */
    private List<Advantage> restrictedAdvantages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frame);

        // Setup action bar
        setActionBarTitle(R.string.action_bar_title_select_advantages);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_accept, v -> {
            // With no fragment or no selection there is nothing to check, so the screen finishes
            // as cancelled instead of returning an empty result.
            if (fragment == null || fragment.getSelectedAdvantages() == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            checkAdvantages();
        });

        // Attach fragment
        fragment = new AdvantageSelectionFragment();
        final Bundle args = new Bundle();
        final Route route = (Route) getIntent().getSerializableExtra(EXTRA_ROUTE);
        args.putSerializable("__advantage_route", route);
        final HashMap<String, Group<Advantage>> selectedAdvantages =
                (HashMap<String, Group<Advantage>>) getIntent().getSerializableExtra(EXTRA_ADVANTAGES);
        // The earlier selection is forwarded only when the caller supplied one, so on a first
        // visit the fragment gets no list key.
        if (selectedAdvantages != null)
            args.putSerializable("__advantage_list", selectedAdvantages);
        fragment.setArguments(args);
        fragment.setListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.single_frame_content, fragment,
                "__ADVANTAGE_SELECTION_ACTIVITY").commit();

        // Comm
        CommonDataSupplier.fetchAdvantageRestrictions(route, new BaseCommListener() {
            @Override
            public void onCommSuccess(Object object) {
                restrictedAdvantages = (List<Advantage>) object;
            }

            @Override
            public void onCommError(int code, String message) {
                // A code of -1 shows the generic operation message; any other code shows the text
                // that came with the failure.
                if (code == -1)
                    AdvantageSelectionActivity.this.showErrorMessage(R.string.error_generic_operation);
                else
                    AdvantageSelectionActivity.this.showErrorMessage(message);
            }
        });
    }

    @Override
    public void onGroupInfoRequested(String group) {
        final String url;
        // Only the exact strings Family and Resident map to info pages; any other group still
        // opens the dialog, with an empty URL.
        if (group.equals("Family"))
            url = UtilsSupplier.getFamilyInfoURL();
        else if (group.equals("Resident"))
            url = UtilsSupplier.getResidentInfoURL();
        else
            url = "";
        WebViewFragment.newInstanceURL(url).show(getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
    }

    private void checkAdvantages() {
        if (CollectionUtils.isEmpty(restrictedAdvantages)) {
            final Intent data = new Intent();
            // The cast to HashMap selects the Serializable putExtra overload and throws
            // ClassCastException if the fragment returns another Map type.
            data.putExtra(EXTRA_SELECTED_ADVANTAGES, (HashMap<String, Group<Advantage>>) fragment.getSelectedAdvantages());
            setResult(RESULT_OK, data);
            finish();
        } else {
            final Map<String, Group<Advantage>> advantageMap = fragment.getSelectedAdvantages();
            int count = 0;
            // Each group adds one when its chosen advantage is in the restricted list, so count
            // tallies groups, not distinct advantages.
            for (final String key : advantageMap.keySet()) {
                final Advantage advantage = advantageMap.get(key).getSelectedItem();
                if (restrictedAdvantages.contains(advantage))
                    count++;
            }

            // Acceptance is refused only when count reaches the list size: with restrictions [A,
            // B], choices A and B give 2 of 2 and show the error, while A alone gives 1 and
            // returns the result; two groups both choosing A also reach 2.
            if (count == restrictedAdvantages.size()) {
                showErrorMessage(R.string.error_advantage_filter_restriction);
            } else {
                final Intent data = new Intent();
                data.putExtra(EXTRA_SELECTED_ADVANTAGES, (HashMap<String, Group<Advantage>>) fragment.getSelectedAdvantages());
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
