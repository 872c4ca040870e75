package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static standin.ChatApi.error;
import static standin.ChatApi.ids;
import static standin.ChatApi.now;
import static standin.ChatApi.num;
import static standin.ChatApi.str;

/**
 * The chat server's organisation paths ("chat/" prefix), on the state {@link ChatApi} keeps under
 * "chat": departments (create, rename, delete, members), discussion groups (create, rename, members,
 * exit, disband), members (details, position, departments, removal), administrators (set, cancel)
 * and search (members, groups and departments, messages, conversations), with ChatApi's lookups.
 * Users' details are ChatApi's. The caller is the user of the "session_id" cookie; changes need the rights the app's screens
 * assume: an administrator of the org manages departments, members and administrators, a group's
 * members edit it and its creator (or an administrator) disbands it.
 */
public class ChatOrgApi {

    static final int EC_PERMISSION_DENIED = ChatApi.EC_PERMISSION_DENIED;
    static final int EC_NO_SUCH_GROUP = 8;
    static final int EC_NO_SUCH_USER_IN_ORG = 10;
    static final int EC_INVALID_QUERY_STRING = 26;
    static final int EC_CAN_NOT_REMOVE_CREATOR = 37;
    static final int EC_DELETE_DEPARTMENT_ERROR = 74;

    /** Search type codes as SearchManager sends them. */
    static final int SEARCH_MESSAGE = 1;
    static final int SEARCH_CONTACT = 100;
    static final int SEARCH_MEMBER = 101;
    static final int SEARCH_GROUP = 102;
    static final int SEARCH_GROUP_AND_DEP = 109;

    /** Contact types of search hits (the SDK's CONTACT_TYPE ordinals). */
    static final int HIT_MEMBER = 0;
    static final int HIT_GROUP = 1;
    static final int HIT_DEPARTMENT = 3;

    private final ChatApi api;

    private ChatOrgApi(ChatApi api) {
        this.api = api;
    }

    static void register(StandInServer s, ChatApi api) {
        new ChatOrgApi(api).routes();
    }

