package io.bravitra.bfs.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import io.bravitra.bfs.protocol.Bfs;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.config.PrefConfig;
import io.bravitra.starfish.logic.model.greendao.Owner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the BFS file service: uploads a file in chunks and answers the file id the chat
 * messages carry.
 * <p>
 * Each exchange is one HTTP POST to {@code <bfs url>/bfs} (the org's bfs_host, else
 * {@link #bfsHttp}) whose body is a series of frames; the answer body is framed the same way.
 * A frame is the message type (4 bytes, big-endian: a {@code req_type_t} number in requests, a
 * {@code rep_type_t} number in answers), the length of the message (4 bytes, big-endian) and the
 * protobuf message of {@link Bfs}. Every request starts with AUTHORIZE_REQ (the user's token),
 * answered by OK_REP; any request may be answered by ERROR_REP (errcode, errmsg) instead.
 * <ol>
 * <li>NEW_FILE_REQ (org, MD5 of the file, size) is answered by NEW_FILE_REP: the file id, the
 * chunk size and the numbers (sn, from 0) of the chunks the service still lacks. A file the
 * service already holds lacks none.</li>
 * <li>Each missing chunk goes up as NEW_CHUNK_REQ (file id, sn, bytes), answered by an empty
 * NEW_CHUNK_REP.</li>
 * </ol>
 */
public class BfsClient {
    private static final String TAG = BfsClient.class.getSimpleName();

    /** Service used when the org names none. */
    public static String bfsHttp = "https://bfs.service.example/";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Uploads the file at filePath for the org and returns the service's file id; 0 when
     * progressCallback.isContinue(uuid) stopped the upload before its end.
     */
    public static long createFile(String token, long orgId, long uuid, String filePath,
                                  ProgressReportCallback progressCallback) throws BfsException {
        File file = new File(filePath == null ? "" : filePath);
        if (!file.isFile()) {
            throw new BfsException("no such file: " + filePath);
        }
        String url = getServiceUrl();
        long fileSize = file.length();

        Bfs.new_file_req_t newFileReq = Bfs.new_file_req_t.newBuilder()
                .setOrgId(orgId)
                .setCheckSumType(Bfs.check_sum_type_t.BFS_CHECK_SUM_MD5)
                .setCheckSumValue(md5Of(file))
                .setFileSize(fileSize)
                .build();
        List<Frame> reply = exchange(url, token, Bfs.req_type_t.NEW_FILE_REQ, newFileReq);
        Bfs.new_file_rep_t newFileRep;
        try {
            newFileRep = Bfs.new_file_rep_t.parseFrom(expect(reply, Bfs.rep_type_t.NEW_FILE_REP).data);
        } catch (InvalidProtocolBufferException e) {
            throw new BfsException(e);
        }
        long fileId = newFileRep.getFileId();
        int chunkSize = newFileRep.getChunkSize();
        List<Integer> missing = new ArrayList<>(newFileRep.getMissingChunksList());
        Logger.v(TAG, "new file id:" + fileId + ", chunk size:" + chunkSize + ", missing:" + missing.size());
        if (!missing.isEmpty() && chunkSize <= 0) {
            throw new BfsException("bad chunk size: " + chunkSize);
        }

        long chunkCount = chunkSize > 0 ? (fileSize + chunkSize - 1) / chunkSize : 0;
        long done = chunkCount - missing.size();
        if (progressCallback != null) {
            progressCallback.report(chunkCount > 0 ? 100.0 * done / chunkCount : 100.0);
        }

        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "r");
            for (int sn : missing) {
                if (progressCallback != null && !progressCallback.isContinue(uuid)) {
                    Logger.v(TAG, "upload stopped, uuid:" + uuid);
                    return 0;
                }
                long offset = (long) sn * chunkSize;
                if (sn < 0 || offset >= fileSize) {
                    throw new BfsException("bad chunk number: " + sn);
                }
                byte[] data = new byte[(int) Math.min(chunkSize, fileSize - offset)];
                in.seek(offset);
                in.readFully(data);
                Bfs.new_chunk_req_t chunkReq = Bfs.new_chunk_req_t.newBuilder()
                        .setFileId(fileId)
                        .setSn(sn)
                        .setData(ByteString.copyFrom(data))
                        .build();
                expect(exchange(url, token, Bfs.req_type_t.NEW_CHUNK_REQ, chunkReq), Bfs.rep_type_t.NEW_CHUNK_REP);
                done++;
                if (progressCallback != null) {
                    progressCallback.report(100.0 * done / chunkCount);
                }
            }
        } catch (IOException e) {
            throw new BfsException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return fileId;
    }

    /**
     * The file service of the signed-in user's org, without a trailing slash.
     */
    private static String getServiceUrl() {
        String url = PrefConfig.getString(Owner.getInstance().getId() + "_bfs_url_about_organization", "");
        if (!CommonUtil.isValid(url)) {
            url = bfsHttp;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Posts AUTHORIZE_REQ and the request and answers the frames that follow the OK_REP for the
     * authorization.
     */
    private static List<Frame> exchange(String url, String token, Bfs.req_type_t type, MessageLite message)
            throws BfsException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(body);
            writeFrame(out, Bfs.req_type_t.AUTHORIZE_REQ.getNumber(),
                    Bfs.authorize_req_t.newBuilder().setToken(token == null ? "" : token).build().toByteArray());
            writeFrame(out, type.getNumber(), message.toByteArray());
            out.flush();
        } catch (IOException e) {
            throw new BfsException(e);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url + "/bfs").openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Token", token == null ? "" : token);
            connection.setFixedLengthStreamingMode(body.size());
            OutputStream os = connection.getOutputStream();
            body.writeTo(os);
            os.close();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new BfsException(status, "file service answered HTTP " + status);
            }
            List<Frame> frames = readFrames(connection.getInputStream());
            expect(frames, Bfs.rep_type_t.OK_REP);
            frames.remove(0);
            return frames;
        } catch (IOException e) {
            throw new BfsException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The first frame, which must be of the wanted type; an ERROR_REP becomes a BfsException with
     * the service's errcode and errmsg.
     */
    private static Frame expect(List<Frame> frames, Bfs.rep_type_t wanted) throws BfsException {
        if (frames.isEmpty()) {
            throw new BfsException("file service answered nothing, " + wanted + " expected");
        }
        Frame frame = frames.get(0);
        if (frame.type == Bfs.rep_type_t.ERROR_REP.getNumber()) {
            try {
                Bfs.error_rep_t error = Bfs.error_rep_t.parseFrom(frame.data);
                throw new BfsException(error.getErrcode(), error.getErrmsg());
            } catch (InvalidProtocolBufferException e) {
                throw new BfsException(e);
            }
        }
        if (frame.type != wanted.getNumber()) {
            throw new BfsException("file service answered type " + frame.type + ", " + wanted + " expected");
        }
        return frame;
    }

    private static void writeFrame(DataOutputStream out, int type, byte[] data) throws IOException {
        out.writeInt(type);
        out.writeInt(data.length);
        out.write(data);
    }

    private static List<Frame> readFrames(InputStream stream) throws IOException {
        List<Frame> frames = new ArrayList<>();
        DataInputStream in = new DataInputStream(stream);
        try {
            while (true) {
                int type;
                try {
                    type = in.readInt();
                } catch (java.io.EOFException end) {
                    break;
                }
                int length = in.readInt();
                if (length < 0) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] data = new byte[length];
                in.readFully(data);
                frames.add(new Frame(type, data));
            }
        } finally {
            in.close();
        }
        return frames;
    }

    private static String md5Of(File file) throws BfsException {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new BfsException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static final class Frame {
        final int type;
        final byte[] data;

        Frame(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }
}
