package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Playback, study time and update: the course items' details and each user's study time per
 * item (minutes, {@code actualStudyHours}), the Baidu-converted URLs of org videos, document tokens,
 * the app's newest version, and the files these point to. State is {@code state.play}:
 * <pre>
 * knowledges: {id: {title, kngType, fileType, fileURL, pages, cid, ...}}   fileURL relative to the server;
 *             an id not here is looked up in the course catalog (DownloadApi.item)
 * converted:  {id: [file, ...]}                 files served under files/play/ (else a catalog item's convertItem)
 * docs:       {documentId: {host}}              documents the reader may open
 * docTokens:  {token: documentId}               tokens handed out by bce/token
 * studyTime:  {userId: {id: minutes}}           what the app last put (users and tokens: LearningApi)
 * appVersion: {appVersionNum, appUrl, appDescription, isUpdate, htmlVersionNum, htmlUrl}
 * files:      {name: {video: seconds} | {audio: seconds} | {hls: [seconds...]} | {pdfPages: n} | {bytes: n}}
 * </pre>
 */
final class PlayApi {

    private PlayApi() {
    }

    static void register(StandInServer s) {
        s.route("GET", "/api/study/knowledges/{id}", call -> detail(s, call, userOf(s, call)));
        s.route("GET", "/api/orgs/{org}/knowledges/findKnowledgeDetail/{id}", call -> detail(s, call, userOf(s, call)));
        s.route("PUT", "/api/study/knowledges/{id}", call -> putStudyTime(s, call, userOf(s, call)));
        s.route("PUT", "/api/orgs/{org}/users/{user}/knowledges/{id}", call -> putStudyTime(s, call, call.vars.get("user")));
        s.route("GET", "/common/convertItem/knowledge/{id}", call -> converted(s, call));
        s.route("GET", "/docs/bce/token", call -> docToken(s, call));
        s.route("GET", "/api/appVersion/search/{type}", call -> appVersion(s));
        s.route("GET", "/files/play/{name}", call -> file(s, call));
    }

    private static JsonObject play(StandInServer s) {
        JsonObject state = s.state();
        if (!state.has("play")) state.add("play", new JsonObject());
        return state.getAsJsonObject("play");
    }

    private static JsonObject section(StandInServer s, String name) {
        JsonObject play = play(s);
        if (!play.has(name)) play.add(name, new JsonObject());
        return play.getAsJsonObject(name);
    }

    /** The user a call acts for: the user of its current token (see LearningApi), else null. */
    static String userOf(StandInServer s, StandInServer.Call call) {
        JsonObject token = LearningApi.auth(s.state(), call);
        return token == null ? null : LearningApi.str(token, "userId");
    }

    private static StandInServer.Reply unauthorized() {
        return LearningApi.unauthorized();
    }

    private static StandInServer.Reply detail(StandInServer s, StandInServer.Call call, String user) {
        if (user == null) return unauthorized();
        String id = call.vars.get("id");
        JsonObject item = knowledge(s, id);
        if (item == null) return StandInServer.Reply.error(404, "knowledge.notfound", "No knowledge " + id);
        JsonObject answer = item.deepCopy();
        for (String k : new String[]{"orginalKnowledgeID", "sourceID", "packageId", "masterID"}) {
            if (!answer.has(k)) answer.addProperty(k, "");
        }
        if (!answer.has("pages")) answer.addProperty("pages", 0);
        if (!answer.has("cid")) answer.add("cid", JsonNull.INSTANCE);
        answer.addProperty("fileURL", absolute(s, item.has("fileURL") ? item.get("fileURL").getAsString() : ""));
        answer.addProperty("actualStudyHours", minutes(s, user, id));
        return StandInServer.Reply.ok(answer);
    }

    /** An item of this area's knowledges, else of the course catalog (DownloadApi): one catalog, no copy. */
    private static JsonObject knowledge(StandInServer s, String id) {
        JsonObject item = section(s, "knowledges").getAsJsonObject(id);
        return item != null ? item : DownloadApi.item(s, id);
    }

    private static int minutes(StandInServer s, String user, String id) {
        JsonObject mine = section(s, "studyTime").getAsJsonObject(user);
        return mine != null && mine.has(id) ? mine.get(id).getAsInt() : 0;
    }

    /** Stores the total the app puts (minutes) for the user and item; 204 like the real API. */
    private static StandInServer.Reply putStudyTime(StandInServer s, StandInServer.Call call, String user) {
        if (user == null || LearningApi.auth(s.state(), call) == null) return unauthorized();
        String id = call.vars.get("id");
        if (knowledge(s, id) == null) {
            return StandInServer.Reply.error(404, "knowledge.notfound", "No knowledge " + id);
        }
        JsonObject body = call.json();
        if (body.has("actualStudyHours")) {
            JsonObject studyTime = section(s, "studyTime");
            if (!studyTime.has(user)) studyTime.add(user, new JsonObject());
            studyTime.getAsJsonObject(user).addProperty(id, body.get("actualStudyHours").getAsInt());
        }
        return new StandInServer.Reply(204, new byte[0], "application/json; charset=utf-8");
    }

    /** The converted play URLs of an org video: {"datas":[{"convertedFileUrl":..}]}. */
    private static StandInServer.Reply converted(StandInServer s, StandInServer.Call call) {
        if (LearningApi.auth(s.state(), call) == null) return unauthorized();
        String id = call.vars.get("id");
        JsonElement files = section(s, "converted").get(id);
        JsonObject item = files == null ? DownloadApi.item(s, id) : null;
        JsonArray datas = new JsonArray();
        if (files != null) {
            for (JsonElement f : files.getAsJsonArray()) {
                JsonObject d = new JsonObject();
                d.addProperty("convertedFileUrl", absolute(s, "files/play/" + f.getAsString()));
                datas.add(d);
            }
        } else if (item != null && item.has("convertItem")) {
            for (JsonElement f : item.getAsJsonArray("convertItem")) {
                JsonObject d = new JsonObject();
                d.addProperty("convertedFileUrl", absolute(s, f.getAsJsonObject().get("convertedFileUrl").getAsString()));
                datas.add(d);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("datas", datas);
        return StandInServer.Reply.ok(answer);
    }

    /**
     * With documentId: the reader's host, the id and a new token for it. Without one it is the upload
     * token of the head photo, which the tab screens' area answers (null hands the call on).
     */
    private static StandInServer.Reply docToken(StandInServer s, StandInServer.Call call) {
        String docId = call.query.get("documentId");
        if (docId == null) return null;
        if (LearningApi.auth(s.state(), call) == null) return unauthorized();
        JsonObject doc = section(s, "docs").getAsJsonObject(docId);
        if (doc == null) return StandInServer.Reply.error(404, "document.notfound", "No document " + docId);
        String token = UUID.randomUUID().toString().replace("-", "");
        section(s, "docTokens").addProperty(token, docId);
        JsonObject answer = new JsonObject();
        answer.addProperty("docId", docId);
        answer.addProperty("host", doc.has("host") ? doc.get("host").getAsString() : s.url() + "docs/");
        answer.addProperty("token", token);
        return StandInServer.Reply.ok(answer);
    }

    private static StandInServer.Reply appVersion(StandInServer s) {
        JsonObject version = play(s).getAsJsonObject("appVersion");
        if (version == null) return StandInServer.Reply.error(404, "appversion.notfound", "No version published");
        JsonObject answer = version.deepCopy();
        if (answer.has("appUrl")) answer.addProperty("appUrl", absolute(s, answer.get("appUrl").getAsString()));
        return StandInServer.Reply.ok(answer);
    }

    private static String absolute(StandInServer s, String path) {
        if (path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) return path;
        return s.url() + (path.startsWith("/") ? path.substring(1) : path);
    }

    // ---- files ----

    private static StandInServer.Reply file(StandInServer s, StandInServer.Call call) throws IOException {
        String name = StandInServer.fileName(section(s, "files"), call.vars.get("name"));
        JsonObject spec = section(s, "files").getAsJsonObject(name);
        if (spec == null) return StandInServer.Reply.error(404, "file.notfound", "No file " + name);
        Map.Entry<String, JsonElement> kind = spec.entrySet().iterator().next();
        switch (kind.getKey()) {
            case "video":
                return StandInServer.Reply.file(call, mp4(kind.getValue().getAsInt()), "video/mp4");
            case "audio":
                return StandInServer.Reply.file(call, mp3(kind.getValue().getAsInt()), "audio/mpeg");
            case "hls":
                return StandInServer.Reply.file(call, hls(kind.getValue().getAsJsonArray()), "application/vnd.apple.mpegurl");
            case "pdfPages":
                return StandInServer.Reply.file(call, pdf(kind.getValue().getAsInt()), "application/pdf");
            default:
                return StandInServer.Reply.file(call, bytes(name, kind.getValue().getAsInt()), "application/octet-stream");
        }
    }

    /** An MP4 holding only its header: ftyp and moov/mvhd with the length. */
    static byte[] mp4(int seconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(16);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeInt(8 + 8 + 100);
        out.writeBytes("moov");
        out.writeInt(8 + 100);
        out.writeBytes("mvhd");
        out.writeInt(0);            // version 0, flags
        out.writeInt(0);            // creation time
        out.writeInt(0);            // modification time
        out.writeInt(1000);         // timescale
        out.writeInt(seconds * 1000);
        out.write(new byte[100 - 20]);
        return bytes.toByteArray();
    }

    /** A constant 8 kbit/s MP3 (MPEG-2 layer III, 22.05 kHz, silent frames) of the given length. */
    static byte[] mp3(int seconds) {
        int frame = 72 * 8000 / 22050;
        byte[] data = new byte[seconds * 1000];
        for (int at = 0; at + frame <= data.length; at += frame) {
            data[at] = (byte) 0xff;
            data[at + 1] = (byte) 0xf3;
            data[at + 2] = (byte) 0x10;
            data[at + 3] = (byte) 0xc4;
        }
        return data;
    }

    static byte[] hls(JsonArray segments) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        int i = 0;
        for (JsonElement d : segments) {
            m3u8.append("#EXTINF:").append(d.getAsDouble()).append(",\nsegment").append(i++).append(".ts\n");
        }
        m3u8.append("#EXT-X-ENDLIST\n");
        return m3u8.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A PDF of A4 pages, page n framed with n bars. */
    static byte[] pdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int n = 1; n <= pages; n++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(40, 40, PDRectangle.A4.getWidth() - 80, PDRectangle.A4.getHeight() - 80);
                    content.stroke();
                    for (int bar = 0; bar < n; bar++) {
                        content.addRect(60 + bar * 14, PDRectangle.A4.getHeight() - 100, 8, 40);
                    }
                    content.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** n bytes that depend on the file's name. */
    static byte[] bytes(String name, int n) {
        byte[] data = new byte[n];
        byte[] seed = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < n; i++) data[i] = (byte) (seed[i % seed.length] + i / seed.length);
        return data;
    }
}
