/*
 * Shows a list of keyword strings, one per row, using the platform's single-line list item layout.
 */
package com.velrotra.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotra.commonData.CommonAdapter;
import com.velrotra.commonData.ViewHolder;

import java.util.List;

/**
 * 搜索联想词列表，每行一个关键词。
 */
public class SearchCompleteAdapter extends CommonAdapter<String> {

    public SearchCompleteAdapter(Context context, List<String> mDatas) {
        super(context, mDatas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row's holder is reused when the row has one, and the keyword goes into the
        // platform item's text1 view.
        ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, android.R.layout.simple_list_item_1, position);
        TextView tv_keyword = viewHolder.getView(android.R.id.text1);
        tv_keyword.setText(mDatas.get(position));
        return viewHolder.getConvertView();
    }
}
