/*
 * Full-screen image viewer that animates the image in from the screen rectangle the caller passes
 * as extras, then loads it from a URL through the image loader. A tap on the image and the back
 * key both run transformImageOut, which finishes the activity only when the out-animation reports
 * completion. A failed or cancelled load closes the activity at once without that animation.
 */
package com.privalio.ui.organization.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.privalio.R;
import com.privalio.common.widget.roamer.SmoothImageView;

import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Description : 图片展示activity
 */

public class SpaceImageDetailActivity extends Activity{
    /**
     * Set in onCreate and used later by transformImageOut.
     */
    SmoothImageView imageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_smooth_image_layout);
        super.onCreate(savedInstanceState);

        String imageUrl = getIntent().getStringExtra("extra_image_url");
        // Position and size default to 0 when the caller omits them.
        int locationX = getIntent().getIntExtra("extra_location_x", 0);
        int locationY = getIntent().getIntExtra("extra_location_y", 0);
        int width = getIntent().getIntExtra("extra_width", 0);
        int height = getIntent().getIntExtra("extra_height", 0);

        imageView = (SmoothImageView) findViewById(R.id.imageView);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading);
        // The caller's rectangle is the start point for transformIn and the end point for
        // transformOut.
        imageView.setOriginalInfo(width, height, locationX, locationY);
        imageView.transformIn();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                transformImageOut();
            }
        });

        ImageLoaderUtil.disPlay(imageUrl, imageView, R.drawable.drawable_null, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.INVISIBLE);
                finish();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                progressBar.setVisibility(View.INVISIBLE);
                finish();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // super is not called; the activity closes only when the out-animation finishes.
        transformImageOut();
    }

    private void transformImageOut() {
        imageView.setOnTransformListener(new SmoothImageView.TransformListener() {

            @Override
            public void onTransformComplete(int mode) {
                // Completion of the in-animation reports a different mode, so only the
                // out-animation closes the screen.
                if (mode == SmoothImageView.STATE_TRANSFORM_OUT) {
                    finish();
                }
            }
        });
        imageView.transformOut();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Limited to finishing so that pauses for other reasons keep the default transitions.
        if (isFinishing()) {
            //关闭窗体动画显示
            this.overridePendingTransition(0, 0);
        }
    }
}
