/*
 * Builds the rows of a list of ZoomUsers, each row with an avatar, the full name and an icon on
 * the right. Its mode comes from isShow. When isShow is true the icon is a fixed arrow that does
 * nothing on tap. When it is false the icon shows each user's sel flag, and tapping it flips the
 * flag and adds or removes the user in mapSel, keyed by pid. A caller that passes its own map to
 * the three-argument constructor therefore reads the picks back from that map. Row views are
 * reused through a ViewHolder kept in each view's tag.
 */
package us.zoom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.zoom.sdkexample.R;
import us.zoom.util.UtilsZoomImageLoader;
import us.zoom.videomeetings.ZoomUsers;

public class ZoomAskUsersAdapter extends BaseAdapter {

    /**
     * The constructors and setmListData store the caller's list by reference. getCount and getItem
     * read it directly, so later changes to that list show on the next redraw.
     */
    private ArrayList<ZoomUsers> mDatas = new ArrayList<ZoomUsers>();
    LayoutInflater layoutInflater = null;
    Context mContext;
    /**
     * Holds the selected users keyed by pid. With the two-argument constructor this empty map is
     * used and no getter exposes it. The three-argument constructor replaces it with the caller's
     * map.
     */
    HashMap<String, ZoomUsers> mapSel = new HashMap<String, ZoomUsers>();
    /**
     * getView reads this flag on every bind. The extra padding, though, is applied only when a row
     * view is first inflated.
     */
    boolean isShow = false;

    public ZoomAskUsersAdapter(Context context, ArrayList<ZoomUsers> list) {
        this.mContext = context;
        this.mDatas = list;
        layoutInflater = LayoutInflater.from(context);
    }

    public ZoomAskUsersAdapter(Context context, ArrayList<ZoomUsers> list, HashMap<String, ZoomUsers> mapSel) {
        this.mContext = context;
        this.mDatas = list;
        this.mapSel = mapSel;
        layoutInflater = LayoutInflater.from(context);
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public List<ZoomUsers> getmListData() {
        return mDatas;
    }

    /**
     * This only swaps the list reference and does not notify the list view itself.
     */
    public void setmListData(ArrayList<ZoomUsers> mListData) {
        this.mDatas = mListData;
    }

    @Override
    public int getCount() {
        return this.mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it moves when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ZoomUsers zoomUsers = (ZoomUsers) getItem(position);
        final ViewHolder viewHolder;
        // A null view means there is no recycled row, so the layout is inflated once and its child
        // views are cached in a ViewHolder. Later binds only fetch that holder from the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.list_contact_ask, null);
            viewHolder.im_zoom_head = (ImageView) view.findViewById(R.id.im_zoom_head);
            viewHolder.tv_zoom_name = (TextView) view.findViewById(R.id.tv_zoom_name);
            viewHolder.tv_zoom_sel = (ImageView) view.findViewById(R.id.tv_zoom_sel);
            // 10dp of padding on every side. At density 2.0, dip2px turns this into 20px per side.
            if (isShow) {
                viewHolder.tv_zoom_sel.setPadding(dip2px(mContext, 10), dip2px(mContext, 10), dip2px(mContext, 10), dip2px(mContext, 10));
            }
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Appending "" turns a null URL into the text "null" instead of passing null. All four
        // loading callbacks are empty, so the loader's result never changes adapter state.
        UtilsZoomImageLoader.disPlay(zoomUsers.getImageUrl() + "", viewHolder.im_zoom_head, R.drawable.zoom_member_info_default_icon, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                //图片开始加载
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                //图片加载失败

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                //图片加载成功
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                //图片加载取消
            }
        });
        // The same "" concatenation makes a null name show as "null".
        viewHolder.tv_zoom_name.setText(zoomUsers.getFullName() + "");
        if (isShow) {
            viewHolder.tv_zoom_sel.setImageResource(R.drawable.zoom_rigth_more_arrow);
            // A recycled row may still carry a toggle listener from selection mode, so it is
            // removed and clicks are turned off.
            viewHolder.tv_zoom_sel.setOnClickListener(null);
            viewHolder.tv_zoom_sel.setClickable(false);
        } else {
            if (zoomUsers.isSel()) {
                viewHolder.tv_zoom_sel.setImageResource(R.drawable.zoom_contact_list_sel);
            } else {
                viewHolder.tv_zoom_sel.setImageResource(R.drawable.zoom_contact_list);
            }
            // A new listener is made on each bind and captures this position's user. A reused view
            // therefore always toggles the user it is showing now.
            viewHolder.tv_zoom_sel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is updated straight on the tapped view, so no dataset refresh is
                    // needed. put and remove use pid as the key, so two users with the same pid
                    // share one map entry and the later put overwrites the earlier one.
                    if (zoomUsers.isSel()) {
                        zoomUsers.setSel(false);
                        ((ImageView) v).setImageResource(R.drawable.zoom_contact_list);
                        mapSel.remove(zoomUsers.getPid());
                    } else {
                        zoomUsers.setSel(true);
                        ((ImageView) v).setImageResource(R.drawable.zoom_contact_list_sel);
                        mapSel.put(zoomUsers.getPid(), zoomUsers);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Converts dp to whole pixels by rounding to the nearest integer for positive values. For
     * example, 10dp at density 1.5 gives 15 + 0.5 = 15.5, which becomes 15. At density 1.33 it
     * gives 13.3 + 0.5 = 13.8, which becomes 13.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Caches the three child views of a row so that findViewById runs only when a row is inflated.
     */
    class ViewHolder {
        public ImageView im_zoom_head;
        public TextView tv_zoom_name;
        public ImageView tv_zoom_sel;
    }

}
