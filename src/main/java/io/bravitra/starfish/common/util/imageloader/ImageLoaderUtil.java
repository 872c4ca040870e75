/*
 * Static helpers on the shared StarfishImageLoader that show images and contact avatars in views,
 * with placeholder resources and caching in memory and on disk. The ImageView tag holds the URI
 * being shown, so a repeat request for the same URI on the same view is skipped. The tag is
 * cleared on failure or cancel so a retry goes through. Contacts and users without an avatar show
 * the default image and are handed to AvatarShowLogic. Contacts flagged as updated have their
 * cached entries evicted before they reload.
 */
package io.bravitra.starfish.common.util.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.common.AvatarShowLogic;
import io.bravitra.starfish.logic.model.greendao.Department;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.User;
import io.bravitra.starfish.logic.model.item.Contact;

public class ImageLoaderUtil {

    /**
     * The three default icon ids stay 0 until their setters run, so callers should set them before
     * displayContactAvatar relies on them.
     */
    private static int memberDefaultAvatarIconId;
    private static int departmentDefaultAvatarIconId;
    private static int groupDefaultAvatarIconId;

    /**
     * Captured when the class loads, and shared by every helper here.
     */
    private static ImageLoader imageLoader = StarfishImageLoader.getInstance();

    public static boolean checkImageLoader() {
        return imageLoader.isInited();
    }

    /**
     * 设置用户的默认头像图标的Id
     *
     * @param memberDefaultAvatarIconId
     */
    public static void setMemberDefaultAvatarIconId(int memberDefaultAvatarIconId) {
        ImageLoaderUtil.memberDefaultAvatarIconId = memberDefaultAvatarIconId;
    }

    /**
     * 设置部门群的默认头像图标的Id
     *
     * @param departmentDefaultAvatarIconId
     */
    public static void setDepartmentDefaultAvatarIconId(int departmentDefaultAvatarIconId) {
        ImageLoaderUtil.departmentDefaultAvatarIconId = departmentDefaultAvatarIconId;
    }

    /**
     * 设置讨论群的默认头像图标的Id
     *
     * @param groupDefaultAvatarIconId
     */
    public static void setGroupDefaultAvatarIconId(int groupDefaultAvatarIconId) {
        ImageLoaderUtil.groupDefaultAvatarIconId = groupDefaultAvatarIconId;
    }

    /**
     * Unlike the ImageView overloads, this one has no tag check, so each call goes to the loader.
     */
    public static void disPlay(String uri, ImageAware imageAware, int defaultPic) {

        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. EXACTLY scales the image to
        // the target view size.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultPic) // resource or drawable
                .showImageForEmptyUri(defaultPic) // resource or drawable
                .showImageOnFail(defaultPic) // resource or drawable
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        imageLoader.displayImage(uri, imageAware, options);
    }

    public static void disPlay(String uri, ImageView imageview, int defaultPic) {

        disPlay(uri, imageview, defaultPic, null);
    }

    public static void disPlay(String uri, ImageView imageview, int defaultPic, final ImageLoadingListener imageLoadingListener) {
        // Assumes the tag is a String or null; any other tag type throws ClassCastException.
        String urlTag = (String) imageview.getTag();
        // With tag "u1", a call for "u1" does nothing and a call for "u2" loads. A null tag always
        // loads.
        if (urlTag == null || !urlTag.equals(uri)) // check if image has been loaded or not
        {
            disPlayBase(uri, imageview, defaultPic, imageLoadingListener);
        }
    }

