package standin;

import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import io.bravitra.bfs.protocol.Bfs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in of the BFS file service the chat uploads to, speaking what the app's
 * io.bravitra.bfs.client.BfsClient sends: one POST to {@code files/bfs} per exchange whose body is
 * frames of 4-byte type, 4-byte length and a Bfs.java protobuf message (AUTHORIZE_REQ with the
 * user's token, then NEW_FILE_REQ or NEW_CHUNK_REQ), answered with frames the same way (OK_REP,
 * then NEW_FILE_REP / NEW_CHUNK_REP, or ERROR_REP). A file is known by its MD5 and size, so asking
 * again for a file partly sent lists only the chunks still missing. A complete file is served at
 * {@code files/bfs/{id}/{name}} with Range (206). Another device (a user acting with curl) can
 * put a whole file in one request instead: {@code PUT files/bfs?token=T&org=O} with the file's
 * bytes, answered {"bfs_file_id": id}.
 * State: "bfs" = {"nextId": n, "chunkSize": bytes, "files": {id: {"md5", "size", "org",
 * "chunkSize", "chunks": {sn: base64}}}}.
 */
public class BfsApi {
    static final int DEFAULT_CHUNK_SIZE = 64 * 1024;

    static void register(StandInServer s) {
        s.route("POST", "/files/bfs", call -> exchange(s, call));
        s.route("GET", "/files/bfs/{id}/{name}", call -> file(s, call));
        s.route("PUT", "/files/bfs", call -> put(s, call));
    }

