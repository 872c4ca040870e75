/*
 * Shows a one-line text ticker in which each page is a single-line TextView holding one content
 * string. Pages advance automatically every few seconds and can be swiped by hand, and a row of
 * labels shows a type title only for the current page. setTextView copies contents, types and jump
 * targets into shared lists, rebuilds the page and label views, and attaches a fresh adapter and
 * listener. Tapping a page whose jump entry is non-empty opens IndexSecondPageActivity with that
 * value. The timer starts in the constructor, stops when the view leaves the window and restarts
 * when it is attached again.
 */
package com.velrotra.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.activity.IndexSecondPageActivity;
import com.velrotra.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class SlideShowTextView extends FrameLayout {
    private ViewPager mViewPager;
    private LinearLayout mTopContentLinearLayout, mTopTypeLinearLayout;
    private List<TextView> tv_topContentViews;
    private List<TextView> tv_topTypeViews;
    /**
     * These lists are indexed by page. The page count follows topContents, but the label update
     * walks topTypes and a click reads jumpUrls. So types may not outnumber contents, and jumps
     * need an entry for every page that can be clicked.
     */
    private List<String> topContents;
    private List<Integer> topTypes;
    private List<String> jumpUrls;

    /**
     * 动态显示当前的Item 变量
     */
    private int currentItem = 0;

    /**
     * 是否正在自动播放
     */
    private static final boolean isAutoPlay = true;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Bound to the thread that constructs the view; each message from SlideShowTask moves the
     * pager to the currentItem the task computed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mViewPager.setCurrentItem(currentItem);
        }

        ;
    };
    private SharedPreferencesUtil spf;

    public SlideShowTextView(Context context) {
        this(context, null);
    }

    public SlideShowTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideShowTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
        spf = new SharedPreferencesUtil(context);

        if (topContents.size() > 0) {
            setTextView(topContents, topTypes, jumpUrls);
        }
        startPlay();// 开始轮播效果
    }

    private void initUI(Context context) {
        tv_topTypeViews = new ArrayList<TextView>();
        tv_topContentViews = new ArrayList<TextView>();
        topTypes = new ArrayList<Integer>();
        topContents = new ArrayList<String>();
        jumpUrls = new ArrayList<String>();

        LayoutInflater.from(context).inflate(R.layout.layout_slideshowtextview,
                this, true);

        mTopTypeLinearLayout = (LinearLayout) findViewById(R.id.toptype);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    /**
     * Stored data is cleared only when both the type and content lists are non-empty, but the page
     * and label views are always rebuilt from the stored lists.
     */
    public void setTextView(List<String> contents, List<Integer> types,
                            List<String> jumps) {
        if (topTypes.size() > 0 && topContents.size() > 0) {
            Log.e("清空信息前", topTypes.size() + "-------" + topContents.size());
            topTypes.clear();
            topContents.clear();
            jumpUrls.clear();
            Log.e("清空信息后", topTypes.size() + "-------" + topContents.size());
        }
        for (int i = 0; i < contents.size(); i++) {
            topContents.add(contents.get(i));
            System.out.println("XXXXXXXXXX");
        }

        for (int i = 0; i < types.size(); i++) {
            topTypes.add(types.get(i));
            System.out.println("YYYYYYYYYY");
        }
        for (int i = 0; i < jumps.size(); i++) {
            jumpUrls.add(jumps.get(i));
            System.out.println("ZZZZZZZZZZ");
        }
        tv_topContentViews.clear();
        tv_topTypeViews.clear();
        mTopTypeLinearLayout.removeAllViews();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.leftMargin = 10;
        lp.rightMargin = 10;

        for (int i = 0; i < topContents.size(); i++) {
            TextView textViewContent = new TextView(getContext());
            textViewContent.setText(topContents.get(i));
            textViewContent.setTextColor(Color.parseColor("#333333"));
            textViewContent.setTextSize(11);
            // valueOf("END") resolves to TruncateAt.END, so long text is cut with an ellipsis at
            // the end of the single line.
            textViewContent.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            textViewContent.setMaxEms(16);
            textViewContent.setSingleLine(true);
            textViewContent.setPadding(2, 2, 2, 2);
            // 1 << 4 is 16, the value of Gravity.CENTER_VERTICAL.
            textViewContent.setGravity(1 << 4);

            tv_topContentViews.add(textViewContent);

            // Labels start with no text; getTypeString fills in the one for the selected page.
            TextView textViewType = new TextView(getContext());
            textViewType.setTextColor(Color.parseColor("#FF0000"));
            textViewType.setTextSize(11);
            tv_topTypeViews.add(textViewType);
            mTopTypeLinearLayout.addView(textViewType);
        }

        mViewPager.setFocusable(true);

        mViewPager.setAdapter(new MyPagerAdapter());
        mViewPager.setOnPageChangeListener(new MyPageChangeListener());

    }

    /**
     * 实现一个OnPageChangeListener类，只显示选中页对应的类型标题
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * True only after the pager settled by itself, so a drag at either end that ends without
         * movement leaves it false and triggers the wrap-around below.
         */
        boolean isAutoPlay = false;

        @Override
        public void onPageScrollStateChanged(int arg) {
            switch (arg) {
                case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中
                    isAutoPlay = false;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中
                    isAutoPlay = true;
                    break;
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
         * Keeps currentItem in step with manual swipes, then shows the title only on this page's
         * label. The modulo leaves pos unchanged, since pos is below the page count.
         */
        @Override
        public void onPageSelected(int pos) {
            currentItem = pos;
            getTypeString(pos % topContents.size());
        }
    }

    /**
     * 填充ViewPager的数据适配器
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Removes the object the pager passes back, which is the TextView returned by
         * instantiateItem.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            ((ViewPager) container).addView(tv_topContentViews.get(position));
            TextView view = tv_topContentViews.get(position);
            // A new listener is set each time the page is created. It captures position, so a
            // click reads this page's jump entry at click time.
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.e("当前图片位置" + position, String.valueOf(jumpUrls.get(position)));
                    // Only a non-null, non-empty entry starts navigation, and the flag stored
                    // under jumptosecond is set to false before the activity starts.
                    if (jumpUrls.get(position) != null
                            && !jumpUrls.get(position).equals("")) {
                        spf.putBoolean("jumptosecond", false);
                        Intent intent = new Intent(getContext(),
                                IndexSecondPageActivity.class);
                        intent.putExtra("index_second_page_url",
                                jumpUrls.get(position));
                        getContext().startActivity(intent);
                    }
                }
            });

            return tv_topContentViews.get(position);
        }

        @Override
        public int getCount() {
            return tv_topContentViews.size();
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
     * 根据类型获取标题
     */
    private String getTitleByType(int type) {
        // Maps 1, 2 and 3 to fixed titles; any other type gives an empty label.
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
     * Sets the title for label acount and clears every other label. For example, types [1, 3] with
     * acount 1 leave label 0 empty and give label 1 the title for type 3.
     */
    private void getTypeString(int acount) {
        for (int i = 0; i < topTypes.size(); i++) {
            if (i == acount) {
                tv_topTypeViews.get(i).setText(
                        getTitleByType(topTypes.get(i)));
            } else {
                tv_topTypeViews.get(i).setText("");
            }
        }
    }

    /**
     * 轮播切换任务
     */
    private class SlideShowTask implements Runnable {

        /**
         * Runs on the scheduler thread and only computes the next index; the page change goes
         * through the Handler.
         */
        @Override
        public void run() {
            synchronized (mViewPager) {
                // 尚无数据时跳过，避免除零异常终止定时任务
                if (tv_topContentViews.size() == 0) {
                    return;
                }
                // Wraps after the last page; for example, with 4 pages, 3 becomes (3 + 1) % 4 = 0.
                currentItem = (currentItem + 1) % tv_topContentViews.size();
                handler.obtainMessage().sendToTarget();// 通过Handler切换页面
            }
        }

    }

    private void startPlay() {
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 3,
                TimeUnit.SECONDS);
    }

    private void stopPlay() {
        scheduledExecutorService.shutdown();
    }

    /**
     * The constructor has already started a timer, so the first attach keeps it. A new executor is
     * created only after onDetachedFromWindow has shut the previous one down.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {
            startPlay();
        }
    }

    /**
     * Shutting down here stops further ticks from reaching the pager while the view is detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopPlay();
        super.onDetachedFromWindow();
    }

}
