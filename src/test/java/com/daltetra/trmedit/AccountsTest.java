/*
 * Drives the account screens end to end under Robolectric against StubServer: each test starts at
 * the splash or login screen through AppHost, types and taps as a user would, then checks alert
 * messages, Session state and the server's accounts. Every step is followed by running the main
 * looper, with AppHost.idle or idleUntil, before views are read. The alert helper waits for the
 * ErrorDialogFragment, returns its text and presses its accept button, so each expected error is
 * consumed before the next step.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Layout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.LoginActivity;
import com.daltetra.trmedit.gui.activities.MyProfileActivity;
import com.daltetra.trmedit.gui.activities.SplashActivity;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Validation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import stub.server.StubServer;

/** Log in (form and fingerprint), register, reset password, guest, change password and log out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own AppHost with an
     * empty activity stack.
     */
    private final AppHost host = new AppHost();

    @Test
    public void logInWithMailAndPassword() {
        LoginActivity login = startAtLogin();
        // With both fields empty, the continue button gives the generic login failure message.
        AppHost.tap(login, R.id.login_goon);
        assertEquals(login.getString(R.string.error_login_fail), alert(login));

        AppHost.type(login, R.id.login_username, AppHost.MAIL);
        // The mail is right but the password is wrong, so the server refuses the login and no
        // token is stored.
        AppHost.type(login, R.id.login_password, "Secreta2");
        AppHost.tap(login, R.id.login_goon);
        assertEquals(login.getString(R.string.login_login_wrong), alert(login));
        assertNull(Session.getToken());

        AppHost.type(login, R.id.login_password, AppHost.PASSWORD);
        AppHost.tap(login, R.id.login_goon);
        // host.next fails unless the activity started is the home screen.
        host.next(HomeBreakdownActivity.class);
        // The user's name arrives with the profile fetched after login, so the test waits for it
        // before checking the stored credentials.
        AppHost.idleUntil("the profile", () -> "Ana".equals(Session.getCurrentUser().getName()));
        assertEquals(AppHost.MAIL, Session.getMail());
        assertEquals(AppHost.PASSWORD, Session.getPassword());

        // the next start finds the token and goes home, renewing it
        String token = Session.getToken();
        host.launch(SplashActivity.class);
        host.next(HomeBreakdownActivity.class);
        // A renewed token must differ from the old one and not be null.
        assertNotEquals(token, Session.getToken());
        assertNotNull(Session.getToken());
    }

    @Test
    public void logOutKeepsTheCredentialsTheFingerprintLogsInWith() {
        // Goes through the real login form, so Session holds the mail and password that the
        // fingerprint login reuses later.
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        MyProfileActivity profile = openProfile(home);
        String token = Session.getToken();
        AppHost.tap(profile, R.id.user_profile_logout);
        // Logging out finishes the profile screen.
        AppHost.idleUntil("the profile screen to close", profile::isFinishing);
        // Its result is handed to home with request code 0, and home then starts the login screen.
        host.returnResult(profile, home, 0);
        LoginActivity login = host.next(LoginActivity.class);
        assertNull(Session.getToken());
        // The server must no longer recognise the old token, not just the app forgetting it.
        assertNull("the server's session ended", StubServer.accounts().byToken(token));
        assertNull(Session.getCurrentUser());

        // the prompt is up; the device's sensor reads a matching finger
        AppHost.idleUntil("the fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Robolectric's biometric shadow completes the open prompt as a successful match.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.next(HomeBreakdownActivity.class);
        AppHost.idleUntil("the profile", () -> "Ana".equals(Session.getCurrentUser().getName()));
        // The username field is filled from the kept mail.
        assertEquals(AppHost.MAIL, ((TextView) login.findViewById(R.id.login_username)).getText().toString());
        assertNotNull(Session.getToken());
    }

    @Test
    public void registerAnAccount() {
        LoginActivity login = startAtLogin();
        AppHost.tap(login, R.id.login_registration);
        // Each entry breaks a different rule: the mail has no top-level part, the repeated mail
        // differs, the password has no upper-case letter, the repeat differs in case, and no
        // mailing choice has been made.
        AppHost.type(login, R.id.form_user_name_et, "Nuria");
        AppHost.type(login, R.id.form_user_mail_et, "nuria.sole@example");
        AppHost.type(login, R.id.form_user_repeatmail_et, "nuria.sole@example.com");
        AppHost.type(login, R.id.form_user_password_et, "nuria1");
        AppHost.type(login, R.id.form_user_repeatpassword_et, "Nuria1");
        save(login);
        // The five messages are expected in this order, each followed by a newline, so reordering
        // the form's checks breaks this assertion.
        assertEquals(String.join("\n", login.getString(R.string.email_not_valid), login.getString(R.string.email_not_equal),
                login.getString(R.string.password_char), login.getString(R.string.password_not_equal),
                login.getString(R.string.choose_spam_option)) + "\n", alert(login));

        // The privacy terms are reached by touching the linked words inside the legal text, not by
        // clicking a button.
        tapLink((TextView) login.findViewById(R.id.registration_legal_warning), "política de privacidad");
        AppHost.idleUntil("the privacy terms", () -> login.getSupportFragmentManager().findFragmentByTag("__WEB_VIEW_ACTIVITY") != null);
        DialogFragment terms = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("__WEB_VIEW_ACTIVITY");
        WebView web = terms.requireView().findViewById(R.id.web_view_main);
        // The web view's loaded data is URL-encoded, so it is decoded before searching for its
        // text.
        String html = URLDecoder.decode(shadowOf(web).getLastLoadData().data, StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Protección de datos al crear tu cuenta") && html.contains("+ INFO"));
        terms.dismiss();
        // Lets the dismissal finish so the form is on top again.
        AppHost.idle();

        // Only the fields that were wrong are retyped; the repeat fields already hold the right
        // values.
        AppHost.type(login, R.id.form_user_mail_et, "nuria.sole@example.com");
        AppHost.type(login, R.id.form_user_password_et, "Nuria1");
        // Picking an answer to the mailing question satisfies the choose_spam_option rule.
        AppHost.tap(login, R.id.registration_advise_no);
        save(login);
        host.next(HomeBreakdownActivity.class);
        assertNotNull(Session.getToken());
        assertEquals("nuria.sole@example.com", Session.getCurrentUser().getMail());
    }

    @Test
    public void answersThatComeAfterTheDeviceTurnsLeaveTheTurnedScreenAlone() {
        LoginActivity login = startAtLogin();
        AppHost.tap(login, R.id.login_registration);
        TextView legal = login.findViewById(R.id.registration_legal_warning);
        // The link tap and the rotation both happen before the looper runs, so the privacy answer
        // is handled only after the screen has been rebuilt.
        AppHost.answered(URLList.getUrlPrivacyRegister(), () -> {
            tapLink(legal, "política de privacidad");
            host.rotate(login);
        });
        // rotate recreates the activity, so the rebuilt instance is taken from the top of the
        // stack.
        LoginActivity turned = (LoginActivity) host.top();
        // The answer that came back must not open the terms dialog on the rebuilt screen.
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("__WEB_VIEW_ACTIVITY"));

        AppHost.type(turned, R.id.form_user_name_et, "Pau");
        AppHost.type(turned, R.id.form_user_mail_et, "pau.ferrer@example.com");
        AppHost.type(turned, R.id.form_user_repeatmail_et, "pau.ferrer@example.com");
        AppHost.type(turned, R.id.form_user_password_et, "Ferrer1");
        AppHost.type(turned, R.id.form_user_repeatpassword_et, "Ferrer1");
        AppHost.tap(turned, R.id.registration_advise_no);
        ((ViewGroup) turned.findViewById(R.id.action_bar_rightContainer)).getChildAt(0).performClick();
        host.rotate(turned);
        // The session must still be created even though the screen that sent the request was
        // destroyed.
        AppHost.idleUntil("the new account's session", () -> Session.getToken() != null);
        AppHost.idle();
        assertEquals("pau.ferrer@example.com", Session.getCurrentUser().getMail());
    }

    @Test
    public void registeringAMailInUseIsRefused() {
        LoginActivity login = startAtLogin();
        AppHost.tap(login, R.id.login_registration);
        AppHost.type(login, R.id.form_user_name_et, "Ana");
        AppHost.type(login, R.id.form_user_mail_et, AppHost.MAIL);
        AppHost.type(login, R.id.form_user_repeatmail_et, AppHost.MAIL);
        AppHost.type(login, R.id.form_user_password_et, "Otra12");
        AppHost.type(login, R.id.form_user_repeatpassword_et, "Otra12");
        AppHost.tap(login, R.id.registration_advise_yes);
        save(login);
        // The mail already belongs to an existing account, so the server refuses the registration.
        assertEquals(login.getString(R.string.registration_error_email_in_use), alert(login));
        assertNull(Session.getToken());
    }

    @Test
    public void resetPassword() {
        LoginActivity login = startAtLogin();
        AppHost.type(login, R.id.login_username, "marta.vidal@");
        // login_remember reacts to touches, so a click would not trigger it.
        touch(login, R.id.login_remember);
        assertEquals(login.getString(R.string.email_not_valid), alert(login));

        // This mail is well-formed, yet the same message is expected, so that message is not only
        // about the address's shape.
        AppHost.type(login, R.id.login_username, "marta.vidal@example.org");
        touch(login, R.id.login_remember);
        assertEquals(login.getString(R.string.email_not_valid), alert(login));

        AppHost.type(login, R.id.login_username, "marta.vidal@example.com");
        touch(login, R.id.login_remember);
        // Only this mail gets the confirmation that a new password was generated.
        assertEquals(login.getString(R.string.new_password_generated), alert(login));
    }

    @Test
    public void continueAsGuest() {
        LoginActivity login = startAtLogin();
        touch(login, R.id.login_noreg);
        HomeBreakdownActivity home = host.next(HomeBreakdownActivity.class);
        // Entering as a guest stores no token.
        assertNull(Session.getToken());
        ((DrawerLayout) home.findViewById(R.id.home_drawer)).openDrawer(Gravity.LEFT, false);
        AppHost.tap(home, R.id.home_drawer_my_profile);
        // Without a login, the profile menu item shows a login-required alert instead of opening
        // the profile.
        assertEquals(home.getString(R.string.menu_need_to_login_message), alert(home));
    }

    @Test
    public void changePassword() {
        HomeBreakdownActivity home = host.startLoggedIn("luis.moreno@example.com", "Clave2024");
        MyProfileActivity profile = openProfile(home);
        AppHost.tap(profile, R.id.user_profile_change_password);
        AppHost.type(profile, R.id.old_password, "Clave2024");
        AppHost.type(profile, R.id.new_password, "Clave2025");
        // The repeat differs from the new password, so the check fails before any request is sent;
        // the message ends with a newline.
        AppHost.type(profile, R.id.repeat_new_password, "Clave2052");
        save(profile);
        assertEquals(profile.getString(R.string.password_not_equal) + "\n", alert(profile));

        // The old password is wrong while the new ones now match, so the server refuses the
        // change.
        AppHost.type(profile, R.id.old_password, "Clave2023");
        AppHost.type(profile, R.id.repeat_new_password, "Clave2025");
        save(profile);
        assertEquals(profile.getString(R.string.change_password_wrong_password), alert(profile));

        String token = Session.getToken();
        AppHost.type(profile, R.id.old_password, "Clave2024");
        save(profile);
        // The change-password fragment leaving the profile screen marks that the answer has been
        // handled.
        AppHost.idleUntil("the profile again", () -> profile.getSupportFragmentManager().findFragmentByTag("ChangePasswordFragment") == null);
        // A successful change renews the token and stores the new password, and the profile screen
        // stays open.
        assertNotEquals(token, Session.getToken());
        assertEquals("Clave2025", Session.getPassword());
        assertFalse(profile.isFinishing());

        // the answer comes after the device is turned: the new password is kept all the same
        AppHost.tap(profile, R.id.user_profile_change_password);
        AppHost.type(profile, R.id.old_password, "Clave2025");
        AppHost.type(profile, R.id.new_password, "Clave2026");
        AppHost.type(profile, R.id.repeat_new_password, "Clave2026");
        ((ViewGroup) profile.findViewById(R.id.action_bar_rightContainer)).getChildAt(0).performClick();
        host.rotate(profile);
        AppHost.idleUntil("the new password", () -> "Clave2026".equals(Session.getPassword()));
        AppHost.idle();
        // The server must accept the new password, not only the app's Session.
        assertNotNull(StubServer.accounts().login("luis.moreno@example.com", "Clave2026"));
    }

    @Test
    public void mailAndPasswordRules() {
        // A mail needs a dotted domain and no spaces.
        assertTrue(Validation.isValidEmail("ana.garcia@example.com"));
        assertFalse(Validation.isValidEmail("ana.garcia@example"));
        assertFalse(Validation.isValidEmail("ana garcia@example.com"));
        // A password needs at least six characters with both cases: "abcDE" fails on length,
        // "abcdef1" has no upper case and "ABCDEF1" has no lower case.
        assertTrue(Validation.isValidPassword("abcDEF"));
        assertFalse(Validation.isValidPassword("abcDE"));
        assertFalse(Validation.isValidPassword("abcdef1"));
        assertFalse(Validation.isValidPassword("ABCDEF1"));
    }

    private LoginActivity startAtLogin() {
        // host.next fails if the splash screen starts any screen other than login, for example
        // home when a token is already stored.
        host.launch(SplashActivity.class);
        return host.next(LoginActivity.class);
    }

    private MyProfileActivity openProfile(HomeBreakdownActivity home) {
        ((DrawerLayout) home.findViewById(R.id.home_drawer)).openDrawer(Gravity.LEFT, false);
        AppHost.tap(home, R.id.home_drawer_my_profile);
        MyProfileActivity profile = host.next(MyProfileActivity.class);
        // The profile counts as loaded once its mail field shows Session's mail; contentEquals
        // compares it with the CharSequence the field holds.
        AppHost.idleUntil("the profile", () -> Session.getMail().contentEquals(
                ((TextView) profile.findViewById(R.id.user_profile_email)).getText()));
        return profile;
    }

    /** Taps the save button the screen put on the right of its action bar. */
    private static void save(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.action_bar_rightContainer)).getChildAt(0).performClick();
        // Runs the looper so that the save's validation or request gets under way before the
        // caller looks for an alert.
        AppHost.idle();
    }

    /** Presses and lifts a finger on a view that reacts to touches rather than clicks. */
    private static void touch(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Down and up fall at the view's point (1, 1) with ten milliseconds between them, both
        // using down time 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    /** Touches the middle of the first occurrence of words in the text. */
    private static void tapLink(TextView text, String words) {
        // Aims at the middle character of the words. For "política de privacidad" (22 characters),
        // starting at index 40, the offset is 40 + 11 = 51.
        int offset = text.getText().toString().indexOf(words) + words.length() / 2;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout positions are relative to the text area, so the total left and top padding are
        // added to turn them into view coordinates.
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        // The vertical midpoint of the line that holds that character.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        // The press and release land at that point, so whatever link span lies under it receives
        // the touch; no idle follows, and the caller runs the looper itself.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for the app's alert, returns its message and closes it with its button. */
    private static String alert(FragmentActivity activity) {
        // The dialog is looked up by its fragment tag, so the test waits until that fragment has
        // been added.
        AppHost.idleUntil("an alert", () -> activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") != null);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment")).requireView();
        String message = ((TextView) view.findViewById(R.id.dialog_message_textView)).getText().toString();
        // Pressing the accept button closes the dialog, and the idle lets that close finish before
        // the message is returned.
        view.findViewById(R.id.dialog_accept_button).performClick();
        AppHost.idle();
        return message;
    }
}
