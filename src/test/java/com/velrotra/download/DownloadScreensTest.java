package com.velrotra.download;

import static com.galleren.myvideo.download.DownloadTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galleren.myvideo.download.DownloadFileUtil;
import com.google.gson.JsonObject;
import com.baidu.cyberplayer.core.BVideoView;
import com.galleren.myvideo.download.DownloadManager;
import com.galleren.myvideo.download.DownloadTestSupport;
import com.galleren.myvideo.download.model.DownloadItem;
import com.galleren.myvideo.util.FileEnDecryptManager;
import com.velrotra.R;
import com.velrotra.activity.DownLoadActivity;
import com.velrotra.activity.DownLoadCacheActivity;
import com.velrotra.activity.DownLoadItemActivity;
import com.velrotra.activity.HtmlBackActivity;
import com.velrotra.pdf.PDFReaderActivity;
import com.velrotra.play.PlayVideoActivity;
import com.velrotra.widget.SpringProgressView;
import com.velrotra.download.adapter.DownLoadItemAdappter;
import com.velrotra.download.db.DBHelper;
import com.velrotra.download.db.DBHelperDao;
import com.velrotra.download.db.DBHelperDaoImp;
import com.velrotra.download.entity.Course;
import com.velrotra.download.entity.CourseWare;
import com.velrotra.http.Urls;
import com.velrotra.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.Serializable;
import java.time.Duration;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;
import standin.host.Host;

