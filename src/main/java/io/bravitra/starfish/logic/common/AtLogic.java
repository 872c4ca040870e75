package io.bravitra.starfish.logic.common;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.conversation.ChatMessage;
import io.bravitra.starfish.logic.model.pool.MemberPool;

/**
 * "@" mentions. A mention is plain text: the picker inserts "@" + the member's name + " " into
 * the message, so a message mentions someone when its text holds "@name".
 */
public class AtLogic {
    private static AtLogic instance;

    public static synchronized AtLogic getInstance() {
        if (instance == null) {
            instance = new AtLogic();
        }
        return instance;
    }

    /**
     * For an input field's onTextChanged: true when the change typed a single "@", which opens the
     * member picker.
     */
    public boolean isNeedShow(CharSequence s, int start, int before, int count) {
        return s != null && count == 1 && start >= 0 && start < s.length() && s.charAt(start) == '@';
    }

    /**
     * True when someone else's message names the signed-in user as "@name", name being the
     * user's member name in the message's org.
     */
    public boolean isAtMe(ChatMessage message) {
        if (message == null) {
            return false;
        }
        long ownerId = Owner.getInstance().getId();
        if (ownerId <= 0 || message.getSrcId() == ownerId) {
            return false;
        }
        Member me = MemberPool.getInstance().getMemberByID(message.getScopeOrgId(), ownerId);
        if (me == null || !CommonUtil.isValid(me.getName())) {
            return false;
        }
        String content = message.getContentForConversation();
        return content != null && content.contains("@" + me.getName());
    }
}
