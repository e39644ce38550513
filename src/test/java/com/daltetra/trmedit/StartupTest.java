/*
 * Robolectric tests of what the splash screen does at start against StubServer. A first start
 * stores ports, ships and prefixes, sets LOADED_DB and leads to login. A second start with
 * unchanged digests fetches ports no more times, as StubServer's served counter for PORTS shows. A
 * stored token is replaced by a new one and home opens. An unreachable server ends in the error
 * dialog on a first start, but a later start still reaches login with the stored data.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.database.Realm.RealmManager;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.LoginActivity;
import com.daltetra.trmedit.gui.activities.SplashActivity;
import com.daltetra.trmedit.gui.fragments.ErrorDialogFragment;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.ServerSocket;

import stub.server.StubServer;

/** The start refreshes the reference data, then ports and prefixes, then logs in again or asks to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {
    /**
     * The served counter key: method plus service path.
     */
    private static final String PORTS = "POST CommonData.svc/GetPorts";

    @Test
    public void firstStartStoresTheListsAndOpensLogin() {
        AppHost host = new AppHost();
        host.launch(SplashActivity.class);
        AppHost.show(host.next(LoginActivity.class));
        // The BCN entry in RealmManager serves as the sign that the ports were stored.
        AppHost.idleUntil("the stored ports", () -> RealmManager.hasPDF417Reader("BCN"));
        AppHost.idleUntil("the stored ships", () -> !CommonDataLoader.getShipList().isEmpty());
        assertEquals("Palma", CommonDataLoader.getPortName("PMI"));
        assertFalse(CommonDataLoader.getPrefixs().isEmpty());
        // LOADED_DB reads false when never set, so true here means the first load finished.
        assertTrue(Settings.getRegisterBoolean(Settings.LOADED_DB, false));
    }

    @Test
    public void aSecondStartWithUnchangedDigestsLoadsNothingAgain() {
        AppHost host = new AppHost();
        host.launch(SplashActivity.class);
        host.next(LoginActivity.class);
        // The count after the first start. The second launch on the same host must leave it
        // unchanged.
        int loaded = StubServer.served(PORTS);
        host.launch(SplashActivity.class);
        host.next(LoginActivity.class);
        assertEquals(loaded, StubServer.served(PORTS));
    }

    @Test
    public void aStoredTokenIsRefreshedAndHomeOpens() {
        // The server is started before its accounts are used to get a token.
        AppHost.server();
        String token = StubServer.accounts().login(AppHost.MAIL, AppHost.PASSWORD);
        Session.setToken(token);
        AppHost host = new AppHost();
        host.launch(SplashActivity.class);
        AppHost.show(host.next(HomeBreakdownActivity.class));
        // A different token shows that the stored one was refreshed during the start.
        assertNotEquals(token, Session.getToken());
    }

    @Test
    public void aFailedFirstRefreshEndsOnTheErrorDialog() throws IOException {
        AppHost host = new AppHost();
        // The second argument gives the address the splash uses instead of the server.
        SplashActivity splash = host.launch(SplashActivity.class, unreachable());
        AppHost.idleUntil("the error dialog", () -> splash.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") != null);
        ErrorDialogFragment dialog = (ErrorDialogFragment) splash.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        String text = AppHost.show(splash);
        assertTrue(text, text.contains(splash.getString(R.string.error_first_common_data_failed)));
        // Accepting the dialog finishes the splash, so no login screen follows.
        dialog.getView().findViewById(R.id.dialog_accept_button).performClick();
        AppHost.idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aLaterFailedRefreshGoesOnWithTheStoredData() throws IOException {
        AppHost host = new AppHost();
        host.launch(SplashActivity.class);
        host.next(LoginActivity.class);
        // Only this second start is unreachable. The first one stored the lists it falls back on.
        host.launch(SplashActivity.class, unreachable());
        host.next(LoginActivity.class);
        assertEquals("Palma", CommonDataLoader.getPortName("PMI"));
    }

    /** The address of a local port nothing listens on. */
    private static String unreachable() throws IOException {
        AppHost.server();
        // Port 0 binds a free port. Closing the socket on return leaves nothing listening there,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "https://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
