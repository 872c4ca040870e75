package us.zoom.adapter;

/** Clicks on the tiles of MyMeetingRecyclerViewAdapter, by adapter position. */
public interface OnRecyclerViewListener {
    void onItemClick(int position);

    boolean onItemLongClick(int position);
}
