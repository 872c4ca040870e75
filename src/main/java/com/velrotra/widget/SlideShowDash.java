/*
 * Shows a swipeable, auto-advancing carousel where each page pairs a background image with a
 * title, a progress sentence and a gauge reading, plus a row of indicator dots. setTextView copies
 * the caller's titles and numeric values into the shared lists, builds one background page and one
 * dot per value, then attaches the adapter and page listener. When a page is selected, its title
 * and value go into the header text, the dashboard gauge and the dots. A single-thread scheduler
 * advances currentItem every few seconds and passes the page change to a Handler, so the ViewPager
 * call runs on the thread that created the Handler. A manual drag past either end wraps around to
 * the other end.
 */
package com.velrotra.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class SlideShowDash extends FrameLayout {
    private ViewPager mViewPager;
    private DashboardView mDashboardView;
    public LinearLayout mLinearLayout;
    public LinearLayout ll_dash;
    private TextView mTopTextView, mContentTextView;
    private Context mContext;
    /**
     * These are parallel per-page lists: index i of backgroundImageList, dotViewsList, topContents
     * and topTypes all describe page i. The page count comes from the number of values in
     * topTypes, so topContents needs at least that many entries.
     */
    private List<ImageView> backgroundImageList;
    private List<LinearLayout> dashList;
    private List<ImageView> dotViewsList;
    private List<String> topContents;
    private List<Integer> topTypes;
    /**
     * 动态显示当前的Item 变量
     */
    private int currentItem = 0;
    /**
     * 观察当前 Item的position
     */
    private int currentPosition = 0;
    /**
     * 是否正在自动播放
     */
    private static final boolean isAutoPlay = true;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the view. Each
     * empty message from SlideShowTask moves the pager to the currentItem the task just computed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mViewPager.setCurrentItem(currentItem);
        }

        ;
    };
    public LinearLayout ll_dash_view;
    public ImageView img_empty;
    public TextView tv_empty;
    private SharedPreferencesUtil spf;


    public SlideShowDash(Context context) {
        this(context, null);
    }

    public SlideShowDash(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideShowDash(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initUI(context);
        spf = new SharedPreferencesUtil(context);
        if (topContents.size() > 0) {
            setTextView(topContents, topTypes);
        }
        startPlay();// 开始轮播效果
    }

    private void initUI(Context context) {
        mContext = context;
        dotViewsList = new ArrayList<ImageView>();
        topTypes = new ArrayList<Integer>();
        topContents = new ArrayList<String>();
        backgroundImageList = new ArrayList<ImageView>();
        dashList = new ArrayList<LinearLayout>();

        LayoutInflater.from(context).inflate(
                R.layout.activity_enterprise_viewpager, this, true);
        mLinearLayout = (LinearLayout) findViewById(R.id.linearlayout);
        ll_dash = (LinearLayout) findViewById(R.id.ll_dash);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mDashboardView = (DashboardView) findViewById(R.id.dashboard_view);
        mTopTextView = (TextView) findViewById(R.id.dash_top);
        mContentTextView = (TextView) findViewById(R.id.dash_text);

        tv_empty = (TextView) findViewById(R.id.etp_title);
        img_empty = (ImageView) findViewById(R.id.etp_icon);
    }

    /**
     * Replaces the carousel data: contents supply the page titles and types supply the per-page
     * numbers, with one page and one dot created per entry in types. The old data and dots are
     * cleared only when both stored lists are non-empty. A fresh adapter and listener are attached
     * on every call, so the pager rebuilds its pages from the new lists.
     */
    public void setTextView(List<String> contents, List<Integer> types) {
        if (topTypes.size() > 0 && topContents.size() > 0) {
            Log.e("清空信息前", topTypes.size() + "-------" + topContents.size() + "----" + backgroundImageList.size());
            topTypes.clear();
            topContents.clear();
            dotViewsList.clear();
            backgroundImageList.clear();
            mLinearLayout.removeAllViews();
            Log.e("清空信息后", topTypes.size() + "-------" + topContents.size() + "----" + backgroundImageList.size() + "------" + dotViewsList.size());
        }
        for (int i = 0; i < contents.size(); i++) {
            topContents.add(contents.get(i));
            System.out.println("XXXXXXXXXX");
        }

        for (int i = 0; i < types.size(); i++) {
            topTypes.add(types.get(i));
            System.out.println("YYYYYYYYYY");
        }
        // 小圆点
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.TRUE);
        // These pixel margins apply to every dot, because all dots share this one LayoutParams
        // object.
        lp.leftMargin = 10;
        lp.rightMargin = 10;

        for (int i = 0; i < topTypes.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(R.drawable.etp_bg);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            backgroundImageList.add(imageView);

            ImageView viewDot = new ImageView(getContext());
            if (i == 0) {
                viewDot.setBackgroundResource(R.drawable.shape_dot);
            } else {
                viewDot.setBackgroundResource(R.drawable.shape_dot_unselected);
            }
            viewDot.setLayoutParams(lp);
            dotViewsList.add(viewDot);
            mLinearLayout.addView(viewDot);
            Log.e("DOT-------", "-----" + dotViewsList.size() + "-----");
        }

        mViewPager.setFocusable(true);

        mViewPager.setAdapter(new MyPagerAdapter());
        mViewPager.setOnPageChangeListener(new MyPageChangeListener());

    }

    /**
     * 实现一个OnPageChangeListener类，设置不同index的点为选中或非选中
     */
    // OnPageChangeListener可以设置三个方法，最重要的是onPageSelected(int arg0)这个方法，在这个方法中设置小点的选中状态
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * True only after the pager last settled on its own: dragging sets it false and settling
         * sets it true. It therefore stays false when a drag at an edge ends without any page
         * movement.
         */
        boolean isAutoPlay = false;

        @Override
        public void onPageScrollStateChanged(int arg) {
            Log.e("当前arg:", arg + "----" + isAutoPlay);
            switch (arg) {
                case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中
                    isAutoPlay = false;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中
                    isAutoPlay = true;
                    break;
                // Example with 3 pages: dragging left on page 2 cannot settle anywhere, so IDLE
                // arrives with the flag false and the pager jumps to page 0. Dragging right on
                // page 0 likewise jumps to page 2.
                case ViewPager.SCROLL_STATE_IDLE:// 滑动结束，即切换完毕或者加载完毕
                    // 当前为最后一张，此时从右向左滑，则切换到第一张
                    if (mViewPager.getCurrentItem() == mViewPager.getAdapter()
                            .getCount() - 1 && !isAutoPlay) {
                        mViewPager.setCurrentItem(0);
                    }
                    // 当前为第一张，此时从左向右滑，则切换到最后一张
                    else if (mViewPager.getCurrentItem() == 0 && !isAutoPlay) {
                        mViewPager.setCurrentItem(mViewPager.getAdapter()
                                .getCount() - 1);
                    }
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Keeps currentItem in step with manual swipes, so the next automatic step continues from
         * the page the user chose.
         */
        @Override
        public void onPageSelected(int pos) {
            Log.e("onPageSelected当前位置：", pos + "");
            currentPosition = pos;
            currentItem = pos;
            mTopTextView.setText(topContents.get(pos));

            // The first '?' in the task_progress string is replaced by this page's value, and the
            // result is parsed as HTML.
            mContentTextView
                    .setText(Html.fromHtml(mContext
                            .getString(R.string.task_progress).replaceFirst(
                                    "\\?", String.valueOf(topTypes.get(pos)))));

            // The gauge is capped at 100 while the text keeps the raw value; for example, a value
            // of 135 shows 135 in the text but 100 on the gauge.
            if (topTypes.get(pos) > 100) {
                mDashboardView.setRealTimeValue(100);
            } else {
                mDashboardView.setRealTimeValue(topTypes.get(pos));
            }

            // pos is already below the page count, so the modulo leaves it unchanged; for example,
            // page 2 of 3 stays 2.
            setImageBackground(pos % backgroundImageList.size());
        }
    }

    /**
     * 填充ViewPager的数据适配器
     */
    private class MyPagerAdapter extends PagerAdapter {

        /**
         * Serves the pre-built background images directly, so page positions map one-to-one onto
         * list indices.
         */
        @Override
        public int getCount() {
            return backgroundImageList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // setTextView may have cleared or shortened the list before the pager releases old
            // pages, so out-of-range positions are skipped instead of throwing.
            if (position < backgroundImageList.size()) {
                ((ViewPager) container).removeView(backgroundImageList
                        .get(position));
            }
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(backgroundImageList.get(position));

            // With exactly one page, the auto-advance computes (0 + 1) % 1 = 0 and never changes
            // page, so the title, progress text and gauge are filled in here when that page is
            // created.
            if (backgroundImageList.size() == 1) {
                mTopTextView.setText(topContents.get(position));
                mContentTextView
                        .setText(Html.fromHtml(mContext
                                .getString(R.string.task_progress)
                                .replaceFirst("\\?",
                                        String.valueOf(topTypes.get(position)))));
                if (topTypes.get(position) > 100) {
                    mDashboardView.setRealTimeValue(100);
                } else {
                    mDashboardView.setRealTimeValue(topTypes.get(position));
                }
            }
            return backgroundImageList.get(position);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }

    /**
     * 设置选中的tip的背景
     */
    private void setImageBackground(int selectItems) {
        // Highlights the dot at selectItems and resets every other dot to the unselected shape.
        for (int i = 0; i < dotViewsList.size(); i++) {
            if (i == selectItems) {
                dotViewsList.get(i).setBackgroundResource(R.drawable.shape_dot);
            } else {
                dotViewsList.get(i).setBackgroundResource(
                        R.drawable.shape_dot_unselected);
            }
        }
    }

    /**
     * 根据类型获取标题
     */
    private String getTitleByType(int type) {
        // Maps 1, 2 and 3 to fixed titles; any other value gives an empty string.
        String title = "";
        if (type == 1) {
            title = "热门";
        }
        if (type == 2) {
            title = "最新";
        }
        if (type == 3) {
            title = "推荐";
        }
        return title;
    }

    /**
     * 轮播切换任务
     */
    private class SlideShowTask implements Runnable {

        @Override
        public void run() {
            // Runs on the scheduler thread and only computes the next index; the actual page
            // change is handed to the Handler.
            synchronized (mViewPager) {
                // 尚无数据时跳过，避免除零异常终止定时任务
                int size = backgroundImageList.size();
                if (size == 0) {
                    return;
                }
                // Wraps to the first page after the last; for example, with 3 pages, 2 becomes (2
                // + 1) % 3 = 0.
                currentItem = (currentItem + 1) % size;
                handler.obtainMessage().sendToTarget();// 通过Handler切换图片
            }
        }

    }

    /**
     * Also called from the constructor, so the timer runs before any data is set; until pages
     * exist, each tick returns early.
     */
    public void startPlay() {
        // The first switch comes after 1 second, then one every 3 seconds. Each call creates a new
        // executor and shuts down the previous one.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 3,
                TimeUnit.SECONDS);
    }

    /**
     * Shuts down the current executor; a later startPlay creates a new one.
     */
    public void stopPlay() {
        scheduledExecutorService.shutdown();
    }

}
