package com.daltetra.trmedit;


import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.LoginActivity;
import com.daltetra.trmedit.gui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the backend stand-in and the app under Robolectric, from the
 * splash screen to home, logging in as a user would. Each screen is printed and photographed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        System.out.println("backend stand-in at " + AppHost.server());
        AppHost.show(host.launch(SplashActivity.class));
        LoginActivity login = host.next(LoginActivity.class);
        AppHost.show(login);
        AppHost.type(login, R.id.login_username, AppHost.MAIL);
        AppHost.type(login, R.id.login_password, AppHost.PASSWORD);
        AppHost.show(login);
        AppHost.tap(login, R.id.login_goon);
        HomeBreakdownActivity home = host.next(HomeBreakdownActivity.class);
        AppHost.idle();
        AppHost.show(home);
        AppHost.openMenu(home);
        AppHost.show(home);
    }
}