    private void routes() {
        StandInServer s = api.server;

        // ---- departments

        s.route("GET", "/chat/orgs/{org}/departments", call -> {
            long org = org(call);
            long parent = Long.parseLong(call.query.getOrDefault("parent", "0"));
            JsonArray out = new JsonArray();
            for (JsonObject d : departments(org)) {
                if (num(d, "parent_id") == parent) out.add(departmentJson(d));
            }
            return Reply.ok(out);
        });

        s.route("POST", "/chat/orgs/{org}/departments", call -> {
            long org = org(call);
            long caller = caller(call);
            if (!isAdmin(org, caller)) return denied();
            JsonObject body = call.json();
            String name = str(body, "name").trim();
            long parent = num(body, "parent");
            if (name.isEmpty() || parent > 0 && department(org, parent) == null) {
                return error(400, EC_INVALID_QUERY_STRING, "a department needs a name and an existing parent");
            }
            JsonObject d = new JsonObject();
            d.addProperty("id", api.nextId());
            d.addProperty("org", org);
            d.addProperty("name", name);
            d.addProperty("parent_id", parent);
            d.addProperty("order_field", num(d, "id"));
            d.addProperty("creator", caller);
            api.arr("departments").add(d);
            for (long userId : ids(body, "members")) {
                JsonObject m = api.member(org, userId);
                if (m != null) addId(m, "departments", num(d, "id"));
            }
            return Reply.ok(departmentJson(d));
        });

        s.route("GET", "/chat/orgs/{org}/departments/{dep}", call -> {
            JsonObject d = department(org(call), Long.parseLong(call.vars.get("dep")));
            return d == null ? error(404, EC_INVALID_QUERY_STRING, "no such department") : Reply.ok(departmentJson(d));
        });

        // Rename (and disband with is_disbanded 1): the department's creator or an administrator.
        s.route("PATCH", "/chat/orgs/{org}/departments/{dep}", call -> {
            long org = org(call);
            JsonObject d = department(org, Long.parseLong(call.vars.get("dep")));
            if (d == null) return error(404, EC_INVALID_QUERY_STRING, "no such department");
            long caller = caller(call);
            if (!isAdmin(org, caller) && num(d, "creator") != caller) return denied();
            JsonObject body = call.json();
            if (body.has("name") && !str(body, "name").trim().isEmpty()) d.addProperty("name", str(body, "name").trim());
            JsonObject out = departmentJson(d);
            if (num(body, "is_disbanded") == 1) {
                Reply refused = deleteDepartment(org, d);
                if (refused != null) return refused;
                out.addProperty("is_disbanded", 1);
            }
            return Reply.ok(out);
        });

        // Only an empty department (no sub-departments, no members) can be deleted.
        s.route("DELETE", "/chat/orgs/{org}/departments/{dep}", call -> {
            long org = org(call);
            JsonObject d = department(org, Long.parseLong(call.vars.get("dep")));
            if (d == null) return error(404, EC_INVALID_QUERY_STRING, "no such department");
            long caller = caller(call);
            if (!isAdmin(org, caller) && num(d, "creator") != caller) return denied();
            Reply refused = deleteDepartment(org, d);
            return refused != null ? refused : Reply.ok("{}");
        });

        // {"<dep>": [member ids]} for each department named; is_direct=0 adds sub-departments' members.
        s.route("GET", "/chat/orgs/{org}/departments/{deps}/members", call -> {
            long org = org(call);
            boolean direct = !"0".equals(call.query.getOrDefault("is_direct", "1"));
            JsonObject out = new JsonObject();
            for (long dep : ChatApi.idList(call.vars.get("deps"))) {
                Set<Long> scope = direct ? Collections.singleton(dep) : subtree(org, dep);
                JsonArray list = new JsonArray();
                for (JsonObject m : api.members(org)) {
                    for (long d : ids(m, "departments")) {
                        if (scope.contains(d)) {
                            list.add(num(m, "user_id"));
                            break;
                        }
                    }
                }
                out.add(String.valueOf(dep), list);
            }
            return Reply.ok(out);
        });

        // Takes a member out of a department: an administrator, or the member leaving.
        s.route("DELETE", "/chat/orgs/{org}/departments/{dep}/members/{mid}", call -> {
            long org = org(call);
            long dep = Long.parseLong(call.vars.get("dep"));
            long mid = Long.parseLong(call.vars.get("mid"));
            long caller = caller(call);
            if (caller != mid && !isAdmin(org, caller)) return denied();
            JsonObject m = api.member(org, mid);
            if (m == null || !ids(m, "departments").contains(dep)) return error(404, EC_NO_SUCH_USER_IN_ORG, "not in the department");
            removeId(m, "departments", dep);
            return Reply.ok("{}");
        });

        // ---- members

        // A member's departments; is_direct=0 adds the departments above them.
        s.route("GET", "/chat/orgs/{org}/members/{mid}/departments", call -> {
            long org = org(call);
            JsonObject m = api.member(org, Long.parseLong(call.vars.get("mid")));
            if (m == null) return error(404, EC_NO_SUCH_USER_IN_ORG, "not a member");
            boolean direct = !"0".equals(call.query.getOrDefault("is_direct", "1"));
            Set<Long> deps = new LinkedHashSet<>();
            for (long dep : ids(m, "departments")) {
                for (JsonObject d = department(org, dep); d != null; d = direct ? null : department(org, num(d, "parent_id"))) {
                    deps.add(num(d, "id"));
                }
            }
            JsonArray out = new JsonArray();
            for (long dep : deps) out.add(departmentJson(department(org, dep)));
            return Reply.ok(out);
        });

        // Sets a member's departments (body: [ids]); administrators only.
        s.route("PATCH", "/chat/orgs/{org}/members/{mid}/departments", call -> {
            long org = org(call);
            if (!isAdmin(org, caller(call))) return denied();
            JsonObject m = api.member(org, Long.parseLong(call.vars.get("mid")));
            if (m == null) return error(404, EC_NO_SUCH_USER_IN_ORG, "not a member");
            JsonArray deps = new JsonArray();
            for (long dep : ChatApi.idList(call.text())) {
                if (department(org, dep) == null) return error(400, EC_INVALID_QUERY_STRING, "no such department " + dep);
                deps.add(dep);
            }
            m.add("departments", deps);
            return Reply.ok(deps);
        });

        // Members' details: {"<id>": {id, name, position, work_mail, is_left, order_field}}.
        s.route("GET", "/chat/orgs/{org}/members/{mids}", call -> {
            long org = org(call);
            JsonObject out = new JsonObject();
            for (long mid : ChatApi.idList(call.vars.get("mids"))) {
                JsonObject m = api.member(org, mid);
                if (m != null) out.add(String.valueOf(mid), memberJson(m));
            }
            return Reply.ok(out);
        });

        // The position; administrators only.
        s.route("PATCH", "/chat/orgs/{org}/members/{mid}", call -> {
            long org = org(call);
            if (!isAdmin(org, caller(call))) return denied();
            JsonObject m = api.member(org, Long.parseLong(call.vars.get("mid")));
            if (m == null) return error(404, EC_NO_SUCH_USER_IN_ORG, "not a member");
            JsonObject body = call.json();
            if (body.has("position")) m.addProperty("position", str(body, "position"));
            return Reply.ok(memberJson(m));
        });

        // Removes a member from the org (and its groups and administrators); administrators only,
        // and not the org's creator.
        s.route("DELETE", "/chat/orgs/{org}/members/{mid}", call -> {
            long org = org(call);
            long mid = Long.parseLong(call.vars.get("mid"));
            if (!isAdmin(org, caller(call))) return denied();
            JsonObject m = api.member(org, mid);
            if (m == null) return error(404, EC_NO_SUCH_USER_IN_ORG, "not a member");
            JsonObject o = api.byId("orgs", org);
            if (o != null && num(o, "creator") == mid) return error(403, EC_CAN_NOT_REMOVE_CREATOR, "the creator stays");
            ChatApi.remove(api.arr("members"), m);
            for (JsonObject g : groups(org)) removeId(g, "members", mid);
            JsonObject admin = admin(org, mid);
            if (admin != null) ChatApi.remove(api.arr("admins"), admin);
            return Reply.ok("{}");
        });

        // ---- administrators

        s.route("POST", "/chat/orgs/{org}/administrators", call -> {
            long org = org(call);
            if (!isAdmin(org, caller(call))) return denied();
            long userId = num(call.json(), "user_id");
            if (api.member(org, userId) == null) return error(404, EC_NO_SUCH_USER_IN_ORG, "not a member");
            JsonObject a = admin(org, userId);
            if (a == null) {
                a = new JsonObject();
                a.addProperty("org", org);
                a.addProperty("user_id", userId);
                a.addProperty("role", "admin");
                a.addProperty("expires_at", 0);
                api.arr("admins").add(a);
            }
            return Reply.ok(adminJson(a));
        });

        // The owner's role can't be cancelled.
        s.route("DELETE", "/chat/orgs/{org}/administrators/{uid}", call -> {
            long org = org(call);
            if (!isAdmin(org, caller(call))) return denied();
            JsonObject a = admin(org, Long.parseLong(call.vars.get("uid")));
            if (a == null) return error(404, EC_NO_SUCH_USER_IN_ORG, "not an administrator");
            if ("owner".equals(str(a, "role"))) return error(403, EC_CAN_NOT_REMOVE_CREATOR, "the owner stays");
            ChatApi.remove(api.arr("admins"), a);
            return Reply.ok("{}");
        });

        // ---- discussion groups

        // A new group of the listed members and the caller, who is its creator.
        s.route("POST", "/chat/orgs/{org}/discussion_groups", call -> {
            long org = org(call);
            long caller = caller(call);
            if (api.member(org, caller) == null) return denied();
            JsonObject body = call.json();
            JsonArray memberIds = new JsonArray();
            Set<Long> all = new LinkedHashSet<>(ids(body, "members"));
            all.add(caller);
            for (long id : all) {
                if (api.member(org, id) == null) return error(404, EC_NO_SUCH_USER_IN_ORG, "not a member: " + id);
                memberIds.add(id);
            }
            JsonObject g = new JsonObject();
            g.addProperty("id", api.nextId());
            g.addProperty("org", org);
            g.addProperty("name", str(body, "name"));
            g.addProperty("intro", str(body, "intro"));
            g.addProperty("avatar_url", "");
            g.addProperty("creator", caller);
            g.addProperty("created_at", now());
            g.addProperty("updated_at", now());
            g.add("members", memberIds);
            api.arr("groups").add(g);
            return Reply.ok(api.groupJson(g));
        });

        s.route("GET", "/chat/orgs/{org}/discussion_groups/{gid}", call -> {
            JsonObject g = group(org(call), Long.parseLong(call.vars.get("gid")));
            return g == null ? noGroup() : Reply.ok(api.groupJson(g));
        });

        // Name or intro; the group's members.
        s.route("PATCH", "/chat/orgs/{org}/discussion_groups/{gid}", call -> {
            JsonObject g = group(org(call), Long.parseLong(call.vars.get("gid")));
            if (g == null) return noGroup();
            if (!ids(g, "members").contains(caller(call))) return denied();
            JsonObject body = call.json();
            if (body.has("name") && !str(body, "name").trim().isEmpty()) g.addProperty("name", str(body, "name").trim());
            if (body.has("intro")) g.addProperty("intro", str(body, "intro"));
            g.addProperty("updated_at", now());
            return Reply.ok(api.groupJson(g));
        });

        // Disbands a group: its creator or an administrator.
        s.route("DELETE", "/chat/orgs/{org}/discussion_groups/{gid}", call -> {
            long org = org(call);
            JsonObject g = group(org, Long.parseLong(call.vars.get("gid")));
            if (g == null) return noGroup();
            long caller = caller(call);
            if (num(g, "creator") != caller && !isAdmin(org, caller)) return denied();
            ChatApi.remove(api.arr("groups"), g);
            JsonObject out = api.groupJson(g);
            out.addProperty("is_disbanded", 1);
            return Reply.ok(out);
        });

        s.route("GET", "/chat/orgs/{org}/discussion_groups/{gids}/members", call -> {
            long org = org(call);
            JsonObject out = new JsonObject();
            for (long gid : ChatApi.idList(call.vars.get("gids"))) {
                JsonObject g = group(org, gid);
                if (g != null) out.add(String.valueOf(gid), g.get("members").deepCopy());
            }
            return Reply.ok(out);
        });

        // Adds members ({"members": [ids]}); the group's members may add.
        s.route("POST", "/chat/orgs/{org}/discussion_groups/{gid}/members", call -> {
            long org = org(call);
            JsonObject g = group(org, Long.parseLong(call.vars.get("gid")));
            if (g == null) return noGroup();
            if (!ids(g, "members").contains(caller(call))) return denied();
            for (long id : ids(call.json(), "members")) {
                if (api.member(org, id) == null) return error(404, EC_NO_SUCH_USER_IN_ORG, "not a member: " + id);
            }
            for (long id : ids(call.json(), "members")) addId(g, "members", id);
            g.addProperty("updated_at", now());
            return Reply.ok(api.groupJson(g));
        });

        // Removes a member: the member leaving, or the group's creator (who can't be removed).
        s.route("DELETE", "/chat/orgs/{org}/discussion_groups/{gid}/members/{mid}", call -> {
            long org = org(call);
            JsonObject g = group(org, Long.parseLong(call.vars.get("gid")));
            if (g == null) return noGroup();
            long mid = Long.parseLong(call.vars.get("mid"));
            long caller = caller(call);
            if (caller != mid && num(g, "creator") != caller && !isAdmin(org, caller)) return denied();
            if (caller != mid && num(g, "creator") == mid) return error(403, EC_CAN_NOT_REMOVE_CREATOR, "the creator stays");
            if (!ids(g, "members").contains(mid)) return error(404, ChatApi.EC_NO_SUCH_USER, "not in the group");
            removeId(g, "members", mid);
            g.addProperty("updated_at", now());
            return Reply.ok("{}");
        });

        // ---- search

        s.route("GET", "/chat/orgs/{org}/search", call -> {
            long org = org(call);
            long caller = caller(call);
            String q = call.query.getOrDefault("q", "").trim();
            if (q.isEmpty()) return error(400, EC_INVALID_QUERY_STRING, "no query");
            int type = Integer.parseInt(call.query.getOrDefault("type", "0"));
            int page = Math.max(1, Integer.parseInt(call.query.getOrDefault("page", "1")));
            int count = Math.max(1, Integer.parseInt(call.query.getOrDefault("count", "15")));
            List<JsonObject> hits;
            if (type == SEARCH_MEMBER || type == SEARCH_CONTACT) {
                hits = memberHits(org, q);
                // a contact is any kind: members, then groups and departments
                if (type == SEARCH_CONTACT) {
                    hits.addAll(groupHits(org, caller, q));
                    hits.addAll(departmentHits(org, q));
                }
            } else if (type == SEARCH_GROUP || type == SEARCH_GROUP_AND_DEP) {
                hits = groupHits(org, caller, q);
                if (type == SEARCH_GROUP_AND_DEP) hits.addAll(departmentHits(org, q));
            } else if (type == SEARCH_MESSAGE) {
                hits = messageHits(org, caller, q, call.query);
            } else {
                return error(400, EC_INVALID_QUERY_STRING, "unknown search type " + type);
            }
            JsonObject out = new JsonObject();
            out.addProperty("total", hits.size());
            JsonArray data = new JsonArray();
            for (int i = (page - 1) * count; i < hits.size() && i < page * count; i++) data.add(hits.get(i));
            out.add("data", data);
            return Reply.ok(out);
        });

        // One entry per conversation of the caller with text messages that match: the latest hit,
        // how many there are, and the peer.
        s.route("GET", "/chat/orgs/{org}/search/conversations", call -> {
            long org = org(call);
            long caller = caller(call);
            String q = call.query.getOrDefault("q", "").trim();
            if (q.isEmpty()) return error(400, EC_INVALID_QUERY_STRING, "no query");
            Map<String, List<JsonObject>> byPeer = new LinkedHashMap<>();
            List<JsonObject> messages = visibleMessages(org, caller);
            Collections.reverse(messages);
            for (JsonObject m : messages) {
                if (!contains(text(m), q)) continue;
                long[] peer = peerOf(m, caller);
                byPeer.computeIfAbsent(peer[0] + "_" + peer[1], k -> new ArrayList<>()).add(m);
            }
            JsonArray data = new JsonArray();
            for (List<JsonObject> hits : byPeer.values()) {
                JsonObject latest = hits.get(0);
                long[] peer = peerOf(latest, caller);
                JsonObject o = new JsonObject();
                o.addProperty("id", num(latest, "id"));
                o.addProperty("peer_id", peer[1]);
                o.addProperty("peer_type", peer[0]);
                o.addProperty("conversation_id", conversationId(org, caller, peer[0], peer[1]));
                o.addProperty("count", hits.size());
                JsonArray content = new JsonArray();
                content.add(highlight(text(latest), q));
                o.add("content", content);
                o.add("peer", api.peerJson(peer[0], peer[1]));
                data.add(o);
            }
            JsonObject out = new JsonObject();
            out.addProperty("total", data.size());
            out.add("data", data);
            return Reply.ok(out);
        });
    }

