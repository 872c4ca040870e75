/*
 * Scans the device's image library on a worker thread and groups the images into albums for a
 * list, then lets the user open one album. Rows come from MediaStore newest-modified first, and
 * files missing on disk are skipped. Each remaining image is added both to its folder's AlbumInfo
 * (keyed by bucket display name) and to allPhotoInfoList. An "all photos" album built from that
 * list is put in front. The results go back to the UI thread, which stops the loading animation
 * and binds AlbumFolderAdapter over listImageInfo. A row tap passes that album's photo list to the
 * listener and retitles the activity.
 */
package com.privalio.ui.select.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.privalio.R;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.widget.gallery.bean.AlbumInfo;
import com.privalio.common.widget.gallery.bean.PhotoInfo;
import com.privalio.ui.base.fragment.FragmentBase;
import com.privalio.ui.select.adapter.AlbumFolderAdapter;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ClassName:GalleryPhotoFolderFragment
 * <p>
 * Function:图片文件夹显示界面
 */

public class GalleryPhotoFolderFragment extends FragmentBase {

    private ListView listView;
    private LinearLayout loadingLay; // 进度条
    private AlbumFolderAdapter listAdapter;
    private OnPageLoadingClickListener onPageLoadingClickListener;
    /**
     * Album entries in the order each bucket was first met; after a scan that found any photo,
     * index 0 is the "all photos" album. Row positions in the list view index this list directly.
     */
    private List<AlbumInfo> listImageInfo = new ArrayList<AlbumInfo>();
    /**
     * Every existing photo across all albums, newest first; this same list object becomes the "all
     * photos" album's list.
     */
    private List<PhotoInfo> allPhotoInfoList = new ArrayList<PhotoInfo>();
    private ContentResolver cr;

    private Animation loadingAnim = null;
    private ImageView loadingImage;

