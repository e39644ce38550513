/*
 * Shows one ship passed in EXTRA_SHIP. The activity sets the title and a back button, and
 * ShipDetailsFragment renders the ship it receives under "__selected_ship".
 */
package com.daltetra.trmedit.gui.activities;

import android.os.Bundle;
import android.view.View;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.gui.fragments.ShipDetailsFragment;

public class ShipDetailsActivity extends TrasmediterraneaActivity {

    public static final String EXTRA_SHIP = "__EXTRA_SHIP";

    private Ship ship;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ship = (Ship)getIntent().getSerializableExtra(EXTRA_SHIP);
        setContentView(R.layout.activity_single_frame);
        // Without the extra the title stays unset, but the fragment is still created and gets a
        // null ship.
        if (ship != null) {
            setActionBarTitle(ship.getName());
        }
        // This back handler only finishes.
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, new ActionBarHandler() {
            @Override
            public void handleClick(View view) {
                finish();
            }
        });

        ShipDetailsFragment fragment = new ShipDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("__selected_ship", ship);
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.single_frame_content, fragment, "ShipDetailsFragment").commit();
    }
}
