package io.bravitra.bfs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.bravitra.starfish.StarfishSDKApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.host.StandIn;

/**
 * The rules uploads and downloads of chat media rest on: BfsClient sends a file in the chunks the
 * file service lacks (so a stopped upload resumes with the rest), and BfsDownloader fetches with
 * Range requests and resumes from its ini file.
 */
@RunWith(RobolectricTestRunner.class)
public class BfsTransferTest {
    private static final String TOKEN = "tok-alice-1";
    /** The stand-in's chunk size is 64 KiB, so this file is three chunks, the last one short. */
    private static final int SIZE = 64 * 1024 * 2 + 30000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void reset() throws Exception {
        StandIn.reset();
        StarfishSDKApplication.setContext(RuntimeEnvironment.getApplication());
        BfsClient.bfsHttp = StandIn.server().url() + "files/";
    }

    private File randomFile(int size, long seed) throws Exception {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void uploadStoppedAfterOneChunkResumesWithTheMissingChunks() throws Exception {
        File file = randomFile(SIZE, 1);
        final List<Double> reports = new ArrayList<>();
        // The first attempt stops after one chunk: createFile answers 0.
        long stopped = BfsClient.createFile(TOKEN, 2001, 5, file.getPath(), new ProgressReportCallback() {
            int asked;

            @Override
            public boolean isContinue(long uuid) {
                return asked++ < 1;
            }

            @Override
            public void report(double progress) {
                reports.add(progress);
            }
        });
        assertEquals(0, stopped);
        assertEquals(2, reports.size());
        assertEquals(100.0 / 3, reports.get(1), 0.01);

        // Asked again, the service lists only chunks 1 and 2: the upload starts at one third.
        reports.clear();
        long id = BfsClient.createFile(TOKEN, 2001, 6, file.getPath(), new ProgressReportCallback() {
            @Override
            public boolean isContinue(long uuid) {
                return true;
            }

            @Override
            public void report(double progress) {
                reports.add(progress);
            }
        });
        assertTrue(id > 0);
        assertEquals(3, reports.size());
        assertEquals(100.0 / 3, reports.get(0), 0.01);
        assertEquals(100.0, reports.get(2), 0.01);

        // The same content again is already held whole: nothing goes up, the id is the same.
        reports.clear();
        assertEquals(id, BfsClient.createFile(TOKEN, 2001, 7, file.getPath(), null));
        assertArrayEquals(Files.readAllBytes(file.toPath()), fetch(id));
    }

    @Test
    public void unknownTokenIsRefusedWithTheServiceErrorCode() throws Exception {
        File file = randomFile(100, 2);
        try {
            BfsClient.createFile("no-such-token", 2001, 1, file.getPath(), null);
            fail("the service accepted an unknown token");
        } catch (BfsException e) {
            assertEquals(401, e.getErrorCode());
        }
    }

    @Test
    public void downloadStoppedPartWayResumesFromItsIniFile() throws Exception {
        File file = randomFile(SIZE, 3);
        long id = BfsClient.createFile(TOKEN, 2001, 1, file.getPath(), null);
        String url = StandIn.server().url() + "files/bfs/" + id + "/report.bin";
        String dst = tmp.newFolder("dl").getPath() + "/report.bin";
        String ini = tmp.newFolder("ini").getPath() + "/";

        // The downloader reports before each 20 KiB Range request; stopping at the second report
        // lets that request finish, so two chunks are on disk.
        final BfsDownloader[] first = new BfsDownloader[1];
        first[0] = new BfsDownloader(new DefaultHttpClient(), url, dst, ini, new DownloadCallback() {
            @Override
            public void onProgressUpdated(double v) {
                if (v > 0) {
                    first[0].stopDown();
                }
            }
        });
        first[0].download();
        File local = new File(BfsDownloader.getMD5FileName(url, dst));
        assertEquals(2 * 20 * 1024, local.length());

        final List<Double> reports = new ArrayList<>();
        new BfsDownloader(new DefaultHttpClient(), url, dst, ini, new DownloadCallback() {
            @Override
            public void onProgressUpdated(double v) {
                reports.add(v);
            }
        }).download();
        assertEquals(100.0 * 2 * 20 * 1024 / SIZE, reports.get(0), 0.01);
        assertEquals(100.0, reports.get(reports.size() - 1), 0.01);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(local.toPath()));
    }

    private static byte[] fetch(long id) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(StandIn.server().url() + "files/bfs/" + id + "/f.bin").openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        }
    }
}
