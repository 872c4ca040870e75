package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

/**
 * Learning API ("api/") and mall API ("mall/") paths of the start and the session: the H5 login
 * page's login, token refresh (global/autologin), the org, its study package (unpaid), sales
 * membership, the current user and the coin account. State: "users", "orgs", "tokens", "sales",
 * "didiAccounts" of the seed; a login elsewhere replaces the user's tokens.
 */
public class LearningApi {

    public static final String KEY_TOKEN_INVALID = "apis.global.token.invalid";
    public static final String KEY_LOGIN_FAILED = "apis.orguser.error.loginFailed";
    public static final String KEY_CLIENTKEY = "apis.user.clientkey.erro";

    static void register(StandInServer s) {
        final JsonObject st = s.state();
        for (String key : new String[]{"users", "orgs", "tokens", "sales", "didiAccounts"}) {
            if (!st.has(key)) st.add(key, new JsonArray());
        }

        // The H5 login page's call: a new session for the user; sessions on other devices end.
        s.route("POST", "/api/tokens", call -> {
            JsonObject body = call.json();
            JsonObject user = find(st, "users", "userName", str(body, "userName"));
            if (user == null || !str(user, "password").equals(str(body, "password"))) {
                return Reply.error(400, KEY_LOGIN_FAILED, "wrong user name or password");
            }
            String userId = str(user, "id");
            JsonArray tokens = st.getAsJsonArray("tokens");
            for (int i = tokens.size() - 1; i >= 0; i--) {
                if (userId.equals(str(tokens.get(i).getAsJsonObject(), "userId"))) tokens.remove(i);
            }
            JsonObject t = new JsonObject();
            t.addProperty("token", next(st, "tok-" + str(user, "userName")));
            t.addProperty("userId", userId);
            t.addProperty("orgId", str(user, "orgId"));
            t.addProperty("clientKey", next(st, "ck-" + str(user, "userName")));
            t.addProperty("deviceId", str(body, "deviceId"));
            tokens.add(t);
            return Reply.ok(session(st, t));
        });

        // Token refresh: a current token and its client key get a new token.
        s.route("POST", "/api/global/autologin", call -> {
            JsonObject body = call.json();
            String token = str(body, "token").isEmpty() ? call.token() : str(body, "token");
            JsonObject t = find(st, "tokens", "token", token);
            if (t == null || !str(t, "userId").equals(str(body, "userId"))) {
                return Reply.error(400, KEY_LOGIN_FAILED, "the session has ended (logged in on another device?)");
            }
            String clientKey = str(body, "clientKey");
            if (!clientKey.isEmpty() && !clientKey.equals(str(t, "clientKey"))) {
                return Reply.error(400, KEY_CLIENTKEY, "the account is logged in on another device");
            }
            t.addProperty("token", next(st, "tok-" + str(find(st, "users", "id", str(t, "userId")), "userName")));
            if (!str(body, "deviceId").isEmpty()) t.addProperty("deviceId", str(body, "deviceId"));
            return Reply.ok(session(st, t));
        });

        s.route("GET", "/api/orgs/{org}", call -> {
            JsonObject org = find(st, "orgs", "id", call.vars.get("org"));
            if (org == null) return Reply.error(404, "apis.org.notfound", "no org " + call.vars.get("org"));
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "code", "orgName", "shortName", "logoUrl"}) o.add(k, org.get(k));
            return Reply.ok(o);
        });

        s.route("GET", "/api/orgs/{org}/learningpackage", call -> {
            JsonObject t = auth(st, call);
            if (t == null) return unauthorized();
            JsonObject org = find(st, "orgs", "id", call.vars.get("org"));
            if (org == null || !str(t, "orgId").equals(str(org, "id"))) {
                return Reply.error(403, "apis.org.forbidden", "not a member of " + call.vars.get("org"));
            }
            JsonObject o = new JsonObject();
            for (String k : new String[]{"originalStudyPlanCount", "studyPlanCount", "isSalesPackage", "isStudyPackage"}) {
                o.add(k, org.get(k));
            }
            return Reply.ok(o);
        });

        s.route("GET", "/api/sales/self", call -> {
            JsonObject t = auth(st, call);
            if (t == null) return unauthorized();
            for (JsonElement e : st.getAsJsonArray("sales")) {
                JsonObject m = e.getAsJsonObject();
                if (str(m, "userId").equals(str(t, "userId")) && str(m, "orgId").equals(str(t, "orgId"))) {
                    return Reply.ok(m);
                }
            }
            return Reply.error(404, "apis.sales.notjoined", "not in the sales structure");
        });

        s.route("GET", "/api/sales/salesinfo", call -> {
            JsonObject t = auth(st, call);
            if (t == null) return unauthorized();
            JsonObject org = find(st, "orgs", "id", str(t, "orgId"));
            JsonObject o = new JsonObject();
            o.addProperty("hasSalesTeam", org != null && org.has("hasSalesTeam") && org.get("hasSalesTeam").getAsBoolean());
            return Reply.ok(o);
        });

        s.route("GET", "/mall/currentuser", call -> {
            JsonObject t = auth(st, call);
            if (t == null) return unauthorized();
            JsonObject user = find(st, "users", "id", str(t, "userId"));
            JsonObject o = new JsonObject();
            o.addProperty("id", str(user, "id"));
            o.addProperty("userName", str(user, "userName"));
            o.addProperty("fullName", str(user, "fullName"));
            o.addProperty("mobile", str(user, "mobile"));
            o.addProperty("imageUrl", str(user, "imageUrl"));
            o.addProperty("orgId", str(t, "orgId"));
            // A meeting administrator may rename the org's meeting rooms (meetings).
            o.addProperty("hhAdmin", user != null && user.has("hhAdmin") && user.get("hhAdmin").getAsBoolean());
            return Reply.ok(o);
        });

        s.route("GET", "/mall/mydidiaccount", call -> {
            JsonObject t = auth(st, call);
            if (t == null) return unauthorized();
            JsonObject a = find(st, "didiAccounts", "userId", str(t, "userId"));
            JsonObject o = new JsonObject();
            o.addProperty("userId", str(t, "userId"));
            o.addProperty("didiRealBalance", a == null ? 0 : a.get("didiRealBalance").getAsDouble());
            return Reply.ok(o);
        });
    }

    /** The token entry of the call's "Token" header, or null when the token is not current. */
    public static JsonObject auth(JsonObject st, Call call) {
        String token = call.token();
        return token.isEmpty() ? null : find(st, "tokens", "token", token);
    }

    public static Reply unauthorized() {
        return Reply.error(401, KEY_TOKEN_INVALID, "token missing or no longer valid");
    }

    private static JsonObject session(JsonObject st, JsonObject t) {
        JsonObject user = find(st, "users", "id", str(t, "userId"));
        JsonObject org = find(st, "orgs", "id", str(t, "orgId"));
        JsonObject o = new JsonObject();
        o.addProperty("token", str(t, "token"));
        o.addProperty("userId", str(t, "userId"));
        o.addProperty("orgId", str(t, "orgId"));
        o.addProperty("clientKey", str(t, "clientKey"));
        o.addProperty("userName", str(user, "userName"));
        o.addProperty("roleId", str(user, "roleId"));
        o.addProperty("code", str(org, "code"));
        return o;
    }

    /** The first object in array {@code key} whose {@code field} equals {@code value}. */
    public static JsonObject find(JsonObject st, String key, String field, String value) {
        if (value == null || !st.has(key)) return null;
        for (JsonElement e : st.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            if (value.equals(str(o, field))) return o;
        }
        return null;
    }

    public static String str(JsonObject o, String field) {
        if (o == null || !o.has(field) || o.get(field).isJsonNull()) return "";
        return o.get(field).getAsString();
    }

    /** A fresh id such as "tok-alice-7", counted in the state. */
    private static String next(JsonObject st, String prefix) {
        int n = st.has("sequence") ? st.get("sequence").getAsInt() + 1 : 100;
        st.addProperty("sequence", n);
        return prefix + "-" + n;
    }
}
