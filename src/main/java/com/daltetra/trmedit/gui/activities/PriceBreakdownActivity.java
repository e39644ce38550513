/*
 * Shows the price breakdown of the booking held by the base activity inside one fragment. onCreate
 * installs PriceBreakdownFragment and a back button, and onResume feeds it the booking, so the
 * figures are redrawn on every return to the foreground.
 */
package com.daltetra.trmedit.gui.activities;

import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.fragments.PriceBreakdownFragment;

public class PriceBreakdownActivity extends TrasmediterraneaActivity {

    /**
     * Kept so that onResume refreshes the same instance that onCreate attached.
     */
    private PriceBreakdownFragment priceFragment;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frame);
        setActionBarTitle(R.string.action_bar_title_breakdown);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> finish());

        priceFragment = new PriceBreakdownFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.single_frame_content, priceFragment, "PriceBreakdownFragment").commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        priceFragment.updateContents(booking);
    }
}
