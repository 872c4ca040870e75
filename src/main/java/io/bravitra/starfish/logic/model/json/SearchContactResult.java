package io.bravitra.starfish.logic.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One page of a contact search: total is the overall match count and data holds this page's hits.
 * Each hit names a contact by id and contact type (the CONTACT_TYPE ordinal), carries the matched
 * texts and, in highlight, the same texts with the match marked up.
 */
public class SearchContactResult {

	@Expose
	public int total;
	@Expose
	public List<SearchItem> data;

	public static class SearchItem {
		@Expose
		public long id;
		@Expose
		public int type;
		@Expose
		public String name;
		@Expose
		@SerializedName("avatar_url")
		public String avatar;
		@Expose
		public List<String> content;
		@Expose
		public Highlight highlight;

		public static class Highlight {
			@Expose
			public List<String> name;
			@Expose
			public List<String> content;
		}

		/**
		 * The contact key "<id>_<type>", the same form as Contact.getContactKey.
		 */
		public String getKey() {
			return Contact.getContactKey(id, type);
		}

		/**
		 * Puts the hit into its pool (through Contact.parseContact), so DataStore.getContactByKey
		 * finds it. Hits without an id are skipped.
		 */
		public void addContact() {
			if (id <= 0) {
				return;
			}
			try {
				JSONObject object = new JSONObject();
				object.put("id", id);
				if (name != null) {
					object.put("name", name);
				}
				if (avatar != null) {
					object.put("avatar_url", avatar);
				}
				Contact.parseContact(object, type, OrgPool.getInstance().getCurrentOrgID());
			} catch (JSONException e) {
				// put only throws for non-finite numbers, which cannot occur here
			}
		}
	}
}
