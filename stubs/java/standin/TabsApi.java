package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Paths of the tab screens (home, course market, courses, enterprise workbench, "my" page, head-photo upload)
 * and of enterprise management and contact import. State lives under the seed's "tabs" key:
 * appads (by type), news (by type), messages, offlineCourses, salesTasks, folders, myCount, history, salesHelps
 * (by user), profiles (email, level, points by user), memberLimit (by org), invites, uploads (head photos, base64).
 * Members are the "users" of the start path's state; the token is one of its "tokens".
 */
final class TabsApi {
    private TabsApi() {
    }

    static void register(StandInServer s) {

        // The start ad (type 1); home and course market: modules, headlines, course grids (type 2..5), the carousel news, unread messages.
        s.route("GET", "/api/appad/search", c -> {
            JsonObject t = tabs(s);
            JsonArray all = arr(obj(t, "appads"), c.query.getOrDefault("type", ""));
            JsonArray out = new JsonArray();
            for (JsonElement e : first(all, intOf(c.query.get("limit"), all.size()))) {
                JsonObject ad = e.getAsJsonObject().deepCopy();
                // a picture this server serves (files/...) is answered as its address
                String img = str(ad, "imgUrl");
                if (img != null && img.startsWith("files/")) ad.addProperty("imgUrl", s.url() + img);
                out.add(ad);
            }
            return StandInServer.Reply.ok(datas(out));
        });
        s.route("GET", "/api/news", c -> {
            JsonObject t = tabs(s);
            JsonArray all = arr(obj(t, "news"), c.query.getOrDefault("type", ""));
            return StandInServer.Reply.ok(datas(first(all, intOf(c.query.get("num"), all.size()))));
        });
        s.route("GET", "/api/orgs/{org}/messages", c -> {
            JsonObject t = tabs(s);
            String user = userOf(s, c);
            if (user == null) return unauthorized();
            boolean unreadOnly = "false".equals(c.query.get("readed"));
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(obj(t, "messages"), c.vars.get("org"))) {
                JsonObject m = e.getAsJsonObject();
                if (!user.equals(str(m, "userId"))) continue;
                if (unreadOnly && m.has("readed") && m.get("readed").getAsBoolean()) continue;
                out.add(m);
            }
            return StandInServer.Reply.ok(datas(out));
        });

        // Courses tab: the offline courses carousel (published ones, newest first as stored).
        s.route("POST", "/api/offlineCourse/search", c -> {
            JsonObject t = tabs(s);
            JsonObject q = c.json();
            int offset = q.has("offset") ? q.get("offset").getAsInt() : 0;
            int limit = q.has("limit") ? q.get("limit").getAsInt() : 10;
            JsonArray out = new JsonArray();
            int seen = 0;
            for (JsonElement e : t.has("offlineCourses") ? t.getAsJsonArray("offlineCourses") : new JsonArray()) {
                JsonObject course = e.getAsJsonObject();
                if (q.has("status") && course.has("status") && course.get("status").getAsInt() != q.get("status").getAsInt()) continue;
                if (seen++ < offset) continue;
                if (out.size() < limit) out.add(course);
            }
            return StandInServer.Reply.ok(datas(out));
        });

