/*
 * Fills list or grid cells that pair an icon with a label, taking both from two parallel lists at
 * the same position. getView inflates a cell only when no recycled view is offered, and keeps its
 * two child views in a holder stored as the view's tag, so recycled cells skip the lookups.
 */
package com.privalio.ui.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;

import java.util.ArrayList;

public class ChatMoreAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> strings;
    private ArrayList<Integer> imageIds;

    /**
     * The lists are kept by reference. imageIds needs at least as many entries as strings, because
     * getCount counts strings while getView and getItem index imageIds by the same position.
     */
    public ChatMoreAdapter(Context context, ArrayList<Integer> imageIds, ArrayList<String> strings) {
        this.context = context;
        this.strings = strings;
        this.imageIds=imageIds;
    }

    @Override
    public int getCount() {
        return strings.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the icon resource id at this position, not the label.
        return imageIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMoreHoldView chatMoreHoldView;
        // A null convertView means nothing can be reused, so a cell is inflated and its holder
        // attached; otherwise the holder is read back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_bottom_more_item, null);
            chatMoreHoldView = new ChatMoreHoldView(convertView);
            convertView.setTag(chatMoreHoldView);
        } else {
            chatMoreHoldView = (ChatMoreHoldView) convertView.getTag();
        }
        chatMoreHoldView.textView.setText(strings.get(position));
        chatMoreHoldView.imageView.setImageResource(imageIds.get(position));
        return convertView;
    }

    /**
     * Holds the looked-up icon and label views so each cell is searched only once.
     */
    private static class ChatMoreHoldView {
        private ImageView imageView;
        private TextView textView;

        private ChatMoreHoldView(View convertView) {
            imageView = (ImageView) convertView.findViewById(R.id.chat_bottom_more_item_image);
            textView = (TextView) convertView.findViewById(R.id.chat_bottom_more_item_name);
        }
    }
}
