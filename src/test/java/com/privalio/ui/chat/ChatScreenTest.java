package com.privalio.ui.chat;

import static com.privalio.ui.chat.ChatTestSupport.ALICE;
import static com.privalio.ui.chat.ChatTestSupport.BOB;
import static com.privalio.ui.chat.ChatTestSupport.CAROL;
import static com.privalio.ui.chat.ChatTestSupport.ORG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.bravitra.bfs.client.BfsClient;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.json.AgentInfo;
import io.bravitra.starfish.logic.model.json.FileBody;
import io.bravitra.starfish.logic.service.DownLoadService;
import com.privalio.common.widget.gallery.bean.PhotoInfo;
import com.privalio.ui.account.activity.AgentInfoActivity;
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.chat.activity.ChatHistoryActivity;
import com.privalio.ui.chat.activity.FilePreviewActivity;
import com.privalio.ui.chat.activity.ShowImageActivity;
import com.privalio.ui.select.activity.ChooseFileActivity;
import com.privalio.ui.select.activity.SelectPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.host.Host;
import standin.host.StandIn;

/** The chat screen's jobs, with Alice in the app and Bob on another device. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends ChatScreenTestBase {
    /**
     * Opens ChatActivity on the one-to-one conversation with a user, keyed as the user id followed
     * by "_0", within ORG.
     */
    private ChatActivity openChatWith(long user) {
        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra("extra_conversation_key", user + "_0")
                .putExtra("extra_org_id", ORG);
        return (ChatActivity) host.open(intent);
    }

    /** Taps an entry of the "more" panel and answers the picker it opens as the user would. */
    private void pick(int entry, Class<? extends Activity> picker, Intent result) {
        // Opens the "more" panel. The 500 ms settles let the panel, and then the picker, appear.
        host.tap("task_about_btn");
        host.settle(500);
        GridView grid = (GridView) host.find("chat_bootom_more_gridview");
        // performItemClick needs a view, so one is built from the adapter for the entry, and the
        // entry position doubles as the row id. The tests use entry 0 for the photo picker and
        // entry 2 for the file picker.
        grid.performItemClick(grid.getAdapter().getView(entry, null, grid), entry, entry);
        host.settle(500);
        Activity top = host.top();
        // Fails at once if the entry opened some other screen.
        assertEquals(picker, top.getClass());
        top.setResult(Activity.RESULT_OK, result);
        // The result is set before finish so the chat screen receives it. The settle afterward
        // runs that delivery and the send it starts.
        top.finish();
        host.settle(Host.STEP_MILLIS);
    }

    @Test
    public void textImageAndFileSentByAliceArriveForBobWithTheirContent() throws Exception {
        // Writes a real 40 by 30 PNG and a small text file into app storage, so the uploads can
        // later be compared byte for byte with what BOB downloads.
        File photo = new File(app.getFilesDir(), "launch.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        File report = new File(app.getFilesDir(), "report.txt");
        Files.write(report.toPath(), "Q3 figures\n".getBytes(StandardCharsets.UTF_8));

        ChatTestSupport.signIn("tok-alice-1");
        openChatWith(BOB);
        host.type("chat_content", "Hello Bob");
        host.tap("chat_send_text");
        // Settles a full step before the next send. The checks below expect the messages in the
        // order text, image, file.
        host.settle(Host.STEP_MILLIS);

        PhotoInfo info = new PhotoInfo();
        info.setPathAbsolute(photo.getPath());
        info.setWidthAndHeight(new int[]{40, 30});
        ArrayList<PhotoInfo> photos = new ArrayList<>();
        photos.add(info);
        pick(0, SelectPhotoActivity.class, new Intent().putExtra(ChatActivity.PHOTO_DATA, photos));

        ArrayList<String> files = new ArrayList<>();
        files.add(report.getPath());
        pick(2, ChooseFileActivity.class, new Intent().putStringArrayListExtra(ChooseFileActivity.EXTRA_SELECT_FILES, files));

        // A second session with BOB's token, used here only to read what the server returns to
        // BOB.
        final ChatTestSupport.Device bob = new ChatTestSupport.Device("tok-bob-1");
        // Asks for a page of three messages of the one-to-one conversation, read from BOB's side
        // with ALICE as the peer.
        final String history = "chat/orgs/" + ORG + "/members/" + BOB + "/peer_types/0/peer_ids/" + ALICE + "/messages?ps=3";
        // Waits until the last message of the page is the file, named report.txt, since the file
        // is sent last. A message without a name, such as the text, reads as an empty name and
        // keeps the poll going.
        ChatTestSupport.awaitTrue("three messages for Bob", () -> {
            JsonArray page = ChatTestSupport.get(bob, history);
            JsonObject last = page.get(page.size() - 1).getAsJsonObject().getAsJsonObject("body").getAsJsonObject("chat");
            return "report.txt".equals(last.has("name") ? last.get("name").getAsString() : "");
        });
        JsonArray page = ChatTestSupport.get(bob, history);
        // The page follows the send order, so index 0 is the text, 1 the image and 2 the file.
        JsonObject text = page.get(0).getAsJsonObject().getAsJsonObject("body").getAsJsonObject("chat");
        assertEquals("Hello Bob", text.get("content").getAsString());

        JsonObject image = page.get(1).getAsJsonObject().getAsJsonObject("body").getAsJsonObject("chat");
        assertTrue(image.get("mimetype").getAsString().startsWith("image/"));
        assertEquals(40, image.getAsJsonObject("thumbs").getAsJsonObject("mobile").get("width").getAsInt());
        // Downloads from the message's url and compares the bytes with the PNG written above.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), ChatTestSupport.download(image.get("url").getAsString()));

        JsonObject file = page.get(2).getAsJsonObject().getAsJsonObject("body").getAsJsonObject("chat");
        assertEquals("report.txt", file.get("name").getAsString());
        // The reported size must equal the file's byte length on disk.
        assertEquals(report.length(), file.get("size").getAsLong());
        assertArrayEquals(Files.readAllBytes(report.toPath()), ChatTestSupport.download(file.get("url").getAsString()));
    }

    /** The row views the chat list shows. */
    private List<View> rows() {
        // Returns only the attached child views, header and footer included, in screen order.
        ListView list = ((PullToRefreshListView) host.find("chat_msg_list")).getRefreshableView();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** The shown row whose text content or tip reads {@code text}. */
    private View row(String text) {
        for (View r : rows()) {
            // A row may hold a text, a tip or a file name, so each of the three text views is
            // tried. isShown skips views hidden in a row laid out for another kind.
            for (int id : new int[]{R.id.chat_item_content, R.id.chat_item_tip_tv, R.id.chat_item_email_or_file_name}) {
                View v = r.findViewById(id);
                if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return r;
            }
        }
        return null;
    }

    /**
     * Synthesizes a press at (5, 5) in view coordinates, held for holdMillis of main-looper time;
     * tests use 800 ms as a long press and 50 ms as a tap. Idling the looper during the hold lets
     * any long-press timer fire before the up event, and the 400 ms afterward lets whatever the
     * touch opened show.
     */
    private void touch(View v, long holdMillis) {
        long t0 = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + holdMillis, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /**
     * Types and sends the text, then polls until its row exists and the progress spinner on it is
     * hidden.
     */
    private void send(String text) throws Exception {
        host.type("chat_content", text);
        host.tap("chat_send_text");
        ChatTestSupport.awaitTrue("the message sent", () -> {
            host.settle(200);
            View r = row(text);
            return r != null && !r.findViewById(R.id.chat_item_send_progress).isShown();
        });
    }

    /** Sends to alice as this device, and hands the app what the server pushed, as its push service does. */
    private void sendAndPush(ChatTestSupport.Device sender, JsonObject chat) throws Exception {
        // The send must come first, because the next lines take the last push queued under ALICE's
        // id, which is the one this send added.
        ChatTestSupport.send(sender, ALICE, chat, 2);
        JsonArray pushes = StandIn.server().state().getAsJsonObject("chat").getAsJsonObject("pushes").getAsJsonArray(String.valueOf(ALICE));
        // Only the payload object is passed, serialized to its JSON string.
        io.bravitra.maxwell.manager.JMessageHandler.receiveMaxWell(app, pushes.get(pushes.size() - 1).getAsJsonObject().get("payload").toString());
    }

    @Test
    public void messagesBobSendsWhileTheChatIsOpenShowUp() throws Exception {
        final ChatTestSupport.Device bob = new ChatTestSupport.Device("tok-bob-1");
        ChatTestSupport.signIn("tok-alice-1");
        openChatWith(BOB);
        host.realTime(true);
        // Two messages at once, handed to the app as its push service hands what the server pushed.
        for (String text : new String[]{"Are you there?", "Call me"}) {
            JsonObject chat = new JsonObject();
            chat.addProperty("content", text);
            sendAndPush(bob, chat);
        }
        // Both rows must be shown at the same time.
        ChatTestSupport.awaitTrue("both rows", () -> {
            host.settle(200);
            return row("Are you there?") != null && row("Call me") != null;
        });
    }

    @Test
    public void messageWhileTheAppIsAwayIsNotifiedAndItsTapOpensTheChat() throws Exception {
        final ChatTestSupport.Device bob = new ChatTestSupport.Device("tok-bob-1");
        ChatTestSupport.signIn("tok-alice-1");
        // Opens the chat with CAROL so that BOB's message belongs to a conversation not on screen.
        // home() then sends the app to the background.
        openChatWith(CAROL);
        host.home();
        JsonObject chat = new JsonObject();
        chat.addProperty("content", "Are you there?");
        sendAndPush(bob, chat);
        host.settle(Host.STEP_MILLIS);
        ShadowNotificationManager shade = Shadows.shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        List<Notification> posted = shade.getAllNotifications();
        // One notification for one message from one sender.
        assertEquals(1, posted.size());
        assertEquals("Bob Li", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        Notification first = posted.get(0);
        // Tapping the notification must bring up the chat keyed to BOB's one-to-one conversation.
        host.tapNotification(0);
        host.settle(Host.STEP_MILLIS);
        assertEquals(BOB + "_0", host.top().getIntent().getStringExtra("extra_conversation_key"));

        // Away again: David and Bob send, and one notification counts both senders and their messages.
        host.home();
        // A session for David and BOB's session each send the same chat object, so there are two
        // senders and two new messages.
        for (ChatTestSupport.Device sender : new ChatTestSupport.Device[]{new ChatTestSupport.Device("tok-david-1"), bob}) {
            sendAndPush(sender, chat);
        }
        host.settle(Host.STEP_MILLIS);
        posted = shade.getAllNotifications();
        // The count text is read from the first notification the shade lists.
        assertEquals("2 contacts sent 2 messages", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The first notification still opens the app once later ones have been posted.
        first.contentIntent.send();
    }

    @Test
    public void leftActionBarIconGoesBack() throws Exception {
        ChatTestSupport.signIn("tok-alice-1");
        ChatActivity chat = openChatWith(BOB);
        host.tap("actionbar_left_icon");
        host.settle(500);
        // Either state passes, depending on how far the 500 ms settle carried the activity's
        // teardown.
        assertTrue(chat.isFinishing() || chat.isDestroyed());
    }

    @Test
    public void revokedMessageIsMarkedForBoth() throws Exception {
        final ChatTestSupport.Device bob = new ChatTestSupport.Device("tok-bob-1");
        ChatTestSupport.signIn("tok-alice-1");
        openChatWith(BOB);
        send("Wrong number");
        // Holding the text area for 800 ms makes a long press, which opens a popup window with a
        // revoke entry.
        touch(row("Wrong number").findViewById(R.id.chat_item_text_content_layout), 800);
        // The newest popup the application saw is the one the long press opened.
        PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.revoke).performClick();
        ChatTestSupport.awaitTrue("the revoke tip", () -> {
            host.settle(200);
            // The row changes to a tip with the owner-revoke string once the revoke has gone
            // through.
            return row(app.getString(R.string.chat_message_revoke_by_owner)) != null;
        });

        // Reads BOB's side with a page of one. That message is the revoked one, still returned
        // with its content.
        JsonArray page = ChatTestSupport.get(bob, "chat/orgs/" + ORG + "/members/" + BOB + "/peer_types/0/peer_ids/" + ALICE + "/messages?ps=1");
        JsonObject m = page.get(0).getAsJsonObject();
        assertEquals("Wrong number", m.getAsJsonObject("body").getAsJsonObject("chat").get("content").getAsString());
        // The revoke marks the stored message as deleted instead of removing it.
        assertTrue(m.get("is_deleted").getAsBoolean());
        // Bob's devices are told: a message update (type 65) naming the message.
        JsonArray pushes = StandIn.server().state().getAsJsonObject("chat").getAsJsonObject("pushes").getAsJsonArray(String.valueOf(BOB));
        JsonObject last = pushes.get(pushes.size() - 1).getAsJsonObject().getAsJsonObject("payload");
        assertEquals(65, last.get("type").getAsInt());
        // The push carries the same message id the page returned.
        assertEquals(m.get("id").getAsLong(), last.get("id").getAsLong());
    }

    @Test
    public void historyPagesBackWhenPulledDown() throws Exception {
        ChatTestSupport.Device bob = new ChatTestSupport.Device("tok-bob-1");
        // Bob wrote 30 messages over the last half hour, after the two of the seed.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 30; i++) {
            JsonObject chat = new JsonObject();
            chat.addProperty("content", "note " + i);
            long id = ChatTestSupport.send(bob, ALICE, chat, 2).get("id").getAsLong();
            // Backdates each note by 60 * (30 - i) seconds, so note 30 is at now and note 1 is
            // 1740 seconds back, one minute apart.
            ChatTestSupport.message(id).addProperty("created_at", now - 60 * (30 - i));
        }
        ChatTestSupport.signIn("tok-alice-1");
        openChatWith(BOB);
        final ListView list = ((PullToRefreshListView) host.find("chat_msg_list")).getRefreshableView();
        ChatTestSupport.awaitTrue("the first page", () -> {
            host.settle(200);
            // Polls for at least 15 items; the exact count is asserted next.
            return list.getAdapter().getCount() >= 15;
        });
        // The newest page: 15 messages (the list adds a header and a footer).
        assertEquals(15 + 2, list.getAdapter().getCount());
        PullToRefreshListView pull = (PullToRefreshListView) host.find("chat_msg_list");
        // Released past its top, the list calls its refresh listener, as a pull down does. Each
        // pull adds the page before the oldest shown until all 32 are there.
        PullToRefreshBase.OnRefreshListener<ListView> onPull = ReflectionHelpers.getField(pull, "mOnRefreshListener");
        // With 15 per page, the first pull takes the list from 15 messages to 30 and the second
        // adds the last 2, giving 32.
        for (int pulls = 0; pulls < 2; pulls++) {
            // before is final so the lambda can capture it; each poll waits for the count to grow
            // past it.
            final int before = list.getAdapter().getCount();
            onPull.onRefresh(pull);
            ChatTestSupport.awaitTrue("an older page", () -> {
                host.settle(200);
                return list.getAdapter().getCount() > before;
            });
        }
        assertEquals(32 + 2, list.getAdapter().getCount());
        // Skips the header entries to reach the first message, which, with all 32 loaded, is the
        // seed's oldest.
        ConversationMessage oldest = (ConversationMessage) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("Hi Alice, is the sales course ready?", oldest.getContentForConversation());
    }

    @Test
    public void fileFromBobDownloadsThroughThePreviewAndOpens() throws Exception {
        File notes = new File(app.getFilesDir(), "notes.txt");
        // 50000 bytes from a fixed seed, so the content is the same on every run and can be
        // compared after the download.
        byte[] content = new byte[50000];
        new java.util.Random(7).nextBytes(content);
        Files.write(notes.toPath(), content);
        ChatTestSupport.Device bob = new ChatTestSupport.Device("tok-bob-1");
        // Uploads the file under BOB's token and returns its id, which the chat message refers to
        // as bfs_file_id.
        long fileId = BfsClient.createFile("tok-bob-1", ORG, 1, notes.getPath(), null);
        JsonObject chat = new JsonObject();
        chat.addProperty("bfs_file_id", fileId);
        chat.addProperty("name", "notes.txt");
        ChatTestSupport.send(bob, ALICE, chat, 3);

        ChatTestSupport.signIn("tok-alice-1");
        openChatWith(BOB);
        ChatTestSupport.awaitTrue("the file row", () -> {
            host.settle(200);
            return row("notes.txt") != null;
        });
        // The preview binds to the download service for pause, resume and stop.
        DownLoadService bound = Robolectric.buildService(DownLoadService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownLoadService.class),
                new ComponentName(app, DownLoadService.class), bound.onBind(null));
        // A 50 ms touch on the file row acts as a tap and opens the preview.
        touch(row("notes.txt").findViewById(R.id.chat_item_task_layout), 50);
        host.settle(Host.STEP_MILLIS);
        final FilePreviewActivity preview = (FilePreviewActivity) host.top();
        final Button open = (Button) preview.findViewById(R.id.file_preview_openfile_btn);
        ChatTestSupport.awaitTrue("the download", () -> {
            host.settle(200);
            // The open button is shown and reads the open_origin_file text once the download has
            // finished.
            return open.isShown() && app.getString(R.string.open_origin_file).contentEquals(open.getText());
        });
        // The preview's own intent carries the file body, whose local path is where the download
        // was written.
        FileBody body = (FileBody) preview.getIntent().getSerializableExtra(FilePreviewActivity.EXTRA_FILE_BODY);
        assertArrayEquals(content, Files.readAllBytes(new File(body.getLocalFilePath()).toPath()));

        open.performClick();
        Intent view = Shadows.shadowOf(preview).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent points at that local file, with text/plain as the type for notes.txt.
        assertEquals(new File(body.getLocalFilePath()).getPath(), view.getData().getPath());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void agentTakenOfflineIsGoneFromTheServersList() throws Exception {
        // A second session for ALICE, marked "pc-office", so the agent list holds two entries.
        ChatTestSupport.Device desktop = new ChatTestSupport.Device("tok-alice-1", "pc-office");
        ChatTestSupport.signIn("tok-alice-1");
        host.open(new Intent(app, AgentInfoActivity.class).putExtra("extra_member", ALICE));
        final ListView list = (ListView) host.find("agent_list_view");
        ChatTestSupport.awaitTrue("both agents", () -> {
            host.settle(200);
            return list.getAdapter().getCount() == 2;
        });
        // pc ends as the index of the entry whose description contains "pc-office"; if several
        // match, the last one wins.
        int pc = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AgentInfo) list.getAdapter().getItem(i)).getDesc().contains("pc-office")) pc = i;
        }
        list.performItemClick(list.getAdapter().getView(pc, null, list), pc, pc);
        host.settle(500);
        // Accepts through the dialog that the item click opens.
        host.tap("common_dialog_right_btn");
        ChatTestSupport.awaitTrue("one agent left", () -> {
            host.settle(200);
            return list.getAdapter().getCount() == 1;
        });

        // Queries the server directly with BOB's session, so the result does not come from the
        // app's own list. The reply maps ALICE's id, as a string, to the agent list.
        JsonObject agents = com.google.gson.JsonParser.parseString(com.privalio.ChatHost.call("GET", "chat/users/" + ALICE + "/agents", null,
                new ChatTestSupport.Device("tok-bob-1").session)).getAsJsonObject();
        assertEquals(1, agents.getAsJsonArray(String.valueOf(ALICE)).size());
        assertTrue(!agents.toString().contains("pc-office"));
    }

    @Test
    public void searchHitOpensItsConversationAroundIt() throws Exception {
        ChatTestSupport.Device bob = new ChatTestSupport.Device("tok-bob-1");
        long now = System.currentTimeMillis() / 1000;
        long hit = 0;
        for (int i = 1; i <= 60; i++) {
            JsonObject chat = new JsonObject();
            chat.addProperty("content", "line " + i);
            long id = ChatTestSupport.send(bob, ALICE, chat, 2).get("id").getAsLong();
            // Line i is 60 * (60 - i) seconds old, so the lines run one minute apart up to now.
            ChatTestSupport.message(id).addProperty("created_at", now - 60 * (60 - i));
            if (i == 10) hit = id;
        }
        ChatTestSupport.signIn("tok-alice-1");
        host.open(new Intent(app, ChatHistoryActivity.class)
                .putExtra(ChatHistoryActivity.EXTRA_CVS_KEY, BOB + "_0")
                .putExtra(ChatHistoryActivity.EXTRA_MESSAGE_ID, hit));
        final ListView list = (ListView) host.find("chat_msg_list");
        ChatTestSupport.awaitTrue("the messages around the hit", () -> {
            host.settle(200);
            return list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        // 40 messages: the hit and those around it, oldest first.
        assertEquals(ChatHistoryActivity.SEARCH_COUNT, list.getAdapter().getCount());
        // Index 0 is the seed's oldest message: the window starts at the first message of the
        // conversation, since only 11 messages come before the hit.
        assertEquals("Hi Alice, is the sales course ready?", ((ConversationMessage) list.getAdapter().getItem(0)).getContentForConversation());
        assertEquals("line 10", ((ConversationMessage) list.getAdapter().getItem(11)).getContentForConversation());
    }

    @Test
    public void tappedImageOpensTheViewerOnIt() throws Exception {
        File photo = new File(app.getFilesDir(), "board.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        ChatTestSupport.Device bob = new ChatTestSupport.Device("tok-bob-1");
        JsonObject chat = new JsonObject();
        // Uploads the PNG under BOB's token and sends it as a file message named board.png.
        chat.addProperty("bfs_file_id", BfsClient.createFile("tok-bob-1", ORG, 1, photo.getPath(), null));
        chat.addProperty("name", "board.png");
        ChatTestSupport.send(bob, ALICE, chat, 3);

        ChatTestSupport.signIn("tok-alice-1");
        openChatWith(BOB);
        // An array of one so the lambda can store the view it finds; the last shown image layout
        // wins.
        final View[] image = new View[1];
        ChatTestSupport.awaitTrue("the image row", () -> {
            host.settle(200);
            for (View r : rows()) {
                View v = r.findViewById(R.id.chat_item_image_layout);
                if (v != null && v.isShown()) image[0] = v;
            }
            return image[0] != null;
        });
        // A 50 ms touch acts as a tap on the image.
        touch(image[0], 50);
        host.settle(Host.STEP_MILLIS);
        assertEquals(ShowImageActivity.class, host.top().getClass());
        // The viewer's counter reads 1/1 for the single image sent, and the owner name is BOB's
        // display name.
        assertEquals("1/1", ((TextView) host.top().findViewById(R.id.image_count_text)).getText().toString());
        assertEquals("Bob Li", ((TextView) host.top().findViewById(R.id.image_owner_name)).getText().toString());
    }
}
