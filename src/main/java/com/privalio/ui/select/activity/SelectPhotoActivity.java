/*
 * Runs a two-screen photo picker: a folder list fragment, with a photo grid fragment placed over
 * it when a folder is picked. The folder fragment hands the folder's photos to
 * onPageLoadingClickListener, which clears their choose flags and passes them to a new grid
 * fragment along with the limit read from "extra_count". The grid reports each change through
 * onPhotoSelectClickListener, and hasList keeps only the chosen items. backInt records which
 * screen is showing, and going back from the grid empties the selection and returns to the folder
 * list. goBackWithData reads each chosen file's size on a worker thread, then returns the list as
 * the result.
 */
package com.privalio.ui.select.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.widget.gallery.bean.PhotoInfo;
import com.privalio.common.widget.gallery.bean.PhotoSerializable;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.select.fragment.GalleryPhotoFolderFragment;
import com.privalio.ui.select.fragment.GalleryPhotoFragment;

import io.bravitra.starfish.common.util.BitmapUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册选图的Activity。
 * 支持从本地图片选图、单选、多选。
 */
public class SelectPhotoActivity extends ParentActivity implements GalleryPhotoFolderFragment.OnPageLoadingClickListener,
        GalleryPhotoFragment.OnPhotoSelectClickListener {
    /**
     * 公用的FragmentManager。
     */
    private FragmentManager manager;
    /**
     * 相册界面的Fragment。
     */
    private GalleryPhotoFolderFragment galleryPhotoFolderFragment;
    /**
     * backInt是记录Fragment路由的int。0代表相册界面、1代表相册图片界面。
     */
    private int backInt = 0;


    /**
     * Hands out the live list itself, which is cleared and refilled on every selection callback
     * and on every return to the folder screen.
     */
    public List<PhotoInfo> getHasList() {
        return hasList;
    }

    /**
     * Fragment点击传递回来的数据，一张也是list，多张也是list。
     */
    private List<PhotoInfo> hasList;
    /**
     * 选图数目
     */
    private int count;


    @Override
    public void initOnCreateObject(Bundle savedInstanceState) {
        setContentView(R.layout.gallery_activity_selectphoto);
        Intent intent = getIntent();
        // When the caller omits "extra_count" the limit is 0; it is passed on unchanged to the
        // grid fragment as "count".
        count = intent.getIntExtra("extra_count", 0);
        manager = getSupportFragmentManager();
        hasList = new ArrayList<PhotoInfo>();
        // After recreation the fragment manager has already restored its fragments, so the
        // existing folder fragment is found by its "folder" tag instead of adding a second one.
        if (savedInstanceState != null) {
            galleryPhotoFolderFragment = (GalleryPhotoFolderFragment) manager.findFragmentByTag("folder");
        }
        if (galleryPhotoFolderFragment == null) {
            galleryPhotoFolderFragment = new GalleryPhotoFolderFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.body, galleryPhotoFolderFragment, "folder");
            // Putting the folder add on the back stack makes it the first entry, which
            // popBackStack(0, 0) later keeps while removing everything above it.
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            // backInt is rebuilt from the restored back stack: one entry (folder only) gives 0,
            // two entries (folder plus grid) give 1. A restored grid fragment gets this activity
            // as its listener again.
            backInt = Math.max(0, manager.getBackStackEntryCount() - 1);
            if (manager.findFragmentById(R.id.body) instanceof GalleryPhotoFragment) {
                ((GalleryPhotoFragment) manager.findFragmentById(R.id.body)).setOnPhotoSelectClickListener(this);
            }
        }
        // Reached on both paths, so a new or a restored folder fragment reports folder picks to
        // this activity.
        galleryPhotoFolderFragment.setOnPageLoadingClickListener(this);
        initView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 初始化动作栏信息。
     */
    private void initView() {
        showRightTextBtn(false);
        setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * 能够利用backInt记录路由的返回键逻辑。
     * 主要是路由的逻辑：
     * 1.初始为相册界面，返回键则关闭界面；
     * 2.标题和右边button的显示隐藏设置；
     * 3.返回相册界面时清空已选数据。
     */
    private void goBack() {
        // Only 0 and 1 are handled; any other value makes the button do nothing.
        if (backInt == 0) {
            finish();
        } else if (backInt == 1) {
            setTitle(getString(R.string.title_photo));
            showRightTextBtn(false);
            backInt--;
            // Dropping the selection here means the next folder opened starts with nothing chosen.
            hasList.clear();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.show(galleryPhotoFolderFragment).commit();
            // Without the inclusive flag this pops every entry above the first one, removing the
            // grid but keeping the folder fragment.
            manager.popBackStack(0, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    //页面跳转
    @Override
    public void onPageLoadingClickListener(List<PhotoInfo> list) {
        GalleryPhotoFragment galleryPhotoFragment = new GalleryPhotoFragment();
        galleryPhotoFragment.setOnPhotoSelectClickListener(this);
        Bundle bundle = new Bundle();
        PhotoSerializable photoSerializable = new PhotoSerializable();
        // Flags are reset so a folder that is opened again shows no earlier ticks.
        for (PhotoInfo bean2 : list) {
            bean2.setChoose(false);
        }
        photoSerializable.setList(list);
        bundle.putInt("count", count);
        bundle.putSerializable("list", photoSerializable);
        galleryPhotoFragment.setArguments(bundle);
        FragmentTransaction transaction = manager.beginTransaction();
        // The folder fragment is hidden rather than removed, and this hide is committed outside
        // the back stack, which is why both back paths show it again explicitly.
        transaction.hide(galleryPhotoFolderFragment).commit();
        transaction = manager.beginTransaction();
        transaction.add(R.id.body, galleryPhotoFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
        // Moves from 0 to 1, marking the grid as the visible screen.
        backInt++;
    }


    //相册图片点击事件触发的接口回调，回传相册图片的list。
    @Override
    public void onPhotoSelectClickListener(List<PhotoInfo> list) {
        // The list is rebuilt from the full set on each callback: five photos with two chosen
        // leave two entries.
        hasList.clear();
        for (PhotoInfo photoInfoBean : list) {
            if (photoInfoBean.isChoose())
                hasList.add(photoInfoBean);
        }
    }

    /**
     * 返回键的优化函数。
     *
     * @param keyCode 按键Code
     * @param event   按键的特持性
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Repeats goBack for the hardware key, setting the title last; false is returned in every
        // case.
        if (keyCode == KeyEvent.KEYCODE_BACK && backInt == 0) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && backInt == 1) {
            backInt--;
            hasList.clear();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.show(galleryPhotoFolderFragment).commit();
            manager.popBackStack(0, 0);
            setTitle(getString(R.string.title_photo));
            showRightTextBtn(false);
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Image loader data is released once the picker is gone.
        ImageLoaderUtil.clear();
    }

    public void goBackWithData() {
        final Intent data = new Intent();
        // Copying on the UI thread keeps later changes to hasList out of the worker loop; the
        // PhotoInfo objects themselves are still shared.
        final List<PhotoInfo> chosen = new ArrayList<PhotoInfo>(hasList);
        DialogUtil.showLoadingDialog(SelectPhotoActivity.this, R.string.TIP_LOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < chosen.size(); i++) {
                    // File reads stay off the UI thread while the loading dialog is shown.
                    int[] wh = BitmapUtil.getFileBitmapWidthAndHeight(chosen.get(i).getPathAbsolute());
                    chosen.get(i).setWidthAndHeight(wh);
                }
                // The cast holds because chosen is an ArrayList. The caller reads the list back
                // under "photo_data".
                data.putExtra("photo_data", (Serializable) chosen);
                // The dialog, result and finish are UI calls, so they are posted back to the main
                // thread once every size is set.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.dismissLoadingDialog();
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });

            }
        }).start();

    }
}
