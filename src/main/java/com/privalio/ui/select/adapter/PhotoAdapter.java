package com.privalio.ui.select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.privalio.R;
import com.privalio.common.widget.gallery.bean.PhotoInfo;
import com.privalio.ui.customize.ViewHolder;

import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;

import java.util.List;

/**
 * The photo grid of one album: each cell shows the photo and whether it is chosen. The list is
 * kept as given, so the choose flags the fragment sets are what the cells show. Any list of
 * PhotoInfo (or of the app package's PhotoInfo) can be shown.
 */
public class PhotoAdapter extends BaseAdapter {
    private final Context context;
    private final List<? extends PhotoInfo> list;
    private final GridView gridView;

    public PhotoAdapter(Context context, List<? extends PhotoInfo> list, GridView gridView) {
        this.context = context;
        this.list = list;
        this.gridView = gridView;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public PhotoInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.gallery_item_photo, position);
        PhotoInfo photoInfo = list.get(position);
        ImageView imageView = holder.getView(R.id.gallery_photo_image);
        ImageLoaderUtil.disPlay(photoInfo.getPathFile(), imageView, R.drawable.drawable_null);
        bindChoose(holder.getConvertView(), photoInfo);
        return holder.getConvertView();
    }

    /**
     * Redraws only the choose mark of the cell at position, when that cell is on screen.
     */
    public void refreshView(int position) {
        int index = position - gridView.getFirstVisiblePosition();
        if (index >= 0 && index < gridView.getChildCount()) {
            bindChoose(gridView.getChildAt(index), list.get(position));
        }
    }

    private void bindChoose(View cell, PhotoInfo photoInfo) {
        CheckBox chooseMark = (CheckBox) cell.findViewById(R.id.gallery_photo_choose);
        chooseMark.setChecked(photoInfo.isChoose());
    }
}