    /** A whole file in one request: known by its MD5 and size like one sent in chunks. */
    private static StandInServer.Reply put(StandInServer s, StandInServer.Call call) {
        if (!tokenKnown(s, call.query.get("token"))) {
            return StandInServer.Reply.error(401, "token.invalid", "token not valid");
        }
        long org;
        try {
            org = Long.parseLong(call.query.getOrDefault("org", "0"));
        } catch (NumberFormatException e) {
            return StandInServer.Reply.error(400, "org.invalid", call.query.get("org"));
        }
        Bfs.new_file_rep_t rep;
        try {
            byte[] answer = newFile(s, Bfs.new_file_req_t.newBuilder().setOrgId(org).setFileSize(call.body.length)
                    .setCheckSumValue(md5(call.body)).buildPartial());
            if (new DataInputStream(new java.io.ByteArrayInputStream(answer)).readInt() != Bfs.rep_type_t.NEW_FILE_REP_VALUE) {
                return StandInServer.Reply.error(400, "file.invalid", "not a file");
            }
            rep = Bfs.new_file_rep_t.parseFrom(java.util.Arrays.copyOfRange(answer, 8, answer.length));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JsonObject f = bfs(s).getAsJsonObject("files").getAsJsonObject(String.valueOf(rep.getFileId()));
        int chunkSize = f.get("chunkSize").getAsInt();
        for (int sn : rep.getMissingChunksList()) {
            int from = sn * chunkSize;
            f.getAsJsonObject("chunks").addProperty(String.valueOf(sn), Base64.getEncoder().encodeToString(
                    java.util.Arrays.copyOfRange(call.body, from, Math.min(call.body.length, from + chunkSize))));
        }
        JsonObject out = new JsonObject();
        out.addProperty("bfs_file_id", rep.getFileId());
        return StandInServer.Reply.ok(out);
    }

    static JsonObject bfs(StandInServer s) {
        JsonObject state = s.state();
        if (!state.has("bfs")) {
            state.add("bfs", new JsonObject());
        }
        JsonObject bfs = state.getAsJsonObject("bfs");
        if (!bfs.has("files")) {
            bfs.add("files", new JsonObject());
        }
        if (!bfs.has("nextId")) {
            bfs.addProperty("nextId", 7001);
        }
        if (!bfs.has("chunkSize")) {
            bfs.addProperty("chunkSize", DEFAULT_CHUNK_SIZE);
        }
        return bfs;
    }

    /** The record of a file whose every chunk has arrived, or null. */
    static JsonObject completeFile(StandInServer s, long id) {
        JsonObject f = bfs(s).getAsJsonObject("files").getAsJsonObject(String.valueOf(id));
        return f != null && missing(f).isEmpty() ? f : null;
    }

    /** The bytes of a complete file. */
    static byte[] bytes(JsonObject f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonObject chunks = f.getAsJsonObject("chunks");
        int count = chunkCount(f);
        for (int sn = 0; sn < count; sn++) {
            byte[] part = Base64.getDecoder().decode(chunks.get(String.valueOf(sn)).getAsString());
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** The address the file is served at, for a chat message naming it. */
    static String url(StandInServer.Call call, long id, String name) {
        String host = call.headers.containsKey("host") ? call.headers.get("host") : "127.0.0.1";
        return "http://" + host + "/files/bfs/" + id + "/"
                + URLEncoder.encode(name == null || name.isEmpty() ? "file" : name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String mimeType(String name) {
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.ROOT));
        if (type == null && name != null && name.toLowerCase(Locale.ROOT).endsWith(".m4a")) {
            type = "audio/mp4";
        }
        return type == null ? "application/octet-stream" : type;
    }

    private static StandInServer.Reply file(StandInServer s, StandInServer.Call call) {
        long id;
        try {
            id = Long.parseLong(call.vars.get("id"));
        } catch (NumberFormatException e) {
            return StandInServer.Reply.error(404, "file.notfound", call.vars.get("id"));
        }
        JsonObject f = completeFile(s, id);
        if (f == null) {
            return StandInServer.Reply.error(404, "file.notfound", "no file " + id);
        }
        return StandInServer.Reply.file(call, bytes(f), mimeType(call.vars.get("name")));
    }

    private static StandInServer.Reply exchange(StandInServer s, StandInServer.Call call) throws IOException {
        List<int[]> types = new ArrayList<>();
        List<byte[]> datas = new ArrayList<>();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(call.body));
        while (true) {
            int type;
            try {
                type = in.readInt();
            } catch (EOFException end) {
                break;
            }
            int length = in.readInt();
            if (length < 0 || length > call.body.length) {
                return frames(error(400, "bad frame length " + length));
            }
            byte[] data = new byte[length];
            in.readFully(data);
            types.add(new int[]{type});
            datas.add(data);
        }
        try {
            if (types.size() != 2 || types.get(0)[0] != Bfs.req_type_t.AUTHORIZE_REQ_VALUE) {
                return frames(error(400, "AUTHORIZE_REQ and one request expected"));
            }
            String token = Bfs.authorize_req_t.parseFrom(datas.get(0)).getToken();
            if (!tokenKnown(s, token)) {
                return frames(error(401, "token not valid"));
            }
            byte[] ok = frame(Bfs.rep_type_t.OK_REP_VALUE, Bfs.ok_rep_t.newBuilder().build());
            switch (types.get(1)[0]) {
                case Bfs.req_type_t.NEW_FILE_REQ_VALUE:
                    return frames(ok, newFile(s, Bfs.new_file_req_t.parseFrom(datas.get(1))));
                case Bfs.req_type_t.NEW_CHUNK_REQ_VALUE:
                    return frames(ok, newChunk(s, Bfs.new_chunk_req_t.parseFrom(datas.get(1))));
                default:
                    return frames(ok, error(400, "unknown request type " + types.get(1)[0]));
            }
        } catch (InvalidProtocolBufferException e) {
            return frames(error(400, "bad message: " + e.getMessage()));
        }
    }

    private static byte[] newFile(StandInServer s, Bfs.new_file_req_t req) {
        if (req.getFileSize() < 0 || req.getCheckSumValue().isEmpty()) {
            return error(400, "file size and MD5 expected");
        }
        JsonObject bfs = bfs(s);
        JsonObject files = bfs.getAsJsonObject("files");
        String md5 = req.getCheckSumValue().toLowerCase(Locale.ROOT);
        String id = null;
        for (String key : files.keySet()) {
            JsonObject f = files.getAsJsonObject(key);
            if (f.get("md5").getAsString().equals(md5) && f.get("size").getAsLong() == req.getFileSize()) {
                id = key;
                break;
            }
        }
        if (id == null) {
            long next = bfs.get("nextId").getAsLong();
            bfs.addProperty("nextId", next + 1);
            id = String.valueOf(next);
            JsonObject f = new JsonObject();
            f.addProperty("md5", md5);
            f.addProperty("size", req.getFileSize());
            f.addProperty("org", req.getOrgId());
            f.addProperty("chunkSize", bfs.get("chunkSize").getAsInt());
            f.add("chunks", new JsonObject());
            files.add(id, f);
        }
        JsonObject f = files.getAsJsonObject(id);
        return frame(Bfs.rep_type_t.NEW_FILE_REP_VALUE, Bfs.new_file_rep_t.newBuilder()
                .setFileId(Long.parseLong(id))
                .setChunkSize(f.get("chunkSize").getAsInt())
                .addAllMissingChunks(missing(f))
                .build());
    }

    private static byte[] newChunk(StandInServer s, Bfs.new_chunk_req_t req) {
        JsonObject f = bfs(s).getAsJsonObject("files").getAsJsonObject(String.valueOf(req.getFileId()));
        if (f == null) {
            return error(404, "no file " + req.getFileId());
        }
        int sn = req.getSn();
        int count = chunkCount(f);
        if (sn < 0 || sn >= count) {
            return error(400, "chunk " + sn + " out of 0.." + (count - 1));
        }
        long size = f.get("size").getAsLong();
        int chunkSize = f.get("chunkSize").getAsInt();
        long expected = Math.min(chunkSize, size - (long) sn * chunkSize);
        ByteString data = req.getData();
        if (data.size() != expected) {
            return error(400, "chunk " + sn + " has " + data.size() + " bytes, " + expected + " expected");
        }
        f.getAsJsonObject("chunks").addProperty(String.valueOf(sn), Base64.getEncoder().encodeToString(data.toByteArray()));
        if (missing(f).isEmpty() && !md5(bytes(f)).equals(f.get("md5").getAsString())) {
            f.add("chunks", new JsonObject());
            return error(409, "the chunks do not give the announced MD5");
        }
        return frame(Bfs.rep_type_t.NEW_CHUNK_REP_VALUE, new byte[0]);
    }

    /** A token the stand-in handed out at sign-in. */
    static boolean tokenKnown(StandInServer s, String token) {
        if (token == null || token.isEmpty() || !s.state().has("tokens")) {
            return false;
        }
        for (com.google.gson.JsonElement t : s.state().getAsJsonArray("tokens")) {
            if (token.equals(t.getAsJsonObject().get("token").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static int chunkCount(JsonObject f) {
        long size = f.get("size").getAsLong();
        int chunkSize = f.get("chunkSize").getAsInt();
        return (int) ((size + chunkSize - 1) / chunkSize);
    }

    private static List<Integer> missing(JsonObject f) {
        List<Integer> missing = new ArrayList<>();
        JsonObject chunks = f.getAsJsonObject("chunks");
        int count = chunkCount(f);
        for (int sn = 0; sn < count; sn++) {
            if (!chunks.has(String.valueOf(sn))) {
                missing.add(sn);
            }
        }
        return missing;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] error(int code, String message) {
        return frame(Bfs.rep_type_t.ERROR_REP_VALUE, Bfs.error_rep_t.newBuilder().setErrcode(code).setErrmsg(message).build());
    }

    private static byte[] frame(int type, MessageLite message) {
        return frame(type, message.toByteArray());
    }

    private static byte[] frame(int type, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(type);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return body.toByteArray();
    }

    private static StandInServer.Reply frames(byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            body.write(f, 0, f.length);
        }
        return new StandInServer.Reply(200, body.toByteArray(), "application/octet-stream");
    }
}