    // ------------------------------------------------------------------ search

    private List<JsonObject> memberHits(long org, String q) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : api.members(org)) {
            JsonObject u = api.byId("users", num(m, "user_id"));
            String name = u == null ? "" : str(u, "name");
            String phone = u == null ? "" : str(u, "phone");
            if (!contains(name, q) && !contains(phone, q) && !contains(str(m, "position"), q)) continue;
            JsonObject hit = hit(num(m, "user_id"), HIT_MEMBER, name, u == null ? "" : str(u, "avatar_url"));
            // content: the name the search screens show (marked where it holds the match); highlight: the same.
            hit.getAsJsonArray("content").add(highlight(name, q));
            if (contains(name, q)) hit.getAsJsonObject("highlight").getAsJsonArray("name").add(highlight(name, q));
            out.add(hit);
        }
        return out;
    }

    /** The caller's groups whose name, or one of whose members' names, holds the text. */
    private List<JsonObject> groupHits(long org, long caller, String q) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : groups(org)) {
            if (!ids(g, "members").contains(caller)) continue;
            String matchedMember = null;
            for (long id : ids(g, "members")) {
                JsonObject u = api.byId("users", id);
                if (u != null && contains(str(u, "name"), q)) {
                    matchedMember = str(u, "name");
                    break;
                }
            }
            if (!contains(str(g, "name"), q) && matchedMember == null) continue;
            JsonObject hit = hit(num(g, "id"), HIT_GROUP, str(g, "name"), str(g, "avatar_url"));
            hit.getAsJsonArray("content").add(highlight(str(g, "name"), q));
            if (contains(str(g, "name"), q)) hit.getAsJsonObject("highlight").getAsJsonArray("name").add(highlight(str(g, "name"), q));
            // highlight.content: the member whose name matched, which the group screens show under the name
            if (matchedMember != null) hit.getAsJsonObject("highlight").getAsJsonArray("content").add(highlight(matchedMember, q));
            out.add(hit);
        }
        return out;
    }

    private List<JsonObject> departmentHits(long org, String q) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : departments(org)) {
            if (!contains(str(d, "name"), q)) continue;
            JsonObject hit = hit(num(d, "id"), HIT_DEPARTMENT, str(d, "name"), "");
            hit.getAsJsonArray("content").add(highlight(str(d, "name"), q));
            hit.getAsJsonObject("highlight").getAsJsonArray("name").add(highlight(str(d, "name"), q));
            out.add(hit);
        }
        return out;
    }

    /**
     * Text messages the caller can see that hold the text, in one conversation when the query
     * names it (peer_id and peer_type, or conversation), newest first with time_order=1.
     */
    private List<JsonObject> messageHits(long org, long caller, String q, Map<String, String> query) {
        long peerType = -1, peerId = -1;
        if (query.containsKey("peer_id")) {
            peerId = Long.parseLong(query.get("peer_id"));
            peerType = Long.parseLong(query.getOrDefault("peer_type", "0"));
        } else if (query.containsKey("conversation")) {
            for (JsonElement e : api.arr("conversations")) {
                JsonObject c = e.getAsJsonObject();
                if (num(c, "id") == Long.parseLong(query.get("conversation"))) {
                    peerType = num(c, "peer_type");
                    peerId = num(c, "peer_id");
                }
            }
        }
        List<JsonObject> messages = visibleMessages(org, caller);
        if ("1".equals(query.get("time_order"))) Collections.reverse(messages);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : messages) {
            long[] peer = peerOf(m, caller);
            if (peerId >= 0 && (peer[0] != peerType || peer[1] != peerId)) continue;
            if (!contains(text(m), q)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", num(m, "id"));
            JsonArray content = new JsonArray();
            content.add(highlight(text(m), q));
            o.add("content", content);
            JsonObject source = new JsonObject();
            source.addProperty("peer_id", peer[1]);
            source.addProperty("peer_type", peer[0]);
            source.addProperty("created_at", num(m, "created_at"));
            o.add("source", source);
            out.add(o);
        }
        return out;
    }

    /** The org's messages the caller sent or received, oldest first. */
    private List<JsonObject> visibleMessages(long org, long caller) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : api.arr("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (num(m, "org") != org) continue;
            long destType = num(m, "dest_type"), dest = num(m, "dest_id");
            boolean seen = destType == 0 ? num(m, "src_id") == caller || dest == caller
                    : destType == 1 ? group(org, dest) != null && ids(group(org, dest), "members").contains(caller)
                    : destType == 3 ? api.member(org, caller) != null && ids(api.member(org, caller), "departments").contains(dest)
                    : destType == 2;
            if (seen) out.add(m);
        }
        return out;
    }

    /** The conversation a message files under for the caller: {peer type, peer id}. */
    private static long[] peerOf(JsonObject m, long caller) {
        long destType = num(m, "dest_type");
        if (destType == 0) {
            return new long[]{0, num(m, "src_id") == caller ? num(m, "dest_id") : num(m, "src_id")};
        }
        return new long[]{destType, num(m, "dest_id")};
    }

    private long conversationId(long org, long member, long peerType, long peerId) {
        for (JsonElement e : api.arr("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (num(c, "org") == org && num(c, "member") == member && num(c, "peer_type") == peerType && num(c, "peer_id") == peerId) {
                return num(c, "id");
            }
        }
        return 0;
    }

    /** A text message's words ("" for other kinds). */
    private static String text(JsonObject m) {
        JsonElement body = m.get("body");
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("chat")
                || !body.getAsJsonObject().get("chat").isJsonObject()) {
            return "";
        }
        return str(body.getAsJsonObject().getAsJsonObject("chat"), "content");
    }

    private static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    /** The text with each match marked (highlight=2: HTML the app renders with Html.fromHtml). */
    static String highlight(String text, String q) {
        StringBuilder out = new StringBuilder();
        String lower = text.toLowerCase(Locale.ROOT), lq = q.toLowerCase(Locale.ROOT);
        int from = 0;
        for (int at = lower.indexOf(lq); at >= 0; at = lower.indexOf(lq, from)) {
            out.append(escape(text.substring(from, at))).append("<font color=\"#3d9ddb\">")
                    .append(escape(text.substring(at, at + q.length()))).append("</font>");
            from = at + q.length();
        }
        return out.append(escape(text.substring(from))).toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonObject hit(long id, int type, String name, String avatar) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("name", name);
        o.addProperty("avatar_url", avatar);
        o.add("content", new JsonArray());
        JsonObject h = new JsonObject();
        h.add("name", new JsonArray());
        h.add("content", new JsonArray());
        o.add("highlight", h);
        return o;
    }

    // ------------------------------------------------------------------ JSON the SDK reads

    private JsonObject departmentJson(JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(d, "id"));
        o.addProperty("name", str(d, "name"));
        o.addProperty("parent", num(d, "parent_id"));
        o.addProperty("avatar_url", str(d, "avatar_url"));
        o.addProperty("order_field", num(d, "order_field"));
        o.addProperty("is_disbanded", 0);
        JsonObject creator = api.byId("users", num(d, "creator"));
        if (creator != null) {
            JsonObject c = new JsonObject();
            c.addProperty("id", num(creator, "id"));
            c.addProperty("name", str(creator, "name"));
            c.addProperty("avatar_url", str(creator, "avatar_url"));
            o.add("creator", c);
        }
        return o;
    }

    private JsonObject memberJson(JsonObject m) {
        JsonObject u = api.byId("users", num(m, "user_id"));
        JsonObject o = new JsonObject();
        o.addProperty("id", num(m, "user_id"));
        o.addProperty("name", u == null ? "" : str(u, "name"));
        o.addProperty("position", str(m, "position"));
        o.addProperty("work_mail", str(m, "work_mail"));
        o.addProperty("is_left", 0);
        o.addProperty("order_field", num(m, "user_id"));
        return o;
    }

    private static JsonObject adminJson(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", num(a, "user_id"));
        o.addProperty("role", str(a, "role"));
        o.addProperty("expires_at", num(a, "expires_at"));
        return o;
    }

    // ------------------------------------------------------------------ state

    /** Deletes an empty department; the refusal otherwise. */
    private Reply deleteDepartment(long org, JsonObject d) {
        long id = num(d, "id");
        for (JsonObject other : departments(org)) {
            if (num(other, "parent_id") == id) return error(403, EC_DELETE_DEPARTMENT_ERROR, "the department has sub-departments");
        }
        for (JsonObject m : api.members(org)) {
            if (ids(m, "departments").contains(id)) return error(403, EC_DELETE_DEPARTMENT_ERROR, "the department has members");
        }
        ChatApi.remove(api.arr("departments"), d);
        return null;
    }

    /** A department and all departments below it. */
    private Set<Long> subtree(long org, long dep) {
        Set<Long> out = new LinkedHashSet<>();
        out.add(dep);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JsonObject d : departments(org)) {
                if (out.contains(num(d, "parent_id")) && out.add(num(d, "id"))) grew = true;
            }
        }
        return out;
    }

    /** The user of the call's "session_id" cookie ("id:key"), 0 without a session. */
    private long caller(Call call) {
        return num(api.session(call), "user");
    }

    private boolean isAdmin(long org, long userId) {
        return userId > 0 && admin(org, userId) != null;
    }

    private JsonObject admin(long org, long userId) {
        for (JsonElement e : api.arr("admins")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "org") == org && num(a, "user_id") == userId) return a;
        }
        return null;
    }

    private List<JsonObject> departments(long org) {
        return inOrg("departments", org);
    }

    private List<JsonObject> groups(long org) {
        return inOrg("groups", org);
    }

    private JsonObject department(long org, long id) {
        JsonObject d = api.byId("departments", id);
        return d != null && num(d, "org") == org ? d : null;
    }

    private JsonObject group(long org, long id) {
        JsonObject g = api.byId("groups", id);
        return g != null && num(g, "org") == org ? g : null;
    }

    private List<JsonObject> inOrg(String key, long org) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : api.arr(key)) {
            if (num(e.getAsJsonObject(), "org") == org) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static void addId(JsonObject o, String key, long id) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        if (!ids(o, key).contains(id)) o.getAsJsonArray(key).add(id);
    }

    private static void removeId(JsonObject o, String key, long id) {
        if (!o.has(key) || !o.get(key).isJsonArray()) return;
        JsonArray a = o.getAsJsonArray(key);
        for (int i = a.size() - 1; i >= 0; i--) {
            if (a.get(i).getAsLong() == id) a.remove(i);
        }
    }

    private static long org(Call call) {
        return Long.parseLong(call.vars.get("org"));
    }

    private static Reply denied() {
        return error(403, EC_PERMISSION_DENIED, "permission denied");
    }

    private static Reply noGroup() {
        return error(404, EC_NO_SUCH_GROUP, "no such group");
    }
}
