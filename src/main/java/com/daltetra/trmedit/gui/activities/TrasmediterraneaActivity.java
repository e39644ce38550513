/*
 * Base activity for the app's screens. It reads the Booking passed under EXTRA_BOOKING in
 * onCreate, sets slide animations when starting activities and when finishing, and builds a custom
 * action bar in setContentView. That bar shows either a title or a logo, plus one optional view on
 * each side; a click on a side view hides the keyboard and goes to that side's handler. Subclasses
 * must call setContentView with a layout holding activity_toolbar before using any title or
 * side-view method, because those methods use the holder created there. The class also shows error
 * dialogs and looks up the top back-stack fragment.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.gui.fragments.BookingSummaryFavoriteRouteFragment;
import com.daltetra.trmedit.gui.fragments.ErrorDialogFragment;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.List;

public class TrasmediterraneaActivity extends AppCompatActivity {

    /**
     * These are intent extra keys shared by subclasses. The value of EXTRA_ORDER_TO_BUY differs
     * from its name, so senders and readers must use the constant rather than a literal.
     */
    public static final String EXTRA_BOOKING = "__extra_booking";
    public static final String EXTRA_BUY_TYPE = "__extra_buy_type";
    public static final String EXTRA_ORDER_TO_BUY = "__extra_favorite_route";
    public static final String EXTRA_BOOKING_SEARCH = "__extra_booking_search";
    public static final String EXTRA_CLEAN_HOME = "__extra_clean_home";

    /**
     * Click callback for an action bar side view; it receives the clicked view.
     */
    public interface ActionBarHandler {
        void handleClick(View view);
    }

    public enum ActionBarPosition {LEFT, RIGHT}

    private Toolbar toolbar;
    /**
     * Each side's current handler. The click listeners read these fields at click time, so
     * replacing a handler takes effect on the view already attached.
     */
    private ActionBarHandler leftHandler, rightHandler;
    private ActionBarViewholder abvHolder;
    /**
     * Read from the intent in onCreate, and null when the extra is absent; subclasses read and
     * change it in place.
     */
    protected Booking booking;
    protected List<Order> orderListFavoriteRoute;
    protected BookingSummaryFavoriteRouteFragment.BuyType buyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A shared static flag, set each time any of these activities is created.
        Settings.appIsRunning = true;
        booking = (Booking) getIntent().getSerializableExtra(EXTRA_BOOKING);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * Works like startActivity, but with caller-given enter and exit animation resources instead
     * of the default slide.
     */
    public void startActivity(Intent intent, int in, int out) {
        super.startActivity(intent);
        overridePendingTransition(in, out);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public void finish() {
        super.finish();
        // A reverse slide, so closing a screen animates opposite to opening one.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        //Load action bar
        toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        // The insets are zeroed so the inflated bar can span the whole toolbar width.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        // Inflated with the toolbar as parent for layout params but not attached, then added
        // explicitly below.
        View contentView = LayoutInflater.from(this).inflate(R.layout.view_action_bar, toolbar, false);

        toolbar.addView(contentView);

        abvHolder = new ActionBarViewholder();
        abvHolder.title = (CustomTextView) contentView.findViewById(R.id.action_bar_titleView);
        abvHolder.logo = (ImageView) contentView.findViewById(R.id.action_bar_logoView);
        abvHolder.leftContainer = (FrameLayout) contentView.findViewById(R.id.action_bar_leftContainer);
        abvHolder.rightContainer = (FrameLayout) contentView.findViewById(R.id.action_bar_rightContainer);

        // Starts in a known state: logo shown, title hidden and both side containers empty.
        showActionBarLogo();
        setActionBarView(ActionBarPosition.LEFT, null, null);
        setActionBarView(ActionBarPosition.RIGHT, null, null);
    }

    public void setActionBarTitle(int stringId) {
        setActionBarTitle(getString(stringId));
    }

    public void setActionBarTitle(String title) {
        // Title and logo exclude each other: a title that StringUtils.isEmpty accepts shows the
        // logo instead, which showActionBarLogo relies on by passing null. The hidden title view
        // keeps its old text, so getActionBarTitle still returns it.
        boolean hasTitle = !StringUtils.isEmpty(title);
        abvHolder.logo.setVisibility(hasTitle ? View.GONE : View.VISIBLE);
        abvHolder.title.setVisibility(hasTitle ? View.VISIBLE : View.GONE);

        if (hasTitle) {
            abvHolder.title.setText(title);
        }
    }

    public String getActionBarTitle() {
        return abvHolder.title.getText().toString();
    }

    public void showActionBarLogo() {
        setActionBarTitle(null);
    }

    public void setActionBarView(ActionBarPosition position, int layoutWithButton, ActionBarHandler handler) {
        // The keyboard is hidden whenever a side view is swapped. The layout is then inflated with
        // no parent and handed to the View overload.
        hideKeyboard();
        View view = getLayoutInflater().inflate(layoutWithButton, null);
        setActionBarView(position, view, handler);
    }

    public void setActionBarView(ActionBarPosition position, View layoutViewWithButton, ActionBarHandler handler) {
        switch (position) {
            case LEFT:
                // The side is cleared first, so a null view just empties it. The old handler field
                // stays set but has no view left to be clicked.
                abvHolder.leftContainer.removeAllViews();
                if (layoutViewWithButton == null) return;

                // The listener goes on the whole inflated view; a click does nothing while the
                // handler is null.
                layoutViewWithButton.setOnClickListener(v -> {
                    if (leftHandler != null) {
                        hideKeyboard();
                        leftHandler.handleClick(v);
                    }
                });

                abvHolder.leftContainer.addView(layoutViewWithButton);
                leftHandler = handler;
                break;

            case RIGHT:
                abvHolder.rightContainer.removeAllViews();
                if (layoutViewWithButton == null) return;

                layoutViewWithButton.setOnClickListener(v -> {
                    if (rightHandler != null) {
                        hideKeyboard();
                        rightHandler.handleClick(v);
                    }
                });

                abvHolder.rightContainer.addView(layoutViewWithButton);
                rightHandler = handler;
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getActionBarView(ActionBarPosition position) {
        // Returns the first child of the chosen side's container, or null when that container is
        // empty. Because of the unchecked cast, a wrong T fails with ClassCastException at the
        // caller's assignment.
        FrameLayout container = position == ActionBarPosition.LEFT ? abvHolder.leftContainer : abvHolder.rightContainer;
        return (T) (container.getChildCount() == 0 ? null : container.getChildAt(0));
    }

    public void showErrorMessage(int stringId) {
        showErrorMessage(getString(stringId));
    }

    public void showErrorMessage(String errorMessage) {
        // An empty message falls back to the generic operation error text.
        if (StringUtils.isEmpty(errorMessage)) {
            errorMessage = getString(R.string.error_generic_operation);
        }

        ErrorDialogFragment message = ErrorDialogFragment.newInstance(errorMessage);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(message, "ErrorDialogFragment");
        // commitAllowingStateLoss lets the dialog be added even after the activity state was
        // saved, where commit would throw; in that case the dialog may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    public String getCurrentFragmentTag() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            // With an empty back stack the index is -1 and the lookup throws, and the catch turns
            // that into an empty tag.
            FragmentManager.BackStackEntry last = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
            return last.getName();
        } catch (Exception e) {
            return "";
        }
    }

    public Fragment getCurrentFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentManager.BackStackEntry last = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);

            // The back-stack entry's name is used as the fragment tag, so this only finds
            // fragments added to the back stack under the same name as their tag.
            return fragmentManager.findFragmentByTag(last.getName());
        } catch (Exception e) {
            if (Settings.isDebugMode())
                e.printStackTrace();

            return null;
        }
    }

    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when nothing has focus; the exception that follows, like any
            // other here, is swallowed.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * The views of the inflated action bar, filled in setContentView.
     */
    private class ActionBarViewholder {
        public FrameLayout leftContainer;
        public FrameLayout rightContainer;
        public CustomTextView title;
        public ImageView logo;
    }
}
