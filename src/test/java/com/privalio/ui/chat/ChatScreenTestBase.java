package com.privalio.ui.chat;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import io.bravitra.maxwell.service.JMaxwellService;

import standin.host.Host;
import standin.host.StandInTestBase;

/** The setup the chat screen's tests share: the screen tests' (stand-in server, fresh state), a host. */
public abstract class ChatScreenTestBase extends StandInTestBase {
    Application app;
    Host host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new Host(null, null);
    }

    /**
     * The test's screens end with it (see {@link Host#endActivities}), and so does the push service
     * the sign-in started: its connection state is the process's, and a connection left over
     * keeps the next test's service from connecting.
     */
    @After
    @Override
    public void endScreens() {
        super.endScreens();
        app.stopService(new Intent(app, JMaxwellService.class));
        long end = System.currentTimeMillis() + 10000;
        do {
            host.settle(100);
        } while (JMaxwellService.getConnectState() != JMaxwellService.CONNECT_NOT_CONNECTED && System.currentTimeMillis() < end);
    }
}
