/*
 * Robolectric tests of the download module. setUp gives each test fresh singletons, a Wi-Fi
 * network, a bound DownloadService and a seeded HTTP server. Queue tests drive DownloadListManager
 * directly and compare numeric statuses. File tests call AsyncFileDownloader.doInBackground on the
 * test thread, so the download has ended before the next assertion, while manager tests wait
 * through await. Saved files are read back through DownloadTestSupport.savedFile, which decrypts
 * them, so byte checks compare against the served bytes.
 */
package com.galleren.myvideo.download;

import static com.galleren.myvideo.download.DownloadTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.cyberplayer.download.AbastractDownloadableVideoItem;
import com.baidu.cyberplayer.download.VideoDownloadManager;
import com.galleren.myvideo.download.model.DownloadException;
import com.galleren.myvideo.download.model.DownloadItem;
import com.galleren.myvideo.util.FileEnDecryptManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** Rules the downloads rest on: status changes, queue order, Range resumption, errors, m3u8, encryption. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    private Application app;
    private StandInServer server;
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DownloadTestSupport.startServer();
        // startManager nulls the module's singletons first, so queues built by an earlier test in
        // the same sandbox are not reused.
        manager = DownloadTestSupport.startManager(app);
    }

    @After
    public void tearDown() {
        // Tasks are paused first, while the server still answers.
        manager.pauseAllProgramTask();
        server.stop();
    }

    /**
     * Every item shares flag id "c1", and the last assertion of the status test counts items under
     * that id.
     */
    private DownloadItem item(String url) {
        DownloadItem item = new DownloadItem();
        item.setDownloadUrl(url);
        item.setFlag_id("c1");
        return item;
    }

    @Test
    public void statusChangesAndQueueOrder() {
        DownloadListManager list = DownloadListManager.getInstance(app);
        list.addProgramTasks(Arrays.asList(item("u-a"), item("u-b"), item("u-c")));
        assertFalse("a url is queued once", list.addProgramTask(item("u-a")));
        // Added tasks start at 11, the status the later steps request as waiting.
        assertEquals(11, list.getDownloadItemByDownloadUrl("u-b").getDownloadStatus());

        // Taking the next candidate marks it 12, downloading; a comes first because it was added
        // first.
        assertEquals("u-a", list.getNextCandidateProgram().getDownloadUrl());
        assertEquals(12, list.getDownloadItemByDownloadUrl("u-a").getDownloadStatus());
        // Moved to the head, c still waits behind the one downloading.
        assertTrue(list.updateProgramItemStateTop("u-c", 11));
        assertEquals("u-a", list.getNextCandidateProgram().getDownloadUrl());
        // Asking the downloading one to wait leaves it downloading.
        assertTrue(list.updateProgramItemState("u-a", 11));
        assertEquals(12, list.getDownloadItemByDownloadUrl("u-a").getDownloadStatus());

        // 15 is the finished status. After it, a request for 11 is refused, and the next candidate
        // is c, which the earlier move put ahead of b.
        list.updateProgramItemState("u-a", 15);
        assertFalse("a finished task keeps its status", list.updateProgramItemState("u-a", 11));
        assertEquals("u-c", list.getNextCandidateProgram().getDownloadUrl());
        // The bulk change to 13 reaches c, which became 12 when it was taken, and leaves the
        // finished a at 15.
        list.updateAllDownloadingProgramsState(13);
        assertEquals(15, list.getDownloadItemByDownloadUrl("u-a").getDownloadStatus());
        assertEquals(13, list.getDownloadItemByDownloadUrl("u-c").getDownloadStatus());
        assertFalse(list.updateProgramItemState("u-unknown", 11));

        // The database holds the same states for the next start.
        list.getDataFromDatabse();
        // After the reload, b, which was never taken, reads 13, a keeps 15, and all three items
        // are still found under c1.
        assertEquals(13, list.getDownloadItemByDownloadUrl("u-b").getDownloadStatus());
        assertEquals(15, list.getDownloadItemByDownloadUrl("u-a").getDownloadStatus());
        assertEquals(3, list.getDownloadItemsByFlag_id("c1").size());
    }

    /**
     * Records callbacks in order as strings, with errors carrying their code, for example "error
     * 8". Progress is ignored and only the last total size is kept.
     */
    private static class Recorder implements AsyncFileDownloader.DownloadStatusListener {
        final List<String> events = new ArrayList<>();
        long total;
        public void onStart(String url) { events.add("start"); }
        public void onError(String url, DownloadException ex) { events.add("error " + ex.getCode()); }
        public void updateProgress(String url, long downloadSize, long fileSize) { }
        public void onFinish(String url) { events.add("finish"); }
        public void onStop(String url) { events.add("stop"); }
        public void updateTotalSize(String url, long totalsize) { total = totalsize; }
    }

    /**
     * Creates the download folders first so Files.write has a directory, and builds the same path
     * from the url that savedFile reads, so a file written here is the partial file the downloader
     * finds.
     */
    private File localFile(String url) {
        DownloadFileUtil.createDownloadFolders();
        return new File(DownloadFileUtil.getDownloadPath() + DownloadFileUtil.getDownloadFileNameByUrl(url));
    }

    @Test
    public void partialFileResumesWithRangeAndAnOverlongOneStartsAgain() throws Exception {
        String url = server.url() + "files/courses/c200/listening.mp3";
        byte[] served = DownloadTestSupport.fetch(url);
        File file = localFile(url);
        // A partial file of the first 5000 bytes, as a stopped download would leave it.
        Files.write(file.toPath(), Arrays.copyOf(served, 5000));
        Recorder r = new Recorder();
        new AsyncFileDownloader(app, url, r).doInBackground();
        assertEquals(Arrays.asList("start", "finish"), r.events);
        // The reported total is the full served length, not the length of the part still missing.
        assertEquals(served.length, r.total);
        // The kept 5000 bytes and the fetched rest must join into exactly the served file.
        assertArrayEquals(served, DownloadTestSupport.savedFile(url));

        // Longer than the server's file: the Range is refused (416) and the file is fetched anew.
        byte[] junk = new byte[served.length + 100];
        // Overwrites the previous result, left decrypted by savedFile, with zeros 100 bytes longer
        // than the served file.
        Files.write(file.toPath(), junk);
        Recorder again = new Recorder();
        new AsyncFileDownloader(app, url, again).doInBackground();
        // No error event: the refused Range leads to a fresh download, not to onError.
        assertEquals(Arrays.asList("start", "finish"), again.events);
        assertArrayEquals(served, DownloadTestSupport.savedFile(url));
    }

    /** A server that ignores the Range answers 200 with the whole file: it replaces the partial one. */
    @Test
    public void partialFileFromAServerWithoutRangesIsFetchedWhole() throws Exception {
        final byte[] served = DownloadTestSupport.fetch(server.url() + "files/courses/c200/listening.mp3");
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            // Every request gets 200 and the whole body with its exact length, whatever Range
            // header it carries.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        plain.start();
        try {
            String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/listening.mp3";
            Files.write(localFile(url).toPath(), Arrays.copyOf(served, 5000));
            Recorder r = new Recorder();
            new AsyncFileDownloader(app, url, r).doInBackground();
            assertEquals(Arrays.asList("start", "finish"), r.events);
            // This holds only if the 200 body replaced the partial file; appending it would leave
            // the file 5000 bytes longer.
            assertArrayEquals(served, DownloadTestSupport.savedFile(url));
        } finally {
            // Stopped with no delay in finally, so a failed assertion still frees the port.
            plain.stop(0);
        }
    }

    @Test
    public void missingFileFailsAndPausesTheQueue() throws Exception {
        List<Integer> codes = new ArrayList<>();
        // Error codes arrive through the manager's interface listener; await runs the main looper
        // between its checks.
        manager.registeUserInterfaceRefreshListener(new IDownloadManager.UserInterfaceRefreshListener() {
            public void onStart(String u) { }
            public void onFinish(String u) { }
            public void onDelete() { }
            public void onError(String u, DownloadException e) { codes.add(e.getCode()); }
        });
        DownloadItem missing = manager.getDownloadItemByDownloadUrl("c9", server.url() + "files/courses/c9/gone.mp4");
        DownloadItem other = manager.getDownloadItemByDownloadUrl("c9", server.url() + "files/courses/c100/welcome.mp4");
        manager.addProgramTasks(Arrays.asList(missing, other), null);
        await("error", () -> !codes.isEmpty());
        // A single error, code 8, and both items at 13: the failure pauses the whole queue instead
        // of moving on to other.
        assertEquals(Arrays.asList(8), codes);
        assertEquals(13, missing.getDownloadStatus());
        assertEquals(13, other.getDownloadStatus());
    }

    @Test
    public void m3u8GoesToTheBaiduDownloaderWhichSavesEverySegment() throws Exception {
        String url = server.url() + "files/courses/c100/lecture.m3u8";
        DownloadItem item = manager.getDownloadItemByDownloadUrl("c100", url);
        manager.addProgramTask(item, null);
        await("finished", () -> item.getDownloadStatus() == 15);

        // The playlist was saved by the Baidu VideoDownloadManager instance named "User", where
        // the item is looked up by its url.
        AbastractDownloadableVideoItem saved = VideoDownloadManager.getInstance(app, "User").getDownloadableVideoItemByUrl(url);
        assertEquals(AbastractDownloadableVideoItem.DownloadStatus.COMPLETED, saved.getStatus());
        ByteArrayOutputStream local = new ByteArrayOutputStream();
        ByteArrayOutputStream remote = new ByteArrayOutputStream();
        List<String> durations = new ArrayList<>();
        // Each playlist line without "#" is a local segment path; the segments' bytes are joined
        // in playlist order, and the #EXTINF lines are kept to check the durations.
        for (String line : Files.readAllLines(new File(saved.getLocalAbsolutePath()).toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) local.write(Files.readAllBytes(new File(line).toPath()));
            if (line.startsWith("#EXTINF")) durations.add(line);
        }
        assertEquals("each segment's duration from the source", Collections.nCopies(3, "#EXTINF:10,"), durations);
        // The three remote segments, lecture-0 to lecture-2, joined in the same order, must equal
        // the local bytes.
        for (int i = 0; i < 3; i++) remote.write(DownloadTestSupport.fetch(server.url() + "files/courses/c100/lecture-" + i + ".ts"));
        assertArrayEquals(remote.toByteArray(), local.toByteArray());

        // Deleting the task by url also removes the saved playlist file.
        manager.deleteOneProgramTasks(url);
        assertFalse(new File(saved.getLocalAbsolutePath()).exists());
    }

    @Test
    public void encryptionRoundTrip() throws Exception {
        File file = localFile("http://127.0.0.1/x/video.mp4");
        byte[] plain = new byte[6000];
        // Bytes run 0, 1, … 255, 0, …, so the content is known and not all one value.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) i;
        Files.write(file.toPath(), plain);
        FileEnDecryptManager crypt = FileEnDecryptManager.getInstance();
        String path = file.getPath();

        assertTrue(crypt.InitEncrypt(path));
        byte[] encrypted = Files.readAllBytes(file.toPath());
        // Encryption works in place and keeps the length: 6000 bytes in, 6000 out.
        assertEquals(plain.length, encrypted.length);
        assertFalse(Arrays.equals(plain, encrypted));
        // A second InitEncrypt on the same path returns false and leaves the bytes as they were.
        assertFalse("never twice", crypt.InitEncrypt(path));
        assertArrayEquals(encrypted, Files.readAllBytes(file.toPath()));

        assertTrue(crypt.Initdecrypt(path));
        assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
        crypt.clear();
        // clear() brings the file back to exactly the bytes the first InitEncrypt produced.
        assertArrayEquals("clear encrypts what was decrypted", encrypted, Files.readAllBytes(file.toPath()));
    }
}