/** The course download screens: the download list, picking coursewares to cache, and one course's items. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {

    /**
     * Each field is rebuilt in setUp, so no test sees another test's server, manager or database
     * access object.
     */
    private Application app;
    private StandInServer server;
    private DownloadManager manager;
    private DBHelperDao dao;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DownloadTestSupport.startServer();
        // Must be set before any screen is built, so that catalog and file requests go to this
        // test's server.
        Urls.BaseApiUrl = server.url() + "api/";
        SharedPreferencesUtil spf = new SharedPreferencesUtil(app);
        spf.putString("ORGID", "o1");
        spf.putString("USERID", "u1");
        // Clears the cached static helper, so the DAO built below opens a database for this test's
        // application instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(DBHelper.class, "sDbHelper", null);
        manager = DownloadTestSupport.startManager(app);
        // Both the tests and the screens read this database, which is how the tests see what the
        // screens saved.
        dao = new DBHelperDaoImp(app);
    }

    @After
    public void tearDown() {
        // Activities end and all tasks pause before the server stops, so no download keeps running
        // against a stopped server.
        Host.endActivities();
        manager.pauseAllProgramTask();
        server.stop();
    }

    /**
     * Builds a course as the page would pass it, with empty package and study-plan ids and
     * masterID equal to the id. isCourse picks a flat catalog (true) or one with chapters (false).
     */
    private static Course course(String id, String title, String source, boolean isCourse) {
        Course c = new Course();
        c.id = id;
        c.title = title;
        c.logoUrl = "http://127.0.0.1/logo.png";
        c.source = source;
        c.isCourse = isCourse;
        c.packageId = "";
        c.masterID = id;
        c.userStudyPlanID = "";
        return c;
    }

    /** Opens the cache screen as the page's req_down does and waits for the catalog. */
    private ActivityController<DownLoadCacheActivity> openCache(Course c) throws Exception {
        // setup() runs create, start and resume, which is what starts the catalog request.
        ActivityController<DownLoadCacheActivity> ctl = Robolectric.buildActivity(DownLoadCacheActivity.class,
                new Intent(app, DownLoadCacheActivity.class).putExtra("course", c)).setup();
        ListView list = ctl.get().findViewById(R.id.downItemCacheList);
        // The catalog arrives asynchronously, and the adapter is set only once it has loaded, so a
        // non-null adapter means the rows can be read.
        await("catalog", () -> list.getAdapter() != null);
        return ctl;
    }

    /**
     * Clicks every row whose title is among the given ones, then confirms. With no titles it only
     * confirms, which is how the select-all test saves its selection.
     */
    private void pick(ActivityController<DownLoadCacheActivity> ctl, String... titles) {
        ListView list = ctl.get().findViewById(R.id.downItemCacheList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Arrays.asList(titles).contains(((CourseWare) list.getAdapter().getItem(i)).title)) {
                // A null view is passed, with the position as both position and id, since the list
                // only needs the index to toggle the row.
                list.performItemClick(null, i, i);
            }
        }
        ctl.get().findViewById(R.id.confirm_cache).performClick();
    }

    /**
     * The local file a courseware's URL downloads to: the download directory followed by the file
     * name derived from the URL.
     */
    private static String path(String url) {
        return DownloadFileUtil.getDownloadPath() + DownloadFileUtil.getDownloadFileNameByUrl(url);
    }

    /**
     * Inflates a fresh row with no recycled view and no parent, and reads the text of one child
     * view.
     */
    private static String rowText(DownLoadItemAdappter adapter, int position, int id) {
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedCoursewareIsDownloadedToItsFileAndShowsDone() throws Exception {
        ActivityController<DownLoadCacheActivity> ctl = openCache(course("c100", "Getting started", "online", true));
        pick(ctl, "Course handbook");
        // Confirming closes the cache screen, so finishing means the pick was accepted.
        assertTrue(ctl.get().isFinishing());

        Course saved = dao.getallCourse("c100");
        assertEquals("Getting started", saved.title);
        // Only the handbook was picked, so the saved course counts a single courseware.
        assertEquals(1, saved.totalCount);
        List<CourseWare> items = dao.getall("c100");
        assertEquals(1, items.size());
        String url = items.get(0).knowledgeFileUrl;
        assertEquals(server.url() + "files/courses/c100/handbook.pdf", url);

        DownloadItem task = manager.getDownloadItemByDownloadUrl("c100", url);
        // The await labels pair status 15 with done. Being done is not enough, though: the wait
        // also needs the file encrypted on disk, because that happens after the download ends.
        await("done", () -> task.getDownloadStatus() == 15 && FileEnDecryptManager.isEncrypted(path(url)));
        // Compares the bytes the server serves for the URL with what DownloadTestSupport reads
        // back from the saved file.
        assertArrayEquals(DownloadTestSupport.fetch(url), DownloadTestSupport.savedFile(url));
        DownLoadItemAdappter adapter = new DownLoadItemAdappter(app, items);
        // The row's status text for a finished task.
        assertEquals("下载完成", rowText(adapter, 0, R.id.course_down_status));
    }

    @Test
    public void pausedItemResumedFromItsRowEndsWithTheWholeFile() throws Exception {
        AtomicBoolean paused = new AtomicBoolean();
        // Pauses only on the first progress callback: compareAndSet lets a single call through, so
        // later progress does not pause the resumed download.
        manager.registeProgressUpdateListener((u, done, total) -> {
            if (paused.compareAndSet(false, true)) {
                manager.pauseProgramTask(u);
            }
        });
        pick(openCache(course("c200", "Teams", "online", false)), "What a team needs");
        List<CourseWare> items = dao.getall("c200");
        String url = items.get(0).knowledgeFileUrl;
        DownLoadItemAdappter adapter = new DownLoadItemAdappter(app, items);
        // The await labels pair status 13 with paused.
        await("paused", () -> items.get(0).getDownloadItem().getDownloadStatus() == 13);
        // Gives the paused transfer a moment to stop writing before the file length is read.
        Thread.sleep(100);
        long partial = new File(path(url)).length();
        // Some but not all bytes must be on disk, with 150000 taken as the bound for "not all".
        assertTrue(partial > 0 && partial < 150000);
        assertEquals("暂停中", rowText(adapter, 0, R.id.course_down_status));

        // Clicking the row's download area resumes the paused task, and the test then expects it
        // to reach the end of the file.
        adapter.getView(0, null, null).findViewById(R.id.download_rel).performClick();
        await("done", () -> items.get(0).getDownloadItem().getDownloadStatus() == 15
                && FileEnDecryptManager.isEncrypted(path(url)));
        assertArrayEquals(DownloadTestSupport.fetch(url), DownloadTestSupport.savedFile(url));
    }

    @Test
    public void deletingARowRemovesTaskRowAndFile() throws Exception {
        // A course from the "org" source. Its file URL is checked below to be the last converted
        // file of the knowledge.
        pick(openCache(course("k300", "Safety at work", "org", true)), "Safety at work");
        List<CourseWare> items = dao.getall("k300");
        String url = items.get(0).knowledgeFileUrl;
        assertTrue("the last converted file", url.endsWith("/safety.mp4"));
        DownLoadItemAdappter adapter = new DownLoadItemAdappter(app, items);
        await("done", () -> items.get(0).getDownloadItem().getDownloadStatus() == 15
                && FileEnDecryptManager.isEncrypted(path(url)));

        // The row's holder view deletes it. The assertions below check that the adapter, the
        // database rows, the file and the manager's tasks all go.
        adapter.getView(0, null, null).findViewById(R.id.holder).performClick();
        assertEquals(0, adapter.getCount());
        assertTrue(dao.getall("k300").isEmpty());
        assertFalse(new File(path(url)).exists());
        assertTrue(manager.getDownloadItemsByFlag_id("k300").isEmpty());
    }

    @Test
    public void cachedRowsCannotBePickedAgainAndChaptersKeepTheirNames() throws Exception {
        // Caches one courseware first, so reopening the screen shows it marked as already
        // downloaded.
        pick(openCache(course("c100", "Getting started", "online", true)), "Overview slide");
        ActivityController<DownLoadCacheActivity> again = openCache(course("c100", "Getting started", "online", true));
        ListView list = again.get().findViewById(R.id.downItemCacheList);
        int cached = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CourseWare) list.getAdapter().getItem(i)).isDownLoad) cached++;
        }
        // Exactly one row is marked as cached: the one picked above.
        assertEquals(1, cached);
        again.get().findViewById(R.id.selectall).performClick();
        // Select-all followed by confirm with no titles. The database then holds four coursewares
        // for the course, with the cached one not saved twice.
        pick(again);
        assertEquals(4, dao.getall("c100").size());

        // The first catalog row of the course with chapters carries its chapter's name.
        CourseWare first = (CourseWare) openCacheWithChapters().get(0);
        assertEquals("Chapter 1: Basics", first.chapterName);
    }

    /**
     * Opens the chapter course c200 and returns catalog rows 0 and 2.
     */
    private List<Object> openCacheWithChapters() throws Exception {
        Course c = course("c200", "Teams", "online", false);
        ListView list = openCache(c).get().findViewById(R.id.downItemCacheList);
        return Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(2));
    }

    /**
     * Waits for each courseware in turn until its task is done (status 15) and its file is
     * encrypted. The task is looked up by course id and file URL.
     */
    private void awaitDone(List<CourseWare> items) throws InterruptedException {
        for (CourseWare c : items) {
            DownloadItem task = manager.getDownloadItemByDownloadUrl(c.courseId, c.knowledgeFileUrl);
            await("done " + c.title, () -> task.getDownloadStatus() == 15 && FileEnDecryptManager.isEncrypted(path(c.knowledgeFileUrl)));
        }
    }

    @Test
    public void downloadListShowsCoursesWithStorageOpensOneAndDeletesOne() throws Exception {
        pick(openCache(course("c100", "Getting started", "online", true)), "Overview slide");
        List<CourseWare> items = dao.getall("c100");
        // The download list reads finished courses, so the test waits for the file first.
        awaitDone(items);

        ActivityController<DownLoadActivity> ctl = Robolectric.buildActivity(DownLoadActivity.class).setup();
        DownLoadActivity screen = ctl.get();
        ListView list = screen.findViewById(R.id.downList);
        // The empty-list view is hidden once a course is stored.
        assertEquals(View.GONE, screen.findViewById(R.id.download_null).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Getting started", ((TextView) row.findViewById(R.id.course_title)).getText().toString());
        assertEquals("Done", ((TextView) row.findViewById(R.id.course_status)).getText().toString());
        // One of one coursewares done, as only one was picked.
        assertEquals("1/1 done", ((TextView) row.findViewById(R.id.course_count)).getText().toString());
        SpringProgressView bar = screen.findViewById(R.id.progress);
        // The storage bar has been given a total and a used amount, both above zero.
        assertTrue(bar.getMaxCount() > 0 && bar.getCurrentCount() > 0);
        assertTrue(((TextView) screen.findViewById(R.id.store)).getText().toString().startsWith("已占用"));

        // Tapping the course row opens its item list, passing that course's coursewares as the
        // courselist extra.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(DownLoadItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, ((List<?>) opened.getSerializableExtra("courselist")).size());

        // Deleting the course from the list removes the course row, its coursewares and their
        // files.
        row.findViewById(R.id.holder).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(dao.getAllCourse().isEmpty() && dao.getall("c100").isEmpty());
        assertFalse(new File(path(items.get(0).knowledgeFileUrl)).exists());
    }

    @Test
    public void courseItemsStartAllAfterAPauseAndAFinishedItemOpensItsPlayerDecrypted() throws Exception {
        AtomicBoolean paused = new AtomicBoolean();
        // Pauses every task on the first progress callback only, so the one-shot flag keeps later
        // callbacks from pausing again.
        manager.registeProgressUpdateListener((u, done, total) -> {
            if (paused.compareAndSet(false, true)) {
                manager.pauseAllProgramTask();
            }
        });
        pick(openCache(course("c100", "Getting started", "online", true)), "Welcome to the course", "Course handbook");
        List<CourseWare> items = dao.getall("c100");
        // The first starts as it is added: the pause can come before the second is queued, which
        // then downloads to its end.
        await("paused", () -> paused.get() && items.stream().allMatch(c -> {
            // Each task must have stopped, either paused (13) or finished (15), before the item
            // list opens.
            int status = manager.getDownloadItemByDownloadUrl("c100", c.knowledgeFileUrl).getDownloadStatus();
            return status == 13 || status == 15;
        }));

        // Opens the item list the way the download list does, with the title and the courses as a
        // serializable list.
        Intent intent = new Intent(app, DownLoadItemActivity.class).putExtra("title", "Getting started")
                .putExtra("courselist", (Serializable) new ArrayList<>(items));
        ActivityController<DownLoadItemActivity> ctl = Robolectric.buildActivity(DownLoadItemActivity.class, intent).setup();
        DownLoadItemActivity screen = ctl.get();
        TextView all = screen.findViewById(R.id.allstart);
        // Before the click, the button shows its start-all label. After the click it shows its
        // pause-all label, which confirms that every task was started.
        assertEquals("全部开始", all.getText().toString());
        all.performClick();
        assertEquals("全部暂停", all.getText().toString());
        awaitDone(items);
        for (CourseWare c : items) {
            assertArrayEquals(DownloadTestSupport.fetch(c.knowledgeFileUrl), DownloadTestSupport.savedFile(c.knowledgeFileUrl));
            // Calls InitEncrypt on each saved file before the rows are opened.
            FileEnDecryptManager.getInstance().InitEncrypt(path(c.knowledgeFileUrl));
        }

        ListView list = screen.findViewById(R.id.downItemList);
        // Row 0 is the video: the player gets the local file path, and the file must then be
        // decrypted.
        list.performItemClick(null, 0, 0);
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
        String played = video.getStringExtra("url");
        assertEquals(path(items.get(0).knowledgeFileUrl), played);
        assertFalse("decrypted for the player", FileEnDecryptManager.isEncrypted(played));
        // Row 1 is the handbook document, which opens the PDF reader with a data URI.
        list.performItemClick(null, 1, 1);
        Intent pdf = shadowOf(screen).getNextStartedActivity();
        assertEquals(PDFReaderActivity.class.getName(), pdf.getComponent().getClassName());
        assertNotNull(pdf.getData());

        // Closing the item list encrypts the played file again.
        ctl.pause().stop().destroy();
        assertTrue("encrypted again when the list closes", FileEnDecryptManager.isEncrypted(played));
    }

    /** Downloads the courseware of this title of a flat course (isCourse) or one with chapters (signed in as alice) and waits for it to be saved encrypted. */
    private CourseWare downloaded(String courseId, boolean isCourse, String title) throws Exception {
        // Signs in with a token and user and org ids. The study-time checks read the server's
        // minutes under user 1001.
        SharedPreferencesUtil spf = new SharedPreferencesUtil(app);
        spf.putString("TOKEN", "tok-alice-1");
        spf.putString("USERID", "1001");
        spf.putString("ORGID", "2001");
        pick(openCache(course(courseId, "Course " + courseId, "online", isCourse)), title);
        List<CourseWare> items = dao.getall(courseId);
        awaitDone(items);
        return items.get(0);
    }

    /**
     * Reads the minutes the server has counted for user 1001 and this knowledge, under a lock on
     * the state object. It returns 0 until that user or key appears, so awaits can poll it.
     */
    private int minutes(String kngid) {
        JsonObject state = server.state();
        synchronized (state) {
            JsonObject mine = state.getAsJsonObject("play").getAsJsonObject("studyTime").getAsJsonObject("1001");
            return mine != null && mine.has(kngid) ? mine.get(kngid).getAsInt() : 0;
        }
    }

    /** The course page's bridge command (play_video, play_doc) for this courseware of the course; gives the host showing where it leads. */
    private Host playFromCoursePage(String command, String courseId, String kngid) throws Exception {
        // Opens the course page in a host, then sends the bridge prompt with a URL-encoded JSON
        // param: the knowledge id, source "online", the course id as masterID, and an empty
        // study-plan id.
        Host host = new Host(null, null);
        host.open(new Intent(app, HtmlBackActivity.class).putExtra("webview_url", "http://m.portal.example/#/courses/" + courseId));
        host.prompt("yxtapp:ntv_util:" + command + "?param=" + URLEncoder.encode("{\"kngid\":\"" + kngid + "\",\"source\":\"online\","
                + "\"masterID\":\"" + courseId + "\",\"userStudyPlanID\":\"\"}", "UTF-8"));
        // Lets the host run one step, so the command can start its activity before the caller
        // looks at the top one.
        host.settle(Host.STEP_MILLIS);
        return host;
    }

    /** A courseware of the course catalog played from the download list posts its study time, which the server counts. */
    @Test
    public void downloadedCoursewarePlayedFromTheListPostsItsStudyTime() throws Exception {
        // k201 is the kngid whose minutes the test waits on.
        CourseWare item = downloaded("c200", false, "What a team needs");
        Intent intent = new Intent(app, DownLoadItemActivity.class).putExtra("title", "Teams")
                .putExtra("courselist", (Serializable) new ArrayList<>(Arrays.asList(item)));
        DownLoadItemActivity list = Robolectric.buildActivity(DownLoadItemActivity.class, intent).setup().get();
        ((ListView) list.findViewById(R.id.downItemList)).performItemClick(null, 0, 0);
        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        BVideoView video = player.get().findViewById(R.id.video_view);
        await("playing", video::isPlaying);
        // Advances the main looper by five seconds of play. Study time rounds up to whole minutes,
        // so five seconds should count as one minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Closing the player posts the study time and encrypts the file again.
        player.pause().stop().destroy();
        await("counted", () -> minutes("k201") == 1);
        assertTrue("encrypted again when the player closes", FileEnDecryptManager.isEncrypted(path(item.knowledgeFileUrl)));
    }

    /** The course page's play_video of a downloaded courseware plays the local file, which is encrypted again afterwards. */
    @Test
    public void downloadedCoursewareOpenedFromThePagePlaysTheLocalFile() throws Exception {
        String file = path(downloaded("c100", true, "Welcome to the course").knowledgeFileUrl);
        Host host = playFromCoursePage("play_video", "c100", "k101");
        assertTrue(host.top() instanceof PlayVideoActivity);
        // The page's play_video of a downloaded courseware hands the player the local file path.
        assertEquals(file, host.top().getIntent().getStringExtra("url"));
        assertFalse("decrypted for the player", FileEnDecryptManager.isEncrypted(file));

        // Going back closes the player, which encrypts the file again.
        host.step("back");
        assertTrue("encrypted again", FileEnDecryptManager.isEncrypted(file));
    }

    /**
     * The course page's play_doc of a downloaded document, whose file URL has no _enc (k203) or has one
     * (k102, saved under its lower-case form), opens the reader on its pages, and its study time is counted.
     */
    @Test
    public void downloadedDocumentsOpenedFromThePageShowTheirPagesAndPostTheirStudyTime() throws Exception {
        // Each row lists a course id, a courseware title, a kngid and the page count expected.
        // Only c100 is the flat course.
        for (String[] doc : new String[][]{{"c200", "Worksheet", "k203", "2"}, {"c100", "Course handbook", "k102", "3"}}) {
            downloaded(doc[0], doc[0].equals("c100"), doc[1]);
            Host host = playFromCoursePage("play_doc", doc[0], doc[2]);
            assertTrue(doc[2], host.top() instanceof PDFReaderActivity);
            // The reader's page count must match the document's pages.
            assertEquals(Integer.parseInt(doc[3]), ((PDFReaderActivity) host.top()).totalSize);
            // Keeps the reader open for five seconds, so that going back posts a minute of study
            // time.
            host.settle(5000);
            host.step("back");
            await("counted " + doc[2], () -> minutes(doc[2]) == 1);
        }
    }
}
