/*
 * Drives the logged-in app from its side drawer to the legal and contact screens and checks where
 * each tap leads. Legal links must open a web page at the address held in string resources, and
 * contact taps must start outside activities. Each test reaches its screen through open(), then
 * reads the outcome from Robolectric shadows: the last URL a WebView was asked to load, or the
 * next activity the application started.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/** The legal texts, and contacting the company by phone, mail or social networks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegalContactTest {

    private final AppHost host = new AppHost();

    /**
     * Logs in, opens the drawer and taps the given item, then lets frames run so the chosen screen
     * is laid out before a test touches its views.
     */
    private HomeBreakdownActivity open(int drawerItem) {
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        AppHost.openMenu(home);
        AppHost.tap(home, drawerItem);
        AppHost.frames(home);
        AppHost.show(home);
        return home;
    }

    @Test
    public void readLegalTexts() {
        HomeBreakdownActivity home = open(R.id.home_drawer_privacyTextView);
        // Addresses are listed in the same order as the buttons array below, so index i pairs a
        // button with its page. The transport conditions are the document viewer's prefix followed
        // by their own address.
        String[] urls = {home.getString(R.string.legal_warning_url),
                home.getString(R.string.google_drive_pdf_visor_url) + home.getString(R.string.transport_conditions_url),
                home.getString(R.string.privacy_policy_conditions_url)};
        int[] buttons = {R.id.privacy_policy_legal_textView, R.id.privacy_policy_transport_textView,
                R.id.privacy_policy_conditions_textView};
        for (int i = 0; i < buttons.length; i++) {
            AppHost.tap(home, buttons[i]);
            WebViewActivity page = host.next(WebViewActivity.class);
            AppHost.show(page);
            // Robolectric's WebView loads nothing, so the shadow's last loaded URL is the only
            // record of what the page was asked to show.
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.web_view_main)).getLastLoadedUrl());
            ((ViewGroup) page.findViewById(R.id.action_bar_leftContainer)).getChildAt(0).performClick();
            assertTrue("back to the legal texts", page.isFinishing());
        }
    }

    @Test
    public void contactByPhoneMailAndSocial() {
        HomeBreakdownActivity home = open(R.id.home_drawer_contactTextView);
        ShadowApplication device = shadowOf(AppHost.app());
        AppHost.tap(home, R.id.contact_customerES_textView);
        // Without CALL_PHONE granted, the tap must start no activity. After the permission is
        // granted, the same tap starts an ACTION_CALL.
        assertNull("no call without the phone permission", device.getNextStartedActivity());

        device.grantPermissions(Manifest.permission.CALL_PHONE);
        AppHost.tap(home, R.id.contact_customerES_textView);
        Intent call = device.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:910 000 100", call.getData().toString());

        AppHost.tap(home, R.id.contact_infoEmail_textView);
        // The mail tap starts a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT extra.
        Intent mail = device.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@ferry.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        AppHost.tap(home, R.id.contact_social_twitterView);
        Intent social = device.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, social.getAction());
        assertEquals("https://twitter.example/naviera", social.getDataString());
    }
}
