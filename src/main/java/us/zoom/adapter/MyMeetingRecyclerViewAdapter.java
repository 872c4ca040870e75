/*
 * Adapts a list of rooms to a RecyclerView. Each item is inflated from zoom_item_room and filled
 * by MyMeetingAdapter.bindRoom. The holder catches clicks and long clicks and forwards the
 * holder's current adapter position to the listener, if one is set. A null list counts as empty.
 */
package us.zoom.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import us.zoom.videomeetings.CommonMeeting;
import us.zoom.sdkexample.R;

/**
 * The horizontal room strip of the meeting home: the same tiles as MyMeetingAdapter, clicks
 * reported by position to the OnRecyclerViewListener.
 */
public class MyMeetingRecyclerViewAdapter extends RecyclerView.Adapter<MyMeetingRecyclerViewAdapter.RoomHolder> {

    private final Context mContext;
    private ArrayList<CommonMeeting> list;
    private OnRecyclerViewListener onRecyclerViewListener;

    public MyMeetingRecyclerViewAdapter(Context context, ArrayList<CommonMeeting> list) {
        this.mContext = context;
        this.list = list;
    }

    /**
     * Only replaces the reference; the RecyclerView shows the new list once the adapter is
     * notified of the change.
     */
    public void setList(ArrayList<CommonMeeting> list) {
        this.list = list;
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    @Override
    public RoomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomHolder(LayoutInflater.from(mContext).inflate(R.layout.zoom_item_room, parent, false));
    }

    @Override
    public void onBindViewHolder(RoomHolder holder, int position) {
        MyMeetingAdapter.bindRoom(mContext, holder.itemView, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class RoomHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Listeners are attached once per holder rather than per bind, so they read the position
         * at click time through getAdapterPosition instead of capturing it.
         */
        RoomHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onRecyclerViewListener != null) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the item is being
                // removed, and that value is forwarded as it is.
                onRecyclerViewListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener the long click is not consumed and false is returned; otherwise the
            // listener's answer decides.
            return onRecyclerViewListener != null && onRecyclerViewListener.onItemLongClick(getAdapterPosition());
        }
    }
}
