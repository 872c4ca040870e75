package com.velrotra.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.entity.MainTabBarItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab host: a bar of {@link MainTabBarItem}s at the bottom and, above it, the screen of the
 * selected tab, an activity of its own whose getParent() is this host. Tab screens call the static
 * {@link #showTab()}/{@link #hideTab()} (second-level H5 pages hide the bar) and
 * {@link #setTabText(String)}/{@link #getTabText()} (the course tab shows the enterprise's short
 * name once logged in). A tab whose screen is not in this build (no class or no manifest entry)
 * is left out of the bar.
 */
public class MainActivity extends ActivityGroup implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private static final int COLOR_CHECKED = Color.parseColor("#52a9e7");
    private static final int COLOR_NORMAL = Color.parseColor("#646464");

    /** The tabs in bar order: screen class, title, icon. */
    private static final String[] TAB_CLASSES = {
            "com.velrotra.activity.IndexActivity",
            "com.velrotra.activity.CourseActivity",
            "com.velrotra.activity.EnterPriseActivity",
            "com.velrotra.activity.CommunicationActivity",
            "com.velrotra.activity.AC_NativeZoom",
            "com.velrotra.activity.MyHomeActivity"};
    private static final int[] TAB_TITLES = {
            R.string.tabbar_index, R.string.tabbar_course, R.string.tabbar_enterprise,
            R.string.tabbar_communication, R.string.tabbar_meeting, R.string.tabbar_my};
    private static final int[] TAB_ICONS = {
            R.drawable.tab_index, R.drawable.tab_course, R.drawable.tab_enterprise,
            R.drawable.tab_communication, R.drawable.tab_meeting, R.drawable.tab_my};
    /** The tab items' ids. */
    private static final int[] TAB_IDS = {
            R.id.tab_item_index, R.id.tab_item_course, R.id.tab_item_enterprise,
            R.id.tab_item_communication, R.id.tab_item_meeting, R.id.tab_item_my};
    /** The tab whose title setTabText changes. */
    private static final String COURSE_TAB = "com.velrotra.activity.CourseActivity";

    private static MainActivity current;
    /** The course tab's title as last set; kept while no host is shown. */
    private static String tabText;

    private LinearLayout tabBar;
    private FrameLayout content;
    private final List<MainTabBarItem> items = new ArrayList<MainTabBarItem>();
    private final List<String> tabClasses = new ArrayList<String>();
    private int selected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        current = this;
        tabBar = (LinearLayout) findViewById(R.id.main_tab_bar);
        content = (FrameLayout) findViewById(R.id.main_tab_content);
        if (tabText == null) {
            tabText = getString(R.string.tabbar_course);
        }
        for (int i = 0; i < TAB_CLASSES.length; i++) {
            if (!isInBuild(TAB_CLASSES[i])) {
                Log.w(TAG, "tab left out, not in this build: " + TAB_CLASSES[i]);
                continue;
            }
            MainTabBarItem item = new MainTabBarItem(this);
            item.setId(TAB_IDS[i]);
            titleOf(item).setText(COURSE_TAB.equals(TAB_CLASSES[i]) ? tabText : getString(TAB_TITLES[i]));
            iconOf(item).setImageResource(TAB_ICONS[i]);
            item.setTag(tabClasses.size());
            item.setOnClickListener(this);
            tabBar.addView(item);
            items.add(item);
            tabClasses.add(TAB_CLASSES[i]);
        }
        if (!items.isEmpty()) {
            selectTab(0);
        }
    }

    private boolean isInBuild(String className) {
        try {
            Class.forName(className);
            getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static TextView titleOf(MainTabBarItem item) {
        return (TextView) item.findViewById(R.id.bottom_item_text);
    }

    private static ImageView iconOf(MainTabBarItem item) {
        return (ImageView) item.findViewById(R.id.bottom_item_icon);
    }

    @Override
    public void onClick(View v) {
        selectTab((Integer) v.getTag());
    }

    /** Shows tab {@code index}: its screen is started the first time and brought back after. */
    private void selectTab(int index) {
        if (index == selected) {
            return;
        }
        selected = index;
        String className = tabClasses.get(index);
        Intent intent = new Intent().setClassName(this, className);
        View decor = getLocalActivityManager().startActivity(className, intent).getDecorView();
        content.removeAllViews();
        if (decor.getParent() != null) {
            ((ViewGroup) decor.getParent()).removeView(decor);
        }
        content.addView(decor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < items.size(); i++) {
            titleOf(items.get(i)).setTextColor(i == index ? COLOR_CHECKED : COLOR_NORMAL);
            items.get(i).setSelected(i == index);
        }
    }

    /**
     * The back key belongs to the tab's screen (its web page goes back, or it asks to press again
     * and then ends, which ends this host too).
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Activity tab = getLocalActivityManager().getCurrentActivity();
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && tab != null) {
            return tab.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current == this) {
            current = null;
        }
    }

    /** Shows the tab bar. */
    public static void showTab() {
        if (current != null) {
            current.tabBar.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the tab bar (a second-level page fills the screen). */
    public static void hideTab() {
        if (current != null) {
            current.tabBar.setVisibility(View.GONE);
        }
    }

    /** Sets the course tab's title (the enterprise's short name, or the default when logged out). */
    public static void setTabText(String text) {
        tabText = text;
        if (current != null) {
            int i = current.tabClasses.indexOf(COURSE_TAB);
            if (i >= 0) {
                titleOf(current.items.get(i)).setText(text);
            }
        }
    }

    /** The course tab's title. */
    public static String getTabText() {
        return tabText == null ? "" : tabText;
    }
}
