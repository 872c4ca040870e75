package com.privalio;

import org.junit.After;
import org.junit.Before;

import standin.host.StandInTestBase;

/**
 * The setup the tests driving the chat screens through a {@link ChatHost} share: the screen tests'
 * (stand-in server, fresh state, screens ended), and a sign-out after the screens end.
 */
public abstract class ChatHostTestBase extends StandInTestBase {
    protected ChatHost chat;

    @Before
    public void newChatHost() throws Exception {
        chat = new ChatHost();
    }

    @After
    @Override
    public void endScreens() {
        super.endScreens();
        chat.signOut();
    }
}
