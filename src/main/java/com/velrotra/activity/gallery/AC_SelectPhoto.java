/*
 * Hosts a two-step photo picker: a folder list fragment and, once a folder is chosen, a photo grid
 * fragment for that folder. backInt records which step is showing, so back either finishes the
 * activity or returns to the folder list. The photo fragment reports selections through a listener
 * into hasList. goBackWithData reads image sizes off the main thread and returns the first chosen
 * path, and a result from the cropper is passed on to this activity's caller.
 */
package com.velrotra.activity.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.velrotra.R;
import com.velrotra.activity.BaseActivity;
import com.velrotra.commonData.ConstantsData;
import com.velrotra.entity.PhotoInfo;
import com.velrotra.entity.PhotoSerializable;
import com.velrotra.util.Utils_Bitmap;

import java.util.ArrayList;
import java.util.List;

public class AC_SelectPhoto extends BaseActivity implements FG_GalleryPhotoFolder.OnPageLoadingClickListener, FG_GalleryPhoto.OnPhotoSelectClickListener {

    private AC_SelectPhoto instance;
    private FragmentManager manager;
    private FG_GalleryPhotoFolder fg_galleryPhotoFolder;
    private List<PhotoInfo> hasList;
    /**
     * 0 while the folder list shows, 1 after a folder has been opened.
     */
    private int backInt = 0;
    /**
     * Passed to each photo fragment under the "count" argument.
     */
    private int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity_selectphoto);
        initData();
        initView();
        initChooseFolderView();
    }

    private void initChooseFolderView() {
        manager = getSupportFragmentManager();
        hasList = new ArrayList<>();
        fg_galleryPhotoFolder = new FG_GalleryPhotoFolder();
        fg_galleryPhotoFolder.setOnPageLoadingClickListener(this);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.body, fg_galleryPhotoFolder);
        // popBackStack(0, 0) in goBack pops back to the entry whose id is 0 without popping that
        // entry itself.
        transaction.addToBackStack(null);
        transaction.commit();
    }


    private void initData() {
        instance = this;
    }

    private void initView() {
        setTitle(R.string.title_gallery);
        showToolbarLeftIcon();
        setToolbarLeftIconTag("back");
        setToolbarLeftIconListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the title and back icon on every resume, which sets the gallery title even
        // while the photo grid is showing.
        initView();
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        switch (tag) {
            case "back":
                goBack();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void goBack() {
        if (backInt == 0) {
            finishActivity(instance);
        } else if (backInt == 1) {
            setTitle(getString(R.string.title_gallery));
            backInt--;
            // Clearing hasList drops the selections made in the folder being left.
            hasList.clear();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.show(fg_galleryPhotoFolder).commit();
            manager.popBackStack(0,0);
        }
    }

    @Override
    public void onPageLoadingClickListener(List<PhotoInfo> list) {
        FG_GalleryPhoto galleryPhotoFragment = new FG_GalleryPhoto();
        galleryPhotoFragment.setOnPhotoSelectClickListener(this);
        Bundle args = new Bundle();
        PhotoSerializable photoSerializable = new PhotoSerializable();
        for (PhotoInfo s : list) {
            // Choice flags are reset so the opened folder starts with nothing selected; the same
            // PhotoInfo objects go into the argument, so the listener's list sees the reset too.
            s.setChoose(false);
        }
        photoSerializable.setList(list);
        args.putInt("count",count);
        args.putSerializable("list", photoSerializable);
        galleryPhotoFragment.setArguments(args);
        FragmentTransaction transaction = manager.beginTransaction();
        // The folder list is hidden in its own commit; only the following add is put on the back
        // stack, so back removes the photo grid.
        transaction.hide(fg_galleryPhotoFolder).commit();
        transaction = manager.beginTransaction();
        transaction.add(R.id.body, galleryPhotoFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
        backInt++;
    }

    @Override
    public void onPhotoSelectClickListener(List<PhotoInfo> list) {
        // Rebuilt from scratch on each callback, so hasList always mirrors the choose flags of the
        // latest reported list.
        hasList.clear();
        for (PhotoInfo photoInfoBean : list) {
            if (photoInfoBean.isChoose()) {
                hasList.add(photoInfoBean);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void goBackWithData() {
        final Intent intent = new Intent();
        // Copied on the main thread so the worker loop does not see later changes to hasList.
        final List<PhotoInfo> chosen = new ArrayList<>(hasList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < chosen.size(); i++) {
                  int[] wh=  Utils_Bitmap.getFileBitmapWidthAndHeight(chosen.get(i).getPathAbsolute());
                    chosen.get(i).setWidthAndHeight(wh);
                }
                // Only the first chosen photo's path is returned, under the same "headImagePath"
                // key the cropper uses.
                intent.putExtra("headImagePath", chosen.get(0).getPathAbsolute());
                // setResult and finish are posted back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, intent);
                        AC_SelectPhoto.this.finish();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ConstantsData.REQ_GOTO_CROPPER:
                if (RESULT_OK == resultCode) {
                    // The cropper's data is passed through unchanged; any other result code leaves
                    // the picker open.
                    setResult(RESULT_OK, data);
                    finishActivity(instance);
                }
                break;
        }
    }
}
