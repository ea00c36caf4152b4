package com.nortenix.nortenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nortenix.nortenix.mainView.LoginActivity;

import imserver.ImServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, in the program's host (README's start command): Robolectric builds IMApplication from the
 * manifest, the replacement server runs on loopback and the settings point at it, IMService is bound,
 * and the launcher LoginActivity opens; it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ImServer server = TestHost.startServer();
        try {
            IMApplication app = TestHost.app();
            assertNotNull("the managers are built in onCreate", app.timerManager);
            TestHost.useServer(server);
            LoginActivity login = TestHost.openLogin();
            String screen = TestHost.screen(login);
            System.out.println(screen);
            assertTrue(screen, screen.contains("EditText: \n") && screen.contains("Button: Log in"));
            assertEquals(2, screen.split("EditText").length - 1);
        } finally {
            server.stop();
        }
    }
}
