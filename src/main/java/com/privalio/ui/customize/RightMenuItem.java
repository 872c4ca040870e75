package com.privalio.ui.customize;

import android.widget.AdapterView;

/**
 * One row of the action bar's overflow menu (MenuAdapter): an id, an icon (a drawable id, or a
 * remote icon URL when the id is 0), a text and the listener ParentActivity calls when the row is
 * tapped.
 */
public class RightMenuItem {
    private int itemId;
    private int drawable;
    private String iconUrl;
    private String content;
    private AdapterView.OnItemClickListener itemClickListener;

    public RightMenuItem(int itemId, int drawable, String content) {
        this.itemId = itemId;
        this.drawable = drawable;
        this.content = content;
    }

    public int getItemId() {
        return itemId;
    }

    public int getDrawable() {
        return drawable;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getContent() {
        return content;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public AdapterView.OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }
}
