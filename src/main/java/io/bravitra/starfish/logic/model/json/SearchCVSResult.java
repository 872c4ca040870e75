/*
 * Holds a deserialized search response: a total count and a list of hits. Each hit names a peer by
 * id and numeric type, with optional snippet content and a nested peer summary. For each hit,
 * getKey builds an id_type string, and addContact seeds the matching pool with a minimal entity
 * built from the peer's id, name and avatar.
 */
package io.bravitra.starfish.logic.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.ExternalContact;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.pool.DepartmentPool;
import io.bravitra.starfish.logic.model.pool.ExternalContactPool;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;
import io.bravitra.starfish.logic.model.pool.UserPool;

import java.util.List;

public class SearchCVSResult {

	/**
	 * These codes are the values expected in SearchItem.peerType; addContact treats TYPE_GENERATE
	 * the same as TYPE_EXTERNAL.
	 */
	public static final int TYPE_MEMBER		 = 0; // 联系人
	public static final int TYPE_GROUP		 = 1; // 群组
	public static final int TYPE_EXTERNAL		= 2; // 外部联系人
	public static final int TYPE_DEPARTMENT = 3; // 部门
	public static final int TYPE_GENERATE	= 4;

	@Expose
	public int total;
	@Expose
	public List<SearchItem> data;

	public static class SearchItem {
		@Expose
		@SerializedName("id")
		public long msgID;
		@Expose
		@SerializedName("peer_id")
		public long peerID;
		@Expose
		@SerializedName("conversation_id")
		public long conversationID;
		@Expose
		@SerializedName("peer_type")
		public int peerType;
		@Expose
		public int count;
		@Expose
		public List<String> content;
		@Expose
		public Peer peer;

		public static class Peer {
			@Expose
			public long id;
			@Expose
			public String name;
			@Expose
			@SerializedName("avatar_url")
			public String avatar;
		}

		public String getKey() {
			// Prefers the nested peer id and falls back to peerID when no peer object was
			// returned; for example, peer id 7 with peerType 1 gives "7_1".
			return peer != null
					? (peer.id + "_" + peerType)
					: (peerID + "_" + peerType);
		}

		public void addContact() {
			// Hits without a peer, or with a non-positive peer id, are ignored.
			if (peer == null || peer.id <= 0) {
				return;
			}

			switch (peerType) {
				case TYPE_MEMBER: {
					// The member gets only its id; the name and avatar go on a User with the same
					// id, which is stored in the user pool.
					Member member = new Member(peer.id);
					MemberPool.getInstance().addMember(member);
					User user = new User(peer.id);
					user.setName(peer.name);
					user.setAvatarUrl(peer.avatar);
					UserPool.getInstance().addUser(user);
					return;
				}
				case TYPE_GROUP: {
					DiscussionGroup group = new DiscussionGroup(peer.id);
					group.setName(peer.name);
					group.setAvatarUrl(peer.avatar);
					GroupPool.getInstance().addGroup(group);
					return;
				}
				case TYPE_EXTERNAL:
				case TYPE_GENERATE: {
					ExternalContact external = new ExternalContact();
					external.setId(peer.id);
					external.setName(peer.name);
					external.setAvatar(peer.avatar);
					ExternalContactPool.getInstance().addExternalContact(external);
					return;
				}
				case TYPE_DEPARTMENT: {
					Department department = new Department(peer.id);
					department.setName(peer.name);
					department.setAvatarUrl(peer.avatar);
					DepartmentPool.getInstance().addDepartment(department);
					return;
				}
				// Unknown peer types are silently skipped.
				default: {
					return;
				}
			}
		}
	}
}
