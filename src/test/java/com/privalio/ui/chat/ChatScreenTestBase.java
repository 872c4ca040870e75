package com.privalio.ui.chat;

import android.app.Application;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;
import standin.host.StandIn;

/** The setup the chat screen's tests share: the stand-in server for the class, its state fresh for each test, a host. */
public abstract class ChatScreenTestBase {
    Application app;
    Host host;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** The test's screens end with it (see {@link Host#endActivities}). */
    @After
    public void endScreens() {
        Host.endActivities();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        host = new Host(null, null);
    }
}
