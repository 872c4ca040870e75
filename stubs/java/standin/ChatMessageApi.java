package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The chat server's paths of the chat screen, on ChatApi's state ("chat"): media messages
 * (the BFS file named by "bfs_file_id" becomes the message's url, size, MIME type and, for an
 * image, its size), forwarding a message to contacts, revoking one's own message (within 30
 * minutes; pushed to the others as type 65), paging a conversation's history back and the page
 * around a search hit, and a user's signed-in clients ("agents", one per session) with taking one
 * offline (its session ends).
 * State it adds to a message: "is_deleted" (1 once revoked).
 */
public class ChatMessageApi {
    static final int EC_NO_SUCH_MESSAGE = 11;
    static final int EC_NO_SUCH_MESSAGE_ATTACHMENT = 30;
    static final int EC_REVOKE_MESSAGE_TIME_OUT = 83;
    /** A message can be revoked this long after it was sent. */
    static final long REVOKE_SECONDS = 30 * 60;
    static final int MESSAGE_TYPE_MESSAGE_UPDATE = 65;

    static void register(StandInServer s, ChatApi api) {
        s.route("GET", "/chat/orgs/{org}/members/{mid}/peer_types/{ptype}/peer_ids/{pid}/messages", call -> history(api, call));
        s.route("GET", "/chat/orgs/{org}/members/{mid}/conversations/{cid}/messages", call -> history(api, call));
        s.route("PATCH", "/chat/orgs/{org}/members/{mid}/messages/{id}", call -> revoke(api, call));
        s.route("GET", "/chat/users/{ids}/agents", call -> agents(api, call));
        s.route("DELETE", "/chat/users/{id}/agents/{key}", call -> offline(api, call));
    }

    // ------------------------------------------------------------------ sending

    /**
     * A send ChatApi leaves to this class: a forward ({"body": {"id": message}, "dests": [{id,
     * type}]}, type being the SDK's contact type: 0 member, 1 group, 3 department, 4 org) or a
     * media message ({"body": {"chat": {"bfs_file_id", "name"}}}). Null for any other body.
     */
    static Reply send(ChatApi api, Call call) {
        JsonObject body = call.json();
        boolean forward = body.has("dests") && body.get("dests").isJsonArray();
        JsonObject chat = body.has("body") && body.get("body").isJsonObject() && body.getAsJsonObject("body").has("chat")
                && body.getAsJsonObject("body").get("chat").isJsonObject() ? body.getAsJsonObject("body").getAsJsonObject("chat") : null;
        boolean media = chat != null && chat.has("bfs_file_id");
        if (!forward && !media) {
            return null;
        }
        long org = Long.parseLong(call.vars.get("org"));
        JsonObject session = api.session(call);
        if (session == null) return ChatApi.error(401, ChatApi.EC_YOU_NEED_SIGN_IN, "no session");
        long from = ChatApi.num(session, "user");
        if (api.member(org, from) == null) return ChatApi.error(403, ChatApi.EC_PERMISSION_DENIED, "not a member of the org");

        if (media) {
            JsonObject f = BfsApi.completeFile(api.server, ChatApi.num(chat, "bfs_file_id"));
            if (f == null) return ChatApi.error(404, EC_NO_SUCH_MESSAGE_ATTACHMENT, "no such file");
            describe(call, chat, f);
            List<Long> dests = new ArrayList<>();
            JsonElement dest = body.get("dest_id");
            if (dest != null && dest.isJsonArray()) {
                for (JsonElement d : dest.getAsJsonArray()) dests.add(d.getAsLong());
            } else if (dest != null) {
                dests.add(dest.getAsLong());
            }
            JsonObject last = null;
            for (long destId : dests) {
                last = api.deliver(org, from, body.has("type") ? body.get("type").getAsInt() : 3,
                        (int) ChatApi.num(body, "dest_type"), destId, body.get("body"));
                if (last == null) return ChatApi.error(404, ChatApi.EC_NO_SUCH_USER, "no such receiver");
            }
            return last == null ? ChatApi.error(400, ChatApi.EC_NO_SUCH_USER, "no receiver") : Reply.ok(api.messageJson(last));
        }

        JsonObject original = body.has("body") && body.get("body").isJsonObject()
                ? message(api, ChatApi.num(body.getAsJsonObject("body"), "id")) : null;
        if (original == null || ChatApi.num(original, "org") != org || !visible(api, original, from)) {
            return ChatApi.error(404, EC_NO_SUCH_MESSAGE, "no such message");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("dests")) {
            JsonObject d = e.getAsJsonObject();
            int destType = destTypeOfContactType((int) ChatApi.num(d, "type"));
            JsonObject sent = destType < 0 ? null : api.deliver(org, from, (int) ChatApi.num(original, "type"), destType,
                    ChatApi.num(d, "id"), original.get("body"));
            if (sent == null) return ChatApi.error(404, ChatApi.EC_NO_SUCH_USER, "no such receiver");
            out.add(api.messageJson(sent));
        }
        return Reply.ok(out);
    }

