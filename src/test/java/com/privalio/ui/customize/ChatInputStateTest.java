package com.privalio.ui.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen tells keyboard states from its root's height (ChatActivity scrolls to the last
 * message on -3 and closes the emoji panel on -3 and -1).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatInputStateTest {

    @Test
    public void shrinkAndGrowOfTheChatRootReportKeyboardShownAndHidden() {
        MonitorInputRelativeLayout layout = new MonitorInputRelativeLayout(RuntimeEnvironment.getApplication());
        final List<Integer> states = new ArrayList<>();
        layout.setOnInputStateListener(new MonitorInputRelativeLayout.onInputChangeListener() {
            @Override
            public void onInputStateChange(int flag) {
                states.add(flag);
            }
        });
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;

        layout.onSizeChanged(300, screen, 0, 0);
        layout.onSizeChanged(300, screen / 2, 300, screen);
        assertTrue(layout.isInputMethodActive());
        // A change of a few pixels (a toolbar showing) is no keyboard change.
        layout.onSizeChanged(300, screen / 2 - 10, 300, screen / 2);
        layout.onSizeChanged(300, screen, 300, screen / 2 - 10);

        assertFalse(layout.isInputMethodActive());
        assertEquals(List.of(-1, -3, -2), states);
    }
}
