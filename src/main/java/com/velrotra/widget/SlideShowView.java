/*
 * Shows a sliding row of network images with one dot per image over its bottom edge, and moves to
 * the next image every INTERVAL milliseconds while more than one image is set. setImageUris
 * rebuilds the image, dot and link lists together, so index i in each refers to the same slide,
 * then installs a fresh SlidePagerAdapter and starts playback. Page changes drive the dots through
 * setDotSelected, and a click on image i opens link i. Playback is a task that posts itself again
 * on a main-thread handler, guarded by the playing flag that startPlay and stopPlay keep in step.
 */
package com.velrotra.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrotra.R;
import com.velrotra.activity.HtmlBackActivity;
import com.velrotra.activity.IndexSecondPageActivity;
import com.velrotra.util.ImageLoadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片轮播：一组网络图片和一排小圆点，每 3 秒自动切到下一张；点击图片打开它的链接
 * （首页和课程商城在 IndexSecondPageActivity 中打开，其余在 HtmlBackActivity 中打开，链接为空时不跳转）。
 */
public class SlideShowView extends FrameLayout {
    /**
     * Delay in milliseconds between automatic page changes, and before the first change after
     * startPlay.
     */
    private static final long INTERVAL = 3000;

    /** 每张图片一个 ImageView */
    public List<ImageView> imageViewsList = new ArrayList<ImageView>();
    private final List<ImageView> dotViewsList = new ArrayList<ImageView>();
    private final List<String> jumpUrls = new ArrayList<String>();
    private final ViewPager mViewPager;
    private final LinearLayout mDotLayout;
    private final ImageLoadUtil imageLoadUtil;
    /**
     * Bound to the main looper, so slideTask runs on the UI thread, where the pager may be
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isIndex;
    /**
     * True while slideTask is posted or running, so startPlay cannot post a second copy that would
     * double the speed.
     */
    private boolean playing = false;

    private final Runnable slideTask = new Runnable() {
        @Override
        public void run() {
            // With one image or none there is nothing to rotate, so the task ends itself and
            // clears playing, which lets a later startPlay post it again.
            if (imageViewsList.size() > 1) {
                // Wraps back to the first page after the last: with 3 images, page 2 moves to (2 +
                // 1) % 3 = 0.
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % imageViewsList.size());
                handler.postDelayed(this, INTERVAL);
            } else {
                playing = false;
            }
        }
    };

    public SlideShowView(Context context) {
        this(context, null);
    }

    public SlideShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageLoadUtil = new ImageLoadUtil(context);
        mViewPager = new ViewPager(context);
        // Gives the pager an id so the framework can save and restore its state; views without an
        // id are skipped.
        mViewPager.setId(R.id.viewPager);
        // Added before the dot row, so the FrameLayout draws the dots on top of the images.
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDotLayout = new LinearLayout(context);
        mDotLayout.setOrientation(LinearLayout.HORIZONTAL);
        mDotLayout.setGravity(Gravity.CENTER);
        LayoutParams dotParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        dotParams.bottomMargin = 10;
        addView(mDotLayout, dotParams);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setDotSelected(position);
            }
        });
    }

    /**
     * 设置轮播图片
     *
     * @param imageUris 图片地址
     * @param jumps     每张图片的链接，与图片一一对应
     * @param isIndex   true：链接在 IndexSecondPageActivity 中打开；false：在 HtmlBackActivity 中打开
     */
    public void setImageUris(List<String> imageUris, List<String> jumps, boolean isIndex) {
        // Every slide of an earlier call is dropped, so indexes start again at 0.
        this.isIndex = isIndex;
        imageViewsList.clear();
        dotViewsList.clear();
        jumpUrls.clear();
        mDotLayout.removeAllViews();
        // Links are kept as given, and a shorter list leaves the later images without a link,
        // which openLink checks.
        jumpUrls.addAll(jumps);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = 10;
        lp.rightMargin = 10;
        for (int i = 0; i < imageUris.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLoadUtil.LoadImg(imageView, imageUris.get(i));
            // Copied into a final local so each click listener keeps its own index.
            final int position = i;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(position);
                }
            });
            imageViewsList.add(imageView);

            ImageView dot = new ImageView(getContext());
            // Only the first dot starts selected, to match the first page; later changes arrive
            // through onPageSelected.
            dot.setBackgroundResource(i == 0 ? R.drawable.shape_dot : R.drawable.shape_dot_unselected);
            dot.setLayoutParams(lp);
            dotViewsList.add(dot);
            mDotLayout.addView(dot);
        }
        // 新的适配器让 ViewPager 重新读取页数
        mViewPager.setAdapter(new SlidePagerAdapter());
        // Does nothing when fewer than two images were given or when the task is already posted.
        startPlay();
    }

    private void openLink(int position) {
        // A click on an image with no link slot, or with a null or empty link, does nothing.
        if (position >= jumpUrls.size() || TextUtils.isEmpty(jumpUrls.get(position))) {
            return;
        }
        Intent intent;
        if (isIndex) {
            intent = new Intent(getContext(), IndexSecondPageActivity.class)
                    .putExtra("index_second_page_url", jumpUrls.get(position));
        } else {
            intent = new Intent(getContext(), HtmlBackActivity.class)
                    .putExtra("webview_url", jumpUrls.get(position));
        }
        getContext().startActivity(intent);
    }

    /**
     * Repaints every dot so that only the one at selected shows as current.
     */
    private void setDotSelected(int selected) {
        for (int i = 0; i < dotViewsList.size(); i++) {
            dotViewsList.get(i).setBackgroundResource(i == selected ? R.drawable.shape_dot : R.drawable.shape_dot_unselected);
        }
    }

    public void startPlay() {
        if (!playing && imageViewsList.size() > 1) {
            playing = true;
            handler.postDelayed(slideTask, INTERVAL);
        }
    }

    /**
     * Clears playing as well as removing the pending task, so a later startPlay can start again.
     */
    public void stopPlay() {
        playing = false;
        handler.removeCallbacks(slideTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the posted task, so the handler no longer changes pages of a view that has left
        // the window.
        stopPlay();
        super.onDetachedFromWindow();
    }

    /**
     * The pages are the ImageViews of imageViewsList themselves, not copies; page i is
     * imageViewsList.get(i).
     */
    private class SlidePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageViewsList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = imageViewsList.get(position);
            // The same ImageView is reused each time its page comes back, so destroyItem must have
            // removed it first, because adding a view that still has a parent throws.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page so it can be added again when the pager scrolls back to it.
            container.removeView((View) object);
        }
    }
}
