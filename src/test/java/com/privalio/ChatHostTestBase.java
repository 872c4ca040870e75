package com.privalio;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import standin.host.Host;
import standin.host.StandIn;

/**
 * The setup the tests driving the chat screens through a {@link ChatHost} share: the stand-in
 * server for the class, its state fresh for each test, and a sign-out after it.
 */
public abstract class ChatHostTestBase {
    protected ChatHost chat;

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void reset() throws Exception {
        StandIn.reset();
        chat = new ChatHost();
    }

    @After
    public void signOut() {
        Host.endActivities();
        chat.signOut();
    }
}
