package com.galleren.myvideo.download;

import static com.galleren.myvideo.download.DownloadTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galleren.myvideo.download.database.DownloadDbManager;
import com.galleren.myvideo.download.model.DownloadException;
import com.galleren.myvideo.download.model.DownloadItem;
import com.galleren.myvideo.util.FileEnDecryptManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** The download module: queue, service, Range resumption, storage and encryption. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private Application app;
    private StandInServer server;
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DownloadTestSupport.startServer();
        manager = DownloadTestSupport.startManager(app);
    }

    @After
    public void tearDown() {
        manager.pauseAllProgramTask();
        server.stop();
    }

    private String url(String path) {
        return server.url() + path;
    }

    private DownloadItem queue(String course, String url) {
        DownloadItem item = manager.getDownloadItemByDownloadUrl(course, url);
        manager.addProgramTask(item, null);
        return item;
    }

    @Test
    public void queuedItemIsSavedToItsFileEncryptedAndFinished() throws Throwable {
        List<String> finished = new ArrayList<>();
        manager.registeUserInterfaceRefreshListener(new IDownloadManager.UserInterfaceRefreshListener() {
            public void onStart(String u) { }
            public void onFinish(String u) { finished.add(u); }
            public void onDelete() { }
            public void onError(String u, DownloadException e) { }
        });
        String url = url("files/courses/c100/welcome.mp4");
        DownloadItem item = queue("c100", url);

        String path = DownloadFileUtil.getDownloadPath() + DownloadFileUtil.getDownloadFileNameByUrl(url);
        await("finished and encrypted", () -> item.getDownloadStatus() == 15 && FileEnDecryptManager.isEncrypted(path));
        byte[] served = DownloadTestSupport.fetch(url);
        assertEquals(served.length, item.getTotalSize());
        assertFalse(Arrays.equals(served, Files.readAllBytes(new File(path).toPath())));
        assertArrayEquals(served, DownloadTestSupport.savedFile(url));
        assertEquals(Arrays.asList(url), finished);
        assertEquals(15, DownloadDbManager.getInstance(app).getProgramItem(url).getDownloadStatus());
    }

    @Test
    public void pausedDownloadResumesWithRangeToTheWholeFile() throws Exception {
        String url = url("files/courses/c200/needs.mp4");
        String path = DownloadFileUtil.getDownloadPath() + DownloadFileUtil.getDownloadFileNameByUrl(url);
        AtomicReference<Boolean> paused = new AtomicReference<>(false);
        manager.registeProgressUpdateListener((u, done, total) -> {
            if (!paused.get()) {
                paused.set(true);
                manager.pauseProgramTask(u);
            }
        });
        DownloadItem item = queue("c200", url);
        await("paused", () -> paused.get() && item.getDownloadStatus() == 13);
        Thread.sleep(200);
        long partial = new File(path).length();
        byte[] served = DownloadTestSupport.fetch(url);
        assertTrue("partial " + partial, partial > 0 && partial < served.length);

        manager.startProgramTask(url);
        await("finished", () -> item.getDownloadStatus() == 15 && FileEnDecryptManager.isEncrypted(path));
        assertArrayEquals(served, DownloadTestSupport.savedFile(url));
    }

    @Test
    public void deletedTaskLosesItsRowAndFile() throws Throwable {
        String url = url("files/courses/c100/overview.jpg");
        DownloadItem item = queue("c100", url);
        String path = DownloadFileUtil.getDownloadPath() + DownloadFileUtil.getDownloadFileNameByUrl(url);
        await("finished", () -> item.getDownloadStatus() == 15 && FileEnDecryptManager.isEncrypted(path));

        manager.deleteOneProgramTasks(url);
        DownloadFileUtil.deleteDownloadFile(manager.getDownloadItemByDownloadUrl("c100", url));

        assertFalse(new File(path).exists());
        assertFalse(FileEnDecryptManager.isEncrypted(path));
        assertFalse(DownloadDbManager.getInstance(app).isProgramItemExist(url));
        assertEquals(0, manager.getDownloadItemByDownloadUrl("c100", url).getDownloadStatus());
        assertTrue(manager.getDownloadItemsByFlag_id("c100").isEmpty());
    }
}
