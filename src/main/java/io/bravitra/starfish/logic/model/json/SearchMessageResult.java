package io.bravitra.starfish.logic.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a message search inside one conversation: total is the overall match count and data
 * holds this page's messages. content holds the matched texts (HTML), source the message's
 * conversation peer and time (seconds).
 */
public class SearchMessageResult {

	@Expose
	public int total;
	@Expose
	public List<SearchItem> data;

	public static class SearchItem {
		@Expose
		public long id;
		@Expose
		public List<String> content;
		@Expose
		public Source source;

		public static class Source {
			@Expose
			@SerializedName("peer_id")
			public long peerID;
			@Expose
			@SerializedName("peer_type")
			public int peerType;
			@Expose
			@SerializedName("created_at")
			public long createTimeStamp;
		}

		/**
		 * The conversation key "<peerId>_<peerType>", or null without a source.
		 */
		public String getKey() {
			return source == null ? null : source.peerID + "_" + source.peerType;
		}
	}
}
