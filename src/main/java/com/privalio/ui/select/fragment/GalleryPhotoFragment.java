/*
 * Shows one album's photos in a grid and tracks which ones the user picks, up to 12. The photos
 * arrive as a PhotoSerializable under the "list" argument. Each tap flips that photo's choose
 * flag, redraws its cell, and passes the whole list to the listener. It then updates the host's
 * send button with the count from SelectPhotoActivity.getHasList(). The host must be both a
 * ParentActivity and a SelectPhotoActivity, because both casts are unchecked.
 */
package com.privalio.ui.select.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.ToastUtil;
import com.privalio.common.widget.gallery.bean.PhotoInfo;
import com.privalio.common.widget.gallery.bean.PhotoSerializable;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.base.fragment.FragmentBase;
import com.privalio.ui.select.activity.SelectPhotoActivity;
import com.privalio.ui.select.adapter.PhotoAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName:GalleryPhotoFragment
 * <p>
 * Function:图片选择
 */

public class GalleryPhotoFragment extends FragmentBase {

    private List<PhotoInfo> list;
    private PhotoAdapter photoAdapter;
    /**
     * Must be set before the first tap, because the click handler calls it without a null check.
     */
    private OnPhotoSelectClickListener onPhotoSelectClickListener;

    public void setOnPhotoSelectClickListener(OnPhotoSelectClickListener onPhotoSelectClickListener) {
        this.onPhotoSelectClickListener = onPhotoSelectClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_fragment_photoselect, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GridView gridView = (GridView) getView().findViewById(R.id.gridview);

        // The list is copied into a new ArrayList, but the PhotoInfo objects inside are shared, so
        // choose flags set here change the caller's objects too.
        PhotoSerializable photoSerializable = (PhotoSerializable) getArguments().getSerializable("list");
        list = new ArrayList<PhotoInfo>();
        list.addAll(photoSerializable.getList());

        photoAdapter = new PhotoAdapter(getActivity(), list, gridView);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // hasSelect is the number selected plus one. A photo is unchosen only while at
                // least one is selected; otherwise a tap chooses it while hasSelect < 13, i.e.
                // fewer than 12 are selected. At 12 selected, hasSelect is 13 and the toast is
                // shown instead.
                if (list.get(i).isChoose() && hasSelect > 1) {
                    //原先选中的，去掉选中状态，hasSelect减少
                    list.get(i).setChoose(false);
                    hasSelect--;
                } else if (hasSelect < (MAX_NUM + 1)) {
                    //原先未选中，选中状态hasselect添加
                    list.get(i).setChoose(true);
                    hasSelect++;
                } else {
                    ToastUtil.showToast("最多选择12张图片!");
                }

                // The button count comes from the activity's getHasList(), not from hasSelect, so
                // it can include picks made from other albums.
                SelectPhotoActivity selectPhotoActivity = (SelectPhotoActivity) getActivity();
                photoAdapter.refreshView(i);
                onPhotoSelectClickListener.onPhotoSelectClickListener(list);
                updateTitleBar(selectPhotoActivity.getHasList().size());
            }
        });
        // Starts with the send button shown but disabled at 0.
        updateTitleBar(0);
    }

    /**
     * With num > 0 the button is enabled and sends via goBackWithData; with 0 it is only disabled,
     * and any click listener set earlier stays attached.
     */
    private void updateTitleBar(int num) {
        ParentActivity parentActivity = (ParentActivity) getActivity();
        parentActivity.showRightTextBtn(true);
        TextView rightText = parentActivity.getRightText();
        //更新右边发送按钮
        if (num > 0) {
            rightText.setEnabled(true);
            rightText.setBackgroundResource(R.drawable.selector_send_1);
            rightText.setTextColor(getResources().getColor(R.color.app_009aff_color));
            rightText.setText(" 发送 (" + num + "/" + MAX_NUM + ") ");
            rightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof SelectPhotoActivity) {
                        SelectPhotoActivity selectPhotoActivity = (SelectPhotoActivity) getActivity();
                        selectPhotoActivity.goBackWithData();
                    }
                }
            });
        } else {
            rightText.setEnabled(false);
            rightText.setBackgroundResource(R.drawable.selector_send_0);
            rightText.setTextColor(getResources().getColor(R.color.color_838893));
            rightText.setText(" 发送(" + num + "/" + MAX_NUM + ") ");
        }

    }

    /**
     * The cap is used both in the tap check and in the "(num/12)" button label.
     */
    private static final int MAX_NUM = 12;

    //当前选中图片的数量加一
    private int hasSelect = 1;


    /**
     * Called after every tap with the full list, including photos whose state did not change.
     */
    public interface OnPhotoSelectClickListener {
        void onPhotoSelectClickListener(List<PhotoInfo> photoList);
    }

}
