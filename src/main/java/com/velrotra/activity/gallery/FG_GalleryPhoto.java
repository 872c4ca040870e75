/*
 * Shows an album's photos in a three-column grid and lets the user tick them, up to the limit
 * given in the "count" argument. Each tap changes two things: the PhotoInfo's own choose flag and
 * the running hasSelect counter. It then refreshes the grid, passes the whole list to the listener
 * and redraws the host's title-bar button. That button shows only while something is chosen, and
 * it calls goBackWithData. All title-bar work happens only when the host is AC_SelectPhoto; in any
 * other host the title bar is left alone.
 */
package com.velrotra.activity.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrotra.R;
import com.velrotra.commonData.CommonAdapter;
import com.velrotra.commonData.ViewHolder;
import com.velrotra.entity.PhotoInfo;
import com.velrotra.entity.PhotoSerializable;
import com.velrotra.entity.RotateImageViewAware;
import com.velrotra.util.ImageLoadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册中的照片网格：点选照片（最多 count 张，count 为 0 时只选一张），每次变化把整个列表交给监听者；
 * 标题栏右边的“完成”按钮把选中的照片交回 AC_SelectPhoto。
 * （com.privalio 的 GalleryPhotoFragment 只能放在聊天模块的 ParentActivity/SelectPhotoActivity 中，
 * 照片类也不同，所以这里单独实现。）
 */
public class FG_GalleryPhoto extends Fragment {

    private List<PhotoInfo> list;
    private PhotoGridAdapter photoAdapter;
    private OnPhotoSelectClickListener onPhotoSelectClickListener;
    /**
     * Upper bound on chosen photos; 1 means single choice, where a new tap replaces the old tick.
     */
    private int maxNum = 1;
    /**
     * Running count of chosen photos, changed only by taps in this grid; it starts at zero
     * whatever choose flags the passed photos already carry.
     */
    private int hasSelect = 0;

    public void setOnPhotoSelectClickListener(OnPhotoSelectClickListener onPhotoSelectClickListener) {
        this.onPhotoSelectClickListener = onPhotoSelectClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_fragment_photoselect, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GridView gridView = (GridView) getView().findViewById(R.id.gridview);
        gridView.setNumColumns(3);

        PhotoSerializable photoSerializable = (PhotoSerializable) getArguments().getSerializable("list");
        // A count of 0 or below becomes 1, e.g. count 9 allows nine photos, while 0 or -1 allows
        // one.
        int count = getArguments().getInt("count", 0);
        maxNum = count > 0 ? count : 1;
        list = new ArrayList<PhotoInfo>();
        // Only references are copied: the adapter and listener share this new list, but the
        // PhotoInfo objects are the same ones the serializable holds.
        list.addAll(photoSerializable.getList());

        photoAdapter = new PhotoGridAdapter(getActivity(), list);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PhotoInfo photoInfo = list.get(i);
                // Tapping a chosen photo always unticks it. Otherwise single choice moves the
                // tick, and multi choice adds one while below maxNum. E.g. with maxNum 3 and three
                // chosen, a fourth tap only shows the limit toast.
                if (photoInfo.isChoose()) {
                    photoInfo.setChoose(false);
                    hasSelect--;
                } else if (maxNum == 1) {
                    // 只能选一张时，点另一张就换成它
                    for (PhotoInfo p : list) {
                        p.setChoose(false);
                    }
                    photoInfo.setChoose(true);
                    hasSelect = 1;
                } else if (hasSelect < maxNum) {
                    photoInfo.setChoose(true);
                    hasSelect++;
                } else {
                    Toast.makeText(getActivity(), getString(R.string.gallery_max_photos, maxNum), Toast.LENGTH_SHORT).show();
                }
                // Grid, listener and title bar are refreshed even when the limit toast blocked the
                // tap, so the listener can receive an unchanged list.
                photoAdapter.notifyDataSetChanged();
                if (onPhotoSelectClickListener != null) {
                    onPhotoSelectClickListener.onPhotoSelectClickListener(list);
                }
                updateTitleBar();
            }
        });
        updateTitleBar();
    }

    /**
     * Rewrites the right-hand text with hasSelect and maxNum filled in, e.g. 2 of 9. It replaces
     * the click listener on every call, and that listener checks hasSelect again when clicked.
     */
    private void updateTitleBar() {
        if (!(getActivity() instanceof AC_SelectPhoto)) {
            return;
        }
        final AC_SelectPhoto activity = (AC_SelectPhoto) getActivity();
        activity.showToolbarRightTextView(hasSelect > 0);
        activity.setToolbarRightTextString(getString(R.string.gallery_done, hasSelect, maxNum));
        activity.setToolbarRightTextViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSelect > 0) {
                    activity.goBackWithData();
                }
            }
        });
    }

    public interface OnPhotoSelectClickListener {
        void onPhotoSelectClickListener(List<PhotoInfo> photoList);
    }

    /**
     * Each cell loads its photo from the absolute path through a RotateImageViewAware, with the
     * logo drawable as fallback. The checkbox is set from the photo's choose flag on every bind.
     */
    private static class PhotoGridAdapter extends CommonAdapter<PhotoInfo> {
        private final ImageLoadUtil imageLoadUtil;

        PhotoGridAdapter(android.content.Context context, List<PhotoInfo> datas) {
            super(context, datas);
            imageLoadUtil = new ImageLoadUtil(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, R.layout.gallery_item_photo, position);
            ImageView image = viewHolder.getView(R.id.gallery_photo_image);
            CheckBox check = viewHolder.getView(R.id.gallery_photo_choose);
            PhotoInfo photoInfo = mDatas.get(position);
            imageLoadUtil.displayImage(photoInfo.getPathAbsolute(),
                    new RotateImageViewAware(image, photoInfo.getPathAbsolute()), R.drawable.logo);
            check.setChecked(photoInfo.isChoose());
            return viewHolder.getConvertView();
        }
    }
}
