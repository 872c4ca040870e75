package standin.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, as a device would: it launches the
 * manifest's launcher activity (Robolectric has created the Application from the manifest), keeps
 * the activity stack (starts what the app starts, ends what it finishes, hands results back),
 * starts the services the app starts, delivers the user's input (a tap on a view by its id name,
 * text typed into a view, back, a swipe, the text an H5 page prompts) and runs the main looper
 * between steps while the app's own threads answer. For each screen it prints the activity's name
 * and the texts it shows and can save a PNG of it.
 */
public class Host {
    /** Virtual time each step lets pass (the app's own delays run in it). */
    public static final long STEP_MILLIS = 4000;

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<Entry>();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startIds;
    private final PrintStream out;
    private final File shotDir;
    private int shots;
    private CharSequence lastToast;
    /** Any activity seen; its shadow reads the app-wide list of started activities. */
    private Activity lastActivity;
    /** The app's time keeps to the wall clock, as on a device (the start command); tests let it run ahead. */
    private boolean realTime;
    /** The user has pressed Home: the launcher's task is in front and the app's screens are stopped. */
    private boolean away;
    /** The notifications the app has posted, in order (each notify a new one, as the shade shows it). */
    private final List<Notification> notifications = new ArrayList<Notification>();

    /** A host printing to {@code out} (null: silent) and saving PNGs into {@code shotDir} (null: none). */
    public Host(PrintStream out, File shotDir) {
        this.out = out;
        this.shotDir = shotDir;
        if (shotDir != null) {
            shotDir.mkdirs();
        }
        FreshMainPoster.clear();
        // a device has a media store, an address book (empty until filled), a camera, a dialer, a browser
        DeviceGallery.install();
        DeviceContacts.install();
        DeviceApps.install(app);
        startsOnly();
    }

