/*
 * Binds index modules to adapter cells that each show a title and a remotely loaded icon, with
 * each cell a quarter of the screen wide. getView reuses or inflates the cell through ViewHolder,
 * reads the module at that position from the list held by CommonAdapter, and sets a tap handler
 * that opens IndexSecondPageActivity with the module's link URL.
 */
package com.velrotra.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotra.R;
import com.velrotra.activity.IndexSecondPageActivity;
import com.velrotra.commonData.CommonAdapter;
import com.velrotra.commonData.ViewHolder;
import com.velrotra.entity.IndexModule;
import com.velrotra.util.ImageLoadUtil;

import java.util.List;

public class IndexTabAdapter extends CommonAdapter<IndexModule> {
    /**
     * Built once from the constructor's context and reused for every icon load.
     */
    private ImageLoadUtil imageLoadUtil;
    private DisplayMetrics dm;

    public IndexTabAdapter(Context context, List<IndexModule> mDatas) {
        super(context, mDatas);
        imageLoadUtil = new ImageLoadUtil(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, R.layout.index_module_item, position);
        TextView tv_title = viewHolder.getView(R.id.index_item_title);
        ImageView img_icon = viewHolder.getView(R.id.index_item_icon);
        LinearLayout ll_item = viewHolder.getView(R.id.rel_item);

        dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Integer math on a 1080-pixel-wide display gives 1080*1/4 = 270 pixels per cell; the
        // height stays wrap-content.
        ll_params.width = dm.widthPixels*1/4;
        ll_item.setLayoutParams(ll_params);
        // Final so the click listener below can capture the module for this position.
        final IndexModule it = mDatas.get(position);
        tv_title.setText(it.iconTitle);
        imageLoadUtil.LoadImg(img_icon, it.imgUrl);
        ll_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL travels under the key "index_second_page_url", which the opened activity
                // must read by that same name.
                mContext.startActivity(new Intent(mContext, IndexSecondPageActivity.class).putExtra("index_second_page_url",it.linkUrl));
            }
        });
        return viewHolder.getConvertView();
    }
}
