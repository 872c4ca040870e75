/*
 * Shows up to three conversations whose messages match a search, each row with the peer's avatar,
 * a plain-text name and an HTML-rendered summary of the match. initView caches the views and must
 * run before updateView. updateView takes three parallel lists: contacts, matchedStrings and
 * searchItems. It hides the section if the lists fail validation or differ in size; otherwise it
 * clears every row via updatePrepare and binds one row per conversation. A tap on a row opens
 * either ChatHistoryActivity or SearchCvsDetailActivity, chosen by the match text's prefix. The
 * more row, shown past three results, opens SearchCVSActivity with the search key.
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
import com.privalio.ui.chat.activity.ChatHistoryActivity;
import com.privalio.ui.search.activity.SearchCVSActivity;
import com.privalio.ui.search.activity.SearchCvsDetailActivity;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.manager.ActivityManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.json.SearchCVSResult;

import java.util.ArrayList;

public class SearchMsgInAllView extends RelativeLayout{

	public SearchMsgInAllView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);


	}

	public SearchMsgInAllView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchMsgInAllView(Context context) {
		super(context);
	}

	private RelativeLayout wholeLayout, moreLayout;
	/**
	 * Parallel row arrays of length three, indexed alike, so element i of each array belongs to
	 * the same row.
	 */
	private RelativeLayout		peerLayouts[];
	private ImageView peerAvatars[];
	private TextView  peerNames[]; 
	private TextView  peerTips[]; 

	public void initView(){
		wholeLayout = (RelativeLayout) findViewById(R.id.whole_layout);
		moreLayout = (RelativeLayout) findViewById(R.id.more_layout);

		peerLayouts = new RelativeLayout[3];
		peerAvatars = new ImageView[3];
		peerNames = new TextView[3];
		peerTips = new TextView[3];

		peerLayouts[0] = (RelativeLayout) findViewById(R.id.member_layout1);
		peerLayouts[1] = (RelativeLayout) findViewById(R.id.member_layout2);
		peerLayouts[2] = (RelativeLayout) findViewById(R.id.member_layout3);
		
		peerAvatars[0] = (ImageView) findViewById(R.id.avatar);
		peerAvatars[1] = (ImageView) findViewById(R.id.avatar2);
		peerAvatars[2] = (ImageView) findViewById(R.id.avatar3);

		peerNames[0] = (TextView) findViewById(R.id.name);
		peerNames[1] = (TextView) findViewById(R.id.name2);
		peerNames[2] = (TextView) findViewById(R.id.name3);
		
		peerTips[0] = (TextView) findViewById(R.id.name_tip1);
		peerTips[1] = (TextView) findViewById(R.id.name_tip2);
		peerTips[2] = (TextView) findViewById(R.id.name_tip3);
	}

	/**
	 * Index i of matchedStrings and searchItems belongs to the conversation of contacts.get(i);
	 * all three lists must pass CommonUtil.isValid and share one size.
	 */
	public void updateView(final String searchKey, final ArrayList<Contact> contacts, ArrayList<String> matchedStrings, final  ArrayList<SearchCVSResult.SearchItem> searchItems){
		if(CommonUtil.isValid(contacts) 
				&& CommonUtil.isValid(matchedStrings)
				&& CommonUtil.isValid(searchItems)
				&& contacts.size() == matchedStrings.size()
				&& contacts.size() == searchItems.size()){
			// Clearing first keeps rows from an earlier, longer result from staying visible.
			updatePrepare();
			wholeLayout.setVisibility(View.VISIBLE);

			for(int i=0; i < 3 && i< contacts.size();i++){
				peerLayouts[i].setVisibility(View.VISIBLE);
				final Contact contact = contacts.get(i);
				final String matchString = matchedStrings.get(i);
				final SearchCVSResult.SearchItem searchItem = searchItems.get(i);

				ImageLoaderUtil.displayContactAvatar(contact,peerAvatars[i], R.drawable.member_info_default_icon);

				// Unlike the tip below, the name is set as plain text and is not parsed as HTML.
				peerNames[i].setText(contact.getName());
				peerTips[i].setText(Html.fromHtml(matchString));

				peerLayouts[i].setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Activity activity = ActivityManager.getTopActivity();
						if (activity != null) {
							// 只有1条时直接打开聊天记录，否则进入会话搜索详情
							if (matchString.startsWith("1条")) {
								// The test is on matchString, the same text shown in the tip, so
								// changing that text's format changes which screen opens.
								Intent intent = new Intent(activity, ChatHistoryActivity.class);
								intent.putExtra("extra_cvs_key", searchItem.getKey());
								intent.putExtra("extra_msg_id", searchItem.msgID);
								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
							} else {
								// Passes the search text, the peer id and type, and
								// searchItem.count as the total, all taken from the item bound to
								// this row.
								Intent intent = new Intent(activity, SearchCvsDetailActivity.class);
								intent.putExtra("search_text", searchKey);
								intent.putExtra("search_cvs_peer_id", searchItem.peer.id);
								intent.putExtra("search_cvs_peer_type", searchItem.peerType);
								intent.putExtra("search_total", searchItem.count);
								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.right_come_in, R.anim.left_go_out);
							}
						}
					}

				});
			}	


			// With four or more conversations the more row appears; with three or fewer it stays
			// hidden by updatePrepare.
			if(contacts.size() > 3){
				moreLayout.setVisibility(View.VISIBLE);

				moreLayout.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Activity activity = ActivityManager.getTopActivity();
						if (activity != null) {
							Intent intent = new Intent(activity, SearchCVSActivity.class);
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
	 * Assumes initView has filled peerLayouts; sets each of the three rows and the more row to
	 * GONE.
	 */
	private void updatePrepare(){
		for(RelativeLayout memberLayout: peerLayouts){
			memberLayout.setVisibility(View.GONE);
		}

		moreLayout.setVisibility(View.GONE);
	}
	

}
