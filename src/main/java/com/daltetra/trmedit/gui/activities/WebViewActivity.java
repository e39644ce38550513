/*
 * Shows a web page or inline HTML in a WebViewFragment, under an action bar with a back button,
 * taking the title, URL or HTML from intent extras. Subclasses can change what the fragment
 * receives by overriding getArguments, and can reach the fragment through getWebFragment. The
 * fragment's load and error callbacks are only logged.
 */
package com.daltetra.trmedit.gui.activities;

import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.fragments.WebViewFragment;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

public class WebViewActivity extends TrasmediterraneaActivity implements WebViewFragment.CallbacksListener {

    public static final String EXTRA_HTML_CONTENTS = "__EXTRA_HTML_CONTENTS";
    public static final String EXTRA_URL = "__EXTRA_URL";
    public static final String EXTRA_TITLE = "__EXTRA_TITLE";

    private WebViewFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frame);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // With no title, the logo is shown instead.
        if (StringUtils.isEmpty(title)) showActionBarLogo();
        else setActionBarTitle(title);

        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> finish());

        fragment = new WebViewFragment();
        // The arguments come from getArguments, which subclasses can override.
        fragment.setArguments(getArguments());
        fragment.setListener(this);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.single_frame_content, fragment, "__WEB_VIEW_ACTIVITY")
                .commit();
    }

    protected Bundle getArguments() {
        Bundle bundle = new Bundle();

        String url = getIntent().getStringExtra(EXTRA_URL);

        // A URL takes precedence over HTML. HTML is passed only when the URL extra is empty, and
        // then it is null if that extra is also missing.
        if (StringUtils.isEmpty(url)) {
            bundle.putSerializable("__args_html_contents", getIntent().getStringExtra(EXTRA_HTML_CONTENTS));
        } else {
            bundle.putSerializable("__args_url", url);
        }

        return bundle;
    }

    @Override
    public void onURLLoad(String url) {
        Settings.logDebug(url);
    }

    @Override
    public void onURLError(String url, int errorCode, String description) {
        // The error code and description are joined with no separator, for example code -2 with
        // "lookup failed" logs "onUrlError -2lookup failed".
        Settings.logDebug("onUrlError ".concat(String.valueOf(errorCode)).concat(description));
    }

    protected WebViewFragment getWebFragment() {
        return fragment;
    }
}
