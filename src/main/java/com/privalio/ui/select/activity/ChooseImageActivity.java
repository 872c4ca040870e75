/*
 * Shows one image in a zoomable PhotoView and, when OK is pressed, returns the loaded bitmap's
 * width and height. The path comes from the "extra_file_image_path" extra. initOnCreateObject runs
 * initView before initPalyData and initListener, since both need the views it looks up.
 */
package com.privalio.ui.select.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.privalio.R;
import com.privalio.ui.base.activity.ParentActivity;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.config.FileSystem;

import uk.co.senab.photoview.PhotoView;

public class ChooseImageActivity extends ParentActivity implements View.OnClickListener {

    /** 日志标识 */
    private static final String TAG = ChooseImageActivity.class.getSimpleName();

    /**
     * The empty default makes initPalyData return at once when no path is resolved.
     */
    private String imagePath = "";
    private ProgressBar progressBar;
    private PhotoView imageView;
    private Button btnOk;
    /**
     * Holds width then height; it stays {0, 0} if OK is pressed before loading completes.
     */
    private int[] wh = new int[2];

    @Override
    public void initOnCreateObject(Bundle args) {
        setContentView(R.layout.show_image_layout);
        initData();
        initView();
        initPalyData();
        initListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initData() {
        imagePath = getIntent().getStringExtra("extra_file_image_path");
    }

    private void initView() {
        progressBar = (ProgressBar) this.findViewById(R.id.loading);
        imageView = (PhotoView) this.findViewById(R.id.show_imageView);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnOk = (Button) this.findViewById(R.id.btn_show_image_ok);
    }

    private void initPalyData() {
        // With no path nothing is requested, and the progress bar is never hidden.
        if (imagePath == null || imagePath.equals("")) {
            return;
        }

        String uri;
        if (imagePath.contains("com.loopj.android.http")) {
            btnOk.setVisibility(View.GONE);
            uri = imagePath;
        } else {
            uri = "file://" + FileSystem.getImagePath() + imagePath;
        }

        // 显示原图
        ImageLoaderUtil.disPlay(uri, imageView, R.drawable.drawable_null, new ImageLoadingListener() {
            @Override

            public void onLoadingStarted(String string, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Each end state (failure, completion, cancel) hides the progress bar.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The full bitmap's size is kept so that OK can report it.
                wh[0] = bitmap.getWidth();
                wh[1] = bitmap.getHeight();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    private void initListener() {
        btnOk.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoaderUtil.clear();
    }

    @Override
    public void onClick(View v) {
        // Only the OK button registers this listener; any other id is just logged.
        int id = v.getId();
        if (id == R.id.btn_show_image_ok) {
            Intent data = new Intent();
            // The int array goes back under the "wh" key as width, height.
            data.putExtra("wh", wh);
            setResult(RESULT_OK, data);
            finish();
        } else {
            Logger.w(TAG, "invalid value of switch/case: " + v.getId());
        }
    }
}
