/*
 * Shows up to three matched members in a search-results section, each row with an avatar and an
 * HTML-rendered name. initView caches the row, avatar and name views and must run before
 * updateView, which dereferences them. updateView checks that members and searchNames are valid
 * and the same size, clears every row via updatePrepare, then fills one row per member. Tapping a
 * row opens MemberDetailActivity with that contact's id and org id. The more row, shown only with
 * more than three members, opens SearchMemberActivity carrying the search key.
 */
package com.privalio.ui.search.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.ui.organization.activity.MemberDetailActivity;
import com.privalio.ui.search.activity.SearchMemberActivity;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.manager.ActivityManager;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;

public class SearchMemberInAllView extends RelativeLayout{

	public SearchMemberInAllView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);


	}

	public SearchMemberInAllView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchMemberInAllView(Context context) {
		super(context);
	}

	private RelativeLayout wholeLayout, moreLayout;
	/**
	 * Row-indexed arrays of length three; element i of each array belongs to the same member row.
	 */
	private RelativeLayout		memberLayouts[];
	private ImageView memberAvatars[];
	private TextView  memberNames[]; 

	public void initView(){
		wholeLayout = (RelativeLayout) findViewById(R.id.whole_layout);
		moreLayout = (RelativeLayout) findViewById(R.id.more_layout);

		memberLayouts = new RelativeLayout[3];
		memberAvatars = new ImageView[3];
		memberNames = new TextView[3];

		memberLayouts[0] = (RelativeLayout) findViewById(R.id.member_layout1);
		memberLayouts[1] = (RelativeLayout) findViewById(R.id.member_layout2);
		memberLayouts[2] = (RelativeLayout) findViewById(R.id.member_layout3);
		
		memberAvatars[0] = (ImageView) findViewById(R.id.avatar);
		memberAvatars[1] = (ImageView) findViewById(R.id.avatar2);
		memberAvatars[2] = (ImageView) findViewById(R.id.avatar3);

		memberNames[0] = (TextView) findViewById(R.id.name);
		memberNames[1] = (TextView) findViewById(R.id.name2);
		memberNames[2] = (TextView) findViewById(R.id.name3);
	}

	public void updateView(final String searchKey, final ArrayList<Contact> members, ArrayList<String> searchNames){
		// searchNames.get(i) is the display text for members.get(i); a size mismatch or a failed
		// check hides the whole section instead.
		if(CommonUtil.isValid(members) && CommonUtil.isValid(searchNames) && members.size()==searchNames.size()){
			// Resets first, so a shorter result list, say 1 after 3, leaves rows 1 and 2 hidden.
			updatePrepare();
			wholeLayout.setVisibility(View.VISIBLE);

			for(int i=0; i < 3 && i< members.size();i++){
				memberLayouts[i].setVisibility(View.VISIBLE);
				final Contact contact = members.get(i);
				String searchName = searchNames.get(i);

				ImageLoaderUtil.displayContactAvatar(contact,memberAvatars[i], R.drawable.member_info_default_icon);

				// Parsed as HTML, so tags in searchName are rendered rather than printed.
				memberNames[i].setText(Html.fromHtml(searchName));

				memberLayouts[i].setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Activity activity = ActivityManager.getTopActivity();
						if(activity!=null){
							 Intent intent=new Intent(activity,MemberDetailActivity.class);
				                 // The id and org id come from the captured final contact, so each
				                 // row opens its own member.
				                 intent.putExtra("extra_contact_id",contact.getId());
				                 intent.putExtra("extra_org_id", contact.getOrgId());
				                 activity.startActivity(intent);
				                 activity.overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
						}
					}

				});
			}	


			// Four or more members show the more row; exactly three fill all rows with no more
			// entry.
			if(members.size() > 3){
				moreLayout.setVisibility(View.VISIBLE);

				moreLayout.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Activity activity = ActivityManager.getTopActivity();
						if(activity!=null){
							Intent intent=new Intent(activity,SearchMemberActivity.class);
							intent.putExtra("extra_search_key", searchKey);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
						}
					}
				});
			}
		}else{
			wholeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Relies on initView having run; sets all three rows and the more row to GONE.
	 */
	private void updatePrepare(){
		for(RelativeLayout memberLayout: memberLayouts){
			memberLayout.setVisibility(View.GONE);
		}

		moreLayout.setVisibility(View.GONE);
	}
	
}
