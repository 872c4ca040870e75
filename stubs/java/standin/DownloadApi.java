package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in paths of the offline downloads: the coursewares of a course as the cache screen
 * asks for them, and the course files themselves, served with Range so a download can resume.
 * State: seed key "courses" = {"catalog": {courseId: {"items": [...]} or {"chapters": [...]}},
 * "knowledges": {id: {...}}, "files": {path: {"size": n} or {"playlist": [segment, ...]}}}.
 * File urls in the state are paths on this server ("files/courses/..."); answers make them absolute.
 * File bytes are made from their kind and path, the same on every run (see content).
 */
public class DownloadApi {

    /** Each file made once, so every request (a Range resuming one too) gets the same bytes; PDFs carry a date. */
    private static final Map<String, byte[]> MADE = new ConcurrentHashMap<>();

    static void register(StandInServer s) {
        s.route("GET", "/api/knowledges/{id}/catalog", call -> catalog(s, call));
        s.route("GET", "/api/orgs/{org}/users/{user}/knowledges/{id}", call -> orgKnowledge(s, call));
        s.route("GET", "/files/courses/{course}/{file}", call -> file(s, call));
    }

    private static JsonObject courses(StandInServer s) {
        JsonObject state = s.state();
        if (!state.has("courses")) {
            state.add("courses", new JsonObject());
        }
        JsonObject courses = state.getAsJsonObject("courses");
        for (String key : new String[]{"catalog", "knowledges", "files"}) {
            if (!courses.has(key)) {
                courses.add(key, new JsonObject());
            }
        }
        return courses;
    }

    /** Online course: {"datas": [item...]} for a flat course, {"datas": [{"chapters": [...]}]} for one with chapters. */
    private static StandInServer.Reply catalog(StandInServer s, StandInServer.Call call) {
        JsonObject course = courses(s).getAsJsonObject("catalog").getAsJsonObject(call.vars.get("id"));
        if (course == null) {
            return StandInServer.Reply.error(404, "knowledge.notfound", "no course " + call.vars.get("id"));
        }
        JsonArray datas = new JsonArray();
        if (course.has("chapters")) {
            JsonObject wrapper = new JsonObject();
            JsonArray chapters = new JsonArray();
            for (JsonElement c : course.getAsJsonArray("chapters")) {
                JsonObject chapter = c.getAsJsonObject().deepCopy();
                chapter.add("subKnowledges", absolute(s, chapter.getAsJsonArray("subKnowledges"), "fileURL"));
                chapters.add(chapter);
            }
            wrapper.add("chapters", chapters);
            datas.add(wrapper);
        } else {
            datas = absolute(s, course.getAsJsonArray("items"), "fileURL");
        }
        JsonObject o = new JsonObject();
        o.add("datas", datas);
        return StandInServer.Reply.ok(o);
    }

    /**
     * The courseware of this id as the play paths know it: a course's item (also in a chapter) as the
     * catalog lists it, or an org knowledge with its fileURL the file a download fetches; null if none.
     */
    static JsonObject item(StandInServer s, String id) {
        JsonObject courses = courses(s);
        for (Map.Entry<String, JsonElement> c : courses.getAsJsonObject("catalog").entrySet()) {
            JsonObject course = c.getValue().getAsJsonObject();
            JsonArray items = new JsonArray();
            if (course.has("items")) items.addAll(course.getAsJsonArray("items"));
            if (course.has("chapters")) {
                for (JsonElement chapter : course.getAsJsonArray("chapters")) {
                    items.addAll(chapter.getAsJsonObject().getAsJsonArray("subKnowledges"));
                }
            }
            for (JsonElement e : items) {
                if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
            }
        }
        JsonObject k = courses.getAsJsonObject("knowledges").getAsJsonObject(id);
        if (k == null || !k.has("convertItem") || k.getAsJsonArray("convertItem").size() == 0) return k;
        JsonObject o = k.deepCopy();
        JsonArray files = k.getAsJsonArray("convertItem");
        o.add("fileURL", files.get(files.size() - 1).getAsJsonObject().get("convertedFileUrl"));
        return o;
    }

    /** Org knowledge: one object whose convertItem list holds the file urls, the last one the one to fetch. */
    private static StandInServer.Reply orgKnowledge(StandInServer s, StandInServer.Call call) {
        JsonObject k = courses(s).getAsJsonObject("knowledges").getAsJsonObject(call.vars.get("id"));
        if (k == null) {
            return StandInServer.Reply.error(404, "knowledge.notfound", "no knowledge " + call.vars.get("id"));
        }
        JsonObject o = k.deepCopy();
        if (o.has("convertItem")) {
            o.add("convertItem", absolute(s, o.getAsJsonArray("convertItem"), "convertedFileUrl"));
        }
        return StandInServer.Reply.ok(o);
    }

    private static StandInServer.Reply file(StandInServer s, StandInServer.Call call) throws IOException {
        String path = StandInServer.fileName(courses(s).getAsJsonObject("files"),
                "courses/" + call.vars.get("course") + "/" + call.vars.get("file"));
        JsonObject f = courses(s).getAsJsonObject("files").getAsJsonObject(path);
        if (f == null) {
            return StandInServer.Reply.error(404, "file.notfound", path);
        }
        String key = path + f;
        byte[] data = MADE.get(key);
        if (data == null) {
            data = content(path, f);
            MADE.put(key, data);
        }
        return StandInServer.Reply.file(call, data, contentType(path));
    }

    /**
     * The bytes of a stored file, playable by the player stand-ins: {"video": seconds, "size": n} an MP4
     * header (PlayApi) padded with a "free" box to n bytes, {"audio": seconds} an MP3, {"pdfPages": n} a
     * PDF, {"image": [w, h]} a JPEG, {"playlist": [...]} an HLS list, {"size": n} n bytes made from the path.
     */
    static byte[] content(String path, JsonObject f) throws IOException {
        if (f.has("playlist")) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
            for (JsonElement seg : f.getAsJsonArray("playlist")) {
                sb.append("#EXTINF:10,\n").append(seg.getAsString()).append('\n');
            }
            sb.append("#EXT-X-ENDLIST\n");
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (f.has("video")) {
            byte[] head = PlayApi.mp4(f.get("video").getAsInt());
            int size = Math.max(head.length + 8, f.has("size") ? f.get("size").getAsInt() : 0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(head);
            data.writeInt(size - head.length);
            data.writeBytes("free");
            data.write(PlayApi.bytes(path, size - head.length - 8));
            return out.toByteArray();
        }
        if (f.has("audio")) {
            return PlayApi.mp3(f.get("audio").getAsInt());
        }
        if (f.has("pdfPages")) {
            return PlayApi.pdf(f.get("pdfPages").getAsInt());
        }
        if (f.has("image")) {
            JsonArray wh = f.getAsJsonArray("image");
            BufferedImage image = new BufferedImage(wh.get(0).getAsInt(), wh.get(1).getAsInt(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, (x * 255 / image.getWidth()) << 16 | (y * 255 / image.getHeight()) << 8 | 0x80);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        }
        return PlayApi.bytes(path, f.get("size").getAsInt());
    }

    private static String contentType(String path) {
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }

    /** A copy of the items with the named url field made absolute on this server. */
    private static JsonArray absolute(StandInServer s, JsonArray items, String field) {
        JsonArray out = new JsonArray();
        if (items == null) {
            return out;
        }
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            if (item.has(field) && !item.get(field).getAsString().startsWith("http")) {
                item.addProperty(field, s.url() + item.get(field).getAsString());
            }
            out.add(item);
        }
        return out;
    }
}