    /**
     * Robolectric files each bindService among the started services too; a device runs
     * onStartCommand only for startService, so the host's list of started services leaves binds out.
     */
    @SuppressWarnings("serial")
    private static void startsOnly() {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<Intent.FilterComparison> started = ReflectionHelpers.getField(instrumentation, "startedServices");
        List<Intent.FilterComparison> starts = new ArrayList<Intent.FilterComparison>(started) {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().equals(ShadowInstrumentation.class.getName()) && e.getMethodName().equals("bindService")) {
                        return false;
                    }
                }
                return super.add(intent);
            }
        };
        ReflectionHelpers.setField(instrumentation, "startedServices", starts);
    }

    /** Lets the app's time pass no faster than the wall clock (timers, other users and servers keep pace). */
    public Host realTime(boolean on) {
        realTime = on;
        return this;
    }

    // ---------------------------------------------------------------- activities

    /** Starts the manifest's launcher activity and lets the start settle. */
    public Activity launch() {
        return launch(STEP_MILLIS);
    }

    /** Starts the manifest's launcher activity and lets {@code settleMillis} of its time pass. */
    public Activity launch(long settleMillis) {
        push(launcherIntent(), -1);
        settle(settleMillis);
        return top();
    }

    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        if (info == null) {
            throw new IllegalStateException("the manifest has no launcher activity");
        }
        main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        return main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The user presses Home: the launcher's task comes to the front (what ActivityManager reports
     * from then on, also to the screen's own onStop), and the shown screen pauses and stops.
     */
    public void home() {
        if (away || stack.isEmpty()) {
            return;
        }
        front(false);
        stack.get(stack.size() - 1).controller.pause().stop();
    }

    /**
     * The user taps the app's icon: the app's task comes back and its top screen restarts, or,
     * with no screen left, the launcher activity starts again (the app's data stays).
     */
    public void icon() {
        if (stack.isEmpty()) {
            push(launcherIntent(), -1);
        } else if (away) {
            front(true);
            stack.get(stack.size() - 1).controller.restart().resume();
        }
    }

    /**
     * What the device's ActivityManager reports of the app: its task on top and its process in
     * the foreground, or (away) the launcher's task on top and the app's process in the background.
     */
    private void front(boolean front) {
        away = !front;
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = front ? launcherIntent().getComponent() : DeviceApps.LAUNCHER;
        task.baseActivity = task.topActivity;
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(am).setTasks(Collections.singletonList(task));
        Shadows.shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** The user taps the app's notification number n (from 0, as printed): the shade sends its content intent. */
    public void tapNotification(int n) {
        if (n >= notifications.size()) {
            throw new IllegalArgumentException("no notification " + n + " (" + notifications.size() + " posted)");
        }
        try {
            notifications.get(n).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            say("! notification " + n + " leads nowhere: " + e);
        }
    }

    /** Prints each notification the app has posted since the last look. */
    private void notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            if (notifications.stream().noneMatch(seen -> seen == n)) {
                notifications.add(n);
                CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE), text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                String shown = title + " / " + text;
                if (title == null && text == null && n.contentView != null) { // a layout of its own: the shade shows its texts
                    List<String> texts = new ArrayList<String>();
                    layoutTexts(n.contentView.apply(app, null), texts);
                    shown = String.join(" / ", texts);
                }
                say("  [notification " + (notifications.size() - 1) + "] " + shown);
            }
        }
    }

    private static void layoutTexts(View v, List<String> texts) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            texts.add(((TextView) v).getText().toString().trim());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            layoutTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** Starts one of the app's screens as another app or the system would, and lets it settle. */
    public Activity open(Intent intent) {
        if (intent.getComponent() == null) {
            throw new IllegalArgumentException("open needs an explicit intent: " + intent);
        }
        push(intent, -1);
        settle(STEP_MILLIS);
        return top();
    }

    /** The activity on top, or null once the app has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** The screen the user sees: the top activity, or the selected tab's screen inside a tab host. */
    public Activity screen() {
        Activity top = top();
        if (top instanceof ActivityGroup) {
            Activity child = ((ActivityGroup) top).getLocalActivityManager().getCurrentActivity();
            if (child != null) {
                return child;
            }
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            say("! cannot start " + intent.getComponent().getClassName() + ": not in this build");
            return;
        }
        // a screen started while the app is away brings its task to the front (its top is stopped already)
        Entry previous = stack.isEmpty() || away ? null : stack.get(stack.size() - 1);
        if (away) {
            front(true);
        }
        if (previous != null && !previous.activity().isFinishing()) {
            previous.controller.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(c, requestCode));
        lastActivity = c.get();
        c.setup();
        if (previous != null && !previous.activity().isFinishing()) {
            previous.controller.stop();
        }
    }

    /** Brings the stack in line with what the app asked for: new activities, finished ones, services. */
    private boolean sync() {
        boolean changed = false;
        for (int guard = 0; guard < 20; guard++) {
            boolean round = false;
            ShadowActivity.IntentForResult next = lastActivity == null ? null
                    : Shadows.shadowOf(lastActivity).getNextStartedActivityForResult();
            if (next != null) {
                Shadows.shadowOf(app).getNextStartedActivity();
                Intent intent = next.intent;
                if (intent.getComponent() == null) {
                    ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                    if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                        if (info != null && DeviceApps.owns(info)) {
                            deviceApp(info, intent, next.requestCode);
                            round = true;
                        } else {
                            say("! no screen in this app handles " + intent);
                        }
                        continue;
                    }
                    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                }
                push(intent, next.requestCode);
                round = true;
            }
            // a tab screen's finish goes to its tab host (finishFromChild), as Activity.finish does on a device
            Activity group = top();
            Activity child = group instanceof ActivityGroup ? ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity() : null;
            if (child != null && child.isFinishing() && !group.isFinishing()) {
                group.finishFromChild(child);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (!e.activity().isFinishing() && !e.activity().isDestroyed()) {
                    continue;
                }
                boolean wasTop = i == stack.size() - 1;
                ShadowActivity shadow = Shadows.shadowOf(e.activity());
                if (!e.activity().isDestroyed()) {
                    if (wasTop) {
                        e.controller.pause().stop();
                    }
                    e.controller.destroy();
                }
                stack.remove(i);
                if (wasTop && !stack.isEmpty()) {
                    Entry below = stack.get(stack.size() - 1);
                    if (e.requestCode >= 0) {
                        Shadows.shadowOf(below.activity()).receiveResult(e.activity().getIntent(), shadow.getResultCode(),
                                shadow.getResultIntent());
                    }
                    if (!away && !below.activity().isFinishing() && !below.activity().isDestroyed()) {
                        below.controller.restart().resume();
                    }
                }
                round = true;
            }
            Intent service;
            while ((service = Shadows.shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                round = true;
            }
            while ((service = Shadows.shadowOf(app).getNextStoppedService()) != null) {
                stopService(service);
                round = true;
            }
            notifications();
            if (!round) {
                break;
            }
            changed = true;
        }
        return changed;
    }

    /**
     * One of the device's own apps (camera, dialer, browser: see {@link DeviceApps}) takes the
     * intent: the top screen is covered while it shows (paused, stopped), then comes back, with
     * the app's result if it asked for one.
     */
    private void deviceApp(ResolveInfo info, Intent intent, int requestCode) {
        Entry top = stack.get(stack.size() - 1);
        top.controller.pause().stop();
        int code = Activity.RESULT_OK;
        Intent[] data = new Intent[1];
        try {
            say("  " + DeviceApps.run(info, intent, data));
        } catch (IOException | RuntimeException e) {
            say("! " + info.activityInfo.packageName + " failed: " + e);
            code = Activity.RESULT_CANCELED;
            data[0] = null;
        }
        top.controller.restart();
        if (requestCode >= 0) {
            Shadows.shadowOf(top.activity()).receiveResult(intent, code, data[0]);
        }
        top.controller.resume();
    }

    /**
     * Starts a service as a device does: one instance per service class, created on its first
     * start (or the one the app has bound: see {@link #boundService}), then onStartCommand.
     */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            service = boundService(intent.getComponent());
        }
        if (service == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name, true, Host.class.getClassLoader());
                service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                say("! cannot start service " + name + ": not in this build");
                return;
            }
        }
        services.put(name, service);
        service.onStartCommand(intent, 0, ++startIds);
    }

    /**
     * The instance of a service that the app has bound, if any. With "robolectric.bindRealServices"
     * (the start command sets it) Robolectric creates and binds the app's declared services
     * itself and keeps them in its instrumentation's record of bound services.
     */
    private static Service boundService(ComponentName component) {
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Object bound = ReflectionHelpers.getField(instrumentation, "realBoundServices");
            Object record = ((Map<?, ?>) ReflectionHelpers.getField(bound, "records")).get(component);
            return record == null ? null : (Service) ReflectionHelpers.getField(record, "service");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Ends the test's app as the system ends a process's screens: every activity still alive (a
     * host's or one a test built itself) is paused, stopped and destroyed, so that none keeps
     * listening (event bus, pools, timers) and draws into the next test from the app's threads.
     * Call it after each test that opened screens.
     */
    public static void endActivities() {
        // the windows of shown dialogs go as the system takes a closed screen's windows away
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View decor = d.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow()) {
                d.getWindow().getWindowManager().removeViewImmediate(decor);
            }
        }
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        List<Activity> alive = new ArrayList<Activity>();
        for (Stage stage : Stage.values()) {
            if (stage != Stage.DESTROYED) {
                alive.addAll(monitor.getActivitiesInStage(stage));
            }
        }
        // screens first, then a tab host's screens its host did not end with itself
        // (the field: a tab host's own shadow answers no getParent())
        alive.sort((a, b) -> Boolean.compare(ReflectionHelpers.getField(a, "mParent") != null,
                ReflectionHelpers.getField(b, "mParent") != null));
        for (Activity a : alive) {
            if (a.isDestroyed()) {
                continue;
            }
            Stage stage = monitor.getLifecycleStageOf(a);
            try {
                if (stage == Stage.RESUMED) {
                    instrumentation.callActivityOnPause(a);
                    stage = Stage.PAUSED;
                }
                if (stage == Stage.PAUSED || stage == Stage.STARTED || stage == Stage.RESTARTED) {
                    instrumentation.callActivityOnStop(a);
                }
                instrumentation.callActivityOnDestroy(a);
                // its window goes with it (the system removes a destroyed screen's window)
                View decor = a.getWindow().peekDecorView();
                if (ReflectionHelpers.getField(a, "mParent") == null && decor != null && decor.isAttachedToWindow()) {
                    a.getWindowManager().removeViewImmediate(decor);
                }
            } catch (RuntimeException e) {
                System.err.println("ending " + a.getClass().getName() + ": " + e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A service the app stops is destroyed, as the system does. */
    private void stopService(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        Service service = services.remove(intent.getComponent().getClassName());
        if (service != null) {
            service.onDestroy();
        }
    }

    // ---------------------------------------------------------------- time

    /**
     * Lets {@code virtualMillis} of the app's time pass on the main looper in small slices, giving
     * the app's own threads (network calls) real time between them, and then waits until their
     * answers have been run and nothing new arrives.
     */
    public void settle(long virtualMillis) {
        ShadowLooper main = Shadows.shadowOf(app.getMainLooper());
        pass(virtualMillis);
        // The app's own threads (network calls) answer in real time; their answers run on the
        // main looper. Done once nothing has changed for a while: no screen came or went, no
        // answer ran on the main looper and the stand-in server (where the tests have one) has
        // answered nothing; a loaded machine answers late.
        long end = System.currentTimeMillis() + 5000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 400) {
            boolean ran = !main.isIdle();
            main.idle();
            if (sync() | ran || serverQuietMillis() < 100) {
                quietSince = System.currentTimeMillis();
            }
            pause(20);
        }
    }

    /** Lets {@code virtualMillis} of the app's time pass on the main looper in small slices (see settle). */
    private void pass(long virtualMillis) {
        ShadowLooper main = Shadows.shadowOf(app.getMainLooper());
        long start = System.currentTimeMillis();
        for (long done = 0; done < virtualMillis; done += 100) {
            // the wall clock passes first, so what the app times with it has passed when a delayed post runs
            pause(realTime ? Math.max(5, start + done + 100 - System.currentTimeMillis()) : 5);
            main.idleFor(Duration.ofMillis(100));
            drawFrame();
            if (sync()) {
                // a screen just made (its onStart may post and time with the wall clock) counts from now
                start = System.currentTimeMillis() - done - 100;
            }
        }
    }

    private static long serverQuietMillis() {
        standin.StandInServer server = StandIn.server();
        return server == null ? Long.MAX_VALUE : server.quietMillis();
    }

    private Bitmap frame;

    /**
     * Draws the top window as the device's screen does each frame; views that scroll or animate
     * (a pager settling on its page) move on while they are drawn.
     */
    private void drawFrame() {
        Activity top = top();
        if (top == null) {
            return;
        }
        View decor = top.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        try {
            decor.draw(new Canvas(frame));
        } catch (RuntimeException e) {
            // a view that cannot draw here does not stop the app
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- input

    /**
     * One step of user input: "tap:ID" (ID@N: the N-th shown view with that id, see {@link #find}),
     * "type:ID=TEXT", "item:ID=N" / "longitem:ID=N" (a tap or a long press on row N of a list or
     * grid), "back", "swipe:left|right|up|down", "prompt:TEXT"
     * (what the H5 page of the current WebView prompts), "net:wifi|mobile|off" (the device's
     * network changes) or "wait:SECONDS"; then the app gets its time.
     */
    public void step(String step) {
        say("> " + step);
        long wait = STEP_MILLIS;
        if (step.startsWith("tap:")) {
            tap(step.substring(4));
        } else if (step.startsWith("type:")) {
            int eq = step.indexOf('=');
            type(step.substring(5, eq < 0 ? step.length() : eq), eq < 0 ? "" : step.substring(eq + 1));
        } else if (step.startsWith("item:") || step.startsWith("longitem:")) {
            int colon = step.indexOf(':'), eq = step.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException(step + " names no row (" + step.substring(0, colon) + ":ID=N)");
            }
            item(step.substring(colon + 1, eq), Integer.parseInt(step.substring(eq + 1)), step.startsWith("long"));
        } else if (step.startsWith("hold:")) {
            int eq = step.indexOf('=');
            hold(step.substring(5, eq < 0 ? step.length() : eq), eq < 0 ? 1000 : (long) (Double.parseDouble(step.substring(eq + 1)) * 1000));
        } else if (step.startsWith("net:")) {
            HostNetwork.change(app, step.substring(4));
        } else if (step.equals("back") || step.startsWith("back:")) {
            // "back:N": N quick presses (twice: a tab screen's "press again to leave")
            for (int i = step.equals("back") ? 1 : Integer.parseInt(step.substring(5)); i > 0; i--) {
                back();
                if (i > 1) {
                    pause(300);
                    Shadows.shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(300));
                }
            }
        } else if (step.equals("home")) {
            home();
        } else if (step.equals("launch")) {
            icon();
        } else if (step.startsWith("notification:")) {
            tapNotification(Integer.parseInt(step.substring(13)));
        } else if (step.startsWith("page:")) {
            page(step.substring(5));
        } else if (step.startsWith("open:")) {
            push(appIntent(step.substring(5)), -1);
        } else if (step.startsWith("swipe:")) {
            swipe(step.substring(6));
        } else if (step.startsWith("prompt:")) {
            prompt(step.substring(7));
        } else if (step.startsWith("wait:")) {
            wait = (long) (Double.parseDouble(step.substring(5)) * 1000);
        } else {
            throw new IllegalArgumentException("unknown step " + step
                    + " (tap:ID, type:ID=TEXT, item:ID=N, longitem:ID=N, hold:ID=SECONDS, back, back:N, swipe:left|right|up|down, prompt:TEXT,"
                    + " net:wifi|mobile|off, wait:SECONDS, home, launch, notification:N, page:URL, open:CLASS?KEY=VALUE&...)");
        }
        settle(wait);
    }

    /**
     * A finger pressed on the middle of the shown view with this id name, held there while
     * {@code millis} of the app's time (and of real time under the start command) pass, then
     * lifted (the screen's touch events, as a device sends them).
     */
    public void hold(String idName, long millis) {
        View v = find(idName);
        Activity top = top();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        pass(millis);
        long t1 = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(t0, t1, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first list, grid or recycler view inside this group, or null. */
    private static View innerList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AdapterView || child instanceof RecyclerView) return child;
            View deeper = child instanceof ViewGroup ? innerList((ViewGroup) child) : null;
            if (deeper != null) return deeper;
        }
        return null;
    }

    public void tap(String idName) {
        View v = find(idName);
        if (!v.performClick()) {
            say("! " + idName + " took no tap");
        }
    }

    /**
     * A tap (or a long press) on row {@code position} (from 0) of the shown list, grid or recycler
     * view with this id name, scrolled into view first, or on the shown child {@code position} of
     * another view group (a tab bar's items). A list's tap is its item click, as its touch
     * handling does it; a long press goes through the row's long click to the list's item long
     * click (or context menu); a recycler view's row and a group's child take the tap themselves.
     */
    public void item(String idName, int position, boolean longPress) {
        View v = find(idName);
        // A wrapper around one list (pull-to-refresh) passes the finger to its list.
        View inner = v instanceof ViewGroup && !(v instanceof AdapterView) && !(v instanceof RecyclerView) ? innerList((ViewGroup) v) : null;
        if (inner != null) v = inner;
        View row;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            if (list.getAdapter() == null || position < 0 || position >= list.getAdapter().getCount()) {
                throw new IllegalArgumentException(idName + " has no row " + position);
            }
            row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (row == null) {
                list.setSelection(position);
                layout(list);
                row = list.getChildAt(position - list.getFirstVisiblePosition());
            }
            if (!longPress) {
                // A row with its own click listener takes the finger itself, as on a device.
                if (row != null && row.hasOnClickListeners()) {
                    row.performClick();
                    return;
                }
                if (!list.performItemClick(row, position, list.getAdapter().getItemId(position))) {
                    say("! row " + position + " of " + idName + " took no tap");
                }
                return;
            }
        } else if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                list.scrollToPosition(position);
                layout(list);
                holder = list.findViewHolderForAdapterPosition(position);
            }
            row = holder == null ? null : holder.itemView;
            if (row != null && !longPress) {
                if (!row.performClick()) {
                    say("! row " + position + " of " + idName + " took no tap");
                }
                return;
            }
        } else if (v instanceof ViewGroup) {
            row = null;
            ViewGroup group = (ViewGroup) v;
            for (int i = 0, shown = 0; i < group.getChildCount() && row == null; i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE && shown++ == position) {
                    row = group.getChildAt(i);
                }
            }
            if (row != null && !longPress) {
                if (!row.performClick()) {
                    say("! item " + position + " of " + idName + " took no tap");
                }
                return;
            }
        } else {
            throw new IllegalArgumentException(idName + " is no list or group");
        }
        if (row == null) {
            throw new IllegalArgumentException(idName + " shows no row " + position);
        }
        if (!row.performLongClick()) {
            say("! row " + position + " of " + idName + " took no long press");
        }
    }

    /** Lays a view out again at its size, as the next frame would. */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    public void type(String idName, String text) {
        View v = find(idName);
        if (!(v instanceof EditText)) {
            throw new IllegalArgumentException(idName + " is no text field");
        }
        v.requestFocus();
        ((EditText) v).setText(text);
        ((EditText) v).setSelection(text.length());
    }

    public void back() {
        Activity top = top();
        if (top == null) {
            return;
        }
        // the key goes to the window in front: a shown dialog's, a shown popup's, else the screen's
        Dialog dialog = shownDialog();
        PopupWindow popup = dialog == null ? shownPopup() : null;
        long now = SystemClock.uptimeMillis();
        if (popup != null) {
            View window = popup.getContentView().getRootView();
            window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            window.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            return;
        }
        Window.Callback target = dialog != null ? dialog : top;
        target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        target.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /**
     * The dialog in front of the screen: the latest one shown, if it belongs to the top activity
     * (or its tab screen) or to no activity. A device takes a closed screen's windows away with
     * it, and a screen below the top one hides its dialogs.
     */
    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context c = dialog.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        Activity top = top();
        if (c instanceof Activity && c != top && ((Activity) c).getParent() != top) {
            return null;
        }
        return dialog;
    }

    /** The popup window (a row's action menu) shown over the screen, or null; a screen below the top one hides its popups. */
    private PopupWindow shownPopup() {
        PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing() || popup.getContentView() == null) {
            return null;
        }
        Context c = popup.getContentView().getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        Activity top = top();
        return c instanceof Activity && c != top && ((Activity) c).getParent() != top ? null : popup;
    }

    /**
     * A finger drawn across the middle of the screen: "left" shows the next page, "right" the
     * previous (a flick); "up" scrolls on to what is below, "down" back to what is above, by
     * half the screen's height.
     */
    public void swipe(String direction) {
        Activity top = top();
        View decor = top.getWindow().getDecorView();
        float w = decor.getWidth(), h = decor.getHeight();
        boolean vertical = direction.equals("up") || direction.equals("down");
        boolean forward = direction.equals("left") || direction.equals("up");
        float fromX = vertical ? w / 2 : w * (forward ? 0.85f : 0.15f), toX = vertical ? w / 2 : w * (forward ? 0.1f : 0.9f);
        float fromY = vertical ? h * (forward ? 0.75f : 0.25f) : h / 2, toY = vertical ? h * (forward ? 0.25f : 0.75f) : h / 2;
        long t0 = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            top.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10f, fromY + (toY - fromY) * i / 10f, 0));
        }
        long end = t0 + 100;
        if (vertical) {
            // the finger rests before it lifts: the content moves by the drag, without a fling
            for (int i = 1; i <= 10; i++) {
                top.dispatchTouchEvent(MotionEvent.obtain(t0, end += 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
            }
        }
        top.dispatchTouchEvent(MotionEvent.obtain(t0, end + 10, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Plays the H5 page's part: the page of the shown WebView calls prompt(text), which the
     * WebView hands to its WebChromeClient.onJsPrompt.
     */
    public boolean prompt(String text) {
        WebView web = shownWebView();
        WebChromeClient chrome = Shadows.shadowOf(web).getWebChromeClient();
        if (chrome == null) {
            throw new IllegalStateException("the web page of " + screen().getClass().getName() + " has no chrome client");
        }
        final StringBuilder answer = new StringBuilder();
        Class<?> receiverType;
        try {
            receiverType = Class.forName("android.webkit.JsResult$ResultReceiver", true, JsResult.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Object receiver = Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[]{receiverType},
                (proxy, method, args) -> {
                    if (method.getName().equals("onJsResultComplete")) {
                        JsResult r = (JsResult) args[0];
                        answer.append(r.getResult() ? "confirmed" : "cancelled");
                    }
                    return null;
                });
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ReflectionHelpers.ClassParameter.from(receiverType, receiver));
        boolean handled = chrome.onJsPrompt(web, web.getUrl(), text, "", result);
        say("  prompt " + (handled ? "taken" : "not taken") + (answer.length() > 0 ? ", " + answer : ""));
        return handled;
    }

    /**
     * The page of the shown WebView navigates to the url (a link, its script): the WebView's
     * client may take it (shouldOverrideUrlLoading), else the WebView loads it (the page starts and finishes).
     */
    public void page(String url) {
        WebView web = shownWebView();
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(web, url)) {
            say("  taken by the app");
        } else {
            web.loadUrl(url);
        }
    }

    private WebView shownWebView() {
        WebView web = findWebView(top().getWindow().getDecorView());
        if (web == null) {
            throw new IllegalStateException("no web page on " + screen().getClass().getName());
        }
        return web;
    }

    /** Another app's explicit intent to one of this app's screens: "CLASS?KEY=VALUE&..." (values URL-encoded) as string extras. */
    private Intent appIntent(String target) {
        int q = target.indexOf('?');
        Intent intent = new Intent().setClassName(app.getPackageName(), q < 0 ? target : target.substring(0, q))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String pair : q < 0 ? new String[0] : target.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            intent.putExtra(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return intent;
    }

    /**
     * The shown view with this id name on the top window (a dialog's first, then a popup's); "ID@N" names the
     * N-th one (from 0, in drawing order), as in the rows of a list that all use the same layout.
     */
    public View find(String idName) {
        int at = idName.lastIndexOf('@');
        int n = at < 0 ? 0 : Integer.parseInt(idName.substring(at + 1));
        String name = at < 0 ? idName : idName.substring(0, at);
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + name);
        }
        List<View> shown = new ArrayList<View>();
        Dialog dialog = shownDialog();
        if (dialog != null) {
            findShown(dialog.getWindow().getDecorView(), id, shown);
        }
        // a shown popup window (a message's action bubble) lies over the screen
        PopupWindow popup = shownPopup();
        if (shown.isEmpty() && popup != null) {
            findShown(popup.getContentView(), id, shown);
        }
        if (shown.isEmpty()) {
            findShown(top().getWindow().getDecorView(), id, shown);
        }
        if (shown.size() <= n) {
            throw new IllegalArgumentException("no view " + idName + " shown on " + screen().getClass().getName()
                    + (shown.isEmpty() ? "" : " (" + shown.size() + " shown)"));
        }
        return shown.get(n);
    }

    private static void findShown(View v, int id, List<View> shown) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id && onScreen(v)) {
            shown.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                findShown(g.getChildAt(i), id, shown);
            }
        }
    }

    /** Shown and at least partly inside the window (a pager's other pages are not). */
    private static boolean onScreen(View v) {
        if (!v.isShown()) {
            return false;
        }
        if (v.getWidth() == 0 && v.getHeight() == 0) {
            return true;
        }
        return v.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static WebView findWebView(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- output

    /** The texts the screen shows, in drawing order (web pages as "[web page URL]"). */
    public List<String> texts() {
        List<String> texts = new ArrayList<String>();
        Activity top = top();
        if (top != null) {
            collect(top.getWindow().getDecorView(), texts);
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            List<String> d = new ArrayList<String>();
            collect(dialog.getWindow().getDecorView(), d);
            for (String s : d) {
                texts.add("[dialog] " + s);
            }
        }
        PopupWindow popup = shownPopup();
        if (popup != null) {
            List<String> p = new ArrayList<String>();
            collect(popup.getContentView(), p);
            for (String s : p) {
                texts.add("[popup] " + s);
            }
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof WebView) {
            String url = ((WebView) v).getUrl();
            texts.add("[web page " + (url == null ? "(none)" : url) + "]");
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0 && onScreen(v)) {
                texts.add(t.toString().trim());
            } else if (v instanceof EditText && ((EditText) v).getHint() != null && onScreen(v)) {
                texts.add("(" + ((EditText) v).getHint() + ")");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    /** Prints the screen (activity, tab screen, texts, new toast) and saves its picture. */
    public void show() {
        Activity top = top();
        if (top == null) {
            say("== the app has closed");
            return;
        }
        if (away) {
            say("== the launcher (the app is in the background)");
            return;
        }
        String name = top.getClass().getName();
        Activity screen = screen();
        if (screen != top) {
            name += " / " + screen.getClass().getName();
        }
        say("== " + name);
        for (String t : texts()) {
            say("   " + t);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            say("   [toast] " + toast);
            lastToast = toast;
        }
        if (shotDir != null) {
            File png = new File(shotDir, String.format("%02d-%s.png", ++shots, screen.getClass().getSimpleName()));
            try {
                savePicture(top.getWindow().getDecorView(), png);
                say("   picture: " + png.getPath());
            } catch (IOException | RuntimeException e) {
                say("   (no picture: " + e + ")");
            }
        }
    }

    private static void savePicture(View decor, File png) throws IOException {
        int w = decor.getWidth(), h = decor.getHeight();
        if (w == 0 || h == 0) {
            android.util.DisplayMetrics dm = decor.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        decor.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private void say(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
