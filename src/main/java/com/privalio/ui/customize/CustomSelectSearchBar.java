/*
 * Combines a search box with a horizontal strip of selected member avatars. The strip widens with
 * the selection, up to as many avatars as fit beside the box. initView needs an Activity to
 * measure the screen, and it must run after the children exist and before the other public
 * methods. The caller's ID list is shared by reference with the adapter and kept in
 * selectedMembers. Tapping an avatar removes its ID and reports the list through ISelectChange,
 * and updateView then resizes the strip, rebinds the items and scrolls to the end. The clear
 * button appears only while the box holds text.
 */
package com.privalio.ui.customize;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privalio.R;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.ImageUtil;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.pool.MemberPool;

import java.util.ArrayList;

public class CustomSelectSearchBar extends RelativeLayout {
    /**
     * Space in dp kept free for the rest of the bar when working out how many avatars fit.
     */
    private static final int REMAIN_WIDTH = 110;
    private int height;
    private RecyclerView selectedMemberView;
    private SelectMemberAdapter memberAdapter;
    private int memberWidth;
    private EditText inputText;
    private ImageView inputClearBtn;
    private ArrayList<Long> selectedMembers;
    /**
     * The number of avatars that fit across before the strip stops widening. It is set once in
     * initView.
     */
    private int maxMemberNum;
    private int screenWidth;


    public CustomSelectSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSelectSearchBar(Context context) {
        super(context);
        init();
    }

    public CustomSelectSearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            height = DisplayUtil.dip2px(getContext(), 36);
        }
    }

    public void initView(Activity context) {
        screenWidth = DisplayUtil.getScreenWidth(context);
        memberWidth = height;
        // Integer division rounds down. On a 1080 px screen at density 3, 110dp is 330 px and an
        // avatar is 108 px, so (1080 - 330) / 108 gives 6 avatars.
        maxMemberNum = (screenWidth - DisplayUtil.dip2px(getContext(), REMAIN_WIDTH)) / memberWidth;
        selectedMemberView = (RecyclerView) findViewById(R.id.selected_persons);
        inputText = (EditText) findViewById(R.id.search_input);
        inputClearBtn = (ImageView) findViewById(R.id.cancel_input);
        memberAdapter = new SelectMemberAdapter();
        memberAdapter.setItemWidth(memberWidth);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedMemberView.setLayoutManager(layoutManager);
        selectedMemberView.setAdapter(memberAdapter);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear button while CommonUtil.isValid accepts the text and hides it
                // otherwise. This runs after every edit, including the setText call from the clear
                // button.
                if (CommonUtil.isValid(inputText.getText().toString())) {
                    inputClearBtn.setVisibility(View.VISIBLE);
                } else {
                    inputClearBtn.setVisibility(View.GONE);
                }
            }
        });
        inputClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher above, which then hides this button.
                inputText.setText("");
            }
        });
    }

    public void updateView() {
        // The width is set before the items are rebound, so the strip is laid out at its new size
        // along with them.
        adaptWidth();
        memberAdapter.notifyDataSetChanged();
        selectedMemberView.smoothScrollToPosition(Integer.MAX_VALUE);
    }

    private void adaptWidth() {
        if (selectedMembers != null) {
            // Caps the strip at maxMemberNum avatars. For example, with 8 selected and a cap of 6
            // the strip is 6 * 108 = 648 px wide, and the remaining avatars are reached by
            // scrolling.
            int num = selectedMembers.size();
            if (num > maxMemberNum) {
                num = maxMemberNum;
            }
            // The cast needs the RecyclerView's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) selectedMemberView.getLayoutParams();
            params.width = memberWidth * num;
            selectedMemberView.setLayoutParams(params);
        }
    }

    public void setSelectMembers(ArrayList<Long> values) {
        // Kept here only so adaptWidth can count the members. It is the same list the adapter
        // edits when an avatar is tapped.
        selectedMembers = values;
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
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.wrapper.getLayoutParams();
            params.width = width;
            params.height = width;
            holder.wrapper.setLayoutParams(params);
            // memberId is a boxed Long, so the click calls remove(Object) and drops the first
            // equal ID, not the element at this position.
            final Long memberId = selectMemberIDs.get(position);
            Member curMember = MemberPool.getInstance().getMemberByID(memberId);
            ImageLoaderUtil.displayContactAvatar(curMember, holder.avatar, R.drawable.member_info_default_icon);
            ImageUtil.displayUserOnline(curMember.getId(), holder.onlineState);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the entry for the member shown when bound. Nothing is notified
                    // here; the strip width and items change on updateView.
                    selectMemberIDs.remove(memberId);
                    // The listener is told on every tap, whether or not the ID was still in the
                    // list.
                    if (listener != null) {
                        listener.onSelectChange(selectMemberIDs);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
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
