/*
 * Emoji panel that, once inflated, shows the shared emoji pages from EmotionUtil as a swipeable
 * pager of seven-column grids with a row of page dots, and reports taps through
 * OnCorpusSelectedListener. The pager holds a blank page at each end, and landing on one snaps
 * back to its neighbour. current tracks the grid page as the pager position minus one, and taps
 * look up the tapped item in the adapter for current. Callers show or hide the panel with
 * changFaceViewVisibilityState, which works around the soft keyboard.
 */
package com.privalio.common.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privalio.R;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.InputMethodUtil;
import com.privalio.ui.customize.MonitorInputRelativeLayout;

import io.bravitra.starfish.StarfishSDKApplication;

import java.util.ArrayList;
import java.util.List;

public class EmotionRelativeLayout extends RelativeLayout  implements
        AdapterView.OnItemClickListener {
    private ViewPager vpFace;
    private ArrayList<ImageView> pointViews;
    private LinearLayout layoutPoint;
    /**
     * Index into faceAdapters, that is, the pager position minus one; it points at a grid only
     * while a grid page is shown.
     */
    private int current = 0;// 当前页面
    private OnCorpusSelectedListener listener;

    private Context context;
    /**
     * Index 0 and the last index are blank views; grid i of emojis sits at index i+1.
     */
    private ArrayList<View> pageViews;
    private List<EmotionAdapter> faceAdapters;
    private List<List<ChatEmotion>> emojis;// 表情列表

    public EmotionRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    public EmotionRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EmotionRelativeLayout(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }


    public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The page list is read only here, so pages that EmotionUtil adds on its loading thread
        // after this point get no grid.
        this.emojis = EmotionUtil.getInstance().emotionPageList;
        onCreate();
    }

    private void onCreate() {
        initView();
        initViewPager();
        // In the layout editor preview only the views are built; the dots and the pager adapter
        // are skipped.
        if (!isInEditMode()) {
            initPoint();
            initData();

        }
    }

    public void changFaceViewVisibilityState(int keyboardState, final EditText editText) {
        // keyboardState is compared only with KEYBOARD_STATE_SHOW; any other value shows the panel
        // immediately.
        if (getVisibility() == VISIBLE)
            setVisibility(GONE);
        else {
            // -3: 软键盘当前显示，先隐藏键盘再延时显示表情面板
            if (keyboardState == MonitorInputRelativeLayout.KEYBOARD_STATE_SHOW) {
                InputMethodUtil.hideInputMethod(editText);
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setVisibility(VISIBLE);
                    }
                }, 300);
            } else {
                setVisibility(VISIBLE);
                InputMethodUtil.hideInputMethod(editText);
            }
        }
    }

    private void initView() {
        vpFace = (ViewPager) findViewById(R.id.vp_contains);
        layoutPoint = (LinearLayout) findViewById(R.id.layout_point);
    }

    private void initViewPager() {
        pageViews = new ArrayList<View>();
        // left nullView
        View nullView1 = new View(context);
        // set a transparent background
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        // MIDDLE
        faceAdapters = new ArrayList<EmotionAdapter>();
        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(context);
            EmotionAdapter adapter = new EmotionAdapter(context,emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            view.setOnItemClickListener(this);
            // Seven columns lay out each page of 20 emojis plus the delete entry from EmotionUtil
            // as three full rows of seven.
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }
        View nullView2 = new View(context);
        // right nullView
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
    }

    /**
     * Init point
     */
    private void initPoint() {
        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        // One dot per page, including the blank ends, so dot indexes match pager positions; for
        // example, 3 grid pages give 5 dots, with dots 0 and 4 hidden.
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.shape_emoji_point_unselected);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each dot is 6 dp square with 4 dp on each side, converted to pixels with the SDK's
            // application context.
            layoutParams.leftMargin = DisplayUtil.dip2px(StarfishSDKApplication.getContext(), 4.0F);
            layoutParams.rightMargin = layoutParams.leftMargin;
            layoutParams.width = DisplayUtil.dip2px(StarfishSDKApplication.getContext(), 6.0F);
            layoutParams.height = DisplayUtil.dip2px(StarfishSDKApplication.getContext(), 6.0F);
            layoutPoint.addView(imageView, layoutParams);
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            // Position 1, the first grid page, is where initData starts the pager, so its dot
            // starts selected.
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.shape_emoji_point_selected);
            }
            pointViews.add(imageView);
        }
    }

    /**
     * Init data
     */
    private void initData() {
        vpFace.setAdapter(new EmotionPagerAdapter(pageViews));
        // Starts on the first grid page rather than blank page 0; current = 0 matches position 1.
        vpFace.setCurrentItem(1);
        current = 0;
        vpFace.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Computed before the bounce below, so on a blank page it briefly holds -1 or
                // faceAdapters.size().
                current = position - 1;
                drawPoint(position);
                // pointViews.size() - 1 is the last pager position, since there is one dot per
                // page; for example, with 5 pages, selecting 4 moves back to 3 and marks dot 3.
                if (position == pointViews.size() - 1 || position == 0) {
                    if (position == 0) {
                        vpFace.setCurrentItem(position + 1);
                        pointViews.get(1).setBackgroundResource(
                                R.drawable.shape_emoji_point_selected);
                    } else {
                        vpFace.setCurrentItem(position - 1);
                        pointViews.get(position - 1).setBackgroundResource(
                                R.drawable.shape_emoji_point_selected);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

    }

    /**
     * Draw point
     */
    public void drawPoint(int index) {
        // Starts at 1 because dot 0 belongs to the blank first page and stays hidden.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(
                        R.drawable.shape_emoji_point_selected);
            } else {
                pointViews.get(i).setBackgroundResource(
                        R.drawable.shape_emoji_point_unselected);
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // current picks the page's adapter, and arg2 is the item's position within that grid.
        ChatEmotion item = (ChatEmotion) faceAdapters.get(current).getItem(arg2);
        // 如果点击了最后一个回退按钮,则调用删除键事件
        if (item.getId() == R.drawable.selector_emoji_delete_btn && listener != null) {
            listener.onCorpusDeleted();

        }
        // 如果表情有描述,则回调选中的表情
        if (!TextUtils.isEmpty(item.getDescription()) && listener != null) {
            listener.onCorpusSelected(item);
        }
    }


    /**
     * Receives picked emojis and delete-key taps; both calls run on the thread that dispatched the
     * grid click.
     */
    public interface OnCorpusSelectedListener {

        void onCorpusSelected(ChatEmotion emoji);

        void onCorpusDeleted();
    }

}
