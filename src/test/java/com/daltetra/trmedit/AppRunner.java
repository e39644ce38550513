package com.daltetra.trmedit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

/**
 * Robolectric as the app's host, with the one piece of Android it lacks here: the "BC" security provider that
 * NetworkManager and NetworkManagerNewApi ask for when they load the server certificates.
 */
public class AppRunner extends RobolectricTestRunner {
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
