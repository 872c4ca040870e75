/*
 * Fills a search-results section that previews up to three matched contacts, each row with an
 * avatar, an HTML-rendered name and an optional tip showing the matched text. initView must run
 * first, once the child views exist, because it caches the row views and the whole and more
 * containers that updateView and updatePrepare use. updateView checks three parallel lists, resets
 * every row through updatePrepare, then shows and binds one row per contact. Tapping a row opens
 * ChatActivity for that contact, and the more row, shown only past three results, opens
 * SearchGroupDepActivity with the search key.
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
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.search.activity.SearchGroupDepActivity;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.manager.ActivityManager;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;

public class SearchGroupDepInAllView extends RelativeLayout{

	public SearchGroupDepInAllView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);


	}

	public SearchGroupDepInAllView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchGroupDepInAllView(Context context) {
		super(context);
	}

	private RelativeLayout wholeLayout, moreLayout;
	/**
	 * Parallel arrays of length three, indexed by row, so element i of each array belongs to the
	 * same row.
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
	 * The lists are parallel: index i of searchNames and searchResults describes contacts.get(i).
	 * If any list fails CommonUtil.isValid or the sizes differ, the whole section is hidden and no
	 * row is touched.
	 */
	public void updateView(final String searchKey, final ArrayList<Contact> contacts, final  ArrayList<String> searchNames, ArrayList<String> searchResults){
		if(CommonUtil.isValid(contacts) 
				&& CommonUtil.isValid(searchNames)
				&& CommonUtil.isValid(searchResults)
				&& contacts.size() == searchNames.size()
				&& contacts.size() == searchResults.size()){
			// Hides every row and the more row first, so rows left over from a longer earlier
			// result do not stay visible; for example, 5 results followed by 2 leaves row 2
			// hidden.
			updatePrepare();
			wholeLayout.setVisibility(View.VISIBLE);

			// Bounded by both 3 and the list size, so with 2 contacts only rows 0 and 1 are
			// filled.
			for(int i=0; i < 3 && i< contacts.size();i++){
				peerLayouts[i].setVisibility(View.VISIBLE);
				final Contact contact = contacts.get(i);
				String searchName = searchNames.get(i);
				String searchResult = searchResults.get(i);

				ImageLoaderUtil.displayContactAvatar(contact,peerAvatars[i], R.drawable.member_info_default_icon);

				// When searchResult passes the check, the tip shows the string resource prefix
				// followed by it, parsed as HTML; otherwise the tip is GONE and takes no space.
				if(CommonUtil.isValid(searchResult)){
					peerNames[i].setText(Html.fromHtml(searchName));
					peerTips[i].setText(Html.fromHtml(getContext().getString(R.string.search_include_tip) + searchResult));
					peerTips[i].setVisibility(View.VISIBLE);
				}else{
					peerNames[i].setText(Html.fromHtml(searchName));
					peerTips[i].setVisibility(View.GONE);
				}

				// contact is final, so each listener keeps its own row's contact; the org id is
				// read from OrgPool when the row is tapped, not when it is bound.
				peerLayouts[i].setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Activity activity = ActivityManager.getTopActivity();
						if(activity!=null){
							Intent intent=new Intent(activity,ChatActivity.class);
					 		intent.putExtra("extra_conversation_key", contact.getContactKey());
					 		long currOrgId = OrgPool.getInstance().getCurrentOrgID();
				 			intent.putExtra("extra_org_id", currOrgId);
				 			activity.startActivity(intent);
						}
					}

				});
			}	


			// The more row appears only with four or more results, and its listener is set again
			// on every such update.
			if(contacts.size() > 3){
				moreLayout.setVisibility(View.VISIBLE);

				moreLayout.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Activity activity = ActivityManager.getTopActivity();
						if(activity!=null){
							Intent intent=new Intent(activity, SearchGroupDepActivity.class);
							intent.putExtra("extra_search_key",  searchKey);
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
	 * Needs initView to have filled peerLayouts and moreLayout, since it dereferences each of
	 * them.
	 */
	private void updatePrepare(){
		for(RelativeLayout memberLayout: peerLayouts){
			memberLayout.setVisibility(View.GONE);
		}

		moreLayout.setVisibility(View.GONE);
	}
	

}
