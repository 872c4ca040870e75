/*
 * Lays out a group detail screen as a list: the first row shows the group's name, and each later
 * row holds up to five member cells taken from one flat list of IDs. Positive IDs are looked up in
 * MemberPool and drawn as avatar, name, online state and a delete icon that may be hidden. The
 * TYPE_ADD and TYPE_DELETE values in the same list place add and delete buttons in the grid. The
 * delete button flips a shared delete-mode flag and the add button clears it, and each change
 * calls notifyDataSetChanged so every row redraws its delete icons. Taps go to the listeners set
 * by the owner, and unset listeners are skipped.
 */
package com.privalio.ui.organization.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.util.ImageUtil;
import com.privalio.ui.base.adapter.AdapterBase;
import com.privalio.ui.organization.activity.EditContentActivity;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.DiscussionGroup;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.pool.GroupPool;
import io.bravitra.starfish.logic.model.pool.MemberPool;

import java.util.ArrayList;

public class GroupDetailMemberAdapter extends AdapterBase {
	private Context context;
	private LayoutInflater inflater = null;
	private static final int TYPE_HEAD = 0;
	private static final int TYPE_MEMBER = 1;
	private long groupID;
	private ArrayList<Long> memberIDList;
	private OnAddListener addListener;
	private OnDeleteListener deleteListener;
	private OnGoToMemberDetail goToMemberDetailListener;
	/**
	 * Shared by all rows: when true, each member cell except the current owner's shows its delete
	 * icon. The TYPE_DELETE cell toggles it and the TYPE_ADD cell resets it.
	 */
	private boolean isInDeleteMode = false;
	/**
	 * Sentinel values the caller puts in the member ID list. updateMemberView treats IDs above
	 * zero as members and only these two negatives as buttons, so any other non-positive ID leaves
	 * its cell empty.
	 */
	public static final long TYPE_ADD = -1;
	public static final long TYPE_DELETE = -2;
	public GroupDetailMemberAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The head row reads this ID to look the group up in GroupPool; the boxed parameter is unboxed
	 * here, so null throws.
	 */
	public void setGroupID(Long value) {
		this.groupID = value;
	}

	/**
	 * Copies the given IDs, so later changes to the caller's list are not seen until this is
	 * called again; invalid input leaves an empty list rather than null.
	 */
	public void setMemberIDList(ArrayList<Long> value) {
		this.memberIDList = new ArrayList<Long>();
		if (CommonUtil.isValid(value)) {
			this.memberIDList.addAll(value);
		}
	}

	public void setOnAddListener(OnAddListener listener) {
		this.addListener = listener;
	}

	public void setOnDeleteListener(OnDeleteListener listener) {
		this.deleteListener = listener;
	}

	public void setGoToMemberDetailListener(OnGoToMemberDetail listener) {
		this.goToMemberDetailListener = listener;
	}

	@Override
	public int getCount() {
		// One head row plus one row per five IDs, rounded up: 10 IDs give 10/5+1 = 3 rows, and 7
		// IDs give 7/5+2 = 3 rows (head, five, two). Without a valid list only the head row is
		// shown.
		if (CommonUtil.isValid(memberIDList)) {
			return ((memberIDList.size() % 5) == 0) ? (memberIDList.size() / 5 + 1)
					: (memberIDList.size() / 5 + 2);
		}
		return 1;
	}

