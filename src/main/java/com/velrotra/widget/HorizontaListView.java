/*
 * Holds one horizontal LinearLayout and fills it with one adapter view per position. setAdapter
 * moves the data observer from the old adapter to the new one and rebuilds. Each later change or
 * invalidation of the adapter rebuilds again through fillItems, which hands the previous children
 * back to getView for reuse by position and wires each item's click to the listener.
 */
package com.velrotra.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的列表：适配器的每一项排成一行，点击某项回调 OnItemClickListener（parent 参数为 null）。
 */
public class HorizontaListView extends HorizontalScrollView {
    /**
     * The scroll view's only child, added in the two-argument constructor, which the one-argument
     * constructor also reaches.
     */
    private final LinearLayout container;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillItems();
        }

        @Override
        public void onInvalidated() {
            fillItems();
        }
    };

    public HorizontaListView(Context context) {
        this(context, null);
    }

    public HorizontaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // A wrap-content width lets the row grow past the visible width so it can scroll.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering first stops the old adapter's data changes from rebuilding this view after
        // it has been replaced.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillItems();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private void fillItems() {
        int old = container.getChildCount();
        // Children are saved before removeAllViews so getView can reuse them. Position i gets the
        // view that was at position i before, or null past the old count.
        View[] recycled = new View[old];
        for (int i = 0; i < old; i++) {
            recycled[i] = container.getChildAt(i);
        }
        container.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, i < old ? recycled[i] : null, container);
            final int position = i;
            // The listener field is read at click time, so setOnItemClickListener also takes
            // effect for items already built. The parent argument is passed as null.
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
                    }
                }
            });
            // Only a view with no parent is added. A view still attached elsewhere is skipped,
            // because adding it would throw.
            if (item.getParent() == null) {
                container.addView(item);
            }
        }
    }
}
