/*
 * Adds a static get that reuses or creates holders of this subclass's own type.
 */
package com.velrotra.commonData;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's list-row holder: com.privalio.ui.customize.ViewHolder under this package, with get
 * answering this type.
 */
public class ViewHolder extends com.privalio.ui.customize.ViewHolder {

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        super(context, parent, layoutId, position);
    }

    /**
     * Reuses the holder in a recycled row's tag only when that tag is this subclass, updating its
     * position; a null row or one tagged otherwise gets a new holder for layoutId.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.setPosition(position);
        return holder;
    }
}
