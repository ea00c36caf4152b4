package com.nortenix.nortenix;

import imserver.ImServer;

import org.junit.After;
import org.junit.Before;

/** A job test against the replacement server, started afresh for each test (TestHost.startServer) and stopped after it. */
public abstract class ServerJobTest {
    protected ImServer server;

    @Before
    public void startServer() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
