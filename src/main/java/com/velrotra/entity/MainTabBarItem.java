/*
 * Bottom tab bar cell that shows an icon, a title and an unread-count badge, and is bound to one
 * ParentFragment. The Context-only constructor inflates the layout. After that, setFragment fills
 * in the title and icon, setChecked swaps the icon and text color for the selected state, and
 * updateNumberTip shows or hides the badge.
 */
package com.velrotra.entity;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.ui.base.fragment.ParentFragment;
import com.velrotra.R;

import io.bravitra.starfish.common.util.CommonUtil;

/**
 * 底部tab上的item.
 */
public class MainTabBarItem extends RelativeLayout {

    private ParentFragment fragment = null;

    private ImageView iconView;

    private TextView titleText;

    private TextView numberTip = null;

    /**
     * Only the Context-only constructor inflates the child views, so setFragment and
     * updateNumberTip need an item built with that constructor.
     */
    public MainTabBarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainTabBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainTabBarItem(Context context) {
        super(context);

        View contentView = LayoutInflater.from(context).inflate(R.layout.bottom_tab_bar_item, null);

        titleText = (TextView) contentView.findViewById(R.id.bottom_item_text);
        iconView = (ImageView) contentView.findViewById(R.id.bottom_item_icon);
        numberTip = (TextView) contentView.findViewById(R.id.tab_num_tip);

        addView(contentView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // Zero width with weight 1 gives each item an equal share of a horizontal LinearLayout
        // parent.
        this.setLayoutParams(new LinearLayout.LayoutParams(0,
                LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * 初始化
     *
     * @param fragment
     */
    public void setFragment(ParentFragment fragment) {

        this.fragment = fragment;

        // Reads fragment immediately, so passing null throws; the normal, unselected icon is shown
        // until setChecked(true) is called.
        titleText.setText(this.fragment.getFragmentTitle());
        iconView.setImageDrawable(this.fragment.getDrawableIcon());
    }

    /**
     * 获取fragment
     *
     * @return
     */
    public ParentFragment getFragment() {

        return fragment;
    }

    /**
     * 设置选中状态
     *
     * @param isChecked
     */
    public void setChecked(boolean isChecked) {

        // Before setFragment there are no icons to switch to, so the call does nothing.
        if (fragment == null) {
            return;
        }

        if (isChecked) {

            iconView.setImageDrawable(fragment.getPressDrawableIcon());

            titleText.setTextColor(Color.parseColor("#52a9e7"));
        } else {

            iconView.setImageDrawable(fragment.getDrawableIcon());

            titleText.setTextColor(Color.parseColor("#646464"));
        }
    }

    /**
     * 设置未读信息数量
     *
     * @param number
     */
    public void updateNumberTip(long number) {

        // A count of zero or below hides the badge, but its text is still set, padded with one
        // space on each side.
        numberTip.setVisibility(number > 0 ? View.VISIBLE : View.GONE);

        numberTip.setText(" " + CommonUtil.getUnreadCountString(number) + " ");
    }

}
