/*
 * Lets the user crop an image file whose path arrives in the intent, saves the crop as a new file
 * and returns that file's path to the caller. onCreate reads the extras and loads the bitmap into
 * a CropImageView. Tapping confirm shows a progress dialog and starts a worker thread that saves
 * the crop, then posts a message to the handler, which dismisses the dialog and finishes the
 * activity on the main thread. The back icon and back key finish with RESULT_OK but no path.
 */
package com.velrotra.activity.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.velrotra.R;
import com.velrotra.activity.BaseActivity;
import com.velrotra.commonData.ConstantsData;
import com.velrotra.util.Utils_Dialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AC_Cropper extends BaseActivity {
    private final String TAG = AC_Cropper.class.getSimpleName();

    /**
     * Set to this in initData and used by initView to fetch strings.
     */
    private AC_Cropper instance;

    private String filePath;
    private boolean isFixedAspectRatio;
    private boolean isNeedGuidelines;

    private CropImageView cropImageView;
    private TextView tv_confirm;

    /**
     * Message code shared by the worker runnable and the handler.
     */
    private final int MSG_GO_BACK_WITH_DATA = 1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending result message so the handler cannot call goBack after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

        /**
         * Runs on a worker thread so cropping and writing the bitmap stay off the UI thread; the
         * path, which may be empty after a failure, travels in the Bundle under "headImagePath".
         */
        private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Bundle bundle = new Bundle();
            bundle.putString("headImagePath", getCroppedFilePath());

            Message msg = new Message();
            msg.what = MSG_GO_BACK_WITH_DATA;
            msg.setData(bundle);

            handler.sendMessage(msg);
        }
    };

    /**
     * A Handler built with the no-argument constructor attaches to the looper of the thread that
     * creates it, which is the main thread while the activity is being built, so handleMessage
     * runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GO_BACK_WITH_DATA:
                    Utils_Dialog.dismissProgressDialog();
                    goBack(msg.getData().getString("headImagePath"));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_cropper);
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toolbar confirm button is set up again on every resume; onClick acts on it only
        // while its tag is "confirm".
        tv_confirm = (TextView) findViewById(R.id.right_textview);
        tv_confirm.setVisibility(View.VISIBLE);
        tv_confirm.setText(getString(R.string.confirm));
        tv_confirm.setTextColor(Color.parseColor("#1d90ff"));
        tv_confirm.setOnClickListener(this);
        tv_confirm.setTag("confirm");
        tv_confirm.setTextSize(16);

        showToolbarLeftIcon();
        setToolbarLeftIconListener(this);
        setToolbarLeftIconTag("back");
    }

    @Override
    public void onClick(View v) {
        // An action runs only when both the view id and its tag match, so a view with a matching
        // id but a different tag is ignored.
        String tag = (String)v.getTag();
        switch (v.getId()) {
            case R.id.back:
                if ("back".equals(tag)) {
                    goBack(null);
                }
                break;
            case R.id.right_textview:
                if ("confirm".equals(tag)) {
                    Utils_Dialog.showProgressDialog(this, getString(R.string.tv_cropping));
                    new Thread(runnable).start();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes without a path and consumes the event; other keys get the default
        // handling.
        boolean b = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack(null);
                b = true;
                break;
            default:
                b = super.onKeyDown(keyCode, event);
                break;
        }
        return b;
    }

    private void initData() {
        instance = this;

        Intent intent = this.getIntent();
        // originalPath must name a readable image file; both flags default to false when absent.
        filePath = intent.getStringExtra("originalPath");
        isFixedAspectRatio = intent.getBooleanExtra("isFixedAspectRatio", false);
        isNeedGuidelines = intent.getBooleanExtra("isNeedShowGrid", false);
    }

    private void initView() {
        toolbarTitle.setText(instance.getString(R.string.title_crop));
        cropImageView = (CropImageView)findViewById(R.id.CropImageView);
        cropImageView.setFixedAspectRatio(isFixedAspectRatio);
        // The guideline mode is passed as an int: 1 when the grid was requested, 0 otherwise.
        cropImageView.setGuidelines(isNeedGuidelines ? 1 : 0);
        cropImageView.setImageBitmap(getLocalBitmap());
    }

    /**
     * Decodes the whole file at full size and returns null if the file can't be opened or decoded;
     * the stream is closed in finally either way.
     */
    private Bitmap getLocalBitmap() {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Writes the current crop as PNG data to a file named from the current millisecond time plus
     * ".jpg" in the default image folder, creating the folder first if needed, and returns that
     * path. On a caught failure the path is reset to "" and a toast is shown, the too-small
     * message for IllegalArgumentException and the generic one otherwise; any other exception
     * leaves the path that was already assigned.
     */
    private String getCroppedFilePath() {
        String filePath = "";
        try {
            Bitmap bitmap = cropImageView.getCroppedImage();
            File dirFile = new File(ConstantsData.DEFAULT_IMAGE_FOLDER);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            Log.e("文件名称：",this.filePath.substring(this.filePath.lastIndexOf("/")+1,this.filePath.length()));
            File file = new File(dirFile, System.currentTimeMillis()+".jpg");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            filePath = file.getPath();
            FileOutputStream fos = new FileOutputStream(filePath);
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                fos.flush();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            filePath = "";
            showToast(R.string.toast_choose_head_picture_failed);
        } catch (IOException e) {
            e.printStackTrace();
            filePath = "";
            showToast(R.string.toast_choose_head_picture_failed);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            filePath = "";
            showToast(R.string.toast_cropping_picture_too_small);
        } catch (NullPointerException e) {
            e.printStackTrace();
            filePath = "";
            showToast(R.string.toast_choose_head_picture_failed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    private void goBack(String filePath) {
        Log.d(TAG, "--> goBack() filePath = " + filePath);
        // For a null or empty path the caller gets RESULT_OK with null data; otherwise the path is
        // sent under "headImagePath".
        if (TextUtils.isEmpty(filePath)) {
            setResult(RESULT_OK);
        } else {
            Intent intent = new Intent();
            intent.putExtra("headImagePath", filePath);
            setResult(RESULT_OK, intent);
        }
        finishActivity(this);
    }

    /**
     * Downscales srcPath into desPath: a bounds-only first decode reads the size without loading
     * pixels, then a scale factor compares the longer side with 720 for landscape or 1280 for
     * portrait. A square image keeps factor 1.
     */
    private void compressPicture(String srcPath, String desPath) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(srcPath, op);
        op.inJustDecodeBounds = false;
        float w = op.outWidth;
        float h = op.outHeight;
        float hh = 1280f;
        float ww = 720f;
        float be = 1;
        if (w > h && w > ww) { //如果宽度大的话根据宽度固定大小缩放
            be = w / ww;
        } else if (w < h && h > hh) { //如果高度高的话根据高度固定大小缩放
            be = h / hh;
        }
        if (be <= 0) be = 1;
        op.inSampleSize = (int) be;
        Log.e(TAG, "压缩比例：" + op.inSampleSize);
        bmp = BitmapFactory.decodeFile(srcPath, op);
        // Example: 2160x1440 gives factor 3 and a 720x480 target; 1000x3000 gives factor 2.34375,
        // sample size 2 and a 426x1280 target, after which createScaledBitmap produces the exact
        // size.
        int desWidth = (int) (w / be);
        int desHeight = (int) (h / be);
        bmp = Bitmap.createScaledBitmap(bmp, desWidth, desHeight, true);
        try {
            FileOutputStream fos = new FileOutputStream(desPath);
            if (bmp != null)
                bmp.compress(Bitmap.CompressFormat.PNG, 10, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