    /**
     * Must be set before the user taps a row, because the click handler calls it without a null
     * check.
     */
    public void setOnPageLoadingClickListener(OnPageLoadingClickListener onPageLoadingClickListener) {
        this.onPageLoadingClickListener = onPageLoadingClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_fragment_photofolder, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (ListView) getView().findViewById(R.id.listView);
        loadingLay = (LinearLayout) getView().findViewById(R.id.loadingLay);

        loadingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnim.setInterpolator(lin);
        loadingImage = (ImageView) getView().findViewById(R.id.photo_loading_imageview);
        loadingImage.startAnimation(loadingAnim);

        cr = getActivity().getContentResolver();
        // Clearing keeps a second run of onActivityCreated from appending a duplicate set of
        // albums to the kept lists.
        listImageInfo.clear();
        allPhotoInfoList.clear();

        // The query and grouping run off the main thread; only the adapter binding is posted back
        // to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sorting by DATE_MODIFIED descending means the first row seen for a bucket is its
                // newest image, which becomes that album's cover.
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                // Keyed by bucket display name, so two folders with the same display name are
                // merged into one album.
                HashMap<String, AlbumInfo> albumInfoHashMap = new HashMap();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int ids = 0;
                        // 获取图片在库中的id
                        int pathIndex = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));// 获取图片路径
                        String albums = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));// 获取文件夹名称
                        String filenames = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)); //文件名
                        List<PhotoInfo> list = new ArrayList<PhotoInfo>();
                        // Rows whose file is gone are dropped, so album counts only include files
                        // present on disk.
                        if (FileUtil.isFileExist(path)) {
                            PhotoInfo photoInfo = new PhotoInfo();
                            // The mapped AlbumInfo is the same object held in listImageInfo, so
                            // indexOf finds its row and set writes it back in place; the remove
                            // and put leave the map entry unchanged.
                            if (albumInfoHashMap.containsKey(albums)) {
                                AlbumInfo albumInfo = albumInfoHashMap.remove(albums);
                                //判断当前元素是否存在于列表中
                                if (listImageInfo.contains(albumInfo)) {
                                    ids = listImageInfo.indexOf(albumInfo);
                                }
                                photoInfo.setImageId(pathIndex);
                                photoInfo.setPathFile("file://" + path);// 获取图片路径
                                photoInfo.setPathAbsolute(path);// 获取图片路径
                                photoInfo.setFileName(filenames);
                                albumInfo.getList().add(photoInfo);
                                allPhotoInfoList.add(photoInfo);
                                listImageInfo.set(ids, albumInfo);
                                albumInfoHashMap.put(albums, albumInfo);
                            } else {
                                // First image seen for this bucket: it starts a new album and
                                // supplies its cover id and paths.
                                AlbumInfo albumInfo = new AlbumInfo();
                                list.clear();
                                photoInfo.setImageId(pathIndex);
                                photoInfo.setPathFile("file://" + path);// 获取图片路径
                                photoInfo.setPathAbsolute(path);// 获取图片路径
                                list.add(photoInfo);
                                allPhotoInfoList.add(photoInfo);

                                albumInfo.setImageId(pathIndex);
                                albumInfo.setPathFile("file://" + path);// 获取图片路径
                                albumInfo.setPathAbsolute(path);// 获取图片路径
                                albumInfo.setNameAlbum(albums);
                                albumInfo.setList(list);
                                listImageInfo.add(albumInfo);
                                Logger.d("path", albumInfo.getPathFile());
                                albumInfoHashMap.put(albums, albumInfo);
                            }
                        }


                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // 在列表最前面加入"全部图片"相册
                if (allPhotoInfoList != null && !allPhotoInfoList.isEmpty()) {
                    AlbumInfo photoInfo = new AlbumInfo();
                    PhotoInfo firstPhotoInfo = allPhotoInfoList.get(0);
                    photoInfo.setImageId(firstPhotoInfo.getImageId());
                    photoInfo.setPathFile(firstPhotoInfo.getPathFile());
                    photoInfo.setPathAbsolute(firstPhotoInfo.getPathAbsolute());
                    photoInfo.setNameAlbum(StarfishSDKApplication.getContext().getString(R.string.title_all_photo));
                    photoInfo.setList(allPhotoInfoList);
                    listImageInfo.add(0, photoInfo);
                }

                // hideLoadingView runs even if the fragment has lost its activity, but the adapter
                // is only built when getActivity() is non-null.
                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingView();
                        Activity activity = getActivity();
                        if (activity != null) {
                            listAdapter = new AlbumFolderAdapter(activity, listImageInfo);
                            listView.setAdapter(listAdapter);
                        }
                    }
                });
            }
        }).start();


        // Position i indexes listImageInfo directly, because the adapter was built over that same
        // list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onPageLoadingClickListener.onPageLoadingClickListener(listImageInfo.get(i).getList());
                updateTitle(i);
            }
        });

    }

    /**
     * Fits the album name into the screen width minus 220dp, cutting it with an ellipsis at the
     * end, then appends the photo count outside that limit. Example: a 1080px screen at density 3
     * leaves 1080 − 660 = 420px for the name, then "(5)" is added.
     */
    private void updateTitle(int index) {
        Activity activity = getActivity();
        if (activity != null) {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(getResources().getDimension(R.dimen.title_font_size));
            int width = DisplayUtil.getScreenWidth(activity) - DisplayUtil.dip2px(activity, 220);
            String chatTitle = listImageInfo.get(index).getNameAlbum();
            chatTitle = TextUtils.ellipsize(chatTitle, textPaint, width, TextUtils.TruncateAt.END).toString();
            chatTitle += "(" + listImageInfo.get(index).getList().size() + ")";
            activity.setTitle(chatTitle);
        }

    }

    /**
     * Stops the spinner animation and removes the loading layout; it uses the views found in
     * onActivityCreated, so it must not run before that.
     */
    private void hideLoadingView() {
        loadingAnim.cancel();
        loadingImage.clearAnimation();
        loadingLay.setVisibility(View.GONE);
    }

    /**
     * Receives the tapped album's own photo list object, not a copy.
     */
    public interface OnPageLoadingClickListener {
        void onPageLoadingClickListener(List<PhotoInfo> photoList);
    }

}
