/*
 * Static helpers that keep the local conversation and message pools in step with the server for
 * one organization. Each entry point checks its inputs, builds a URL from NetConfig with the
 * owner's id, and then sends a RequestBody through RESTClient, runs a Job on DataThreadPool, or
 * does both. Results reach the caller only through the AsyncCallback it passes in. Conversation
 * keys have the form "peerId_peerType" and are split into the two numbers that the delete, inquire
 * and update URLs need. Parsed Conversation and ConversationMessage objects go into
 * ConversationPool and ConversationMessagePool, which these methods share with the rest of the
 * program.
 */
package io.bravitra.starfish.logic.manager.server;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.common.util.lz4.Lz4Util;
import io.bravitra.starfish.common.util.task.DataThreadPool;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.config.NetConfig;
import io.bravitra.starfish.logic.downloader.DownLoadManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.message.base.MessageFactory;
import io.bravitra.starfish.logic.model.pool.ConversationMessagePool;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话相关逻辑
 */
public class ConversationManager
{
	private static final String TAG = ConversationManager.class.getSimpleName();

	/**
	 * 通过会话key计算cvsId和cvsType
	 */
	private static AbstractMap.SimpleEntry<Long, Integer> getInfoFromKey(String key)
	{
		// Example: "123_1" splits into ["123", "1"] and yields the entry (123L, 1). A part that is
		// not a number makes the parse throw NumberFormatException, which is not caught here.
		String[] strings = key.split("_");
		// A key with no underscore, such as "123", or with two, such as "1_2_3", gives null
		// instead of an entry.
		if (!CommonUtil.isValid(strings) || strings.length != 2)
		{
			return null;
		}

		return new AbstractMap.SimpleEntry<>(Long.parseLong(strings[0]), Integer.parseInt(strings[1]));
	}

	/**
	 * 删除会话
	 */
	static public void deleteConversation(final long orgID, final String cvsKey, final AsyncCallback callback)
	{
		// Bad input reports only onFinish, with no onFailure, so the caller sees completion
		// without an error code. The key is parsed once here as a check and again on the next line
		// for its values.
		if (!CommonUtil.isValid(orgID)
				|| !CommonUtil.isValid(cvsKey) || getInfoFromKey(cvsKey) == null)
		{
			if (callback != null)
			{
				callback.onFinish();
			}
			return;
		}
		AbstractMap.SimpleEntry<Long, Integer> info = getInfoFromKey(cvsKey);
		// The delete URL is built from the org, the owner's id, and the peer id and type taken
		// from the key.
		String strUrl = NetConfig.getHttpDeleteConversationV2Url(orgID, Owner.getInstance().getId(), info.getKey(), info.getValue());
		AsyncCallback asyncCallback = new AsyncCallback()
		{
			@Override
			public void onSuccess(String strJsonData)
			{
				// Local data is removed only after the server confirms the delete, so a failed
				// request leaves both pools untouched. Messages are removed before their
				// conversation.
				ConversationMessagePool.getInstance().removeMessage(orgID, cvsKey);
				ConversationPool.getInstance().deleteByCvsKey(cvsKey);
				if (callback != null)
				{
					callback.onSuccess("");
				}
			}

			@Override
			public void onFailure(int errorCode)
			{
				if (callback != null)
				{
					callback.onFailure(errorCode);
				}
			}

			@Override
			public void onFinish()
			{
				if (callback != null)
				{
					callback.onFinish();
				}
			}
		};
		// 3: DELETE
		RequestBody requestBody = new RequestBody(3, strUrl, asyncCallback);
		RESTClient.getInstance().sendRequest(requestBody);
	}

