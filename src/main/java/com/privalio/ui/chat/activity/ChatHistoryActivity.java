/*
 * Shows messages from one conversation around a target message. It reads the conversation key and
 * message id from the launching Intent, asks the server for SEARCH_COUNT messages, and scrolls so
 * the target row sits half a screen below the top. Loaded messages are cached in messageLists, so
 * later onStart calls rebind them instead of fetching again. A failed fetch replaces the list with
 * an error view whose retry runs the same load again. The adapter's media player is released on
 * each pause.
 */
package com.privalio.ui.chat.activity;

import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.ListView;

import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.DisplayUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.chat.adapter.ChatHistoryMessagesAdapter;
import com.privalio.ui.customize.CustomErrorView;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.manager.DataStore;
import io.bravitra.starfish.logic.manager.server.MessageManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.AbstractMap;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHistoryActivity extends ParentActivity {

	public static final String EXTRA_CVS_KEY = "extra_cvs_key";
	public static final String EXTRA_MESSAGE_ID = "extra_msg_id";
	public static final String EXTRA_CVS_ID = "extra_cvs_id";
	public static final int SEARCH_COUNT = 40;
	
	private String cvsKey;
	private long msgID;
	private ListView msgHistoryList;
	private ChatHistoryMessagesAdapter msgListAdapter;
	private Contact peerContact;
	private CustomErrorView errorLayout;
	private ArrayList<ConversationMessage> messageLists;

	@Override
	public void initOnCreateObject(Bundle savedInstanceState) {
		setContentView(R.layout.chat_history);
		cvsKey = getIntent().getStringExtra(EXTRA_CVS_KEY);
		// Defaults to -1 when the extra is absent. It is sent to the server unchanged and compared
		// with loaded message ids to pick the scroll target.
		msgID = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1);
		
		initView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including a return from another screen; the cache check in
		// updateView stops a second fetch once messages are loaded.
		updateView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Frees the adapter's media player whenever the activity leaves the foreground.
		if (msgListAdapter != null){
			msgListAdapter.releaseMediaPlayer();
		}
	}
	
	private void initView() {
		errorLayout = (CustomErrorView) findViewById(R.id.error_layout);
		errorLayout.init();
		errorLayout.setViewListener(
				new CustomErrorView.IViewListener() {
					@Override
					public void onRetry() {
						// Hides the error view before reloading, so the list area shows again.
						showDataLayout();
						updateView();
					}
				});
		
		msgHistoryList = (ListView) findViewById(R.id.chat_msg_list);
		msgListAdapter = new ChatHistoryMessagesAdapter(this);
		msgHistoryList.setAdapter(msgListAdapter);
	}
	
	private void updateView() {
		// When no contact matches cvsKey, nothing is loaded and the views are left as they are.
		peerContact = DataStore.getContactByKey(cvsKey);
		if (peerContact != null) {
			msgListAdapter.setPeerID(peerContact.getId());
			msgListAdapter.setPeerType(peerContact.getType());
			
			updateTitle();
			
			// Fetches only while nothing is cached; otherwise the cached list is bound again
			// without a request.
			if (!CommonUtil.isValid(messageLists)){
				// The key is split into a Long and an Integer that go straight into
				// fetchSearchMessage; a null result skips the fetch and no loading dialog is
				// shown.
				AbstractMap.SimpleEntry<Long, Integer> temp = Conversation.getInfoFromKey(cvsKey);
				if(temp != null){
					DialogUtil.showLoadingDialog(this, R.string.loading);
					MessageManager.fetchSearchMessage(OrgPool.getInstance().getCurrentOrgID(), Owner.getInstance().getId(),
							temp.getKey(), temp.getValue(), msgID,
							SEARCH_COUNT, new AsyncCallback() {
							
						@Override
						public void onSuccess(final String strJsonData) {
							if (CommonUtil.isValid(strJsonData)) {
								try {
									final ArrayList<ConversationMessage> loadedMessages = new ArrayList<ConversationMessage>();
									JSONArray dataArrayJson = new JSONArray(strJsonData);
									int arrayLen = dataArrayJson.length();
									int tempSelection = 0;
									if (arrayLen > 0) {
										for (int i = 0; i < arrayLen; i++) {
											JSONObject dataJson = dataArrayJson.getJSONObject(i);
											if (dataJson != null) {
												ConversationMessage conversationMessage = 
														(ConversationMessage) MessageFactory.produceMessage(dataJson);
												if(conversationMessage != null){
													// Records the index the message is about to get in
													// loadedMessages, skipping null entries. If the
													// target is the 8th JSON entry and two earlier
													// entries produced null, size() is 5, so selection
													// is 5. It stays 0 when no id matches, so the list
													// scrolls to the top.
													if(conversationMessage.getId() == msgID)
														tempSelection = loadedMessages.size();
													loadedMessages.add(conversationMessage);
												}
											}
										}
									}
									// An empty parse result changes no views.
									if(CommonUtil.isValid(loadedMessages)){
										final int selection = tempSelection;
										// View changes and the messageLists assignment are posted
										// with runOnUiThread, the thread on which updateView reads
										// the cache.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												showDataLayout();
												messageLists = loadedMessages;
												msgListAdapter.setMessageList(messageLists);
												msgListAdapter.notifyDataSetChanged();
												// Places the target row half a screen height below
												// the list top; on a 1920-pixel-tall screen the
												// offset is 960.
												msgHistoryList.smoothScrollToPositionFromTop(selection, 
														DisplayUtil.getScreenHeight(ChatHistoryActivity.this) / 2);
											}
										});										
									}
								} catch (Exception exception) {
									// A parse error is only logged; the list and the error view
									// stay as they were.
									Logger.logException(exception);
								}
							}
						}
						
						@Override
						public void onFailure(final int errorCode) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// messageLists is left unchanged here, so a retry fetches
									// again.
									showErrorLayout();
									showToast(errorCode);
								}
							});
						}
						
						@Override
						public void onFinish() {
							DialogUtil.dismissLoadingDialog();
						}
					});
				}
			} else {
				showDataLayout();
				msgListAdapter.setMessageList(messageLists);
				msgListAdapter.notifyDataSetChanged();
			}
			
		}
	}
	
	private void showErrorLayout() {
		// Passing null empties the adapter, so old rows are not kept behind the error view.
		msgListAdapter.setMessageList(null);
		msgListAdapter.notifyDataSetChanged();
		errorLayout.setVisibility(View.VISIBLE);
		msgHistoryList.setVisibility(View.GONE);
	}
	
	private void showDataLayout() {
		errorLayout.setVisibility(View.GONE);
		msgHistoryList.setVisibility(View.VISIBLE);
	}
	
	private void updateTitle() {
		// Falls back to an empty title when no peer contact is loaded.
		String chatTitle = "";
		if (peerContact != null) {
			chatTitle = peerContact.getName();
		}
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(getResources().getDimension(R.dimen.title_font_size));
		setTitle(chatTitle);
    }
}
