package com.daltetra.trmedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.TrasmediterraneaActivity.ActionBarPosition;

import java.util.function.BooleanSupplier;

/** What a user does on the screens of trips and check-in: the drawer, lists, dialogs; what they read. */
final class Screens {

    private Screens() {
    }

    /** Opens the drawer with the menu button, as a user does, and taps an item of it (0: none). */
    static void drawer(HomeBreakdownActivity home, int item) {
        home.<View>getActionBarView(ActionBarPosition.LEFT).performClick();
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        frames(home, "the drawer", () -> drawer.isDrawerOpen(Gravity.LEFT));
        if (item != 0) {
            AppHost.tap(home, item);
            closeDrawer(home);
        }
    }

    static void closeDrawer(HomeBreakdownActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        frames(home, "the drawer to close", () -> !drawer.isDrawerVisible(Gravity.LEFT));
    }

    /** Draws the window frame by frame until the condition holds: what moves on draw (drawer, fades) moves. */
    static void frames(Activity activity, String what, BooleanSupplier condition) {
        View window = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        AppHost.idleUntil(what, () -> {
            animate(window);
            window.draw(new Canvas(frame));
            return condition.getAsBoolean();
        });
    }

    /** Runs the view animations on the clock, as the screen's frames would. */
    private static void animate(View view) {
        if (view.getAnimation() != null) view.getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            animate(((ViewGroup) view).getChildAt(i));
        }
    }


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


    static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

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
