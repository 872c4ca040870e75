/*
 * Serves the meeting routes (account, org rooms, meetings, public meeting search, user search)
 * from JSON kept in the server's state under "zoom", which zoom() creates on first use. Each
 * handler first resolves the caller through account(), which joins the session's user with a
 * meeting account, adding a free account for that user if none exists yet. Create and edit both
 * pass through fill(), which checks the type and times and rejects an overlap on the same host, or
 * a second overlapping meeting for a free account. Edit fills a deep copy and copies it back only
 * on success, so a failed edit leaves the stored meeting unchanged. view() shapes a stored meeting
 * for replies, resolving the room name, the capacity and the attendees' names.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the meetings API (us.zoom, com.lecai.zoomurl.UrlZoom). The module's callers hand it
 * the app's bases: the meetings paths live on the mall base (UrlZoom.DEFAULT_BASE_API_MALL =
 * Urls.BaseMailApiUrl, prefix "mall"), the user search on the API base (prefix "api").
 * Who calls is the learning app's session ("tokens", "users" of the seed, see LearningApi); the
 * "zoom" key holds the users' meeting accounts (by userId; a user without one gets a free account
 * on first use), the org's rooms and the meetings. A free account (capacity "3") may hold one
 * meeting of its own at a time; there is no paying here. The current user ("mall/currentuser") is
 * LearningApi's.
 */
final class ZoomApi {

    /** Capacity of a free meeting account: no room of its own, one meeting at a time. */
    static final String FREE_CAPACITY = "3";
    /** Length of an instant meeting, in minutes. */
    static final int INSTANT_MINUTES = 60;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final StandInServer server;