	/**
	 * Downloads a snapshot of all conversations and messages, LZ4-decompresses it and loads it
	 * into the pools. Inside the job, every outcome calls onSuccess or onFailure and then
	 * onFinish. An invalid orgID instead calls only onFailure, without onFinish, on the caller's
	 * thread.
	 */
	public static void fetchAllConversationMsg(final long orgID, final long memberID, AsyncCallback callback)
	{
		if (CommonUtil.isValid(orgID))
		{
			Job job = new Job()
			{
				@Override
				protected void run()
				{
					try
					{
						// memberID is used only for the snapshot file paths; the URL uses the
						// owner's id.
						String strUrl = NetConfig.getFetchAllConversationMsgUrl(orgID, Owner.getInstance().getId());
						// 下载
						String snapShotPath = FileSystem.getConversationMsgSnapShotPath(orgID, memberID) + "_temp";
						// The download path is this directory path plus "_temp", so it is a
						// sibling of the directory and not a file inside it. Example: ".../snap"
						// downloads to ".../snap_temp" and decompresses to
						// ".../snap/starfish_conv_msg".
						String snapShotDir = FileSystem.getConversationMsgSnapShotPath(orgID, memberID);
						// Creates the directory and any missing parents. If that fails, the
						// IOException reaches the catch below and is reported as EC_UNKNOWN_ERROR.
						FileUtils.forceMkdir(new File(snapShotDir));

						String snapShotTargetPath = snapShotDir + "/starfish_conv_msg";

						// Removes a temp file left by an earlier run, so the existence check after
						// the download cannot pass on a stale copy.
						if (FileUtil.isFileExist(snapShotPath))
						{
							FileUtil.deleteFile(snapShotPath);
						}
						HashMap<String, String> headers = new HashMap<>();
						headers.put("Content-Type", "application/octet-stream");
						headers.put("Accept", "*/*");
						// Blocks this pool thread until the download ends. The headers ask for a
						// binary body.
						boolean isSuccess = DownLoadManager.getInstance().syncLoadingHttpFile(strUrl, snapShotPath, headers);
						Logger.v(TAG, "load conv snap, orgID:" + orgID + ", memberID:" + memberID + ", isSuccess:" + isSuccess);
						// Error mapping: a failed download gives EC_CLIENT_NETWORK_ERROR, a
						// missing file at either stage gives EC_NO_SUCH_FILE, and a failed
						// decompress or parse gives EC_UNKNOWN_ERROR.
						if (isSuccess)
						{
							// 解压
							if (FileUtil.isFileExist(snapShotPath))
							{
								if (Lz4Util.unCompress(snapShotPath, snapShotTargetPath))
								{
									if (FileUtil.isFileExist(snapShotTargetPath))
									{
										// 解析文件到数据库
										if (ConversationManager.parseAllCovMsg(orgID, memberID, snapShotTargetPath))
										{
											if (callback != null)
											{
												callback.onSuccess("");
												callback.onFinish();
											}
											return;
										} else
										{
											if (callback != null)
											{
												callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
												callback.onFinish();
											}
											return;
										}
									} else
									{
										Logger.e(TAG, snapShotTargetPath + " file not exist");
										if (callback != null)
										{
											callback.onFailure(ErrorConfig.ErrorMessage.EC_NO_SUCH_FILE.getErrorCode());
											callback.onFinish();
										}
										return;
									}
								} else
								{
									if (callback != null)
									{
										callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
										callback.onFinish();
									}
									return;
								}
							} else
							{
								Logger.e(TAG, snapShotPath + " file not exist");
								if (callback != null)
								{
									callback.onFailure(ErrorConfig.ErrorMessage.EC_NO_SUCH_FILE.getErrorCode());
									callback.onFinish();
								}
								return;
							}
						} else
						{
							Logger.e(TAG, "download snapshot failed!");
							if (callback != null)
							{
								callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_NETWORK_ERROR.getErrorCode());
								callback.onFinish();
							}
							return;
						}
					} catch (Exception e)
					{
						// Catches exceptions from the directory creation, URL building or
						// download. parseAllCovMsg catches its own and returns false instead.
						Logger.logException(e);
						if (callback != null)
						{
							callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
							callback.onFinish();
						}
						return;
					}
				}
			};
			DataThreadPool.submit(job);
		} else
		{
			if (callback != null)
			{
				callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
			}
		}
	}

	/**
	 * Reads the whole file as one JSON array of conversation objects, each with an optional
	 * "message_lists" array. Messages go into the message pool conversation by conversation as
	 * they are read, while conversations are collected and added in one batch at the end. An
	 * exception partway through therefore leaves the earlier messages stored but no conversations,
	 * and returns false.
	 */
	private static boolean parseAllCovMsg(long orgID, long memberID, String snapShotPath)
	{
		boolean result;
		if (!FileUtil.isFileExist(snapShotPath))
		{
			result = false;
		} else
		{
			try
			{
				// No charset is passed, so the platform default encoding is used to read the file.
				String data = FileUtils.readFileToString(new File(snapShotPath));
				JSONArray jsonConArray = new JSONArray(data);
				int arrayLen = jsonConArray.length();
				Logger.v(TAG, "orgID:" + orgID + ", conversation size:" + jsonConArray.length());
				// conversation + message
				ArrayList<Conversation> conversations = new ArrayList<>();
				for (int i = 0; i < arrayLen; i++)
				{
					JSONObject conversationJson = jsonConArray.getJSONObject(i);
					Conversation conversation = Conversation.getConversationFromJson(conversationJson, orgID);

					// An entry that getConversationFromJson cannot turn into a Conversation is
					// skipped, and so are its messages.
					if (conversation == null)
					{
						continue;
					}
					conversations.add(conversation);

					// 处理历史消息
					if (!conversationJson.isNull("message_lists"))
					{
						JSONArray messageArrayJson = conversationJson.getJSONArray("message_lists");
						LinkedList<ConversationMessage> conversationMessages = new LinkedList<>();
						int msgLen = messageArrayJson.length();
						// An empty list stores nothing, but its size of 0 is still logged below.
						if (msgLen > 0)
						{
							for (int j = 0; j < messageArrayJson.length(); j++)
							{
								JSONObject msgJson = messageArrayJson.getJSONObject(j);
								if (msgJson == null)
								{
									continue;
								}
								// The factory result is cast. A result of any other type throws,
								// which ends the whole parse with false.
								ConversationMessage conversationMessage = (ConversationMessage) MessageFactory.produceMessage(msgJson);
								if (conversationMessage == null)
								{
									continue;
								}
								// Tagging each message with its conversation's key links it to
								// that conversation in the pool.
								conversationMessage.setPeerKey(conversation.getKey());
								conversationMessages.add(conversationMessage);
							}
							ConversationMessagePool.getInstance().addConversationMessages(orgID, conversation.getKey(), conversationMessages);
						}
						Logger.v(TAG, "orgID:" + orgID + ", conversation key:" + conversation.getKey() + ", msg size:" + msgLen);
					}
				}
				ConversationPool.getInstance().addConversations(orgID, conversations);
				result = true;
			} catch (Exception e)
			{
				Logger.logException(e);
				result = false;
			}
		}
		return result;
	}

	/***
	 * 获取对话列表
	 */
	static public void fetchConversation(final long orgID, final AsyncCallback callback)
	{
		//check
		if (!CommonUtil.isValid(orgID))
		{
			if (callback != null)
			{
				callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
			}
			return;
		}
		// Fetches the conversation list with a GET and stores it. parseConversationArray then
		// fetches history for each conversation before the caller is called back.
		String strUrl = NetConfig.getFetchConversationUrl(orgID, Owner.getInstance().getId());
		AsyncCallback asyncHandler = new AsyncCallback()
		{
			@Override
			public void onSuccess(String strData)
			{
				// A null body counts as success with no conversations.
				if (strData != null)
				{//parse json
					try
					{
						JSONArray jsonConversationListArray = new JSONArray(strData);
						// parseConversationArray reports to the caller itself, possibly much
						// later, after every history request has answered.
						parseConversationArray(orgID, jsonConversationListArray, callback);
					} catch (Exception e)
					{
						// Reached when the body is not a JSON array, or when parsing throws
						// something other than the JSONException handled inside
						// parseConversationArray.
						Logger.logException(e);
						if (callback != null)
						{
							callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
						}
					}
				} else
				{
					if (callback != null)
					{
						callback.onSuccess("");
					}
				}
			}

			@Override
			public void onFailure(int errorCode)
			{
				Logger.e(TAG, "fetch conversation failed, org id: " + orgID);
				if (callback != null)
				{
					callback.onFailure(errorCode);
				}
			}
		};
		// 1: GET
		RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
		RESTClient.getInstance().sendRequest(requestBody);
	}

	private static void parseConversationArray(final long orgID, JSONArray jsonConArray, final AsyncCallback callback)
	{
		try
		{
			// An array that CommonUtil.isValid rejects is reported as EC_CLIENT_UNKNOWN.
			if (CommonUtil.isValid(jsonConArray))
			{
				int arrayLen = jsonConArray.length();
				Logger.v(TAG, "orgID:" + orgID + ", conversation size:" + jsonConArray.length());
				ArrayList<Conversation> conversations = new ArrayList<>();
				for (int i = 0; i < arrayLen; i++)
				{
					Conversation conversation = Conversation.getConversationFromJson(jsonConArray.getJSONObject(i), orgID);

					if (conversation != null)
						conversations.add(conversation);
				}
				// The pool is updated before any history is fetched, so the conversations are
				// stored even if their history requests fail.
				ConversationPool.getInstance().addConversations(orgID, conversations);
				// With no conversations the caller gets onSuccess here. The loop below then does
				// not run, so this is the only callback.
				if (conversations.size() == 0)
				{
					if (callback != null)
					{
						callback.onSuccess("");
					}
				}
				// 逐个拉取历史消息，全部返回后再回调
				final HashMap<String, Boolean> result = new HashMap<>();
				// The lock guards the result map, which history callbacks may update from
				// different threads. Completion is found by comparing the map size with the list
				// size.
				final Lock resultLock = new ReentrantLock();
				for (final Conversation conversation : conversations)
				{
					// Starts one history request per conversation, all at once, without waiting
					// for earlier ones. -1L and 100 are passed as shown.
					MessageManager.fetchHistoryMessages(orgID, conversation.getKey(), -1L, 100, new AsyncCallback()
					{
						@Override
						public void onSuccess(String strJsonData)
						{
							resultLock.lock();
							try
							{
								result.put(conversation.getKey(), true);
								// Example: with 3 conversations, the third key to report triggers
								// the caller's callback, whichever order the reports arrive in.
								if (result.size() == conversations.size())
								{
									// Scans for a false left by an earlier failure. Example: A
									// fails, then B and C succeed; when C is recorded, A's false
									// makes the result onFailure.
									boolean allSuccess = true;
									for (String key : result.keySet())
									{
										if (!result.get(key))
										{
											allSuccess = false;
											break;
										}
									}
									if (callback != null)
									{
										if (allSuccess)
										{
											callback.onSuccess("");
										} else
										{
											//目前就一种错误，就不在区分了
											callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
										}
									}
								}
							} finally
							{
								resultLock.unlock();
							}
						}

						@Override
						public void onFailure(int errorCode)
						{
							resultLock.lock();
							try
							{
								result.put(conversation.getKey(), false);
								// When the last report is a failure, onFailure is sent without a
								// scan, because at least one failure is already known.
								if (result.size() == conversations.size())
								{
									if (callback != null)
									{
										//目前就一种错误，就不在区分了
										callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
									}
								}
							} finally
							{
								resultLock.unlock();
							}
						}
					});
				}
			} else
			{
				if (callback != null)
				{
					callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
				}
			}
		} catch (JSONException e)
		{
			Logger.logException(e);
			if (callback != null)
			{
				callback.onFailure(ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
			}
		}
	}

	/**
	 * 向服务器查询对话(conversation)的详情
	 *
	 * @param orgId            当前组织ID
	 * @param cvsKey           需要查询对话(conversation)的key, conversation的主键, 其形式为: "<integer>_<integer>"
	 * @param callback         回调，接受通用响应内容
	 */
	public static void inquireConversation(final long orgId, final String cvsKey, final AsyncCallback callback)
	{
		// A key rejected by CommonUtil.isValid ends with onFinish only.
		if (!CommonUtil.isValid(cvsKey))
		{
			if (null != callback)
			{
				callback.onFinish();
			}
			return;
		}

		String[] parts = cvsKey.split("_");
		// A key that does not split into exactly two parts returns without calling the callback at
		// all. Non-numeric parts throw NumberFormatException to the caller.
		if (parts.length != 2)
		{
			return;
		}

		long peerID = Long.parseLong(parts[0]);
		int peerType = Integer.parseInt(parts[1]);

		String strUrl = NetConfig.getInquireConversationDetail(orgId, Owner.getInstance().getId(), peerID, peerType);

		AsyncCallback asyncHandler = new AsyncCallback()
		{
			@Override
			public void onSuccess(String strJsonData)
			{
				Logger.i(TAG, "[inquireConversation] onSuccess : " + strJsonData);
				// An empty body or "{}" stores nothing. A JSON error is only logged. In both cases
				// the caller still gets onSuccess with the raw string.
				if (CommonUtil.isValid(strJsonData) && !strJsonData.equalsIgnoreCase("{}"))
				{
					try
					{
						JSONObject jsonObject = new JSONObject(strJsonData);
						Conversation newConversation = Conversation.getConversationFromJson(jsonObject, orgId);
						if (newConversation != null)
						{
							ConversationPool.getInstance().addConversation(orgId, newConversation);
						}
					} catch (JSONException e)
					{
						Logger.logException(e);
					}
				}
				if (callback != null)
				{
					callback.onSuccess(strJsonData);
				}
			}

			@Override
			public void onFailure(int errorCode)
			{
				if (callback != null)
				{
					callback.onFailure(errorCode);
				}
			}

			@Override
			public void onFinish()
			{
				if (callback != null)
				{
					callback.onFinish();
				}
			}
		};
		// 1: GET
		RequestBody requestBody = new RequestBody(1, strUrl, asyncHandler);
		RESTClient.getInstance().sendRequest(requestBody);
	}

	/**
	 * 更新会话
	 *
	 * @param orgId    组织Id
	 * @param cvsKey   会话key
	 * @param callback 回调
	 */
	static public void updateConversation(final long orgId, final String cvsKey, final AsyncCallback callback)
	{
		// All work runs in a Job, so the pool lookups and changes happen off the caller's thread.
		// An invalid key, a conversation missing from the pool, or a conversation with no last
		// message each end with onFinish only.
		Job job = new Job()
		{

			@Override
			protected void run()
			{
				if (!CommonUtil.isValid(cvsKey))
				{
					if (callback != null)
					{
						callback.onFinish();
					}
					return;
				}
				Conversation conversation = ConversationPool.getInstance().getConversationByKey(orgId, cvsKey);

				if (!CommonUtil.isValid(conversation))
				{
					if (callback != null)
					{
						callback.onFinish();
					}
					return;
				}
				// Unread count is cleared locally before the server is told, and it stays cleared
				// even if the PUT fails.
				conversation.clearUnreadCount();

				final ConversationMessage lastMessage = conversation.getLastMessage();
				if (!CommonUtil.isValid(lastMessage))
				{
					if (callback != null)
					{
						callback.onFinish();
					}
					return;
				}
				// The stored id only moves forward. Example: stored 50 and last message 40 leaves
				// 50. The request body below still sends the last message's id, 40.
				if (lastMessage.getId() > conversation.getLastOldMessageId())
				{
					conversation.setLastOldMessageId(lastMessage.getId());
				}
				// Saved through the single-argument addConversation, without the org id.
				ConversationPool.getInstance().addConversation(conversation);

				String strUrl = NetConfig.getUpdateConversationV2Url(orgId, Owner.getInstance().getId(), conversation.getPeerId(), conversation.getPeerType());
				try
				{
					JSONObject jsonObject = new JSONObject();
					// Each update sends is_hidden as 0.
					jsonObject.put("is_hidden", 0);
					jsonObject.put("last_old_message_id", lastMessage.getId());
					Logger.d(TAG, "updateConversation, json:" + jsonObject.toString());
					// The body is encoded as UTF-8.
					StringEntity strEt = new StringEntity(jsonObject.toString(), "UTF-8");
					AsyncCallback asyncHandler = new AsyncCallback()
					{
						@Override
						public void onSuccess(String strJsonData)
						{
							if (callback != null)
							{
								callback.onSuccess(strJsonData);
							}
						}

						@Override
						public void onFinish()
						{
							if (callback != null)
							{
								callback.onFinish();
							}
						}

						@Override
						public void onFailure(int errorCode)
						{
							if (callback != null)
							{
								callback.onFailure(errorCode);
							}
						}
					};
					// 4: PUT
					RequestBody requestBody = new RequestBody(4, strUrl, strEt, asyncHandler);
					RESTClient.getInstance().sendRequest(requestBody);
				} catch (JSONException | UnsupportedEncodingException e)
				{
					// Exceptions here are only printed. No callback method is called for them.
					e.printStackTrace();
				}
			}
		};
		DataThreadPool.submit(job);
	}

}
