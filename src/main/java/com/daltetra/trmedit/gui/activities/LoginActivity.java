package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.gui.fragments.LoginFragment;
import com.daltetra.trmedit.gui.fragments.RegistrationFragment;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.ArrayList;

/**
 * This activity corresponds to the initial screen. Here is possible
 * to register the user and to login.
 */
public class LoginActivity extends AppCompatActivity implements LoginFragment.CallbacksListener, RegistrationFragment
        .CallbacksListener {

    /**
     * Request code for the home breakdown activity
     */
    public static final int REQUEST_CODE_HOME_BREAK_DOWN_ACTIVITY = 100;

    // Object to hold the views of the action bar (to avoid unnecessary inflations)
    private class ActionBarViewholder {
        public CustomTextView title;
        public ImageView logo;
        public FrameLayout leftContainer;
        public FrameLayout rightContainer;
    }

    /**
     * Customized position enumerations
     */
    public static enum ActionBarPosition {
        LEFT,
        RIGHT;
    }

    private Toolbar toolbar;
    // Action bar view related variables
    private ActionBarViewholder abvHolder;
    /**
     * Read at click time by the view listeners, so replacing a handler changes what an existing
     * view does.
     */
    private ActionBarHandler leftHandler, rightHandler;
    RegistrationFragment registrationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Find the toolbar
        toolbar = findViewById(R.id.activity_toolbar);
        // Zero insets let the custom header span the full toolbar width.
        toolbar.setContentInsetsAbsolute(0, 0);

        // Set it as the action bar for this activity/window
        setSupportActionBar(toolbar);

        // Inflate the action bar to be used as the header view for the custom
        // action bar
        View actionbarView = LayoutInflater.from(this)
                .inflate(R.layout.view_action_bar, toolbar, false);
        // The view is inflated with the toolbar as parent but not attached, then added here, so it
        // gets toolbar layout params.
        toolbar.addView(actionbarView);

        // Get the views that we have to intialize
        abvHolder = new ActionBarViewholder();

        abvHolder.title = (CustomTextView) actionbarView.findViewById(R.id.action_bar_titleView);
        abvHolder.logo = (ImageView) actionbarView.findViewById(R.id.action_bar_logoView);
        abvHolder.leftContainer = (FrameLayout) actionbarView.findViewById(R.id.action_bar_leftContainer);
        abvHolder.rightContainer = (FrameLayout) actionbarView.findViewById(R.id.action_bar_rightContainer);

        // Add fragment
        if (savedInstanceState == null) {
            LoginFragment loginFragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.single_frame_content, loginFragment, "LoginFragment")
                    .commit();
        } else if (getCurrentFragment().equals("RegistrationFragment")) {
            // The restored registration screen needs its toolbar set up again.
            registrationFragment = (RegistrationFragment) getSupportFragmentManager()
                    .findFragmentByTag("RegistrationFragment");
            toolbar.setVisibility(View.VISIBLE);
            setActionBarTitle(getResources().getString(R.string.registration_titlebar));
            setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back,
                    v -> backToLogin());
            setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_save, v -> saveRegistration());
        }

    }

    ////////////////////////////////////////////////////////////////////////////
    // Action bar custom utilities
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Handler interface for action bar views.
     */
    public static interface ActionBarHandler {
        public void handleClick(View v);
    }

    /**
     * Sets the value for the action bar title. Shows the title and hides the logo.
     *
     * @param title Text for the title. If the String is empty, a logo is shown instead.
     */
    public void setActionBarTitle(String title) {
        // An empty title shows the logo and leaves the previous title text as it was.
        boolean logo = StringUtils.isEmpty(title);
        abvHolder.logo.setVisibility(logo ? View.VISIBLE : View.GONE);
        abvHolder.title.setVisibility(logo ? View.GONE : View.VISIBLE);
        if (!logo) {
            abvHolder.title.setText(title);
        }
    }

    public String getActionBarTitle() {
        return abvHolder.title.getText().toString();
    }


    /**
     * Show the action bar logo and hide the action bar title
     */
    public void showActionBarLogo() {
        // Relies on null counting as empty in setActionBarTitle, which then shows the logo.
        setActionBarTitle(null);
    }

    /**
     * Adds a view to the action bar in the specified position.
     *
     * @param pos         Position where the view will be located.
     * @param layout      View resid
     * @param handlerView Handlerview for handling view clicks.
     */
    public void setActionBarView(ActionBarPosition pos, int layout,
                                 ActionBarHandler handlerView) {
        // Inflate view and call the other method
        setActionBarView(pos,
                getLayoutInflater().inflate(layout, null),
                handlerView);
    }

    /**
     * Adds a view to the action bar in the specified position.
     *
     * @param pos         Position where the view will be located.
     * @param v           View to be placed.
     * @param handlerView Handlerview for handling view clicks.
     */
    public void setActionBarView(ActionBarPosition pos, View v,
                                 ActionBarHandler handlerView) {
        // Each side holds at most one view because its container is emptied first. A null view
        // only empties the side and keeps the previous handler.
        switch (pos) {
            case LEFT:
                abvHolder.leftContainer.removeAllViews();
                if (v == null) {
                    return;
                }

                // Set the handler, which will execute if the user presses the
                // view
                v.setOnClickListener(view -> {
                    // The handler is looked up on each click, so it can be assigned after the
                    // listener below.
                    if (leftHandler != null) {
                        leftHandler.handleClick(view);
                    }
                });

                abvHolder.leftContainer.addView(v);
                leftHandler = handlerView;
                break;

            case RIGHT:
                abvHolder.rightContainer.removeAllViews();
                if (v == null) {
                    return;
                }

                // Set the handler, which will execute if the user presses the
                // view
                v.setOnClickListener(view -> {
                    if (rightHandler != null) {
                        rightHandler.handleClick(view);
                    }
                });

                abvHolder.rightContainer.addView(v);
                rightHandler = handlerView;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Registration is the only entry put on the back stack under this name. Back then returns
        // to login instead of leaving.
        if (getCurrentFragment().equals("RegistrationFragment")) {
            backToLogin();
        } else {
            // Cleared only when back leaves the login screen itself.
            Settings.appIsRunning = false;
            super.onBackPressed();
        }
    }

    private String getCurrentFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // With an empty back stack the index is -1, which throws. The catch turns that into
            // "", so the equals check in onBackPressed still works.
            return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void backToLogin() {
        // The pop runs synchronously, so login is restored before the toolbar is hidden and the
        // title reset.
        getSupportFragmentManager().popBackStackImmediate();
        toolbar.setVisibility(View.GONE);
        setActionBarTitle(null);
        registrationFragment = null;
    }

    private void saveRegistration() {
        registrationFragment.saveData();
    }

    private void goHome() {

        // The flag is set before home opens. This activity is not finished here.
        Settings.setRegisterBoolean("_reg_loaded_db", true);
        startActivity(new Intent(this, HomeBreakdownActivity.class));
    }


    @Override
    public void onRegister() {
        // The back stack name must equal the string checked in onBackPressed.
        registrationFragment = new RegistrationFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.single_frame_content, registrationFragment, "RegistrationFragment")
                .addToBackStack("RegistrationFragment")
                .commit();

        getSupportFragmentManager().beginTransaction().commit();
        // The toolbar is visible only while registering. backToLogin hides it again.
        toolbar.setVisibility(View.VISIBLE);
        setActionBarTitle(getResources().getString(R.string.registration_titlebar));
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back,
                v -> backToLogin());
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_save, v -> saveRegistration());

    }

    @Override
    public void onLogin() {
        goHome();
    }

    @Override
    public void onContinueWithoutLogin() {
        // Continuing as a guest drops any stored token before going home.
        Session.removeToken();
        goHome();
    }

    @Override
    public void onShowMessage(String message) {
        AlertError.showErrorMessage(this, message, false);
    }


    @Override
    public void onRegistrationOK() {
        goHome();
    }

    @Override
    public void onRegisterFail(ArrayList<String> message) {
        // Each message is followed by a newline, the last one too: ["a","b"] gives "a\nb\n". An
        // empty list gives "".
        String messageError = "";
        for (String messageItem : message) {
            messageError = messageError.concat(messageItem).concat("\n");
        }
        AlertError.showErrorMessage(this, messageError, false);
    }

    @Override
    public void onLinkURLClicked(String url) {
        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        intent.putExtra("__EXTRA_URL", url);
        intent.putExtra("__EXTRA_TITLE", "");
        startActivity(intent);
    }
}
