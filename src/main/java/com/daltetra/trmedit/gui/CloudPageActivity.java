/*
 * Displays a Marketing Cloud page in a WebView and records a page view for it through the SDK. The
 * URL comes from the "_x" string extra when the launching intent carries one, and otherwise from a
 * notification message extracted from that intent. The back button in the action bar ends the
 * screen with a canceled result.
 */
package com.daltetra.trmedit.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.activities.TrasmediterraneaActivity;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

public class CloudPageActivity extends TrasmediterraneaActivity {

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // --- Get references to the UI components
        setContentView(R.layout.cloudpage_detail_activity);
        // --- Basic elements
        setActionBarTitle(getString(R.string.action_cloudpage_inbox));
        setActionBarView(TrasmediterraneaActivity.ActionBarPosition.LEFT, R.layout.action_bar_back,
                new TrasmediterraneaActivity.ActionBarHandler() {
                    public void handleClick(View view) {
                        // The caller sees RESULT_CANCELED for a back press because this is the
                        // only place a result is set.
                        setResult(RESULT_CANCELED);
                        CloudPageActivity.this.finish();
                    }
                });

        // A non-null "_x" extra takes priority, and the intent is then not read as a notification
        // at all.
        if(getIntent().getStringExtra("_x") == null) {
            NotificationMessage message = NotificationManager.extractMessage(getIntent());

            // If the intent holds no notification message, the WebView is never found or loaded,
            // webView stays null and the layout shows no page.
            if (message != null) {
                final String uri = message.url();
                webView = (WebView) findViewById(R.id.webview_cloudpage);
                // File access is turned off before any URL is loaded into the view.
                webView.getSettings().setAllowFileAccess(false);
                webView.loadUrl(uri);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.getSettings().setJavaScriptEnabled(true);

                // The page view is reported only once the SDK is ready, so it may arrive after the
                // page has started loading.
                MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                    @Override
                    public void ready(@NonNull MarketingCloudSdk sdk) {

                        sdk.getAnalyticsManager()
                                .trackPageView(uri, "Cloud Page displayed", null, null);
                    }
                });
            }
        }
        else{

            webView = (WebView) findViewById(R.id.webview_cloudpage);
            webView.getSettings().setAllowFileAccess(false);
            // Extras cannot be null here, because getStringExtra("_x") has just returned a
            // non-null value.
            webView.loadUrl(getIntent().getExtras().getString("_x"));
            webView.getSettings().setJavaScriptEnabled(true);

            MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                @Override
                public void ready(@NonNull MarketingCloudSdk sdk) {

                    sdk.getAnalyticsManager()
                            .trackPageView(getIntent().getStringExtra("_x"), "Cloud Page displayed", null, null);
                }
            });
        }
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
    }
}
