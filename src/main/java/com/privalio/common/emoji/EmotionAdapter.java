/*
 * Backs the grid of one page. Position n shows the nth entry of the list handed in, and getView
 * recycles ImageViews, changing only the drawable per cell.
 */
package com.privalio.common.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privalio.R;

import java.util.List;

/**
 * The cells of one emoji page. A cell without a drawable (page padding) stays empty.
 */
public class EmotionAdapter extends BaseAdapter {
    private final Context context;
    private final List<ChatEmotion> emotions;

    public EmotionAdapter(Context context, List<ChatEmotion> emotions) {
        this.context = context;
        this.emotions = emotions;
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid, so getItem and getView are not reached for it.
        return emotions == null ? 0 : emotions.size();
    }

    @Override
    public Object getItem(int position) {
        return emotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Only an ImageView is reused; any other recycled view is replaced, since each cell made
        // here is an ImageView.
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
            // New cells take the column's full width and the fixed height emotion_item_size, so a
            // page with padding cells keeps the same rows.
            int size = context.getResources().getDimensionPixelSize(R.dimen.emotion_item_size);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        ChatEmotion emotion = emotions.get(position);
        // A recycled view still holds its previous cell's drawable, so id 0 must clear it, or a
        // padding cell would show an old emoji.
        if (emotion.getId() != 0) {
            imageView.setImageResource(emotion.getId());
        } else {
            imageView.setImageDrawable(null);
        }
        return imageView;
    }
}