    private static void disPlayBase(String uri, ImageView imageview, int defaultPic, final ImageLoadingListener imageLoadingListener) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultPic) // resource or drawable
                .showImageForEmptyUri(defaultPic) // resource or drawable
                .showImageOnFail(defaultPic) // resource or drawable
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // The tag is set before loading starts, so a second call for the same URI made during the
        // load is skipped.
        imageview.setTag(uri);
        imageLoader.displayImage(uri, imageview, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (imageLoadingListener != null) {
                    imageLoadingListener.onLoadingStarted(imageUri, view);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The tag is cleared only if it still holds this URI, so a newer request on a
                // recycled view keeps its tag.
                clearTagIfMatches(imageUri, view);
                if (imageLoadingListener != null) {
                    imageLoadingListener.onLoadingFailed(imageUri, view, failReason);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // On success the tag is kept, so later calls for the same URI do not reload.
                if (imageLoadingListener != null) {
                    imageLoadingListener.onLoadingComplete(imageUri, view, loadedImage);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                clearTagIfMatches(imageUri, view);
                if (imageLoadingListener != null) {
                    imageLoadingListener.onLoadingCancelled(imageUri, view);
                }
            }
        });
    }

    private static void clearTagIfMatches(String imageUri, View view) {
        if (view != null && imageUri != null && imageUri.equals(view.getTag())) {
            view.setTag(null);
        }
    }

    public static void clear() {
        imageLoader.clearMemoryCache();
    }

    public static void stop() {
        imageLoader.stop();
    }

    /**
     * Decodes a bitmap at the given size for the listener alone, with no view and no placeholders.
     */
    public static void loadBitmap(String url, int with, int height, ImageLoadingListener imageLoadingListener) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        imageLoader.loadImage(url, new ImageSize(with, height), options, imageLoadingListener);
    }

    /**
     * 显示联系人的头像(显示规则：如果头像不存在在下载头像文件，存在则直接显示)
     *
     * @param contact
     * @param imageView
     * @param defaultPic
     */
    public static void displayContactAvatar(Contact contact, ImageView imageView, int defaultPic) {
        if (null == imageView || null == contact)
            return;

        //对于群组和部门的默认头像图标单独处理(因为群组和部门在加载图片的时候，如果传进的是member的默认头像图标，
        //那么他们的默认头像图标使用自己的默认头像图标)
        if (null != contact) {
            // The group or department default replaces the given one only when the caller passed
            // the member default. Any other resource is used as given.
            if (contact instanceof DiscussionGroup && defaultPic == memberDefaultAvatarIconId) {
                defaultPic = groupDefaultAvatarIconId;
            }

            if (contact instanceof Department && defaultPic == memberDefaultAvatarIconId) {
                defaultPic = departmentDefaultAvatarIconId;
            }
        }

        if (CommonUtil.isValid(contact.getAvatarPath())) {
            displayContactAvatarInner(contact, imageView, defaultPic);
        } else {// 服务器没返回头像，先显示默认头像，再去拉取
            // Clearing the tag ensures a later disPlay with the real URL is not skipped as already
            // shown.
            imageView.setTag(null);
            imageView.setImageResource(defaultPic);
            AvatarShowLogic.getInstance().addContact(contact, imageView, defaultPic);
        }
    }

    /**
     * 显示用户的头像(显示规则：如果头像不存在在下载头像文件，存在则直接显示)
     *
     * @param user
     * @param imageView
     * @param defaultPic
     */
    public static void displayContactAvatar(User user, ImageView imageView, int defaultPic) {
        if (null == imageView || null == user)
            return;

        // The presence check is on the avatar URL, but the image shown is the small avatar path.
        if (CommonUtil.isValid(user.getAvatarUrl())) {
            disPlay(user.getAvatarPathSmall(), imageView, defaultPic);
        } else {// 服务器没返回头像，先显示默认头像，再去拉取
            imageView.setTag(null);
            imageView.setImageResource(defaultPic);
            AvatarShowLogic.getInstance().addUser(user, imageView, defaultPic);
        }
    }

    private static void displayContactAvatarInner(final Contact contact, final ImageView imageView, int defaultPic) {
        if (CommonUtil.isValid(contact.getAvatarPath())) {
            // Evicting the small avatar from both caches forces a fresh download. The flag is
            // reset only on completion, so a failed load evicts and retries next time.
            if (contact.isAvatarUpdate()) {
                MemoryCacheUtils.removeFromCache(contact.getAvatarPathSmall(), StarfishImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(contact.getAvatarPathSmall(), StarfishImageLoader.getInstance().getDiskCache());
                // This calls disPlayBase directly and skips the tag check, so the reload happens
                // even when the view already shows this URI.
                disPlayBase(contact.getAvatarPathSmall(), imageView, defaultPic, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        contact.setAvatarUpdate(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                disPlay(contact.getAvatarPathSmall(), imageView, defaultPic);
            }
        }
    }
}
