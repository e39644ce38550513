/*
 * Shows boarding-card content in the inherited web view screen, with a back button that finishes
 * as cancelled and an empty right action-bar slot.
 */
package com.daltetra.trmedit.gui.activities;

import android.os.Bundle;

import com.daltetra.trmedit.R;

public class BookingPDFWebViewActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Setup action bar
        setActionBarTitle(R.string.action_bar_title_boarding_cards);
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        setActionBarView(ActionBarPosition.RIGHT, null, null);

    }
}
