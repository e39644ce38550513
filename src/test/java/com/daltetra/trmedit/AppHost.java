package com.daltetra.trmedit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.RequestQueue;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.LoginActivity;
import com.daltetra.trmedit.gui.activities.SplashActivity;
import com.daltetra.trmedit.utils.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * The host side of a run: starts the backend stand-in, launches activities the way Android would
 * (following the intents the app starts), runs the main looper while the network answers, and
 * prints and photographs what each screen shows.
 */
public final class AppHost {
    private static final long TIMEOUT_MS = 20000;
    /** The account of the stand-in's data that a run logs in with. */
    public static final String MAIL = "ana.garcia@example.com";
    public static final String PASSWORD = "Secreta1";
    private static String server;
    private static int shots;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts the stand-in server once per class loader and points the app's setting at it. */
    public static synchronized String server() {
        if (server == null) {
            try {
                server = StubServer.start();
                trustOnDevice();
            } catch (Exception e) {
                throw new IllegalStateException("the backend stand-in did not start", e);
            }
        }
        System.setProperty("trmedit.server", server);
        return server;
    }

    /**
     * The device's own trusted certificates hold the stand-in's, as a phone's hold the real
     * servers' CA: the image loader (OkHttp) asks the platform, not the app's bundled certificates.
     */
    private static void trustOnDevice() throws Exception {
        KeyStore served = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/keystore.p12")) {
            served.load(in, "changeit".toCharArray());
        }
        KeyStore device = KeyStore.getInstance("PKCS12");
        device.load(null, null);
        device.setCertificateEntry("stand-in", served.getCertificate(served.aliases().nextElement()));
        File file = new File("target/device-trust.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            device.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) for a short while. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds; fails past the timeout. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    /** Launches the app's start screen. */
    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, server());
    }

    /** Launches the app's start screen with the app's server setting at that address. */
    public <T extends Activity> T launch(Class<T> activityClass, String serverUrl) {
        System.setProperty("trmedit.server", serverUrl);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        stack.add(controller);
        return controller.get();
    }

    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) return a;
        }
        return null;
    }

    /** Waits for the app to start an activity and brings it up, as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Class<T> expected) {
        idleUntil("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = delivered(shadowOf(app()).getNextStartedActivity());
        String name = intent.getComponent().getClassName();
        if (!name.equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but the app started " + name);
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            singleTop |= app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        for (ActivityController<? extends Activity> c : stack) {
            Activity a = c.get();
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if (!a.isFinishing() && a.getClass() == expected && (clearTop || (singleTop && a == top()))) {
                boolean covered = a != top();
                for (ActivityController<? extends Activity> above : new ArrayList<>(stack.subList(stack.indexOf(c) + 1, stack.size()))) {
                    if (!above.get().isFinishing()) above.get().finish();
                }
                c.newIntent(intent);
                // brought back to the front from under the finished ones (paused when they started)
                if (covered) c.resume();
                idle();
                return (T) a;
            }
        }
        Activity caller = top();
        if (caller != null) {
            stack.get(indexOf(caller)).pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        stack.add(controller);
        idle();
        return controller.get();
    }

    /** Hands a finished activity's result back to the activity that started it for one. */
    public void returnResult(Activity finished, Activity caller, int requestCode) {
        int code = shadowOf(finished).getResultCode();
        Intent data = delivered(shadowOf(finished).getResultIntent());
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, code, data);
        stack.get(indexOf(caller)).resume();
        idle();
    }

    /**
     * An intent as the receiving activity gets it: Android passes intents between activities
     * through a Parcel, so the receiver's extras are copies, not the sender's objects.
     */
    private static Intent delivered(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Turns the device: Android destroys the activity and builds it again from its saved state. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T rotate(T activity) {
        ActivityController<? extends Activity> controller = stack.get(indexOf(activity));
        controller.recreate();
        return (T) controller.get();
    }

    /** Does the action, then runs the main looper until the app has handled the answer to its request to that path. */
    public static void answered(String path, Runnable action) {
        AtomicBoolean done = new AtomicBoolean();
        RequestQueue.RequestFinishedListener<Object> listener = request -> {
            if (request.getUrl().contains(path)) done.set(true);
        };
        NetworkManagerNewApi.getRequestQueue().addRequestFinishedListener(listener);
        action.run();
        idleUntil("the answer to " + path, done::get);
        NetworkManagerNewApi.getRequestQueue().removeRequestFinishedListener(listener);
    }

    private int indexOf(Activity a) {
        for (int i = 0; i < stack.size(); i++) if (stack.get(i).get() == a) return i;
        return -1;
    }

    /** Types into the text field with that id, as a user would. */
    public static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Taps the view with that id. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null || !view.isShown()) {
            throw new AssertionError("no visible view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        idle();
    }

    /** From the start screen to home, logged in with that account typed into the login form. */
    public HomeBreakdownActivity startLoggedIn(String mail, String password) {
        launch(SplashActivity.class);
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.login_username, mail);
        type(login, R.id.login_password, password);
        tap(login, R.id.login_goon);
        HomeBreakdownActivity home = next(HomeBreakdownActivity.class);
        idleUntil("the profile", () -> Session.getCurrentUser() != null && Session.getCurrentUser().getName() != null);
        return home;
    }

    /** Prints the screen's visible texts and saves its picture under target/screens. */
    public static String show(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        if (root != activity.getWindow().getDecorView()) {
            texts.append(" || dialog:");
            collect(root, texts);
        }
        String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
        System.out.println("[screen " + name + "] " + texts);
        save(activity.getWindow().getDecorView(), name);
        if (root != activity.getWindow().getDecorView()) save(root, name + "-dialog");
        return texts.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.append(" | ").append(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private static void save(View view, String name) {
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("no screenshot for " + name + ": " + e);
        }
    }

    /** When the top activity has finished with no result for anyone, brings the one below back up. */
    public Activity back() {
        Activity below = top();
        stack.get(indexOf(below)).resume();
        idle();
        return below;
    }

    /** Draws the window for a second of frames, as a screen does: what moves on draw (a sliding drawer, a fade) moves. */
    public static void frames(Activity activity) {
        int[] frame = {0};
        frames(activity, "a second of frames", () -> ++frame[0] == 10);
    }

    /** Draws the window frame by frame until the condition holds. */
    public static void frames(Activity activity, String what, BooleanSupplier condition) {
        View window = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        idleUntil(what, () -> {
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

    /** Taps the row showing that text in the newest window's list, as in an open spinner's dropdown. */
    public static void pick(Activity activity, String text) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = listIn(windows.get(windows.size() - 1));
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in the open list");
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Touches the view with that id (finger down, then up), for views that act on touch events. */
    public static void touch(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null || !view.isShown()) {
            throw new AssertionError("no visible view " + activity.getResources().getResourceEntryName(id));
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Opens home's side menu as a user would: a tap on the action bar's left (menu) button. */
    public static void openMenu(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.action_bar_leftContainer)).getChildAt(0).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.home_drawer);
        frames(activity, "the open menu", () -> drawer.isDrawerOpen(Gravity.LEFT));
    }
}
