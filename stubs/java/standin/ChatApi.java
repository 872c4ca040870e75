package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.jpountz.lz4.LZ4FrameOutputStream;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The chat server ("chat/" prefix) of the chat SDK: sign-in sessions, the push service's endpoint,
 * orgs, departments (a tree by parent_id), members, administrators, discussion groups,
 * conversations (one row per member and peer, with the member's read position), messages,
 * read marks and system messages (invitations). State lives under the seed's "chat" key:
 * <pre>
 * users [{id,name,phone,avatar_url,gender,intro}]      orgs [{id,name,intro,domain,avatar_url,creator}]
 * departments [{id,org,name,parent_id,order_field}]    members [{org,user_id,position,departments:[id]}]
 * admins [{org,user_id,role,expires_at}]               groups [{id,org,name,intro,avatar_url,creator,created_at,updated_at,members:[id]}]
 * conversations [{id,org,member,peer_type,peer_id,is_hidden,last_old_message_id,updated_at}]
 * messages [{id,org,type,src_type,src_id,dest_type,dest_id,body,created_at}]   reads [{message,user}]
 * system_messages [{id,user,type,created_at,body}]     system_last_read {userId: id}
 * invitation_orders [{id,org,type,creator}]
 * sessions [{id,user,key,token,device}]                pushes {userId: [{id,created_at,payload,session?}]}
 * seq (the last id handed out)
 * </pre>
 * Codes as the SDK reads them: src_type 0 system, 1 member; dest_type and peer_type 0 member,
 * 1 group, 2 org, 3 department; gender 0 male, 1 female, 2 unknown. Errors are {"errcode": n, "errmsg": ..}. The caller is the user of
 * the "session_id" cookie ("id:key") the SDK sends. Each new message is pushed to its recipients
 * through {@link ChatPush}.
 */
public class ChatApi {

    static final int EC_YOU_NEED_SIGN_IN = 3;
    static final int EC_PERMISSION_DENIED = 4;
    static final int EC_NO_SUCH_ORG = 7;
    static final int EC_NO_SUCH_USER = 9;
    static final int EC_NO_SUCH_CONVERSATION = 32;
    static final int EC_INVALID_AUTH_TOKEN = 25;

    /** How many of each conversation's latest messages the conversation snapshot carries. */
    static final int SNAPSHOT_MESSAGES = 20;

    final StandInServer server;
    final ChatPush push;

    private ChatApi(StandInServer server) {
        this.server = server;
        this.push = new ChatPush(this);
    }

    static void register(StandInServer s) {
        JsonObject st = s.state();
        if (!st.has("chat")) st.add("chat", new JsonObject());
        JsonObject chat = st.getAsJsonObject("chat");
        for (String key : new String[]{"users", "orgs", "departments", "members", "admins", "groups", "conversations",
                "messages", "reads", "system_messages", "sessions", "invitation_orders"}) {
            if (!chat.has(key)) chat.add(key, new JsonArray());
        }
        if (!chat.has("system_last_read")) chat.add("system_last_read", new JsonObject());
        if (!chat.has("pushes")) chat.add("pushes", new JsonObject());
        if (!chat.has("seq")) chat.addProperty("seq", 100000);
        ChatApi api = new ChatApi(s);
        api.routes();
        // The chat screen's paths, on this state.
        ChatMessageApi.register(s, api);
        // The organisation screens' paths, on this state.
        ChatOrgApi.register(s, api);
    }

    /** The chat state (looked up each time: the test host swaps the state's keys). */
    JsonObject chat() {
        return server.state().getAsJsonObject("chat");
    }

    private void routes() {
        StandInServer s = server;

        // ---- sign-in

        // Sign-in with the learning app's token (the SDK's remember token): a new session.
        s.route("POST", "/chat/sessions", call -> {
            JsonObject body = call.json();
            JsonObject t = LearningApi.find(server.state(), "tokens", "token", str(body, "token"));
            JsonObject user = t == null ? null : byId("users", num(t, "userId"));
            if (user == null) return error(401, EC_INVALID_AUTH_TOKEN, "the token is not valid");
            JsonObject session = new JsonObject();
            session.addProperty("user", num(user, "id"));
            session.addProperty("key", "sk" + nextId());
            session.addProperty("id", num(user, "id") + ":" + str(session, "key"));
            session.addProperty("token", str(body, "token"));
            session.addProperty("device", str(body, "device_id"));
            // The same account on another device is taken offline there (type 50).
            for (JsonElement e : arr("sessions")) {
                JsonObject other = e.getAsJsonObject();
                if (num(other, "user") == num(user, "id") && !str(other, "device").equals(str(session, "device"))) {
                    JsonObject body50 = new JsonObject();
                    body50.addProperty("content", "Your account has signed in on another device.");
                    JsonObject m = new JsonObject();
                    m.addProperty("type", 50);
                    m.addProperty("id", nextId());
                    m.addProperty("created_at", now());
                    m.add("body", body50);
                    push.send(num(user, "id"), m, str(other, "key"));
                }
            }
            arr("sessions").add(session);
            JsonObject o = userJson(user);
            o.addProperty("remember_token", str(body, "token"));
            return Reply.ok(o);
        });

        // Sign-out: the session ends and its push connections are closed.
        s.route("DELETE", "/chat/sessions/{sid}", call -> {
            JsonArray sessions = arr("sessions");
            for (int i = sessions.size() - 1; i >= 0; i--) {
                JsonObject one = sessions.get(i).getAsJsonObject();
                if (str(one, "id").equals(call.vars.get("sid"))) {
                    sessions.remove(i);
                    push.drop(str(one, "key"));
                }
            }
            return Reply.ok("{}");
        });

        // The push service of the user's newest session.
        s.route("GET", "/chat/users/{id}/services", call -> {
            long userId = Long.parseLong(call.vars.get("id"));
            JsonObject session = null;
            for (JsonElement e : arr("sessions")) {
                JsonObject one = e.getAsJsonObject();
                if (num(one, "user") == userId) session = one;
            }
            if (session == null) return error(401, EC_YOU_NEED_SIGN_IN, "no session");
            JsonObject maxwell = new JsonObject();
            maxwell.addProperty("endpoint", push.endpoint());
            maxwell.addProperty("password", str(session, "key"));
            maxwell.addProperty("username", userId);
            JsonObject o = new JsonObject();
            o.add("maxwell", maxwell);
            return Reply.ok(o);
        });

        // Users by id ("1002" or "1002,1003"), as avatars and member details fetch them.
        s.route("GET", "/chat/users/{ids}", call -> {
            JsonArray out = new JsonArray();
            for (long id : idList(call.vars.get("ids"))) {
                JsonObject user = byId("users", id);
                if (user != null) out.add(userJson(user));
            }
            return Reply.ok(out);
        });

        // ---- initial load

        s.route("GET", "/chat/users/{id}/orgs", call -> {
            long userId = Long.parseLong(call.vars.get("id"));
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("orgs")) {
                JsonObject org = e.getAsJsonObject();
                if (member(num(org, "id"), userId) != null) out.add(orgJson(org));
            }
            return Reply.ok(out);
        });

        // The org's users, departments and department members as a zipped SQLite file.
        s.route("GET", "/chat/orgs/{org}/snapshot", call -> {
            long org = Long.parseLong(call.vars.get("org"));
            if (byId("orgs", org) == null) return error(404, EC_NO_SUCH_ORG, "no such org");
            SqliteFile db = new SqliteFile()
                    .table("user", "CREATE TABLE user(id INTEGER, name TEXT)")
                    .table("department", "CREATE TABLE department(id INTEGER, name TEXT, parent_id INTEGER)")
                    .table("user_department", "CREATE TABLE user_department(department_id INTEGER, user_id INTEGER)")
                    .table("app_account", "CREATE TABLE app_account(id INTEGER, name TEXT)");
            for (JsonObject m : members(org)) {
                JsonObject user = byId("users", num(m, "user_id"));
                db.row("user", num(m, "user_id"), user == null ? "" : str(user, "name"));
                if (m.has("departments")) {
                    for (JsonElement d : m.getAsJsonArray("departments")) {
                        db.row("user_department", d.getAsLong(), num(m, "user_id"));
                    }
                }
            }
            for (JsonElement e : arr("departments")) {
                JsonObject d = e.getAsJsonObject();
                if (num(d, "org") == org) db.row("department", num(d, "id"), str(d, "name"), num(d, "parent_id"));
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("starfish_org.db"));
                out.write(db.toBytes());
                out.closeEntry();
            }
            return new Reply(200, zip.toByteArray(), "application/zip");
        });

        s.route("GET", "/chat/orgs/{org}/administrators", call -> {
            long org = Long.parseLong(call.vars.get("org"));
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("admins")) {
                JsonObject a = e.getAsJsonObject();
                if (num(a, "org") != org) continue;
                JsonObject o = new JsonObject();
                o.addProperty("user_id", num(a, "user_id"));
                o.addProperty("role", str(a, "role"));
                o.addProperty("expires_at", num(a, "expires_at"));
                out.add(o);
            }
            return Reply.ok(out);
        });

        // The groups a member belongs to.
        s.route("GET", "/chat/orgs/{org}/members/{mid}/discussion_groups", call -> {
            long org = Long.parseLong(call.vars.get("org"));
            long mid = Long.parseLong(call.vars.get("mid"));
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("groups")) {
                JsonObject g = e.getAsJsonObject();
                if (num(g, "org") == org && ids(g, "members").contains(mid)) out.add(groupJson(g));
            }
            return Reply.ok(out);
        });

        // The member's conversations with their latest messages: JSON in an LZ4 frame.
        s.route("GET", "/chat/orgs/{org}/members/{mid}/conversations/messages", call -> {
            long org = Long.parseLong(call.vars.get("org"));
            long mid = Long.parseLong(call.vars.get("mid"));
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("conversations")) {
                JsonObject c = e.getAsJsonObject();
                if (num(c, "org") != org || num(c, "member") != mid) continue;
                JsonObject o = conversationJson(c);
                List<JsonObject> msgs = conversationMessages(c);
                JsonArray list = new JsonArray();
                for (JsonObject m : msgs.subList(Math.max(0, msgs.size() - SNAPSHOT_MESSAGES), msgs.size())) {
                    list.add(messageJson(m));
                }
                o.add("message_lists", list);
                out.add(o);
            }
            return new Reply(200, lz4(out.toString().getBytes(StandardCharsets.UTF_8)), "application/octet-stream");
        });

        // The member's conversations without messages.
        s.route("GET", "/chat/orgs/{org}/members/{mid}/conversations", call -> {
            long org = Long.parseLong(call.vars.get("org"));
            long mid = Long.parseLong(call.vars.get("mid"));
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("conversations")) {
                JsonObject c = e.getAsJsonObject();
                if (num(c, "org") != org || num(c, "member") != mid) continue;
                if (call.query.containsKey("peer_id") && (num(c, "peer_id") != Long.parseLong(call.query.get("peer_id"))
                        || num(c, "peer_type") != Long.parseLong(call.query.getOrDefault("peer_type", "0")))) continue;
                out.add(conversationJson(c));
            }
            return Reply.ok(out);
        });

        // System messages (invitations) of a user after "start", and the read position.
        s.route("GET", "/chat/users/{id}/messages", call -> {
            long userId = Long.parseLong(call.vars.get("id"));
            long start = call.query.containsKey("start") ? Long.parseLong(call.query.get("start")) : -1;
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("system_messages")) {
                JsonObject m = e.getAsJsonObject();
                if (num(m, "user") != userId || num(m, "id") <= start) continue;
                out.add(systemMessageJson(m));
            }
            return Reply.ok(out);
        });
        s.route("GET", "/chat/users/{id}/messages/last_old", call ->
                Reply.ok(String.valueOf(num(chat().getAsJsonObject("system_last_read"), call.vars.get("id")))));
        s.route("PATCH", "/chat/users/{id}/messages/last_old", call -> {
            chat().getAsJsonObject("system_last_read").addProperty(call.vars.get("id"), Long.parseLong(call.text().trim()));
            return Reply.ok("{}");
        });

        s.route("GET", "/chat/orgs/{org}/push_app_helper_messages", call -> Reply.ok(new JsonArray()));

        // An administrator's WeChat invitation order for the org (its id goes into the invite page's URL).
        s.route("POST", "/chat/orgs/{org}/org_invitation", call -> {
            JsonObject session = session(call);
            long org = Long.parseLong(call.vars.get("org"));
            if (session == null || !isAdmin(org, num(session, "user"))) return error(403, EC_PERMISSION_DENIED, "not an administrator");
            JsonObject order = new JsonObject();
            order.addProperty("id", nextId());
            order.addProperty("org", org);
            order.addProperty("type", str(call.json(), "type"));
            order.addProperty("creator", num(session, "user"));
            arr("invitation_orders").add(order);
            return Reply.ok(order);
        });

        // ---- messages and conversations

        // Sends a message from the caller; it is stored, filed in each recipient's conversation
        // and pushed to the recipients' connections. Answers the stored message.
        s.route("POST", "/chat/orgs/{org}/messages", call -> {
            // Forwards and media messages.
            Reply forwardOrMedia = ChatMessageApi.send(this, call);
            if (forwardOrMedia != null) return forwardOrMedia;
            long org = Long.parseLong(call.vars.get("org"));
            JsonObject session = session(call);
            if (session == null) return error(401, EC_YOU_NEED_SIGN_IN, "no session");
            long from = num(session, "user");
            if (member(org, from) == null) return error(403, EC_PERMISSION_DENIED, "not a member of the org");
            JsonObject body = call.json();
            JsonElement dest = body.get("dest_id");
            List<Long> dests = new ArrayList<>();
            if (dest != null && dest.isJsonArray()) {
                for (JsonElement d : dest.getAsJsonArray()) dests.add(d.getAsLong());
            } else if (dest != null) {
                dests.add(dest.getAsLong());
            }
            JsonObject last = null;
            for (long destId : dests) {
                last = deliver(org, from, body.has("type") ? body.get("type").getAsInt() : 2,
                        (int) num(body, "dest_type"), destId, body.has("body") ? body.get("body") : new JsonObject());
                if (last == null) return error(404, EC_NO_SUCH_USER, "no such receiver");
            }
            return last == null ? error(400, EC_NO_SUCH_USER, "no receiver") : Reply.ok(messageJson(last));
        });

        // Marks messages read by the caller ({"message_ids": "1,2"} or [ids]).
        s.route("PATCH", "/chat/orgs/{org}/messages", call -> {
            JsonObject session = session(call);
            if (session == null) return error(401, EC_YOU_NEED_SIGN_IN, "no session");
            for (long id : idList(call.text())) {
                JsonObject r = new JsonObject();
                r.addProperty("message", id);
                r.addProperty("user", num(session, "user"));
                arr("reads").add(r);
            }
            return Reply.ok("{}");
        });

        StandInServer.Handler deleteConversation = call -> {
            JsonObject c = conversationOf(call);
            if (c == null) return error(404, EC_NO_SUCH_CONVERSATION, "no such conversation");
            remove(arr("conversations"), c);
            return Reply.ok("{}");
        };
        StandInServer.Handler updateConversation = call -> {
            JsonObject c = conversationOf(call);
            if (c == null) return error(404, EC_NO_SUCH_CONVERSATION, "no such conversation");
            JsonObject body = call.json();
            if (body.has("is_hidden")) c.addProperty("is_hidden", body.get("is_hidden").getAsInt());
            if (body.has("last_old_message_id")) {
                c.addProperty("last_old_message_id", Math.max(num(c, "last_old_message_id"), body.get("last_old_message_id").getAsLong()));
            }
            return Reply.ok(conversationJson(c));
        };
        s.route("DELETE", "/chat/orgs/{org}/members/{mid}/conversations/{cid}", deleteConversation);
        s.route("DELETE", "/chat/orgs/{org}/members/{mid}/peer_types/{ptype}/peer_ids/{pid}", deleteConversation);
        s.route("PATCH", "/chat/orgs/{org}/members/{mid}/conversations/{cid}", updateConversation);
        s.route("PATCH", "/chat/orgs/{org}/members/{mid}/peer_types/{ptype}/peer_ids/{pid}", updateConversation);
    }

    // ------------------------------------------------------------------ delivery

    /**
     * Stores one message and files it: the sender's conversation (read up to it) and each
     * recipient's (unhidden, updated); pushes it to every recipient but the sender. Null when the
     * destination does not exist.
     */
    JsonObject deliver(long org, long from, int type, int destType, long destId, JsonElement body) {
        Set<Long> recipients = recipients(org, destType, destId);
        if (recipients == null) return null;
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId());
        m.addProperty("org", org);
        m.addProperty("type", type);
        m.addProperty("src_type", 1);
        m.addProperty("src_id", from);
        m.addProperty("dest_type", destType);
        m.addProperty("dest_id", destId);
        JsonElement stored = body.deepCopy();
        if (stored.isJsonObject() && stored.getAsJsonObject().has("chat") && stored.getAsJsonObject().get("chat").isJsonObject()) {
            stored.getAsJsonObject().getAsJsonObject("chat").addProperty("id", num(m, "id"));
        }
        m.add("body", stored);
        m.addProperty("created_at", now());
        arr("messages").add(m);
        recipients.add(from);
        for (long member : recipients) {
            long peerType = destType == 0 ? 0 : destType;
            long peerId = destType == 0 ? (member == from ? destId : from) : destId;
            JsonObject c = conversation(org, member, peerType, peerId);
            c.addProperty("is_hidden", 0);
            c.addProperty("updated_at", num(m, "created_at"));
            if (member == from) c.addProperty("last_old_message_id", num(m, "id"));
            if (member != from) push.send(member, messageJson(m), null);
        }
        return m;
    }

    /** Members a message to (destType, destId) reaches, or null when there is no such destination. */
    private Set<Long> recipients(long org, int destType, long destId) {
        Set<Long> out = new LinkedHashSet<>();
        if (destType == 0) {
            if (member(org, destId) == null) return null;
            out.add(destId);
        } else if (destType == 1) {
            JsonObject g = byId("groups", destId);
            if (g == null || num(g, "org") != org) return null;
            out.addAll(ids(g, "members"));
        } else if (destType == 3) {
            JsonObject d = byId("departments", destId);
            if (d == null || num(d, "org") != org) return null;
            for (JsonObject m : members(org)) {
                if (ids(m, "departments").contains(destId)) out.add(num(m, "user_id"));
            }
        } else if (destType == 2) {
            for (JsonObject m : members(org)) out.add(num(m, "user_id"));
        } else {
            return null;
        }
        return out;
    }

    /** The member's conversation with a peer, made when missing. */
    JsonObject conversation(long org, long member, long peerType, long peerId) {
        for (JsonElement e : arr("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (num(c, "org") == org && num(c, "member") == member && num(c, "peer_type") == peerType && num(c, "peer_id") == peerId) {
                return c;
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId());
        c.addProperty("org", org);
        c.addProperty("member", member);
        c.addProperty("peer_type", peerType);
        c.addProperty("peer_id", peerId);
        c.addProperty("is_hidden", 0);
        c.addProperty("last_old_message_id", 0);
        c.addProperty("updated_at", now());
        arr("conversations").add(c);
        return c;
    }

    /** The conversation a path names by id or by peer type and id. */
    private JsonObject conversationOf(Call call) {
        long org = Long.parseLong(call.vars.get("org"));
        long mid = Long.parseLong(call.vars.get("mid"));
        for (JsonElement e : arr("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (num(c, "org") != org || num(c, "member") != mid) continue;
            if (call.vars.containsKey("cid") ? num(c, "id") == Long.parseLong(call.vars.get("cid"))
                    : num(c, "peer_type") == Long.parseLong(call.vars.get("ptype")) && num(c, "peer_id") == Long.parseLong(call.vars.get("pid"))) {
                return c;
            }
        }
        return null;
    }

    /** The messages of a member's conversation, oldest first. */
    List<JsonObject> conversationMessages(JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        long member = num(c, "member"), peerType = num(c, "peer_type"), peerId = num(c, "peer_id");
        for (JsonElement e : arr("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (num(m, "org") != num(c, "org")) continue;
            long destType = num(m, "dest_type"), dest = num(m, "dest_id"), src = num(m, "src_id");
            boolean mine = peerType == 0
                    ? destType == 0 && (src == member && dest == peerId || src == peerId && dest == member)
                    : destType == peerType && dest == peerId;
            if (mine) out.add(m);
        }
        return out;
    }

    // ------------------------------------------------------------------ JSON the SDK reads

    JsonObject userJson(JsonObject user) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(user, "id"));
        o.addProperty("name", str(user, "name"));
        o.addProperty("phone", str(user, "phone"));
        o.addProperty("avatar_url", str(user, "avatar_url"));
        o.addProperty("gender", num(user, "gender"));
        o.addProperty("intro", str(user, "intro"));
        return o;
    }

    JsonObject orgJson(JsonObject org) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(org, "id"));
        o.addProperty("name", str(org, "name"));
        o.addProperty("intro", str(org, "intro"));
        o.addProperty("domain", str(org, "domain"));
        o.addProperty("avatar_url", str(org, "avatar_url"));
        o.addProperty("creator", num(org, "creator"));
        // Organisation paths go to this server's chat base.
        o.addProperty("api_url", server.url() + "chat");
        return o;
    }

    JsonObject groupJson(JsonObject g) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"name", "intro", "avatar_url"}) o.addProperty(k, str(g, k));
        for (String k : new String[]{"id", "creator", "created_at", "updated_at"}) o.addProperty(k, num(g, k));
        o.addProperty("is_disbanded", 0);
        o.add("members", g.has("members") ? g.get("members").deepCopy() : new JsonArray());
        return o;
    }

    /** A contact as message and conversation JSON name it: {id, name, avatar_url}. */
    JsonObject peerJson(long type, long id) {
        JsonObject src = type == 0 ? byId("users", id) : type == 1 ? byId("groups", id) : type == 3 ? byId("departments", id) : byId("orgs", id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", src == null ? "" : str(src, "name"));
        o.addProperty("avatar_url", src == null ? "" : str(src, "avatar_url"));
        return o;
    }

    JsonObject conversationJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(c, "id"));
        o.addProperty("peer_type", num(c, "peer_type"));
        o.add("peer", peerJson(num(c, "peer_type"), num(c, "peer_id")));
        o.addProperty("is_hidden", num(c, "is_hidden"));
        o.addProperty("last_old_message_id", num(c, "last_old_message_id"));
        o.addProperty("updated_at", num(c, "updated_at"));
        return o;
    }

    JsonObject messageJson(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(m, "id"));
        o.addProperty("type", num(m, "type"));
        o.addProperty("created_at", num(m, "created_at"));
        o.addProperty("scope_org_id", num(m, "org"));
        o.addProperty("src_type", num(m, "src_type"));
        o.add("src", peerJson(0, num(m, "src_id")));
        o.addProperty("dest_type", num(m, "dest_type"));
        o.add("dest", peerJson(num(m, "dest_type"), num(m, "dest_id")));
        o.add("body", m.get("body").deepCopy());
        return o;
    }

    JsonObject systemMessageJson(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(m, "id"));
        o.addProperty("type", num(m, "type"));
        o.addProperty("created_at", num(m, "created_at"));
        o.add("body", m.get("body").deepCopy());
        return o;
    }

    // ------------------------------------------------------------------ state helpers

    /** The session of the call's "session_id" cookie, or null. */
    JsonObject session(Call call) {
        String cookies = call.headers.getOrDefault("cookie", "");
        for (String part : cookies.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("session_id")) {
                String sid = StandInServer.decode(kv[1].replace("\"", ""));
                for (JsonElement e : arr("sessions")) {
                    if (str(e.getAsJsonObject(), "id").equals(sid)) return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The session with this push key, or null. */
    JsonObject sessionByKey(String key) {
        for (JsonElement e : arr("sessions")) {
            if (str(e.getAsJsonObject(), "key").equals(key)) return e.getAsJsonObject();
        }
        return null;
    }

    JsonArray arr(String key) {
        return chat().getAsJsonArray(key);
    }

    JsonObject byId(String key, long id) {
        for (JsonElement e : arr(key)) {
            if (num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject member(long org, long userId) {
        for (JsonObject m : members(org)) {
            if (num(m, "user_id") == userId) return m;
        }
        return null;
    }

    boolean isAdmin(long org, long userId) {
        for (JsonElement e : arr("admins")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "org") == org && num(a, "user_id") == userId) return true;
        }
        return false;
    }

    List<JsonObject> members(long org) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr("members")) {
            if (num(e.getAsJsonObject(), "org") == org) out.add(e.getAsJsonObject());
        }
        return out;
    }

    long nextId() {
        long n = chat().get("seq").getAsLong() + 1;
        chat().addProperty("seq", n);
        return n;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static List<Long> ids(JsonObject o, String key) {
        List<Long> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsLong());
        }
        return out;
    }

    /** Ids from "1,2", "[1,2]" or {"...": "1,2" / [1,2]}. */
    static List<Long> idList(String text) {
        List<Long> out = new ArrayList<>();
        for (String part : text.replaceAll("[^0-9]+", " ").trim().split(" ")) {
            if (!part.isEmpty()) out.add(Long.parseLong(part));
        }
        return out;
    }

    static void remove(JsonArray array, JsonObject item) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i) == item) array.remove(i);
        }
    }

    static long num(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return 0;
        JsonElement e = o.get(key);
        try {
            return e.getAsLong();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static String str(JsonObject o, String key) {
        return LearningApi.str(o, key);
    }

    static Reply error(int status, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", message);
        return Reply.json(status, o);
    }

    static byte[] lz4(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (LZ4FrameOutputStream lz = new LZ4FrameOutputStream(out)) {
            lz.write(data);
        }
        return out.toByteArray();
    }

    static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
