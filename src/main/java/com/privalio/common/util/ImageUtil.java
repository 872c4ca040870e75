/*
 * Saves a loaded image into the device gallery and sets a contact's online-status icon. Saving
 * runs in stages: a loading dialog appears, and the image loader fetches the bitmap
 * asynchronously. A pooled job then writes the bitmap to a local file and registers that file with
 * MediaStore, and the job's post-run step hides the dialog and reports the outcome by toast. The
 * status helper shows cached presence when it is fresh and otherwise hands the view to
 * OnlineStateShowUtil for a batched server refresh.
 */
package com.privalio.common.util;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.privalio.R;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.imageloader.StarfishImageLoader;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.pool.UserPool;

/**
 *
 *
 *  [保存图片到相册] saveImageToGallery
 *  [设置联系人列表用户在线状态] displayUserOnline
 *
 *
 */
public class ImageUtil {

    /**
     * A null activity does nothing, not even show the loading dialog.
     */
    public static void saveImageToGallery(final Activity context, String originalPath, final String localPath) {
        if (context != null) {
            // Messages are resolved up front, so the callbacks only need the captured strings to
            // report results.
            final String successText = context.getString(R.string.image_save_success);
            final String failedText = context.getString(R.string.image_save_failed);
            DialogUtil.showLoadingDialog(context, R.string.image_save_saving);
            StarfishImageLoader.getInstance().loadImage(originalPath, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                // Failure and cancellation both close the dialog and show the failure message;
                // onLoadingStarted needs no action.
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.showToast(failedText);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    Job job = new Job() {
                        // Set by run and read by onPostRun; it stays false on an early return or
                        // exception, which produces the failure toast.
                        boolean success = false;

                        @Override
                        protected void run() {
                            try {
                                Logger.v(TAG, "path:" + localPath);
                                // An existing file at localPath is reused without rewriting; when
                                // the file is missing and saveBitmap reports failure, the job
                                // stops here.
                                if (!FileUtil.isFileExist(localPath) && !FileUtil.saveBitmap(loadedImage, localPath)) {
                                    return;
                                }
                                // The MediaStore row points at localPath through the DATA column
                                // and is labelled image/jpeg whatever the bitmap's source format;
                                // title and description hold the current time in milliseconds as
                                // text.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "" + System.currentTimeMillis());
                                values.put(MediaStore.Images.Media.DESCRIPTION, "" + System.currentTimeMillis());
                                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                                values.put(MediaStore.Images.Media.DATA, localPath);

                                if (context != null) {
                                    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    success = true;
                                }
                            } catch (Exception e) {
                                // Any exception during saving or insertion is logged and leaves
                                // success false.
                                Logger.logException(e);
                            }
                        }

                        @Override
                        protected void onPostRun() {
                            DialogUtil.dismissLoadingDialog();
                            if (success) {
                                ToastUtil.showToast(successText);
                            } else {
                                ToastUtil.showToast(failedText);
                            }

                        }
                    };
                    UIThreadPool.submit(job);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    DialogUtil.dismissLoadingDialog();
                    ToastUtil.showToast(failedText);
                }
            });
        }
    }

    /**
     * The tag and the offline icon are set first, so a reused view does not keep the previous
     * user's state; an unknown user stays offline with no server lookup.
     */
    public static void displayUserOnline(long uid, ImageView imageView) {
        User user = UserPool.getInstance().getUserById(uid);
        if (imageView != null) {
            imageView.setTag("" + uid);
            imageView.setImageResource(R.drawable.no_online_icon); // 默认不在线
        }
        if (user != null && imageView != null) {
            // 在线状态过期（15秒），从服务器取
            if (user.getUpdatedAt() >= StarfishSDKApplication.getStartTime() && System.currentTimeMillis() / 1000L - user.getUpdatedAt() <= 15) {
                imageView.setImageResource(user.getOnline() ? R.drawable.online_status_icon : R.drawable.no_online_icon);
            } else {
                // OnlineStateShowUtil replaces the tag set above with its own id-and-type form.
                OnlineStateShowUtil.getInstance().addUser(uid, imageView);
            }
        }
    }
}
