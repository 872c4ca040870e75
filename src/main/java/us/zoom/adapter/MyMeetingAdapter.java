/*
 * Binds room entries to the tiles of a grid. bindRoom chooses each tile's background and capacity
 * text from its viewType, and the horizontal room strip adapter calls it too, so both lists draw
 * rooms alike. A buy tile shows a plus sign instead of a capacity. setmListData only swaps the
 * reference, and a null list counts as empty.
 */
package us.zoom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import us.zoom.sdkexample.R;
import us.zoom.videomeetings.CommonMeeting;

/**
 * Room tiles of the all-rooms grid. Rooms from the server keep viewType 0, so an org room is
 * MyMeetingAdapter_common; the user's own room and the buy tile are marked by the screens.
 */
public class MyMeetingAdapter extends BaseAdapter {

    /**
     * The values compared with getViewType(); any value other than 1 or 2 is drawn as an ordinary
     * room.
     */
    public static final int MyMeetingAdapter_common = 0;
    public static final int MyMeetingAdapter_private = 1;
    public static final int MyMeetingAdapter_tip_buy = 2;

    private final Context mContext;
    private List<CommonMeeting> mListData;

    public MyMeetingAdapter(Context context, List<CommonMeeting> list) {
        this.mContext = context;
        this.mListData = list;
    }

    public void setmListData(List<CommonMeeting> list) {
        this.mListData = list;
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated only when no recycled tile is offered; bindRoom sets both text and
            // background each time, so a reused tile carries nothing over.
            view = LayoutInflater.from(mContext).inflate(R.layout.zoom_item_room_grid, parent, false);
        }
        bindRoom(mContext, view, mListData.get(position));
        return view;
    }

    /** Fills one tile (zoom_item_room_grid here, zoom_item_room in the room strip). */
    static void bindRoom(Context context, View view, CommonMeeting room) {
        TextView name = (TextView) view.findViewById(R.id.tv_room_name);
        TextView capacity = (TextView) view.findViewById(R.id.tv_room_capacity);
        name.setText(room.getName());
        if (room.getViewType() == MyMeetingAdapter_tip_buy) {
            view.setBackgroundResource(R.drawable.zoom_room_buy_bg);
            capacity.setText("+");
        } else {
            // Type 1 gets the private background and any other non-buy type the plain one; the
            // capacity number is formatted into the zoom_room_capacity string.
            view.setBackgroundResource(room.getViewType() == MyMeetingAdapter_private ? R.drawable.zoom_room_private_bg : R.drawable.zoom_room_bg);
            capacity.setText(context.getString(R.string.zoom_room_capacity, room.getCapacity()));
        }
    }
}
