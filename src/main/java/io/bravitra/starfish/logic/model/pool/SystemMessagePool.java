package io.bravitra.starfish.logic.model.pool;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.SystemMessage;
import io.bravitra.starfish.logic.model.greendao.SystemMessageDao;
import io.bravitra.starfish.logic.model.message.base.Message;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;
import io.bravitra.starfish.logic.model.message.invite.InvitationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * System messages (invitations) of the signed-in user, ordered by message id. The messages are
 * kept as SystemMessage rows in the user's database, whose content is the message JSON, and are
 * built again through MessageFactory when read. The last read system message id is kept per user;
 * messages after it count as unread.
 */
public class SystemMessagePool {
    private static final String TAG = SystemMessagePool.class.getSimpleName();

    private static SystemMessagePool instance = null;

    private final TreeMap<Long, InvitationMessage> invitationMessages = new TreeMap<>();
    private final HashMap<Long, Long> lastSystemMsgIDs = new HashMap<>();
    /** -1 means the count must be worked out again. */
    private int unreadCount = -1;

    public static synchronized SystemMessagePool getInstance() {
        if (instance == null) {
            instance = new SystemMessagePool();
        }
        return instance;
    }

    /** -1 when no id is known for the user. */
    public synchronized long getLastSystemMsgID(long userId) {
        Long id = lastSystemMsgIDs.get(userId);
        return id == null ? -1L : id;
    }

    public synchronized void setLastSystemMsgID(long userId, long msgId) {
        lastSystemMsgIDs.put(userId, msgId);
    }

    /** The stored count is dropped; the next getUnreadCount counts again. */
    public synchronized void invalidUnreadCount() {
        unreadCount = -1;
    }

    public synchronized void clearUnreadCount() {
        unreadCount = 0;
    }

    /** Messages with an id above the owner's last read system message id. */
    public synchronized int getUnreadCount() {
        if (unreadCount < 0) {
            loadFromDB();
            long lastID = getLastSystemMsgID(Owner.getInstance().getId());
            unreadCount = invitationMessages.tailMap(lastID, false).size();
        }
        return unreadCount;
    }

    /**
     * Keeps the message (a later one with the same id replaces it) and stores it as a
     * SystemMessage row.
     */
    public synchronized void addInvitationMessage(InvitationMessage message) {
        if (message == null) {
            return;
        }
        invitationMessages.put(message.getId(), message);
        unreadCount = -1;

        DaoSession daoSession = DatabaseManager.getUserSession();
        if (daoSession != null && message.getContent() != null) {
            SystemMessage systemMessage = new SystemMessage(message.getId());
            systemMessage.setContent(message.getContent());
            systemMessage.setMessageType(message.getType());
            daoSession.getSystemMessageDao().insertOrReplace(systemMessage);
        }
    }

    /** The message with the highest id, or null when there is none. */
    public synchronized InvitationMessage getLastInvitationMessage() {
        loadFromDB();
        return invitationMessages.isEmpty() ? null : invitationMessages.lastEntry().getValue();
    }

    /**
     * Messages older than startMessageId, newest first; -1 (or less) gives all messages.
     */
    public synchronized ArrayList<InvitationMessage> getInvitationMessageList(long startMessageId) {
        loadFromDB();
        ArrayList<InvitationMessage> result = new ArrayList<>();
        if (startMessageId < 0) {
            result.addAll(invitationMessages.descendingMap().values());
        } else {
            result.addAll(invitationMessages.headMap(startMessageId, false).descendingMap().values());
        }
        return result;
    }

    /** Builds the stored rows that are not held yet (for example rows fetched from the server). */
    private void loadFromDB() {
        DaoSession daoSession = DatabaseManager.getUserSession();
        if (daoSession == null) {
            return;
        }
        SystemMessageDao dao = daoSession.getSystemMessageDao();
        List<SystemMessage> rows = dao.loadAll();
        for (SystemMessage row : rows) {
            if (invitationMessages.containsKey(row.getId())) {
                continue;
            }
            try {
                Message message = MessageFactory.produceMessage(new JSONObject(row.getContent()));
                if (message instanceof InvitationMessage) {
                    invitationMessages.put(row.getId(), (InvitationMessage) message);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }
}
