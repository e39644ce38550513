package com.daltetra.trmedit.gui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.daltetra.trmedit.R;

/**
 * This class represents an activity that shows the web page of
 * insurance conditions.
 */
public class InsuranceConditionsActivity extends WebViewActivity {

    /**
     * The caller learns the user's choice only from the result code: RESULT_OK accepts the
     * insurance and RESULT_CANCELED declines it. No data is returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.booking_summary_insurance);

        // Action bar: left button allows canceling the insurance
        setActionBarView(TrasmediterraneaActivity.ActionBarPosition.LEFT, R.layout.action_bar_back, v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        // Action bar: right button allows accepting the insurance
        setActionBarView(TrasmediterraneaActivity.ActionBarPosition.RIGHT, R.layout.action_bar_accept, v -> {
            setResult(Activity.RESULT_OK);
            finish();
        });
    }
}
