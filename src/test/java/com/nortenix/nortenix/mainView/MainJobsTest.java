package com.nortenix.nortenix.mainView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nortenix.nortenix.R;
import com.nortenix.nortenix.TestHost;

import imserver.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the start, the login and the main screen, run from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    private ImServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Job 3: account, password and status log in; MainActivity shows the own name and status. */
    @Test
    public void loginOpensMainWithOwnNameAndStatus() {
        LoginActivity login = TestHost.login(server, "alice", "alice123");
        MainActivity main = TestHost.started(login, MainActivity.class);
        assertNotNull(main);
        TestHost.waitFor("own profile", () -> TestHost.screenText(main.findViewById(R.id.name)).contains("Alice Chen"));
        String header = TestHost.screenText(main.findViewById(R.id.name));
        System.out.println(TestHost.screenText(main.getWindow().getDecorView()));
        assertTrue(header, header.contains("Online"));
    }
}
