/*
 * Binds search result rows for a ListView. Each Item holds a contact key, a time in seconds and
 * HTML content, and getView turns it into an avatar, a name, an optional time and styled text. A
 * tip header and divider appear only above the first row. Callers configure the adapter through
 * setItems, setShowTime and setTipMessage, then notify the list so it calls getCount and getView
 * again. The avatar and name come from DataStore, looked up by the item's key.
 */
package com.privalio.ui.search.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.ui.customize.CircleImageView;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;
import java.util.Date;

public class SearchCVSAdapter extends BaseAdapter {

    private ArrayList<Item> items;
    public static final int RESULT_TYPE_SINGLE = 1;
    public static final int RESULT_TYPE_MULTIPLE = 2;
    private Context context;
    private boolean showTime = false;
    private String tipMessage;

    public SearchCVSAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the given elements into a fresh list, so later changes to the caller's list do not
     * reach the adapter. Input that CommonUtil.isValid rejects leaves an empty list.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = new ArrayList<Item>();
        if (CommonUtil.isValid(items)) {
            this.items.addAll(items);
        }
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setTipMessage(String tipMessage) {
        this.tipMessage = tipMessage;
    }

    @Override
    public int getCount() {
        return CommonUtil.isValid(items) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null, which getView treats as a row with nothing to
        // bind.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are recycled: a new view is inflated and its children looked up once, and the
        // ViewHolder kept in the tag saves later findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.search_cvs_item, null);
            viewHolder = new ViewHolder();
            viewHolder.messageTip = (TextView) convertView.findViewById(R.id.message_tip);
            viewHolder.tipLine = convertView.findViewById(R.id.conversation_view_tip_line);
            viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both branches set visibility because a recycled view may come from another position; for
        // example, the view that showed the header at position 0 must hide it when reused at
        // position 5. When tipMessage fails the check, the text already in the view stays.
        if (position == 0) {
            viewHolder.messageTip.setVisibility(View.VISIBLE);
            viewHolder.tipLine.setVisibility(View.VISIBLE);
            if (CommonUtil.isValid(tipMessage)) {
                viewHolder.messageTip.setText(tipMessage);
            }
        } else {
            viewHolder.messageTip.setVisibility(View.GONE);
            viewHolder.tipLine.setVisibility(View.GONE);
        }

        if (showTime) {
            viewHolder.time.setVisibility(View.VISIBLE);
        } else {
            viewHolder.time.setVisibility(View.GONE);
        }

        Item item = (Item) this.getItem(position);
        if (item != null) {
            Contact contact = DataStore.getContactByKey(item.key);
            if (contact != null) {
                ImageLoaderUtil.displayContactAvatar(
                        contact, viewHolder.avatar, R.drawable.member_info_default_icon);
                viewHolder.name.setText(contact.getName());
            }
            // Item.time is in seconds and Date takes milliseconds, so a time of 90 becomes 90000
            // ms.
            viewHolder.time.setText(CommonUtil.getTimeFormatStringSmile(
                    new Date(item.time * 1000)));
            // Content is parsed as HTML, so markup in it is shown as styled spans.
            viewHolder.content.setText(Html.fromHtml(item.content),
                    TextView.BufferType.SPANNABLE);
        }

        return convertView;
    }

    public static class Item {
        public String key;
        public int type;
        public long time;
        public String content;
    }

    public static class ViewHolder {
        TextView messageTip;
        View tipLine;
        CircleImageView avatar;
        TextView name;
        TextView time;
        TextView content;
    }
}
