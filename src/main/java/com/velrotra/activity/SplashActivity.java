/*
 * Shows a four-page image guide in a ViewPager, with one radio dot per page. initIndicator builds
 * and positions the dots, and initView builds one page per drawable, making only the last page's
 * overlay clickable. As page listener, this activity keeps the selected dot in step with the page
 * and fades the dots on the way to the last page. Clicking that overlay opens MainActivity, stores
 * KEY_IS_GUIDE_SHOWN as true and finishes, while onResume and onPause report the page to
 * MobclickAgent.
 */
package com.velrotra.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.velrotra.R;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.widget.ViewPagerAdapter;

import java.util.ArrayList;

/**
 * @类名: SplashActivity
 * @功能描述: 展示APP引导图片
 */

public class SplashActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    public static String TAG = SplashActivity.class.getSimpleName();
    /**
     * Set in initData, which onCreate calls before initView, because the inflaters and the page
     * listener use it.
     */
    private SplashActivity instance;
    private SharedPreferencesUtil sp;
    private ViewPager viewpager;
    private RadioGroup rg_indicator;
    /**
     * Sets the page count, the dot count and the page indexes tested in the scroll and select
     * callbacks.
     */
    private int[] resGuideImages = {
            R.drawable.guid_1, R.drawable.guid_2,
            R.drawable.guid_3, R.drawable.guid_4};
    private LinearLayout ll_last_page;
    private FrameLayout fl_last_guide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sp = new SharedPreferencesUtil(getApplicationContext());
        initData();
        initView();
    }

    private void initData() {
        instance = this;
    }

    private void initView() {
        viewpager = (ViewPager) findViewById(R.id.splash_viewpager);
        rg_indicator = (RadioGroup) findViewById(R.id.rg_indicator);

        // Dots are built before pages, and both loops run over resGuideImages.length, so dot i
        // matches page i.
        initIndicator();


        ArrayList<View> views = new ArrayList<View>();
        int size = resGuideImages.length;
        for (int i = 0; i < size; i++) {
            View normalGuideView = LayoutInflater.from(instance).inflate(R.layout.layout_guide_normal, null);
            ImageView iv_guide = (ImageView) normalGuideView.findViewById(R.id.iv_guide_normal);
            // Overwritten on each pass, so after the loop it points at the last page's overlay;
            // only that one is made visible and clickable.
            ll_last_page = (LinearLayout) normalGuideView.findViewById(R.id.last_page);
            iv_guide.setBackgroundResource(resGuideImages[i]);
            if (i == size - 1) {
                ll_last_page.setVisibility(View.VISIBLE);
                ll_last_page.setOnClickListener(this);
            }
            views.add(normalGuideView);
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(views);
        viewpager.setAdapter(adapter);
        // A limit equal to the page count (4) keeps every page alive instead of rebuilding it when
        // scrolled away.
        viewpager.setOffscreenPageLimit(views.size());
        viewpager.setOnPageChangeListener(instance);
    }

    private void initIndicator() {
        float density = getResources().getDisplayMetrics().density;
        // This is 8 dp in pixels, truncated: density 2.0 gives 16 px and 1.5 gives 12 px, used on
        // both sides of each dot.
        int leftRightMargin = (int) (8 * density);

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        int size = resGuideImages.length;
        for (int i = 0; i < size; i++) {
            RadioButton rb = (RadioButton) LayoutInflater.from(instance).inflate(R.layout.layout_indicator_dot, null);
            // One params object is shared by all dots.
            rg_indicator.addView(rb, i, params);
        }

        // The first page starts selected; the dots use setSelected, not the RadioGroup's checked
        // state.
        rg_indicator.getChildAt(0).setSelected(true);

        reLayoutIndicator();
    }

    private void reLayoutIndicator() {
        // 希望主动重新布局的时候，可以addOnGlobalLayoutListener
        ViewTreeObserver observer = viewpager.getViewTreeObserver();
        // The ViewPager's height is known only after layout, so the margin is set in the first
        // global layout pass. The listener removes itself so that this runs once.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewpager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // 控件大小以及位置，初始化完毕，现在可以重新布局了
                FrameLayout.LayoutParams rgParams = (FrameLayout.LayoutParams) rg_indicator.getLayoutParams();
                // Example: a 1920 px tall ViewPager gives a 160 px bottom margin. The cast
                // requires rg_indicator to sit in a FrameLayout.
                int bottomMargin = viewpager.getHeight() / 12;
                rgParams.bottomMargin = bottomMargin;
                rg_indicator.setLayoutParams(rgParams);
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(TAG, "i = " + position + " , v = " + positionOffset
                + " , i1 = " + positionOffsetPixels);

        // 倒数第二页向最后一页滑动时，指示器透明度从1到0缓慢变化
        if (position == resGuideImages.length - 2 && positionOffset != 0 && positionOffsetPixels != 0) {
            rg_indicator.setAlpha(1 - positionOffset);
        } else if (position == resGuideImages.length - 1 && positionOffset == 0 && positionOffsetPixels == 0) {
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Clears every dot and then selects the one at position, so exactly one dot stays
        // selected.
        if (position < resGuideImages.length) {
            int size = resGuideImages.length;
            for (int i = 0; i < size; i++) {
                rg_indicator.getChildAt(i).setSelected(false);
            }
            rg_indicator.getChildAt(position).setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.last_page:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // The flag is written after startActivity, and finish takes the guide off the back
                // stack.
                sp.putBoolean("KEY_IS_GUIDE_SHOWN", true);
                finish();
                break;

            default:
                break;
        }
    }

    //-------------------------友盟统计----------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart and onPageEnd are paired by the same page name across onResume and onPause.
        MobclickAgent.onResume(this);

        /** 使用SDK手动埋点统计页面 */
        MobclickAgent.onPageStart("SplashActivity"); //统计页面

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        /** 使用SDK手动埋点统计页面 */
        MobclickAgent.onPageEnd("SplashActivity");

    }


}