    private ZoomApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer s) {
        ZoomApi api = new ZoomApi(s);
        s.route("GET", "/mall/mymeetingaccount", api::meetingAccount);
        s.route("GET", "/mall/meetingrooms", api::rooms);
        s.route("PUT", "/mall/meetingrooms/{room}", api::renameRoom);
        s.route("GET", "/mall/meetings", api::myMeetings);
        s.route("POST", "/mall/meetings", api::createMeeting);
        s.route("POST", "/mall/publicmeetings/search", api::publicMeetings);
        // The app also asks with a doubled slash ("/meetings/" appended to a base ending in "/").
        for (String base : new String[]{"/mall/meetings/{id}", "/mall//meetings/{id}"}) {
            s.route("GET", base, api::meeting);
            s.route("PUT", base, api::editMeeting);
            s.route("DELETE", base, api::deleteMeeting);
        }
        s.route("GET", "/api/orgs/{org}/orgusers/search", api::orgUserSearch);
        s.route("POST", "/api/users/search", api::userSearch);
    }

    // ---- state ----

    private JsonObject zoom() {
        JsonObject state = server.state();
        if (!state.has("zoom")) {
            state.add("zoom", new JsonObject());
        }
        JsonObject z = state.getAsJsonObject("zoom");
        for (String key : new String[]{"accounts", "rooms", "meetings"}) {
            if (!z.has(key)) z.add(key, new JsonArray());
        }
        return z;
    }

    /**
     * The caller as a meeting user: the user entry of the session joined with its meeting account
     * (fields of both: userId, orgId, pid, fullName, mobile, imageUrl, hostId, meetingToken,
     * capacity, hhAdmin), or null without a current session.
     */
    private JsonObject account(StandInServer.Call call) {
        JsonObject t = LearningApi.auth(server.state(), call);
        if (t == null) return null;
        JsonObject user = LearningApi.find(server.state(), "users", "id", str(t, "userId"));
        if (user == null) return null;
        JsonObject m = LearningApi.find(zoom(), "accounts", "userId", str(t, "userId"));
        if (m == null) {
            m = new JsonObject();
            m.addProperty("userId", str(t, "userId"));
            m.addProperty("hostId", "host-" + str(t, "userId"));
            m.addProperty("meetingToken", "zt-" + str(t, "userId"));
            m.addProperty("capacity", FREE_CAPACITY);
            zoom().getAsJsonArray("accounts").add(m);
        }
        JsonObject a = m.deepCopy();
        a.addProperty("orgId", str(t, "orgId"));
        a.addProperty("pid", str(user, "id"));
        a.addProperty("fullName", str(user, "fullName"));
        a.addProperty("mobile", str(user, "mobile"));
        a.addProperty("imageUrl", str(user, "imageUrl"));
        a.addProperty("hhAdmin", user.has("hhAdmin") && user.get("hhAdmin").getAsBoolean());
        return a;
    }

    private static StandInServer.Reply invalidToken() {
        return LearningApi.unauthorized();
    }

    private JsonObject room(String field, String value) {
        for (JsonElement e : zoom().getAsJsonArray("rooms")) {
            if (value != null && value.equals(str(e.getAsJsonObject(), field))) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject meeting(String id) {
        for (JsonElement e : zoom().getAsJsonArray("meetings")) {
            if (id.equals(str(e.getAsJsonObject(), "meetingId"))) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject accountByPid(String pid) {
        return LearningApi.find(server.state(), "users", "id", pid);
    }

    // ---- handlers ----

    private StandInServer.Reply meetingAccount(StandInServer.Call call) {
        JsonObject a = account(call);
        if (a == null) return invalidToken();
        if (str(a, "mobile").isEmpty()) {
            return StandInServer.Reply.error(400, "apis.meetingaccount.validation.mobile.NotBlank", "a mobile number is needed");
        }
        JsonObject o = new JsonObject();
        o.addProperty("hostId", str(a, "hostId"));
        o.addProperty("token", str(a, "meetingToken"));
        o.addProperty("fullName", str(a, "fullName"));
        o.addProperty("capacity", a.has("capacity") ? str(a, "capacity") : FREE_CAPACITY);
        return StandInServer.Reply.ok(o);
    }

    private StandInServer.Reply rooms(StandInServer.Call call) {
        JsonObject a = account(call);
        if (a == null) return invalidToken();
        JsonArray datas = new JsonArray();
        for (JsonElement e : zoom().getAsJsonArray("rooms")) {
            JsonObject r = e.getAsJsonObject();
            if (!str(a, "orgId").equals(str(r, "orgId"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("pid", str(r, "pid"));
            o.addProperty("name", str(r, "name"));
            o.addProperty("hostId", str(r, "hostId"));
            o.addProperty("capacity", r.get("capacity").getAsInt());
            datas.add(o);
        }
        return datas(datas);
    }

    private StandInServer.Reply renameRoom(StandInServer.Call call) {
        JsonObject a = account(call);
        if (a == null) return invalidToken();
        JsonObject r = room("pid", call.vars.get("room"));
        if (r == null || !str(a, "orgId").equals(str(r, "orgId"))) {
            return StandInServer.Reply.error(404, "apis.meetingroom.notfound", "no such room");
        }
        if (!(a.has("hhAdmin") && a.get("hhAdmin").getAsBoolean())) {
            return StandInServer.Reply.error(403, "apis.meetingroom.validation.admin", "only a meeting administrator may rename a room");
        }
        String name = str(call.json(), "name").trim();
        if (name.isEmpty()) {
            return StandInServer.Reply.error(400, "apis.meetingroom.validation.name.NotBlank", "the name is empty");
        }
        r.addProperty("name", name);
        return new StandInServer.Reply(204, new byte[0], "application/json");
    }

    private StandInServer.Reply myMeetings(StandInServer.Call call) {
        JsonObject a = account(call);
        if (a == null) return invalidToken();
        LocalDateTime now = LocalDateTime.now();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : zoom().getAsJsonArray("meetings")) {
            JsonObject m = e.getAsJsonObject();
            if (end(m).isBefore(now)) continue;
            if (involves(a, m)) mine.add(m);
        }
        mine.sort(Comparator.comparing(ZoomApi::start));
        JsonArray datas = new JsonArray();
        for (JsonObject m : mine) datas.add(view(m));
        return datas(datas);
    }

    private StandInServer.Reply meeting(StandInServer.Call call) {
        if (account(call) == null) return invalidToken();
        JsonObject m = meeting(call.vars.get("id"));
        if (m == null) return StandInServer.Reply.error(404, "apis.meeting.notfound", "no such meeting");
        return StandInServer.Reply.ok(view(m));
    }

    private StandInServer.Reply createMeeting(StandInServer.Call call) {
        JsonObject a = account(call);
        if (a == null) return invalidToken();
        JsonObject body = call.json();
        JsonObject m = new JsonObject();
        m.addProperty("meetingId", String.valueOf(nextMeetingNo()));
        m.addProperty("creator", str(a, "userId"));
        StandInServer.Reply error = fill(a, m, body, true);
        if (error != null) return error;
        zoom().getAsJsonArray("meetings").add(m);
        JsonObject o = view(m);
        o.addProperty("id", str(m, "meetingId"));
        return StandInServer.Reply.json(201, o);
    }

    private StandInServer.Reply editMeeting(StandInServer.Call call) {
        JsonObject a = account(call);
        if (a == null) return invalidToken();
        JsonObject m = meeting(call.vars.get("id"));
        if (m == null) return StandInServer.Reply.error(404, "apis.meeting.notfound", "no such meeting");
        if (!str(a, "userId").equals(str(m, "creator"))) {
            return StandInServer.Reply.error(403, "apis.meeting.validation.owner", "only the organizer may change a meeting");
        }
        JsonObject changed = m.deepCopy();
        StandInServer.Reply error = fill(a, changed, call.json(), false);
        if (error != null) return error;
        for (String key : changed.keySet()) m.add(key, changed.get(key));
        return StandInServer.Reply.ok(view(m));
    }

    private StandInServer.Reply deleteMeeting(StandInServer.Call call) {
        JsonObject a = account(call);
        if (a == null) return invalidToken();
        JsonObject m = meeting(call.vars.get("id"));
        if (m == null) return StandInServer.Reply.error(404, "apis.meeting.notfound", "no such meeting");
        if (!str(a, "userId").equals(str(m, "creator")) && !str(a, "hostId").equals(str(m, "host_id"))) {
            return StandInServer.Reply.error(403, "apis.meeting.validation.owner", "only the organizer may delete a meeting");
        }
        zoom().getAsJsonArray("meetings").remove(m);
        return StandInServer.Reply.ok(new JsonObject());
    }

    /** Meetings held by one host (a room or a user's own room) in a time window, for the week calendar. */
    private StandInServer.Reply publicMeetings(StandInServer.Call call) {
        if (account(call) == null) return invalidToken();
        JsonObject body = call.json();
        LocalDateTime from = time(str(body, "from"));
        LocalDateTime to = time(str(body, "to"));
        if (from == null || to == null) {
            return StandInServer.Reply.error(400, "apis.meeting.validation.time", "from and to are \"yyyy-MM-dd HH:mm:ss\"");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : zoom().getAsJsonArray("meetings")) {
            JsonObject m = e.getAsJsonObject();
            if (str(body, "hostId").equals(str(m, "host_id")) && start(m).isBefore(to) && end(m).isAfter(from)) found.add(m);
        }
        found.sort(Comparator.comparing(ZoomApi::start));
        JsonArray datas = new JsonArray();
        for (JsonObject m : found) datas.add(view(m));
        return datas(datas);
    }

    /** Users of an org (source 103): {"datas":[{pid, fullName, imageUrl}]}; key filters by name. */
    private StandInServer.Reply orgUserSearch(StandInServer.Call call) {
        if (account(call) == null) return invalidToken();
        JsonArray datas = new JsonArray();
        for (JsonObject u : users(call.vars.get("org"), call)) {
            JsonObject o = new JsonObject();
            o.addProperty("pid", str(u, "id"));
            o.addProperty("fullName", str(u, "fullName"));
            o.addProperty("imageUrl", str(u, "imageUrl"));
            datas.add(o);
        }
        return datas(datas);
    }

    /** Users of the caller's org for the module on its own (source 503): {"datas":[{id, fullName, headPictureUrl}]}. */
    private StandInServer.Reply userSearch(StandInServer.Call call) {
        JsonObject a = account(call);
        if (a == null) return invalidToken();
        JsonArray datas = new JsonArray();
        for (JsonObject u : users(str(a, "orgId"), call)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(u, "id"));
            o.addProperty("fullName", str(u, "fullName"));
            o.addProperty("headPictureUrl", str(u, "imageUrl"));
            datas.add(o);
        }
        return datas(datas);
    }

    // ---- rules ----

    /**
     * Sets type, topic, host, time and attendees of m from a create or edit body. Instant meetings
     * (type 1) run from now for INSTANT_MINUTES in the account's own room; type 2 is scheduled in
     * the account's own room, type 12 books a room of the org. A room holds one meeting at a time;
     * a free account holds one meeting of its own at a time.
     */
    private StandInServer.Reply fill(JsonObject a, JsonObject m, JsonObject body, boolean create) {
        int type = body.has("type") ? body.get("type").getAsInt() : (m.has("type") ? m.get("type").getAsInt() : 1);
        LocalDateTime start;
        LocalDateTime end;
        String hostId;
        if (type == 1) {
            start = LocalDateTime.now().withNano(0);
            end = start.plusMinutes(INSTANT_MINUTES);
            hostId = str(a, "hostId");
        } else if (type == 2 || type == 12) {
            start = time(str(body, "start_time"));
            end = time(str(body, "end_time"));
            if (start == null || end == null || !end.isAfter(start)) {
                return StandInServer.Reply.error(400, "apis.meeting.validation.time", "start_time and end_time are needed, end after start");
            }
            hostId = type == 2 ? str(a, "hostId") : str(body, "host_id");
            if (type == 12) {
                JsonObject r = room("hostId", hostId);
                if (r == null || !str(a, "orgId").equals(str(r, "orgId"))) {
                    return StandInServer.Reply.error(400, "apis.meetingroom.notfound", "no such room");
                }
                m.addProperty("roomId", str(r, "pid"));
            } else {
                m.remove("roomId");
            }
        } else {
            return StandInServer.Reply.error(400, "apis.meeting.validation.type", "type is 1, 2 or 12");
        }
        if (hostId.isEmpty()) {
            return StandInServer.Reply.error(400, "apis.meeting.validation.host", "the account has no meeting host");
        }
        boolean free = FREE_CAPACITY.equals(a.has("capacity") ? str(a, "capacity") : FREE_CAPACITY);
        for (JsonElement e : zoom().getAsJsonArray("meetings")) {
            JsonObject other = e.getAsJsonObject();
            if (str(other, "meetingId").equals(str(m, "meetingId"))) continue;
            if (!start(other).isBefore(end) || !end(other).isAfter(start)) continue;
            if (free && type != 12 && str(a, "hostId").equals(str(other, "host_id"))) {
                return StandInServer.Reply.error(400, "apis.meeting.validation.freeconcurrent.exceeded", "a free account holds one meeting at a time");
            }
            if (hostId.equals(str(other, "host_id"))) {
                return StandInServer.Reply.error(400, "apis.meetingroom.validation.meetingtime.conflict", "the room is taken at that time");
            }
        }
        m.addProperty("type", type);
        m.addProperty("host_id", hostId);
        m.addProperty("start_time", TIME.format(start));
        m.addProperty("duration", java.time.Duration.between(start, end).toMinutes());
        String topic = body.has("topic") ? str(body, "topic").trim() : "";
        if (!topic.isEmpty()) {
            m.addProperty("topic", topic);
        } else if (create) {
            m.addProperty("topic", str(a, "fullName") + "'s meeting");
        }
        if (body.has("attendees") || create) {
            JsonArray attendees = new JsonArray();
            if (body.has("attendees")) {
                for (JsonElement p : body.getAsJsonArray("attendees")) attendees.add(p.getAsString());
            }
            m.add("attendees", attendees);
        }
        return null;
    }

    /** The meeting as the app reads it: times as "yyyy-MM-dd HH:mm:ss", attendees as users. */
    private JsonObject view(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("meetingId", str(m, "meetingId"));
        o.addProperty("topic", str(m, "topic"));
        o.addProperty("type", m.get("type").getAsInt());
        o.addProperty("host_id", str(m, "host_id"));
        o.addProperty("start_time", str(m, "start_time"));
        o.addProperty("duration", m.get("duration").getAsLong());
        JsonObject r = m.has("roomId") ? room("pid", str(m, "roomId")) : null;
        if (r != null) {
            o.addProperty("roomName", str(r, "name"));
            o.addProperty("capacity", r.get("capacity").getAsInt());
        } else {
            for (JsonElement e : zoom().getAsJsonArray("accounts")) {
                JsonObject a = e.getAsJsonObject();
                if (str(a, "hostId").equals(str(m, "host_id")) && a.has("capacity")) {
                    o.addProperty("capacity", Integer.parseInt(str(a, "capacity")));
                }
            }
        }
        JsonArray attendees = new JsonArray();
        if (m.has("attendees")) {
            for (JsonElement p : m.getAsJsonArray("attendees")) {
                JsonObject u = accountByPid(p.getAsString());
                JsonObject v = new JsonObject();
                v.addProperty("pid", p.getAsString());
                v.addProperty("fullName", u == null ? p.getAsString() : str(u, "fullName"));
                v.addProperty("imageUrl", u == null ? "" : str(u, "imageUrl"));
                attendees.add(v);
            }
        }
        o.add("attendees", attendees);
        return o;
    }

    private boolean involves(JsonObject a, JsonObject m) {
        if (str(a, "userId").equals(str(m, "creator")) || str(a, "hostId").equals(str(m, "host_id"))) return true;
        if (m.has("attendees")) {
            for (JsonElement p : m.getAsJsonArray("attendees")) {
                if (p.getAsString().equals(str(a, "pid"))) return true;
            }
        }
        return false;
    }

    private List<JsonObject> users(String orgId, StandInServer.Call call) {
        String key = call.query.containsKey("key") ? call.query.get("key").toLowerCase() : "";
        int offset = call.query.containsKey("offset") ? Integer.parseInt(call.query.get("offset")) : 0;
        int limit = call.query.containsKey("limit") ? Integer.parseInt(call.query.get("limit")) : Integer.MAX_VALUE;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.state().getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (orgId.equals(str(u, "orgId")) && str(u, "fullName").toLowerCase().contains(key)) found.add(u);
        }
        return found.subList(Math.min(offset, found.size()), (int) Math.min((long) offset + limit, found.size()));
    }

    private long nextMeetingNo() {
        JsonObject z = zoom();
        long no = z.has("nextMeetingNo") ? z.get("nextMeetingNo").getAsLong() : 700100100L;
        z.addProperty("nextMeetingNo", no + 1);
        return no;
    }

    private static StandInServer.Reply datas(JsonArray datas) {
        JsonObject o = new JsonObject();
        o.add("datas", datas);
        return StandInServer.Reply.ok(o);
    }

    private static LocalDateTime start(JsonObject m) {
        return time(str(m, "start_time"));
    }

    private static LocalDateTime end(JsonObject m) {
        return start(m).plusMinutes(m.get("duration").getAsLong());
    }

    /**
     * Reads a wall-clock time as the app sends it: "yyyy-MM-dd HH:mm:ss", or the create screen's
     * "yyyy-MM-dd'T' HH:mm:ss'Z'" (its 'T' and 'Z' are literal letters around the same local time).
     * Anything else is null.
     */
    static LocalDateTime time(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.endsWith("Z")) t = t.substring(0, t.length() - 1);
        t = t.replaceFirst("^(\\d{4}-\\d{2}-\\d{2})T\\s*", "$1 ");
        try {
            return LocalDateTime.parse(t, TIME);
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
