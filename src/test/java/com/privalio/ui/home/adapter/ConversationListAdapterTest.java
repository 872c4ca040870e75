package com.privalio.ui.home.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.bravitra.starfish.logic.model.greendao.Conversation;

import java.util.ArrayList;

/**
 * ConversationFragment opens search for row 0 and hands every other row's position to
 * getItemKey/getItem/onDeleted, and ignores by the same position in ConversationPool's list.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListAdapterTest {

    @Test
    public void rowZeroIsSearchAndRowIIsConversationIMinusOneInTheGivenOrder() {
        ConversationListAdapter adapter = new ConversationListAdapter(RuntimeEnvironment.getApplication(), null);
        ArrayList<Conversation> list = new ArrayList<>();
        list.add(new Conversation("42_1"));
        list.add(new Conversation("7_2"));
        adapter.setConversations(list);

        assertEquals(3, adapter.getCount());
        assertNull(adapter.getItem(0));
        assertSame(list.get(0), adapter.getItem(1));
        assertEquals("7_2", adapter.getItemKey(2));
        assertFalse(adapter.isOpen(1));

        // No conversation: no rows at all, so the fragment shows its empty layout.
        adapter.setConversations(null);
        assertEquals(0, adapter.getCount());
    }
}
