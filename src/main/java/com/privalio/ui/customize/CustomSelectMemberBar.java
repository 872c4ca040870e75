/*
 * Shows the selected members as a horizontal strip of square avatars with online markers, backed
 * by a list of member IDs that the caller owns. initView must run after the children exist and
 * before the other public methods, which all use the adapter it creates. The caller passes its ID
 * list by reference. Tapping an avatar removes that ID from the same list and reports the change
 * through ISelectChange, and updateView then redraws the strip and scrolls it to the end.
 */
package com.privalio.ui.customize;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privalio.R;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.ImageUtil;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.pool.MemberPool;

import java.util.ArrayList;

public class CustomSelectMemberBar extends RelativeLayout {
    private int height;
    private RecyclerView selectedMemberView;
    private SelectMemberAdapter memberAdapter;

    public CustomSelectMemberBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSelectMemberBar(Context context) {
        super(context);
        init();
    }

    public CustomSelectMemberBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // In the layout editor preview height stays 0. Elsewhere it is 36dp in pixels, for example
        // 108 px at density 3.
        if (!isInEditMode()) {
            height = DisplayUtil.dip2px(getContext(), 36);
        }
    }

    public void initView() {
        selectedMemberView = (RecyclerView) findViewById(R.id.selected_persons);
        memberAdapter = new SelectMemberAdapter();
        memberAdapter.setItemWidth(height);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedMemberView.setLayoutManager(layoutManager);
        selectedMemberView.setAdapter(memberAdapter);
    }

    public void updateView() {
        memberAdapter.notifyDataSetChanged();
        // Integer.MAX_VALUE is passed as a target beyond any real item position, so the scroll
        // heads to the end of the strip.
        selectedMemberView.smoothScrollToPosition(Integer.MAX_VALUE);
    }

    public void setSelectMembers(ArrayList<Long> values) {
        // The list is stored, not copied, so changes made by either side appear on the next
        // updateView.
        memberAdapter.setSelectMemberIDs(values);
    }

    public void setSelectChangeListener(ISelectChange value) {
        memberAdapter.setSelectChangeListener(value);
    }

    public static class SelectMemberAdapter extends RecyclerView.Adapter<SelectMemberAdapter.ViewHolder> {
        private ArrayList<Long> selectMemberIDs;
        private int width;
        private ISelectChange listener;

        public void setSelectMemberIDs(ArrayList<Long> value) {
            this.selectMemberIDs = value;
        }

        public void setItemWidth(int value) {
            this.width = value;
        }

        public void setSelectChangeListener(ISelectChange value) {
            this.listener = value;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bar_select_member_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Each item's wrapper is made a square with the width set through setItemWidth. The
            // cast requires the wrapper to sit inside a RelativeLayout in the item layout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.wrapper.getLayoutParams();
            params.width = width;
            params.height = width;
            holder.wrapper.setLayoutParams(params);
            // memberId is kept as a Long, so the click handler calls ArrayList.remove(Object) and
            // removes that value rather than the element at that index. If the list holds
            // duplicates, only the first match is removed.
            final Long memberId = selectMemberIDs.get(position);
            Member curMember = MemberPool.getInstance().getMemberByID(memberId);
            ImageLoaderUtil.displayContactAvatar(curMember, holder.avatar, R.drawable.member_info_default_icon);
            ImageUtil.displayUserOnline(curMember.getId(), holder.onlineState);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the member ID this item was bound to. The adapter is not
                    // notified here, so the strip changes only after updateView.
                    if (selectMemberIDs.remove(memberId) && listener != null) {
                        listener.onSelectChange(selectMemberIDs);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is the list size only when CommonUtil.isValid accepts the list; otherwise
            // it is 0.
            return CommonUtil.isValid(selectMemberIDs) ? selectMemberIDs.size() : 0;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView avatar;
            ImageView onlineState;
            RelativeLayout wrapper;

            public ViewHolder(View view) {
                super(view);
                avatar = (ImageView) view.findViewById(R.id.avatar);
                onlineState = (ImageView) view.findViewById(R.id.online_state);
                wrapper = (RelativeLayout) view.findViewById(R.id.wrapper);
            }
        }
    }

    public interface ISelectChange {
        void onSelectChange(ArrayList<Long> memberIds);
    }
}
