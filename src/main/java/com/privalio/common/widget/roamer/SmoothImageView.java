/*
 * Both transitions scale about the top-left corner and translate, so the full-size view covers the
 * thumbnail's rectangle on screen. transformIn first snaps the view onto that rectangle, then
 * animates scale and translation back to identity; transformOut animates the reverse from where
 * the view is. setOriginalInfo must run before either for a grow or shrink rather than a fade.
 */
package com.privalio.common.widget.roamer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * Zoomable image (PhotoView) that grows out of the thumbnail it was opened from and shrinks back
 * into it. setOriginalInfo gives the thumbnail's size and screen position; transformIn plays the
 * growth (then reports mode 1), transformOut the shrink (then reports mode 2). Without a
 * thumbnail size the view just fades.
 */
public class SmoothImageView extends PhotoView {
    public static final int STATE_TRANSFORM_IN = 1;
    public static final int STATE_TRANSFORM_OUT = 2;
    /**
     * Milliseconds of each grow, shrink and fade.
     */
    private static final long DURATION = 300;

    /**
     * Thumbnail size in pixels and its left and top on screen; a size of 0 means no thumbnail.
     */
    private int originalWidth;
    private int originalHeight;
    private int originalLocationX;
    private int originalLocationY;
    private TransformListener transformListener;

    public SmoothImageView(Context context) {
        super(context);
    }

    public SmoothImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOriginalInfo(int width, int height, int locationX, int locationY) {
        originalWidth = width;
        originalHeight = height;
        originalLocationX = locationX;
        originalLocationY = locationY;
    }

    public void setOnTransformListener(TransformListener listener) {
        transformListener = listener;
    }

    public void transformIn() {
        // Deferred through the view's message queue so width, height and screen position can be
        // read once the view has been measured; at zero size applyOriginalFrame returns false and
        // the fade is used.
        post(new Runnable() {
            @Override
            public void run() {
                if (applyOriginalFrame()) {
                    animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                            .setDuration(DURATION).setListener(endListener(STATE_TRANSFORM_IN));
                } else {
                    setAlpha(0f);
                    animate().alpha(1f).setDuration(DURATION).setListener(endListener(STATE_TRANSFORM_IN));
                }
            }
        });
    }

    public void transformOut() {
        // Same size checks as applyOriginalFrame, but here the thumbnail frame is only the
        // animation's target.
        if (originalWidth > 0 && originalHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            int[] screen = new int[2];
            getLocationOnScreen(screen);
            setPivotX(0f);
            setPivotY(0f);
            // getLocationOnScreen includes the current translation, so adding it back gives the
            // translation that puts the top-left on the thumbnail, e.g. laid out at x 0 with the
            // thumbnail at x 120 gives 120.
            animate().scaleX(originalWidth / (float) getWidth())
                    .scaleY(originalHeight / (float) getHeight())
                    .translationX(originalLocationX - screen[0] + getTranslationX())
                    .translationY(originalLocationY - screen[1] + getTranslationY())
                    .setDuration(DURATION).setListener(endListener(STATE_TRANSFORM_OUT));
        } else {
            // Without sizes the shrink is a fade-out; the listener still hears mode 2 at its end.
            animate().alpha(0f).setDuration(DURATION).setListener(endListener(STATE_TRANSFORM_OUT));
        }
    }

    /**
     * Puts the view over the thumbnail; false when there is no thumbnail size or no layout yet.
     */
    private boolean applyOriginalFrame() {
        if (originalWidth <= 0 || originalHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        int[] screen = new int[2];
        getLocationOnScreen(screen);
        // Pivot at the top-left keeps that corner fixed while scaling, so the translation alone
        // places it.
        setPivotX(0f);
        setPivotY(0f);
        // E.g. a 200 by 150 thumbnail on a 1080 by 1920 view gives scales of about 0.185 and
        // 0.078.
        setScaleX(originalWidth / (float) getWidth());
        setScaleY(originalHeight / (float) getHeight());
        // Moves the view from where it sits on screen to the thumbnail's left and top.
        setTranslationX(originalLocationX - screen[0]);
        setTranslationY(originalLocationY - screen[1]);
        return true;
    }

    /**
     * A new listener per animation, since setListener on the view's animator replaces the one set
     * by the previous transition.
     */
    private Animator.AnimatorListener endListener(final int mode) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Read when the animation ends, so a listener set after the transition started is
                // still called.
                if (transformListener != null) {
                    transformListener.onTransformComplete(mode);
                }
            }
        };
    }

    public interface TransformListener {
        /**
         * @param mode 1 after transformIn, 2 after transformOut
         */
        void onTransformComplete(int mode);
    }
}
