/*
 * Base adapter holding a context and a row list: the count follows the list, each row's id is its
 * position, and subclasses supply getView.
 */
package com.velrotra.commonData;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用适配器：保存上下文和数据列表，子类只需实现 getView（配合 ViewHolder 使用）。
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;

    public CommonAdapter(Context context, List<T> mDatas) {
        this.mContext = context;
        this.mDatas = mDatas;
    }

    @Override
    public int getCount() {
        // A null list shows as empty, though getItem still needs a non-null list.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