        // Enterprise workbench: the month's sales tasks of the user's org, the org's folders.
        s.route("POST", "/api/sales/tasks/search", c -> {
            JsonObject t = tabs(s);
            String user = userOf(s, c);
            if (user == null) return unauthorized();
            String month = str(c.json(), "startTime");
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(obj(t, "salesTasks"), orgOf(s, c))) {
                JsonObject task = e.getAsJsonObject();
                if (month == null || month.isEmpty() || str(task, "startTime") == null || str(task, "startTime").startsWith(month)) {
                    out.add(task);
                }
            }
            return StandInServer.Reply.ok(datas(out));
        });
        s.route("GET", "/api/orgs/{org}/folders", c -> {
            JsonObject t = tabs(s);
            if (userOf(s, c) == null) return unauthorized();
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(obj(t, "folders"), c.vars.get("org"))) {
                JsonObject folder = e.getAsJsonObject().deepCopy();
                // The app reads "detail" as a JSON text.
                if (folder.has("detail") && folder.get("detail").isJsonObject()) {
                    folder.addProperty("detail", folder.get("detail").toString());
                }
                out.add(folder);
            }
            return StandInServer.Reply.ok(datas(out));
        });

        // "My" page: profile of the token's user, counts, study history; saving the head photo.
        s.route("GET", "/api/tokens/orguser", c -> {
            JsonObject t = tabs(s);
            String user = userOf(s, c);
            if (user == null) return unauthorized();
            JsonObject member = member(s, orgOf(s, c), user);
            if (member == null) return StandInServer.Reply.error(404, "apis.orguser.notfound", "no such member");
            JsonObject profile = obj(obj(t, "profiles"), user);
            JsonObject out = new JsonObject();
            for (String k : new String[]{"id", "orgId", "fullName", "mobile", "imageUrl"}) {
                out.addProperty(k, str(member, k) == null ? "" : str(member, k));
            }
            out.addProperty("email", str(profile, "email") == null ? "" : str(profile, "email"));
            out.addProperty("level", profile.has("level") ? profile.get("level").getAsInt() : 1);
            out.addProperty("points", profile.has("points") ? profile.get("points").getAsInt() : 0);
            return StandInServer.Reply.ok(out);
        });
        s.route("GET", "/api/users/{user}/myCount", c -> {
            JsonObject t = tabs(s);
            if (userOf(s, c) == null) return unauthorized();
            JsonObject counts = obj(obj(t, "myCount"), c.vars.get("user"));
            JsonObject out = new JsonObject();
            for (String k : new String[]{"myCourseCount", "myFavorCount", "myShareCount"}) {
                out.addProperty(k, counts.has(k) ? counts.get(k).getAsInt() : 0);
            }
            return StandInServer.Reply.ok(out);
        });
        s.route("POST", "/api/orgs/{org}/users/{user}/knowledges/history", c -> {
            JsonObject t = tabs(s);
            if (userOf(s, c) == null) return unauthorized();
            JsonArray items = arr(obj(t, "history"), c.vars.get("user"));
            JsonObject out = new JsonObject();
            if (items.size() == 0) {
                out.add("paging", JsonNull.INSTANCE);
            } else {
                JsonObject paging = new JsonObject();
                paging.addProperty("count", items.size());
                paging.addProperty("offset", 0);
                paging.addProperty("limit", items.size());
                out.add("paging", paging);
            }
            out.add("datas", items);
            return StandInServer.Reply.ok(out);
        });
        s.route("PUT", "/api/orgs/{org}/orgusers/{user}", c -> {
            JsonObject t = tabs(s);
            String user = userOf(s, c);
            if (user == null) return unauthorized();
            JsonObject member = member(s, c.vars.get("org"), c.vars.get("user"));
            if (member != null && !user.equals(c.vars.get("user")) && !c.vars.get("org").equals(orgOf(s, c))) {
                return StandInServer.Reply.error(403, "apis.org.forbidden", "not a member of " + c.vars.get("org"));
            }
            if (member == null) return StandInServer.Reply.error(404, "apis.orguser.notfound", "no such member");
            JsonObject body = c.json();
            for (String k : new String[]{"imageUrl", "fullName", "mobile"}) {
                if (body.has(k)) member.add(k, body.get(k));
            }
            return new StandInServer.Reply(204, new byte[0], "application/json");
        });

        // Head photo upload: a one-time upload token, the raw bytes, then the file under the picture base.
        s.route("GET", "/docs/bce/token", c -> {
            JsonObject t = tabs(s);
            if (userOf(s, c) == null) return unauthorized();
            String token = UUID.randomUUID().toString();
            arrIn(t, "uploadTokens").add(token);
            JsonObject out = new JsonObject();
            out.addProperty("token", token);
            return StandInServer.Reply.ok(out);
        });
        s.route("POST", "/docs/bce/upload", c -> {
            JsonObject t = tabs(s);
            JsonArray tokens = arrIn(t, "uploadTokens");
            JsonElement token = new com.google.gson.JsonPrimitive(c.token());
            if (!tokens.contains(token)) return unauthorized();
            tokens.remove(token);
            if (c.body.length == 0) return StandInServer.Reply.error(400, "apis.bce.emptyfile", "empty file");
            String name = c.query.getOrDefault("filename", "file");
            String key = c.query.getOrDefault("modulename", "users") + "/" + c.query.getOrDefault("functionname", "img")
                    + "/" + UUID.randomUUID().toString().substring(0, 8) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
            objIn(t, "uploads").addProperty(key, Base64.getEncoder().encodeToString(c.body));
            JsonObject out = new JsonObject();
            out.addProperty("fileKey", key);
            return StandInServer.Reply.ok(out);
        });
        s.route("GET", "/pic/{module}/{function}/{name}", c -> {
            JsonObject t = tabs(s);
            String key = c.vars.get("module") + "/" + c.vars.get("function") + "/" + c.vars.get("name");
            JsonObject uploads = obj(t, "uploads");
            if (!uploads.has(key)) return StandInServer.Reply.error(404, "pic.notfound", key);
            return StandInServer.Reply.file(c, Base64.getDecoder().decode(uploads.get(key).getAsString()), "image/jpeg");
        });

        // Enterprise management: invite link for the QR code, members found by appsearch, batch import with the
        // org's member limit, the sales helpers of the user.
        s.route("GET", "/api/orgs/{org}/orgusers/{user}/shareorg", c -> {
            JsonObject t = tabs(s);
            if (userOf(s, c) == null) return unauthorized();
            String org = c.vars.get("org");
            String inviter = c.vars.get("user");
            JsonObject invites = objIn(t, "invites");
            String id = org + ":" + inviter;
            if (!invites.has(id)) invites.addProperty(id, UUID.randomUUID().toString().substring(0, 8));
            String page = c.query.getOrDefault("pageUrl", "").trim();
            JsonObject out = new JsonObject();
            out.addProperty("pageUrl", page + (page.contains("?") ? "&" : "?") + "orgId=" + org + "&inviterId=" + inviter
                    + "&code=" + invites.get(id).getAsString());
            return StandInServer.Reply.ok(out);
        });
        s.route("GET", "/api/orgs/{org}/orgusers/appsearch", c -> {
            JsonObject t = tabs(s);
            if (userOf(s, c) == null) return unauthorized();
            String org = c.vars.get("org");
            if (!org.equals(orgOf(s, c))) return StandInServer.Reply.error(403, "apis.org.forbidden", "not a member of " + org);
            JsonArray out = new JsonArray();
            for (JsonElement e : members(s, org)) {
                JsonObject u = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("id", str(u, "id"));
                o.addProperty("fullName", str(u, "fullName"));
                o.addProperty("mobile", str(u, "mobile"));
                out.add(o);
            }
            return StandInServer.Reply.ok(datas(out));
        });
        s.route("POST", "/api/orgs/{org}/orgusers/batchCreateUser", c -> {
            JsonObject t = tabs(s);
            if (userOf(s, c) == null) return unauthorized();
            String org = c.vars.get("org");
            if (!org.equals(orgOf(s, c))) return StandInServer.Reply.error(403, "apis.org.forbidden", "not a member of " + org);
            JsonArray members = members(s, org);
            JsonObject body = c.json();
            JsonArray add = body.has("datas") ? body.getAsJsonArray("datas") : new JsonArray();
            JsonArray fresh = new JsonArray();
            for (JsonElement e : add) {
                JsonObject p = e.getAsJsonObject();
                if (findByMobile(members, str(p, "mobile")) == null && findByMobile(fresh, str(p, "mobile")) == null) {
                    fresh.add(p);
                }
            }
            JsonObject limits = obj(t, "memberLimit");
            int limit = limits.has(org) ? limits.get(org).getAsInt() : Integer.MAX_VALUE;
            int room = Math.max(0, limit - members.size());
            if (fresh.size() > room) {
                StringBuilder over = new StringBuilder();
                for (int i = room; i < fresh.size(); i++) {
                    if (over.length() > 0) over.append("、");
                    over.append(str(fresh.get(i).getAsJsonObject(), "fullName"));
                }
                return StandInServer.Reply.error(400, "apis.user.mobile.importfailed", over.toString());
            }
            for (JsonElement e : fresh) {
                JsonObject p = e.getAsJsonObject();
                JsonObject m = new JsonObject();
                m.addProperty("id", "u-" + UUID.randomUUID().toString().substring(0, 8));
                m.addProperty("userName", str(p, "mobile"));
                m.addProperty("fullName", str(p, "fullName"));
                m.addProperty("mobile", str(p, "mobile"));
                m.addProperty("orgId", org);
                m.addProperty("roleId", "100001");
                m.addProperty("imageUrl", "");
                arrIn(s.state(), "users").add(m);
                JsonObject profile = new JsonObject();
                profile.addProperty("email", str(p, "email") == null ? "" : str(p, "email"));
                profile.addProperty("level", 1);
                profile.addProperty("points", 0);
                objIn(t, "profiles").add(str(m, "id"), profile);
            }
            JsonObject out = new JsonObject();
            out.addProperty("count", fresh.size());
            return StandInServer.Reply.ok(out);
        });
        s.route("GET", "/api/sales/myhelps", c -> {
            JsonObject t = tabs(s);
            String user = userOf(s, c);
            if (user == null) return unauthorized();
            JsonObject helps = obj(t, "salesHelps");
            if (!helps.has(user)) {
                return StandInServer.Reply.error(404, "apis.sales.validation.notsalesmember", "not a sales member");
            }
            return StandInServer.Reply.ok(datas(helps.getAsJsonArray(user)));
        });

        // Search page suggestions: keywords that contain what was typed.
        s.route("GET", "/api/search/suggestSearch", c -> {
            JsonObject t = tabs(s);
            String keyword = c.query.getOrDefault("keyword", "");
            JsonArray out = new JsonArray();
            for (JsonElement e : t.has("suggestKeywords") ? t.getAsJsonArray("suggestKeywords") : new JsonArray()) {
                if (!keyword.isEmpty() && e.getAsString().contains(keyword)) out.add(e);
            }
            JsonObject o = new JsonObject();
            if (out.size() == 0) o.add("suggestKeywords", JsonNull.INSTANCE);
            else o.add("suggestKeywords", out);
            return StandInServer.Reply.ok(o);
        });
    }

    // ---- session: who the token belongs to (the tokens of the start path's state) ----

    /** The user id the request's token stands for, or null. */
    static String userOf(StandInServer s, StandInServer.Call c) {
        JsonObject t = LearningApi.auth(s.state(), c);
        return t == null ? null : str(t, "userId");
    }

    static String orgOf(StandInServer s, StandInServer.Call c) {
        JsonObject t = LearningApi.auth(s.state(), c);
        return t == null ? null : str(t, "orgId");
    }

    // ---- helpers ----

    private static JsonObject tabs(StandInServer s) {
        return objIn(s.state(), "tabs");
    }

    /** The user with this id when it belongs to the org. */
    private static JsonObject member(StandInServer s, String org, String user) {
        JsonObject u = LearningApi.find(s.state(), "users", "id", user);
        return u != null && org != null && org.equals(str(u, "orgId")) ? u : null;
    }

    /** Every user of the org. */
    private static JsonArray members(StandInServer s, String org) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arrIn(s.state(), "users")) {
            if (org != null && org.equals(str(e.getAsJsonObject(), "orgId"))) out.add(e);
        }
        return out;
    }

    private static JsonObject findByMobile(JsonArray members, String mobile) {
        if (mobile == null) return null;
        for (JsonElement e : members) {
            if (mobile.equals(str(e.getAsJsonObject(), "mobile"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static StandInServer.Reply unauthorized() {
        return StandInServer.Reply.error(401, "apis.token.invalid", "token missing or expired");
    }

    private static JsonObject datas(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("datas", items);
        return o;
    }

    private static JsonArray first(JsonArray all, int n) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < all.size() && i < n; i++) out.add(all.get(i));
        return out;
    }

    private static int intOf(String v, int fallback) {
        try {
            return v == null ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static JsonObject obj(JsonObject o, String k) {
        return o != null && k != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o != null && k != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static JsonObject objIn(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    private static JsonArray arrIn(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }
}
