/*
 * Holds one conversation with a peer, identified by a key that Contact.getContactKey builds from
 * peerId and peerType, and stored as one row of the conversation table through ConversationDao.
 * Instances are built from server JSON in getConversationFromJson, created locally with a negative
 * id in createBaseConversation, or merged field by field from a newer copy in
 * updateFromConversation. saveToDB passes the object to ConversationPool for the current or a
 * given org, while saveToDBNow writes it at once through that org's DaoSession. The unread count
 * and the last message are loaded lazily from ConversationMessagePool and then cached on the
 * object until they are cleared or replaced.
 */
package io.bravitra.starfish.logic.model.greendao;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.AbstractMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {
	private static final long serialVersionUID = 1L;
	/**
	 * Numeric fields start at -1 until they are set; createBaseConversation gives local
	 * conversations ids counting down from -2, so these never equal this default.
	 */
	private long id = -1;
	private long peerId = -1;
	private int peerType = -1;
	private String peerName = "";
	private String peerAvatarUrl = "";
	private int lastUpdatedAt = -1;
	private boolean isHidden = false;
	private long lastOldMessageId = -1;
	private long lastAtMessageId = -1;

	/**
	 * A negative value means the count has not been computed yet, and getUnreadCount loads it on
	 * the next call.
	 */
	private int unreadCount = -1;
	private ConversationMessage lastMessage = null;

	public Conversation() {

	}

	/**
	 * Takes a key of the form peerId_peerType, for example "42_1" gives peerId 42 and peerType 1;
	 * any key that does not split into exactly two parts leaves both at -1.
	 */
	public Conversation(String peerKey) {
		AbstractMap.SimpleEntry<Long, Integer> temp = getInfoFromKey(peerKey);
		if (temp != null) {
			this.peerId = temp.getKey();
			this.peerType = temp.getValue();
		}
	}


	/**
	 * Used by ConversationDao.readEntity; the peerKey argument is not stored because the key is
	 * always recomputed from peerId and peerType, and the name and avatar are assigned as given,
	 * without the setters' empty-string substitution.
	 */
	public Conversation(String peerKey, long id, long peerId, int peerType,
			String peerName, String peerAvatarUrl, int lastUpdatedAt,
			boolean isHidden, long lastOldMessageId, long lastAtMessageId) {
		super();
		this.id = id;
		this.peerId = peerId;
		this.peerType = peerType;
		this.peerName = peerName;
		this.peerAvatarUrl = peerAvatarUrl;
		this.lastUpdatedAt = lastUpdatedAt;
		this.isHidden = isHidden;
		this.lastOldMessageId = lastOldMessageId;
		this.lastAtMessageId = lastAtMessageId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPeerId() {
		return peerId;
	}

	public void setPeerId(long peerId) {
		this.peerId = peerId;
	}

	public int getPeerType() {
		return peerType;
	}

	public void setPeerType(int peerType) {
		this.peerType = peerType;
	}

	public String getPeerName() {
		return peerName;
	}

	public void setPeerName(String peerName) {
		// Maps null to an empty string so that ConversationDao.bindValues can bind it to its NOT
		// NULL text column.
		this.peerName = peerName == null ? "" : peerName;
	}

	public String getPeerAvatarUrl() {
		return peerAvatarUrl;
	}

	public void setPeerAvatarUrl(String peerAvatarUrl) {
		this.peerAvatarUrl = peerAvatarUrl == null ? "" : peerAvatarUrl;
	}

	public int getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public void setLastUpdatedAt(int lastUpdatedAt) {
		this.lastUpdatedAt = lastUpdatedAt;
	}

	public boolean getIsHidden() {
		return isHidden;
	}

	public void setIsHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public long getLastOldMessageId() {
		return lastOldMessageId;
	}

	public void setLastOldMessageId(long lastOldMessageId) {
		this.lastOldMessageId = lastOldMessageId;
	}

	public long getLastAtMessageId() {
		return lastAtMessageId;
	}

	public void setLastAtMessageId(long lastAtMessageId) {
		// Only moves forward: with a current value of 50, passing 40 or 50 keeps 50, while passing
		// 60 stores 60.
		if(lastAtMessageId > this.lastAtMessageId) {
			this.lastAtMessageId = lastAtMessageId;
		}
	}

	public String getPeerKey() {
		return getKey();
	}

	/**
	 * Ignores its argument, because the key always comes from peerId and peerType through getKey.
	 */
	public void setPeerKey(String peerKey) {}

	/**
	 * Prefers the creation time of the last message over the stored update time; calling it may
	 * query the message pool through getLastMessage.
	 */
	public int getCorrectLastUpdateAt() {
		ConversationMessage message = getLastMessage();
		if(message != null) {
			return message.getCreateAt();
		}
		return getLastUpdatedAt();
	}

	public Contact getPeerContact() {
		return DataStore.getContactByKey(Contact.getContactKey(peerId,peerType));
	}

	public void setPeerContact(Contact peerContact){
		if(peerContact != null){
			peerId = peerContact.getId();
			// Stores the contact type as its enum ordinal, which is the same form that
			// getConversationFromJson stores after converting the server's peer_type.
			peerType = peerContact.getType().ordinal();
		}
	}

	public String getKey() {
		return Contact.getContactKey(peerId, peerType);
	}

	public void saveToDB() {
		ConversationPool.getInstance().saveConversation(OrgPool.getInstance().getCurrentOrgID(), this);

	}

	public void saveToDB(long orgID) {
		ConversationPool.getInstance().saveConversation(orgID, this);
	}

	public void saveToDBNow() {
		// Writes synchronously with insertOrReplace, which replaces any row that has the same peer
		// key; if the session is null, nothing is written.
		DaoSession daoSession = DatabaseManager.getUserOrgSession();
		if(daoSession != null) {
			ConversationDao dao = daoSession.getConversationDao();
			dao.insertOrReplace(this);

		}
		
	}
	
	public void saveToDBNow(long orgID) {
		DaoSession daoSession = DatabaseManager.getUserOrgSession(orgID);
		if(daoSession != null) {
			ConversationDao dao = daoSession.getConversationDao();
			dao.insertOrReplace(this);
		}
	}


	private static final String JSON_KEY_CONVERSATION_ID = "id";
	private static final String JSON_KEY_CONVERSATION_IS_HIDDEN = "is_hidden";
	private static final String JSON_KEY_LAST_OLD_MESSAGE_ID = "last_old_message_id";
	private static final String JSON_KEY_CONVERSATION_PEER = "peer";
	private static final String JSON_KEY_CONVERSATION_PEER_TYPE = "peer_type";
	private static final String JSON_KEY_CONVERSATION_PEER_AVATAR_URL = "avatar_url";
	/**
	 * The peer id uses the same "id" name as the conversation id, but it is read from the nested
	 * peer object rather than from the top level.
	 */
	private static final String JSON_KEY_CONVERSATION_PEER_ID = "id";
	private static final String JSON_KEY_CONVERSATION_PEER_NAME = "name";
	private static final String JSON_KEY_UPDATED_AT = "updated_at";

	public static Conversation getConversationFromJson(JSONObject jsonObj, long orgId) {
		try {
			Conversation conversation = new Conversation();
			// Each field is applied only when it is present and not null, so any absent field
			// keeps its constructor default.
			if (!jsonObj.isNull(JSON_KEY_CONVERSATION_ID)) {
				long id = jsonObj.getLong(JSON_KEY_CONVERSATION_ID);
				conversation.setId(id);
			}

			if (!jsonObj.isNull(JSON_KEY_CONVERSATION_IS_HIDDEN)) {
				int isHidden = 0;
				try {
					// Accepts is_hidden as an int or as a boolean: an int is hidden only when it
					// equals 1, and true is treated as 1.
					isHidden = jsonObj.getInt(JSON_KEY_CONVERSATION_IS_HIDDEN);
				} catch (Exception e) {
					Logger.e("Conversation", "is_hidden is not int");
					isHidden = jsonObj.getBoolean(JSON_KEY_CONVERSATION_IS_HIDDEN) ? 1 : 0;
				}
				conversation.setIsHidden(isHidden == 1);
			}

			if (!jsonObj.isNull(JSON_KEY_LAST_OLD_MESSAGE_ID)) {
				long lastOldMessageId = jsonObj.getLong(JSON_KEY_LAST_OLD_MESSAGE_ID);
				conversation.setLastOldMessageId(lastOldMessageId);
			}

			// The peer type is converted from the server value to a contact-type ordinal; if it is
			// absent, 0 is passed to parseContact while the conversation's own peerType stays -1.
			int peerType = 0;
			if (!jsonObj.isNull(JSON_KEY_CONVERSATION_PEER_TYPE)) {
				peerType = Contact.getContactTypeByPeerType(jsonObj.getInt(JSON_KEY_CONVERSATION_PEER_TYPE)).ordinal();
				conversation.setPeerType(peerType);
			}

			if (!jsonObj.isNull(JSON_KEY_CONVERSATION_PEER)) {
				JSONObject peerJSONObject = jsonObj.getJSONObject(JSON_KEY_CONVERSATION_PEER);
				if (CommonUtil.isValid(peerJSONObject)) {
					if (!peerJSONObject.isNull(JSON_KEY_CONVERSATION_PEER_AVATAR_URL)) {
						String peerAvatarURL = peerJSONObject.getString(JSON_KEY_CONVERSATION_PEER_AVATAR_URL);
						conversation.setPeerAvatarUrl(peerAvatarURL);
					}

					if (!peerJSONObject.isNull(JSON_KEY_CONVERSATION_PEER_ID)) {
						conversation.setPeerId(Long.valueOf(peerJSONObject.getLong(JSON_KEY_CONVERSATION_PEER_ID)));
					}

					if (!peerJSONObject.isNull(JSON_KEY_CONVERSATION_PEER_NAME)) {
						String peerName = peerJSONObject.getString(JSON_KEY_CONVERSATION_PEER_NAME);
						conversation.setPeerName(peerName);
					}

					// Passes the nested peer object, the converted type and the org on to
					// Contact.parseContact.
					Contact.parseContact(peerJSONObject, peerType, orgId);
				}
			}

			if (!jsonObj.isNull(JSON_KEY_UPDATED_AT)) {
				int updatedAt = jsonObj.getInt(JSON_KEY_UPDATED_AT);
				conversation.setLastUpdatedAt(updatedAt);
			}
			return conversation;
		} catch (JSONException e) {
			Logger.logException(e);
		}
		return null;
	}

    public static Conversation createBaseConversation(Contact contact) {
	    // Draws ids from a preference counter kept per owner: the first call takes -2 and stores
	    // -3, the next takes -3 and stores -4, and so on.
	    int lastConversationId = PrefConfig.getInt(Owner.getInstance().getId() + "_last_custom_conversation_id", -2);
	    Conversation conversation = new Conversation();
	    conversation.setId(lastConversationId);
	    conversation.setPeerContact(contact);
	    // Current time in whole seconds, which is the same unit as the createAt values that
	    // getCorrectLastUpdateAt compares against.
	    conversation.setLastUpdatedAt((int) (System.currentTimeMillis() / 1000));

	    lastConversationId -= 1;
	    PrefConfig.setInt(Owner.getInstance().getId() + "_last_custom_conversation_id", lastConversationId);
	    return conversation;

    }

	/**
	 * Builds the key straight from raw JSON using the server's peer_type value as it is, without
	 * the ordinal conversion that getConversationFromJson applies; it returns an empty string when
	 * the object, peer_type or peer is missing, or on a JSONException.
	 */
	public static String getConversationKey(JSONObject jsonObject) {
		try {
			if (jsonObject != null
					&& !jsonObject.isNull(JSON_KEY_CONVERSATION_PEER_TYPE)) {
				int peerType = jsonObject
						.getInt(JSON_KEY_CONVERSATION_PEER_TYPE);
				if (!jsonObject.isNull(JSON_KEY_CONVERSATION_PEER)) {
					JSONObject peerObject = jsonObject
							.getJSONObject(JSON_KEY_CONVERSATION_PEER);
					return Contact.getContactKey(
							peerObject.getLong(JSON_KEY_CONVERSATION_PEER_ID),
							peerType);
				}
			}
		} catch (JSONException e) {
			Logger.logException(e);
		}

		return "";
	}

	public void updateFromJson(JSONObject jsonObj, long id) {
		if (jsonObj != null) {
		 try {
			// Only the top-level id is copied; a JSONException is logged and leaves the
			// conversation unchanged.
			setId(jsonObj.getLong("id"));
		} catch (JSONException e) {
			Logger.logException(e);
		}
		}
		
	}

	public void updateFromConversation(Conversation newOne) {
		// Merges only a copy whose key matches this one, ignoring case; otherwise it returns
		// without changing anything.
		if (newOne == null || !newOne.getKey().equalsIgnoreCase(getKey())) {
			return;
		}
		if (CommonUtil.isValid(newOne.getIsHidden()))
		       this.setIsHidden(newOne.getIsHidden());

		// The last old message id and the update time only move forward: if this holds 100 and the
		// new copy holds 120, then 120 is kept, but a new value of 90 is ignored.
		if (CommonUtil.isValid(newOne.getLastOldMessageId()) && (newOne.getLastOldMessageId() > this.getLastOldMessageId())) {
			this.setLastOldMessageId(newOne.getLastOldMessageId());
		}

		if (CommonUtil.isValid(newOne.getLastUpdatedAt()) && newOne.getLastUpdatedAt() > this.getLastUpdatedAt()) {
			this.setLastUpdatedAt(newOne.getLastUpdatedAt());
		}


		// The remaining fields are taken from the new copy whenever CommonUtil.isValid accepts
		// them, while setLastAtMessageId still keeps only a larger id.
		if (CommonUtil.isValid(newOne.getPeerAvatarUrl())) {
			this.setPeerAvatarUrl(newOne.getPeerAvatarUrl());
		}
		
		if (CommonUtil.isValid(newOne.getIsHidden()))
			this.setIsHidden(newOne.getIsHidden());

		if (CommonUtil.isValid(newOne.getPeerId()))
			this.setPeerId(newOne.getPeerId());

		if (CommonUtil.isValid(newOne.getPeerName()))
			this.setPeerName(newOne.getPeerName());

		if (CommonUtil.isValid(newOne.getPeerType()))
			this.setPeerType(newOne.getPeerType());

		if (CommonUtil.isValid(newOne.getLastAtMessageId()))
			this.setLastAtMessageId(newOne.getLastAtMessageId());

	}

	/**
	 * @return the unread message count
	 */
	public synchronized int getUnreadCount() {
		// Computes the count once, by asking the message pool how many messages for this key come
		// after lastOldMessageId, and then caches it; the method is synchronized so that it and
		// the counter methods below see one value.
		if(unreadCount < 0 ) {
			unreadCount = ConversationMessagePool.getInstance().getMessageNumberSinceLastOldMessageId(getKey(), getLastOldMessageId());
		}
		return unreadCount;
	}
	
	public synchronized void subUnreadCount() {
		// Loads the real count first so that the decrement applies to it rather than to the -1
		// marker, and never goes below 0.
		unreadCount = getUnreadCount();
		if(unreadCount > 0) {
			unreadCount--;
		}
	}
	public synchronized void addUnreadCount() {
		// Loads the count first for the same reason, so that a count not yet loaded of -1 does not
		// become 0.
		unreadCount = getUnreadCount();
		unreadCount++;
	}

	public synchronized void clearUnreadCount() {
		unreadCount = 0;
	}

	public synchronized void invalidUnreadCount() {
		// Resets the count to the marker so that the next getUnreadCount reloads it from the pool.
		unreadCount = -1;
	}

	public ConversationMessage getLastMessage() {
		if(lastMessage == null){
			// Always looks in the current org; if nothing is found, the field stays null and the
			// pool is queried again on the next call.
			lastMessage =ConversationMessagePool.getInstance().getLastMessage(OrgPool.getInstance().getCurrentOrgID(), getKey());
		}
		return lastMessage;
	}


	public void setLastMessage(ConversationMessage lastMessage) {
		// Keeps the newest message by createAt, and a tie replaces the stored one: with 1000
		// stored, a message created at 1000 replaces it, while one created at 999 is ignored.
		if(this.lastMessage == null) {
			this.lastMessage = lastMessage;
		} else {
			if(lastMessage.getCreateAt() >= this.lastMessage.getCreateAt()) {
				this.lastMessage = lastMessage;
			}
		}
	}

	public static AbstractMap.SimpleEntry<Long, Integer> getInfoFromKey(String contactKey) {
		// Splits on "_" and needs exactly two parts, for example "12_3" gives (12, 3) while "12"
		// or "1_2_3" give null; parts that are not numbers throw NumberFormatException.
		String[] strings = contactKey.split("_");
		if (CommonUtil.isValid(strings) && strings.length == 2) {
			return new AbstractMap.SimpleEntry<Long, Integer>(Long.parseLong(strings[0]),
					Integer.parseInt(strings[1]));
		}
		return null;
	}
}