    /** The file's address, size and type in the message's "chat" object; an image's size too. */
    private static void describe(Call call, JsonObject chat, JsonObject file) {
        String name = ChatApi.str(chat, "name");
        String type = BfsApi.mimeType(name);
        byte[] data = BfsApi.bytes(file);
        chat.addProperty("url", BfsApi.url(call, ChatApi.num(chat, "bfs_file_id"), name));
        chat.addProperty("size", data.length);
        chat.addProperty("mimetype", type);
        if (type.startsWith("image/")) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image != null) {
                    JsonObject mobile = new JsonObject();
                    mobile.addProperty("width", image.getWidth());
                    mobile.addProperty("height", image.getHeight());
                    JsonObject thumbs = new JsonObject();
                    thumbs.add("mobile", mobile);
                    chat.add("thumbs", thumbs);
                }
            } catch (java.io.IOException ignored) {
                // not an image after all: no size
            }
        }
    }

    /** SDK contact type (CONTACT_TYPE ordinal) to the server's dest_type; -1 for others. */
    private static int destTypeOfContactType(int contactType) {
        switch (contactType) {
            case 0: return 0;
            case 1: return 1;
            case 3: return 3;
            case 4: return 2;
            default: return -1;
        }
    }

    // ------------------------------------------------------------------ revoke

    /** {"is_deleted": 1} on the caller's own message within 30 minutes: revoked for everyone. */
    private static Reply revoke(ChatApi api, Call call) {
        JsonObject session = api.session(call);
        if (session == null) return ChatApi.error(401, ChatApi.EC_YOU_NEED_SIGN_IN, "no session");
        long caller = ChatApi.num(session, "user");
        JsonObject m = message(api, Long.parseLong(call.vars.get("id")));
        if (m == null || ChatApi.num(m, "org") != Long.parseLong(call.vars.get("org"))) {
            return ChatApi.error(404, EC_NO_SUCH_MESSAGE, "no such message");
        }
        if (ChatApi.num(m, "src_id") != caller || ChatApi.num(m, "src_type") != 1) {
            return ChatApi.error(403, ChatApi.EC_PERMISSION_DENIED, "only the sender revokes a message");
        }
        if (ChatApi.num(call.json(), "is_deleted") != 1) {
            return Reply.ok(api.messageJson(m));
        }
        if (ChatApi.num(m, "is_deleted") != 1) {
            if (ChatApi.now() - ChatApi.num(m, "created_at") > REVOKE_SECONDS) {
                return ChatApi.error(403, EC_REVOKE_MESSAGE_TIME_OUT, "sent more than 30 minutes ago");
            }
            m.addProperty("is_deleted", 1);
            JsonObject body = new JsonObject();
            body.addProperty("is_deleted", 1);
            JsonObject update = new JsonObject();
            update.addProperty("type", MESSAGE_TYPE_MESSAGE_UPDATE);
            update.addProperty("id", ChatApi.num(m, "id"));
            update.addProperty("scope_org_id", ChatApi.num(m, "org"));
            update.addProperty("created_at", ChatApi.now());
            update.add("body", body);
            for (long user : readers(api, m)) {
                if (user != caller) api.push.send(user, update, null);
            }
        }
        return Reply.ok(json(api, m));
    }

    // ------------------------------------------------------------------ history

    /**
     * A page of the caller's conversation, oldest first: the ps messages before "start", the
     * latest ps without it, or with "middle" the ps messages around that one.
     */
    private static Reply history(ChatApi api, Call call) {
        JsonObject session = api.session(call);
        if (session == null) return ChatApi.error(401, ChatApi.EC_YOU_NEED_SIGN_IN, "no session");
        long org = Long.parseLong(call.vars.get("org"));
        long member = Long.parseLong(call.vars.get("mid"));
        if (member != ChatApi.num(session, "user")) {
            return ChatApi.error(403, ChatApi.EC_PERMISSION_DENIED, "another member's conversation");
        }
        JsonObject c = null;
        if (call.vars.containsKey("cid")) {
            JsonObject byId = api.byId("conversations", Long.parseLong(call.vars.get("cid")));
            if (byId != null && ChatApi.num(byId, "org") == org && ChatApi.num(byId, "member") == member) c = byId;
        } else {
            long peerType = Long.parseLong(call.vars.get("ptype"));
            long peerId = Long.parseLong(call.vars.get("pid"));
            c = new JsonObject();
            c.addProperty("org", org);
            c.addProperty("member", member);
            c.addProperty("peer_type", peerType);
            c.addProperty("peer_id", peerId);
        }
        if (c == null) return ChatApi.error(404, ChatApi.EC_NO_SUCH_CONVERSATION, "no such conversation");
        List<JsonObject> all = api.conversationMessages(c);
        int ps = call.query.containsKey("ps") ? Math.max(1, Integer.parseInt(call.query.get("ps"))) : 20;
        int from, to;
        if (call.query.containsKey("middle")) {
            int at = indexOf(all, Long.parseLong(call.query.get("middle")));
            if (at < 0) return ChatApi.error(404, EC_NO_SUCH_MESSAGE, "no such message");
            from = Math.max(0, at - ps / 2);
            to = Math.min(all.size(), from + ps);
            from = Math.max(0, to - ps);
        } else {
            to = all.size();
            if (call.query.containsKey("start")) {
                long start = Long.parseLong(call.query.get("start"));
                to = 0;
                while (to < all.size() && ChatApi.num(all.get(to), "id") < start) to++;
            }
            from = Math.max(0, to - ps);
        }
        JsonArray out = new JsonArray();
        for (JsonObject m : all.subList(from, to)) out.add(json(api, m));
        return Reply.ok(out);
    }

    // ------------------------------------------------------------------ agents

    /** {"userId": [{key, type, desc, online}]}: each signed-in session of each user asked for. */
    private static Reply agents(ChatApi api, Call call) {
        if (api.session(call) == null) return ChatApi.error(401, ChatApi.EC_YOU_NEED_SIGN_IN, "no session");
        JsonObject out = new JsonObject();
        for (long user : ChatApi.idList(call.vars.get("ids"))) {
            JsonArray list = new JsonArray();
            for (JsonElement e : api.arr("sessions")) {
                JsonObject one = e.getAsJsonObject();
                if (ChatApi.num(one, "user") != user) continue;
                JsonObject agent = new JsonObject();
                agent.addProperty("key", ChatApi.str(one, "key"));
                String device = ChatApi.str(one, "device");
                boolean desktop = device.toLowerCase(java.util.Locale.ROOT).startsWith("pc");
                agent.addProperty("type", desktop ? 3 : 1);
                agent.addProperty("desc", desktop ? "Desktop (" + device + ")" : "Android phone" + (device.isEmpty() ? "" : " (" + device + ")"));
                agent.addProperty("online", 1);
                list.add(agent);
            }
            out.add(String.valueOf(user), list);
        }
        return Reply.ok(out);
    }

    /** The user or an administrator of the user's org signs one client out: its session ends. */
    private static Reply offline(ChatApi api, Call call) {
        JsonObject session = api.session(call);
        if (session == null) return ChatApi.error(401, ChatApi.EC_YOU_NEED_SIGN_IN, "no session");
        long user = Long.parseLong(call.vars.get("id"));
        long caller = ChatApi.num(session, "user");
        if (caller != user && !adminOver(api, caller, user)) {
            return ChatApi.error(403, ChatApi.EC_PERMISSION_DENIED, "neither the user nor an administrator");
        }
        JsonArray sessions = api.arr("sessions");
        for (int i = sessions.size() - 1; i >= 0; i--) {
            JsonObject one = sessions.get(i).getAsJsonObject();
            if (ChatApi.num(one, "user") == user && ChatApi.str(one, "key").equals(call.vars.get("key"))) {
                sessions.remove(i);
                api.push.drop(ChatApi.str(one, "key"));
                return Reply.ok("{}");
            }
        }
        return ChatApi.error(404, ChatApi.EC_NO_SUCH_USER, "no such agent");
    }

    private static boolean adminOver(ChatApi api, long admin, long user) {
        for (JsonElement e : api.arr("admins")) {
            JsonObject a = e.getAsJsonObject();
            if (ChatApi.num(a, "user_id") == admin && api.member(ChatApi.num(a, "org"), user) != null) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ helpers

    /** A message as the SDK reads it, with "is_deleted" once revoked. */
    static JsonObject json(ChatApi api, JsonObject m) {
        JsonObject o = api.messageJson(m);
        if (ChatApi.num(m, "is_deleted") == 1) o.addProperty("is_deleted", true);
        return o;
    }

    private static JsonObject message(ChatApi api, long id) {
        return api.byId("messages", id);
    }

    private static int indexOf(List<JsonObject> messages, long id) {
        for (int i = 0; i < messages.size(); i++) {
            if (ChatApi.num(messages.get(i), "id") == id) return i;
        }
        return -1;
    }

    /** The members who see a message: the sender and everyone it was sent to. */
    private static List<Long> readers(ChatApi api, JsonObject m) {
        List<Long> out = new ArrayList<>();
        for (JsonElement e : api.arr("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (ChatApi.num(c, "org") != ChatApi.num(m, "org") || out.contains(ChatApi.num(c, "member"))) continue;
            for (JsonObject one : api.conversationMessages(c)) {
                if (ChatApi.num(one, "id") == ChatApi.num(m, "id")) {
                    out.add(ChatApi.num(c, "member"));
                    break;
                }
            }
        }
        return out;
    }

    private static boolean visible(ChatApi api, JsonObject m, long user) {
        return readers(api, m).contains(user);
    }
}
