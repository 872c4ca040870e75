/*
 * Shows the device's images grouped into albums. onActivityCreated starts a loading animation and
 * a worker thread that queries MediaStore for every external image, newest modified first. The
 * worker drops rows whose path Utils_File.isFileExist rejects, groups the rest by bucket name and
 * puts an all-photos album first. It then posts to the UI thread, which hides the loading view and
 * binds an AlbumFolderAdapter over listImageInfo. A row tap sends that album's photo list to the
 * registered OnPageLoadingClickListener and sets the activity title, using the row position as the
 * index into listImageInfo.
 */
package com.velrotra.activity.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import com.velrotra.R;
import com.velrotra.activity.adapter.AlbumFolderAdapter;
import com.velrotra.entity.AlbumInfo;
import com.velrotra.entity.PhotoInfo;
import com.velrotra.util.Utils_File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FG_GalleryPhotoFolder extends Fragment {

    private ListView listView;
    private ImageView loadingImage;
    private LinearLayout loadingLay;
    /**
     * Album rows in display order; a row's ListView position is its index here, with the
     * all-photos entry at 0 once any photo was kept.
     */
    private List<AlbumInfo> listImageInfo = new ArrayList<>();
    /**
     * Every kept photo in query order, newest first; after the scan it is also given to the
     * all-photos album as its list.
     */
    private List<PhotoInfo> allPhotoInfoList = new ArrayList<>();
    private Animation loadingAnim = null;
    private ContentResolver cr;
    private AlbumFolderAdapter listAdapter;
    /**
     * Called on every row tap without a null check, so it has to be set before the user can tap a
     * row.
     */
    private OnPageLoadingClickListener onPageLoadingClickListener;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change or process restart.
     */
    public FG_GalleryPhotoFolder() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment_photofolder,
                container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here, after onCreateView, because getView() only returns the
        // inflated layout from then on.
        listView = (ListView) getView().findViewById(R.id.listView);
        loadingLay = (LinearLayout) getView().findViewById(
                R.id.loadingLay);

        loadingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);
        // A linear interpolator keeps the loading animation at constant speed instead of the
        // default easing.
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnim.setInterpolator(lin);
        loadingImage = (ImageView) getView().findViewById(R.id.photo_loading_imageview);
        loadingImage.startAnimation(loadingAnim);
        cr = getActivity().getContentResolver();
        // Captured now because the worker needs a Context for the all-photos title, and
        // getActivity() returns null once the fragment is detached.
        final Activity activity = getActivity();

        // Cleared so that running this method again rebuilds the album list instead of appending
        // duplicates.
        listImageInfo.clear();
        allPhotoInfoList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null projection returns all columns; sorting by date_modified DESC makes the
                // first image seen for each bucket its most recently modified one.
                Cursor cursor = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        null, null, "date_modified DESC");
                AlbumInfo albumInfo;
                // Maps bucket display name to its AlbumInfo so later images of the same bucket
                // find their album without scanning listImageInfo.
                HashMap<String, AlbumInfo> albumInfoHashMap = new HashMap<String, AlbumInfo>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int imageId = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.Images.Media._ID));
                        String path = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA));
                        String nameAlbum = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        // 获取文件名称
                        String fileName = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        List<PhotoInfo> stringList = new ArrayList<PhotoInfo>();
                        PhotoInfo photoInfo;

                        // In a do-while, continue jumps to the moveToNext() condition, so a
                        // skipped row still advances the cursor.
                        if (!Utils_File.isFileExist(path)) {
                            continue;
                        }

                        int index = 0;
                        photoInfo = new PhotoInfo();
                        // First kept image of a bucket: it becomes the album's cover and first
                        // list entry, and the album is appended, so albums appear in the order of
                        // their newest image.
                        if (!albumInfoHashMap.containsKey(nameAlbum)) {
                            albumInfo = new AlbumInfo();
                            stringList.clear();
                            photoInfo.setImageId(imageId);
                            photoInfo.setPathFile("file://" + path);
                            photoInfo.setPathAbsolute(path);
                            stringList.add(photoInfo);
                            allPhotoInfoList.add(photoInfo);
                            albumInfo.setImageId(imageId);
                            albumInfo.setPathFile("file://" + path);
                            albumInfo.setPathAbsolute(path);
                            albumInfo.setNameAlbum(nameAlbum);
                            albumInfo.setList(stringList);
                            listImageInfo.add(albumInfo);
                            Log.e("path", albumInfo.getPathFile());
                            albumInfoHashMap.put(nameAlbum, albumInfo);
                        } else {
                            // The album is removed and re-put under the same key, and set writes
                            // the same object back at its index; the real change is the add to its
                            // list. Example: rows A (Camera), B (Screenshots), C (Camera) give
                            // Camera [A, C] and Screenshots [B], with allPhotoInfoList [A, B, C].
                            albumInfo = albumInfoHashMap.remove(nameAlbum);
                            if (listImageInfo.contains(albumInfo)) {
                                index = listImageInfo.indexOf(albumInfo);
                            }
                            photoInfo.setImageId(imageId);
                            photoInfo.setPathFile("file://" + path);
                            photoInfo.setPathAbsolute(path);
                            photoInfo.setFileName(fileName);
                            albumInfo.getList().add(photoInfo);
                            allPhotoInfoList.add(photoInfo);
                            listImageInfo.set(index, albumInfo);
                            albumInfoHashMap.put(nameAlbum, albumInfo);
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }

                // The all-photos album is added only if some photo was kept; with none,
                // listImageInfo stays empty and the adapter shows no rows.
                if (allPhotoInfoList != null && !allPhotoInfoList.isEmpty()) {
                    AlbumInfo allPhotoAlbumInfo = new AlbumInfo();
                    PhotoInfo firsrPhtoInfo = allPhotoInfoList.get(0);
                    allPhotoAlbumInfo.setImageId(firsrPhtoInfo.getImageId());
                    allPhotoAlbumInfo.setPathFile(firsrPhtoInfo.getPathFile());
                    allPhotoAlbumInfo
                            .setPathAbsolute(firsrPhtoInfo.getPathAbsolute());
                    allPhotoAlbumInfo
                            .setNameAlbum(activity.getString(R.string.title_all_photo));
                    allPhotoAlbumInfo.setList(allPhotoInfoList);
                    // Inserted at 0, so it is the first row and every bucket album shifts down
                    // one; in the example: All [A, B, C] with cover A, then Camera, then
                    // Screenshots.
                    listImageInfo.add(0, allPhotoAlbumInfo);
                }

                // ListView and adapter changes must happen on the UI thread, so the result is
                // posted back to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingView();
                        // Skips binding when the fragment is no longer attached; the loading view
                        // is hidden either way.
                        if (getActivity() != null) {
                            listAdapter = new AlbumFolderAdapter(getActivity(),
                                    listImageInfo);
                            listView.setAdapter(listAdapter);
                        }
                    }
                });
            }
        }).start();

        // Registered before the data arrives; arg2 is the tapped row position and is used directly
        // as the index into listImageInfo.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                onPageLoadingClickListener
                        .onPageLoadingClickListener(listImageInfo
                                .get(arg2).getList());
                updateTitle(arg2);
            }
        });


    }

    /**
     * Takes a row position, so the all-photos row sets the title_all_photo string as the title.
     */
    private void updateTitle(int index) {
        String chatTitle = listImageInfo.get(index).getNameAlbum();
        getActivity().setTitle(chatTitle);
    }

    /**
     * Cancels the animation, detaches it from the spinner and hides the container with GONE so it
     * takes no layout space.
     */
    private void hideLoadingView() {
        loadingAnim.cancel();
        loadingImage.clearAnimation();
        loadingLay.setVisibility(View.GONE);
    }

    /**
     * Receives the photo list of the album the user tapped.
     */
    public interface OnPageLoadingClickListener {
        void onPageLoadingClickListener(List<PhotoInfo> imgList);
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnPageLoadingClickListener(OnPageLoadingClickListener listener) {
        this.onPageLoadingClickListener = listener;
    }
}
