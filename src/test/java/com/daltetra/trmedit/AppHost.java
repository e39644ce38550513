package com.daltetra.trmedit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.LoginActivity;
import com.daltetra.trmedit.gui.activities.SplashActivity;
import com.daltetra.trmedit.utils.Session;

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
        server();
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
        Intent intent = shadowOf(app()).getNextStartedActivity();
        String name = intent.getComponent().getClassName();
        if (!name.equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but the app started " + name);
        }
        for (ActivityController<? extends Activity> c : stack) {
            Activity a = c.get();
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if (!a.isFinishing() && a.getClass() == expected && (clearTop || a == top())) {
                for (ActivityController<? extends Activity> above : new ArrayList<>(stack.subList(stack.indexOf(c) + 1, stack.size()))) {
                    if (!above.get().isFinishing()) above.get().finish();
                }
                c.newIntent(intent);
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
        Intent data = shadowOf(finished).getResultIntent();
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, code, data);
        stack.get(indexOf(caller)).resume();
        idle();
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
}
