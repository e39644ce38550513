/*
 * Static helpers that drive the home, trip and check-in screens the way a user does, and read back
 * what the screens show. Each action is followed by AppHost.idle or a frames wait, so the next
 * step sees the settled screen. texts() collects the visible text of a view tree. row() uses it to
 * find list rows by their text and to build its failure message.
 */
package com.daltetra.trmedit;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;

/** What a user does on the screens of trips and check-in: the drawer, lists, dialogs; what they read. */
final class Screens {

    private Screens() {
    }

    /** Opens the drawer with the menu button, as a user does, and taps an item of it (0: none). */
    static void drawer(HomeBreakdownActivity home, int item) {
        // With item 0 the drawer is only opened, so a caller can read its entries.
        AppHost.openMenu(home);
        if (item != 0) {
            AppHost.tap(home, item);
            // Waiting for the drawer to close keeps it from covering the screen the item opens.
            closeDrawer(home);
        }
    }

    static void closeDrawer(HomeBreakdownActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        AppHost.frames(home, "the drawer to close", () -> !drawer.isDrawerVisible(Gravity.LEFT));
    }

    /**
     * No fragment under the tag means a null dialog, and getView() then throws a
     * NullPointerException.
     */
    static void inDialog(AppCompatActivity activity, String tag, int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(button).performClick();
        AppHost.idle();
    }


    /** Taps the row of a list that shows that text. */
    static void tapRow(AbsListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }


    /**
     * Only rows currently laid out are children, so a row scrolled off screen is not found.
     * Matching is by substring, so "Palma" matches both "Barcelona - Palma" and "Palma -
     * Barcelona", and the first child wins.
     */
    static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Hidden views give "", and each TextView (buttons included) gives its text plus a space. A
     * row holding "Palma" and "10:00" yields "Palma 10:00 ".
     */
    static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
