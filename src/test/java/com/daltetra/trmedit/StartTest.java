package com.daltetra.trmedit;

import static org.junit.Assert.assertTrue;

import com.daltetra.trmedit.gui.activities.LoginActivity;
import com.daltetra.trmedit.gui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startGoesFromSplashToLogin() {
        AppHost host = new AppHost();
        SplashActivity splash = host.launch(SplashActivity.class);
        AppHost.show(splash);
        LoginActivity login = host.next(LoginActivity.class);
        assertTrue(AppHost.show(login).length() > 0);
    }
}