	/**
	 * A row holds up to five members, so it has no single item to return; getView builds rows from
	 * memberIDList instead.
	 */
	@Override
	public Conversation getItem(int position) {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_HEAD;
		} else {
			return TYPE_MEMBER;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		// A recycled view is reused only if it carries a holder of the same type, because head and
		// member rows come from different layouts and hold different views.
		if ((convertView == null) || (convertView.getTag() == null)
				|| (((ViewHolder) convertView.getTag())
						.type != getItemViewType(position))) {
			holder = new ViewHolder();
			switch (getItemViewType(position)) {
			case TYPE_HEAD:
				convertView = inflater.inflate(
						R.layout.group_detail_head, null);
				holder.initHeadView(convertView);
				break;

			case TYPE_MEMBER:
				convertView = inflater
						.inflate(R.layout.detail_member, null);
				holder.initMemberView(convertView);
				break;
			}
			if (convertView != null) {
				convertView.setTag(holder);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Runs for both new and reused views, so every value the row shows is set again here.
		switch (getItemViewType(position)) {
		case TYPE_HEAD:
			holder.updateHeadView();
			break;

		case TYPE_MEMBER:
			holder.updateMemberView(position);
			break;
		}
		return convertView;
	}

	class ViewHolder {
		int type;
		TextView groupName;
		RelativeLayout nameLayout;
		ImageView groupNameNextIcon;
		ImageView[] avatars;
		TextView[] memberNames;
		ImageView[] deleteIcons;
		ImageView[] onlineStates;

		void initHeadView(View convertView) {
			this.type = TYPE_HEAD;
			nameLayout = (RelativeLayout) convertView
					.findViewById(R.id.group_name_layout);
			groupName = (TextView) convertView.findViewById(R.id.group_detail_name);
			groupNameNextIcon = (ImageView) convertView
					.findViewById(R.id.name_next_icon);
		}

		/**
		 * The member layout has five fixed cells; index i in each of the four arrays refers to the
		 * same cell, and updateMemberView fills the cells in order.
		 */
		void initMemberView(View convertView) {
			this.type = TYPE_MEMBER;
			avatars = new ImageView[5];
			onlineStates = new ImageView[5];
			memberNames = new TextView[5];
			deleteIcons = new ImageView[5];

			avatars[0] = (ImageView) convertView.findViewById(R.id.avatar1);
			onlineStates[0] = (ImageView) convertView
					.findViewById(R.id.online_state1);
			memberNames[0] = (TextView) convertView.findViewById(R.id.name1);
			deleteIcons[0] = (ImageView) convertView
					.findViewById(R.id.delete_icon1);

			avatars[1] = (ImageView) convertView.findViewById(R.id.avatar2);
			onlineStates[1] = (ImageView) convertView
					.findViewById(R.id.online_state2);
			memberNames[1] = (TextView) convertView.findViewById(R.id.name2);
			deleteIcons[1] = (ImageView) convertView
					.findViewById(R.id.delete_icon2);

			avatars[2] = (ImageView) convertView.findViewById(R.id.avatar3);
			onlineStates[2] = (ImageView) convertView
					.findViewById(R.id.online_state3);
			memberNames[2] = (TextView) convertView.findViewById(R.id.name3);
			deleteIcons[2] = (ImageView) convertView
					.findViewById(R.id.delete_icon3);

			avatars[3] = (ImageView) convertView.findViewById(R.id.avatar4);
			onlineStates[3] = (ImageView) convertView
					.findViewById(R.id.online_state4);
			memberNames[3] = (TextView) convertView.findViewById(R.id.name4);
			deleteIcons[3] = (ImageView) convertView
					.findViewById(R.id.delete_icon4);

			avatars[4] = (ImageView) convertView.findViewById(R.id.avatar5);
			onlineStates[4] = (ImageView) convertView
					.findViewById(R.id.online_state5);
			memberNames[4] = (TextView) convertView.findViewById(R.id.name5);
			deleteIcons[4] = (ImageView) convertView
					.findViewById(R.id.delete_icon5);
		}

		void updateHeadView() {
			DiscussionGroup group = GroupPool.getInstance().getGroupById(groupID);
			if (group != null) {
				this.groupName.setText(group.getName());
			}

			// Only the group's creator, matched against the current owner's ID, can open the name
			// editor; for anyone else the arrow icon is hidden.
			if (group != null && group.getCreatorId() == Owner.getInstance().getId()) {
				this.nameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String groupName = ViewHolder.this.groupName
								.getText().toString();
						final String tag = context
								.getString(R.string.group_general_name);
						// Opens the editor with request code 0, the current name, multi-line
						// input, a 30 character limit and empty input not allowed.
						gotoEditContentActivity(0, groupName, tag, true, 30,
								false);
					}

				});
				this.groupNameNextIcon.setVisibility(View.VISIBLE);
			} else {
				this.groupNameNextIcon.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Passes the settings to EditContentActivity as extras and starts it for a result, so the
		 * result goes to the hosting activity. The context given to the adapter must be an
		 * Activity or the cast fails.
		 */
		private void gotoEditContentActivity(int requestCode, String content,
				String title, boolean isMultLine, final int maxLength,
				boolean canBeNull) {
			Intent intent = new Intent(context, EditContentActivity.class);
			intent.putExtra("extra_edit_content", content);
			intent.putExtra("extra_edit_title", title);
			intent.putExtra("extra_edit_isMultiLine",
					isMultLine);
			intent.putExtra("extra_edit_maxLength",
					maxLength);
			intent.putExtra("extra_can_submit_with_null",
					canBeNull);
			((Activity) context).startActivityForResult(intent, requestCode);
		}

		void updateMemberView(int position) {
			// Skips past the head row, so list row 1 shows IDs 0 to 4 and row 2 shows IDs 5 to 9.
			position--;
			if ((position < 0) || !CommonUtil.isValid(memberIDList)) {
				return;
			}
			
			// Slice of at most five IDs for this row; with 7 IDs, row 2 takes indices 5 and 6
			// only. This local list hides the adapter field of the same name, which is reached
			// through the outer instance.
			final ArrayList<Long> memberIDList = new ArrayList<Long>();
			for (int i = position * 5; (i < GroupDetailMemberAdapter.this.memberIDList
					.size()) && (i < (position + 1) * 5); i++) {
				memberIDList.add(GroupDetailMemberAdapter.this.memberIDList.get(i));
			}

			// Hides all five cells first, since a recycled row may still show cells from a fuller
			// row; only the cells filled below become visible again.
			for (int i = 0; i < 5; i++) {
				avatars[i].setVisibility(View.GONE);
				onlineStates[i].setVisibility(View.GONE);
				memberNames[i].setVisibility(View.GONE);
				deleteIcons[i].setVisibility(View.GONE);
			}

			int index = 0;
			for (final Long id : memberIDList) {
				// A positive ID that MemberPool cannot find leaves its cell hidden but still uses
				// its slot, because index advances for every ID.
				if (id > 0) {
					final Member member = MemberPool.getInstance().getMemberByID(id);
					if (member != null) {
						avatars[index].setVisibility(View.VISIBLE);
						onlineStates[index].setVisibility(View.VISIBLE);
						memberNames[index].setVisibility(View.VISIBLE);
						deleteIcons[index].setVisibility(View.VISIBLE);

						ImageLoaderUtil.displayContactAvatar(member,
								avatars[index],
								R.drawable.member_info_default_icon);
						ImageUtil.displayUserOnline(member.getId(), onlineStates[index]);

						memberNames[index].setText(member.getName());
						// Replaces the visibility set just above: the icon shows only in delete
						// mode and never on the current owner's own cell.
						if (isInDeleteMode
								&& (member.getId() != Owner.getInstance().getId())) {
							deleteIcons[index].setVisibility(View.VISIBLE);
						} else {
							deleteIcons[index].setVisibility(View.GONE);
						}
						avatars[index].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(goToMemberDetailListener != null){
									goToMemberDetailListener.onGotoMemberDetail(member.getId());
								}
							}
							
						});
						deleteIcons[index].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(deleteListener != null){
									deleteListener.onDelete(member.getId());
								}							
							}
						});
					}
				} else if (id == TYPE_ADD) {
					avatars[index].setVisibility(View.VISIBLE);
					// Add and delete cells show only the avatar image; name, online state and
					// delete icon stay hidden from the reset above.
					avatars[index].setImageResource(R.drawable.gridview_add_selector);
					avatars[index].setTag(null);
					avatars[index].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(addListener != null){
								addListener.onAdd();								
							}
							// Adding ends delete mode, and the refresh redraws all rows so the
							// delete icons disappear.
							isInDeleteMode = false;
							notifyDataSetChanged();
						}
					});
				} else if (id == TYPE_DELETE) {
					avatars[index].setVisibility(View.VISIBLE);
					avatars[index].setImageResource(R.drawable.gridview_delete_selector);
					avatars[index].setTag(null);
					avatars[index].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Toggling and then refreshing makes every member row redraw its
							// delete icons.
							isInDeleteMode = !isInDeleteMode;
							notifyDataSetChanged();
						}			
					});
				}
				index++;
			}
		}
	}

	public interface OnAddListener {
		public void onAdd();
	}

	/**
	 * Receives the ID of the member whose delete icon was tapped; the adapter does not change its
	 * own ID list.
	 */
	public interface OnDeleteListener {
		public void onDelete(long memberID);
	}
	
	/**
	 * Receives the ID of the member whose avatar was tapped.
	 */
	public interface OnGoToMemberDetail {
		public void onGotoMemberDetail(long memberID);
	}
}
