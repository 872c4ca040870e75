/*
 * Queues files for upload to the BFS service and tracks each one as a row in the per-user,
 * per-organization database. Callers register a file with initUploadFile and enqueue it through
 * addFileUploadReq. A shared Timer then takes one request per tick from the static queue, uploads
 * it through BfsClient.createFile, and optionally posts a follow-up HTTP request described in the
 * row's jsJson. The row's state code is the shared control channel: 0 new, 1 queued or uploading,
 * 2 paused, 3 cancelled, 4 done, 5 failed. The pause, continue, cancel and retry calls only
 * rewrite that code, and the running upload reads it back.
 */
package io.bravitra.bfs.client.upload;

import android.util.Log;

import io.bravitra.bfs.client.BfsClient;
import io.bravitra.bfs.client.ProgressReportCallback;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.client.RequestBody;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.database.DatabaseManager;
import io.bravitra.starfish.logic.model.greendao.DaoSession;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.UploadFile;
import io.bravitra.starfish.logic.model.greendao.UploadFileDao;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BfsFileUploader {
	private final static String TAG = "BfsFileUploader";

	/**
	 * A request may fail this many times and still be requeued; the next failure marks the file as
	 * state 5.
	 */
	private static final int MAX_FAIL_TIME = 3; // 最大失败次数，认为上传失败

	// 通知web端文件上传的状态
	private static FileUploadInterface fileUploadInterface;

	// 文件上传队列
	private static ArrayList<Request> fileUploadRequests;

	private static Timer uploadThread;
	/**
	 * Guards fileUploadRequests and the decisions to start the timer that depend on it.
	 */
	private static ReentrantLock lock = new ReentrantLock();

	public static void setUploadInterface(FileUploadInterface faceInterface) {
        fileUploadInterface = faceInterface;
	}

	/**
	 * Requeues every stored row except those that are finished (progress 100 and state 4), paused
	 * (2) or cancelled (3), so a failed row (5) is queued again. Each request is marked as a
	 * resume, so filter lets it run only on Wi-Fi.
	 */
	public static void onResume() {
		DaoSession daoSession = DatabaseManager.getUserOrgSession();
		if (daoSession != null) {
			UploadFileDao uploadFileDao = daoSession.getUploadFileDao();
			List<UploadFile> files = uploadFileDao.loadAll();
			for (UploadFile uploadFile : files) {
				if ((uploadFile.getProgress() == 100 && uploadFile.getState() == 4)
						|| uploadFile.getState() == 2 || uploadFile.getState() == 3) {
					continue;
				}

				Request fileUploadReq = new Request(uploadFile.getUuid());
				fileUploadReq.setIsResume(true);
				addFileUploadReq(fileUploadReq, false);
			}
		}
	}

	/**
	 * 初始化一个待上传文件
	 */
	public static long initUploadFile(String filePath, String jsJson) {
		// Returns -1 without creating a row when the path is null or the file is absent.
		if (filePath == null || !FileUtil.isFileExist(filePath)) {
			Logger.e(TAG, "initUploadFile, path is null or file not exits");
			return -1;
		}

		// A null key lets the database assign the uuid on save; the uuid is therefore read only
		// after saveUploadFileToDB.
		UploadFile uploadFile = new UploadFile(null);
		uploadFile.setFilePath(filePath);
		uploadFile.setJsJson(jsJson);

		uploadFile.setUserID(Owner.getInstance().getId());
		uploadFile.setOrgID(OrgPool.getInstance().getCurrentOrganization().getId());
		uploadFile.setFileSize(FileUtil.getFileSize(uploadFile.getFilePath()));

		uploadFile.setProgress(0.0);
		uploadFile.setIsDirectory(false);
		uploadFile.setFileID(0l);
		uploadFile.setState(0);

		saveUploadFileToDB(uploadFile);

		return uploadFile.getUuid();
	}

	public static void setJsJson(long uuid, String jsJson) {
		UploadFile uploadFile = getUploadFileFromDB(uuid);
		uploadFile.setJsJson(jsJson);
		saveUploadFileToDB(uploadFile);
	}


	/**
	 * Runs on a new thread, so it returns before the request is queued. The database reads and the
	 * file check happen outside the lock, and only the queue update is locked.
	 */
	public static void addFileUploadReq(final Request request, final boolean isAddHead) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				UploadFile uploadFile = getUploadFileFromDB(request.getUuid());
				if (uploadFile == null || uploadFile.getFilePath() == null) {
					Logger.e(TAG, "addFileUploadReq: upload file is null or file path is null");
					return;
				}

				if (!FileUtil.isFileExist(uploadFile.getFilePath())) {
					Logger.e(TAG, "addFileUploadReq: file is not exist");
					return;
				}

				Log.v(TAG, "add File upload Req:" + uploadFile.getFilePath());

				lock.lock();
				try {
					if (fileUploadRequests == null) {
						fileUploadRequests = new ArrayList<Request>();
					}

					// 防止重复添加上传请求
					Logger.v(TAG, "file uuid:" + uploadFile.getUuid());
					// When a request with the same uuid is already queued, the new one is dropped;
					// the only side effect is making sure the timer exists to drain the queue.
					if (null != uploadFile.getUuid()) {
						for (Request req : fileUploadRequests) {
							if (req.getUuid() == uploadFile.getUuid()) {
								if (uploadThread == null) {
									createUploadThread();
								}
								return;
							}
						}
					}

					if (isAddHead) {
						fileUploadRequests.add(0, request);
					} else {
						fileUploadRequests.add(request);
					}

					// Only rows in state 0 or 1 move to state 1 and start the timer. A request for
					// any other state stays in the queue but waits for some later call to start
					// the timer.
					if (uploadFile.getState() == 0 || uploadFile.getState() == 1) {
						uploadFile.setState(1); // 修改为等待上传状态

						// web端更新UI
						notifyWeb(uploadFile.getJson());
						saveUploadFileToDB(uploadFile);

						if (uploadThread == null) {
							createUploadThread();
						}
					}
				}finally {
					lock.unlock();
				}
			}
		}).start();
	}

	/**
	 * Any existing timer is cancelled before a new one is made, so one Timer drives the queue.
	 * schedule with a 1000 ms period uses fixed delay, and each tick blocks in createFile, so at
	 * most one file uploads at a time.
	 */
	private static void createUploadThread() {
		if (uploadThread != null) {
			uploadThread.cancel();
		}
		uploadThread = new Timer();
		uploadThread.schedule(new TimerTask() {
			@Override
			public void run() {
				// With neither Wi-Fi nor mobile data, the timer stops and is cleared; queued
				// requests wait until addFileUploadReq creates a new timer.
				if (!StarfishSDKApplication.getIsWifiConnected() && !StarfishSDKApplication.getIsGPRSConnected()) {
					uploadThread.cancel();
					uploadThread = null;
					return;
				}

				Request request;

				lock.lock();
				try {
					if (fileUploadRequests != null && fileUploadRequests.size() > 0) {
						request = fileUploadRequests.get(0);
						fileUploadRequests.remove(0);
					} else {
						// An empty queue ends the timer, so the next addFileUploadReq must start a
						// new one.
						uploadThread.cancel();
						uploadThread = null;
						return;
					}
				}finally {
					lock.unlock();
				}

				final UploadFile uploadFile = getUploadFileFromDB(request.getUuid());
				// Paused and cancelled rows are dropped from the queue here; continueFile or
				// reFile must enqueue them again.
				if (uploadFile == null || uploadFile.getState() == 2 || uploadFile.getState() == 3) {
					return;
				}
				uploadFile.setState(1); // 修改为上传中

				// filter checks the stored row, not this in-memory copy. A row saved with any
				// state other than 1 (for example a resumed state-5 row) is therefore marked
				// failed here.
				if (filter(request)) {
					uploadFile.setState(5); // 状态改为失败
					notifyWeb(uploadFile.getJson());
					saveUploadFileToDB(uploadFile);
					return;
				}

				Logger.v(TAG, "begin uploading");

				// 上传之前先保存为上传中状态
				saveUploadFileToDB(uploadFile);

				long fileId = 0;
				try {
					fileId = BfsClient.createFile(Owner.getInstance().getToken(), OrgPool.getInstance().getCurrentOrganization().getId(),
							uploadFile.getUuid(), uploadFile.getFilePath(), new ProgressReportCallback() {
						@Override
						public boolean isContinue(long uuid) {
							// Read fresh on each check, so a pauseFile or cancelFile that writes
							// state 2 or 3 makes this return false and stops the transfer.
							UploadFile uploadFile = getUploadFileFromDB(uuid);
							//通过状态更新来暂停，取消文件上传
							return uploadFile.getState() == 1;
						}

						@Override
						public void report(double percent) {
							// Lower percentages are ignored so progress never moves backward.
							// Before saving, the stored state is copied in so that writing
							// progress does not overwrite a pause or cancel set meanwhile.
							if (percent >= uploadFile.getProgress()) {
								UploadFile stored = getUploadFileFromDB(uploadFile.getUuid());
								if (stored != null) {
									uploadFile.setState(stored.getState());
								}
								uploadFile.setProgress(percent);
								saveUploadFileToDB(uploadFile);
							}

							//主动上报
							notifyWeb(uploadFile.getJson());
						}
					});
				} catch (Exception e) {
					// 处理异常情况，比如网络问题等
					// 设置错误字段，进行重传，超过最大重传次数时，文件会被置上传失败
					request.setFailTime(request.getFailTime() + 1);
					Logger.e(TAG, "upload file " + uploadFile.getFilePath() + " failed, fail time:" + request.getFailTime());
					// With MAX_FAIL_TIME 3, failures 1, 2 and 3 requeue the request at the tail,
					// and the fourth failure falls through to state 5, so the file gets four
					// attempts.
					if (request.getFailTime() <= MAX_FAIL_TIME) {
						addFileUploadReq(request, false);
						return;
					}

					// 上传失败
					uploadFile.setState(5); // 状态改为失败

					// 更新到HTML
					notifyWeb(uploadFile.getJson());

					// 更新数据库
					saveUploadFileToDB(uploadFile);
					return;
				}

				// A non-positive id with the stored state still 1 counts as a failure; if the user
				// paused or cancelled meanwhile, the stored 2 or 3 is left alone.
				if (fileId > 0) {
					//完成
					Logger.v(TAG, "upload success, file id:" + fileId);
					uploadFile.setState(4); //状态改为 成功
					uploadFile.setFileID(fileId);
					uploadFile.setProgress(100.0);
					uploadFile.setCompleteTime(System.currentTimeMillis());

					saveUploadFileToDB(uploadFile);
					// Runs only after the row is saved as state 4 with its file id, because $ID in
					// the commit data is taken from that id.
					commitToHttp(uploadFile);
				} else if (isStoredStateUploading(uploadFile.getUuid())) {
					//失败
					uploadFile.setState(5);
					saveUploadFileToDB(uploadFile);
					notifyWeb(uploadFile.getJson());
				}

			}
		}, 0, 1000);
	}

	// 判断是否继续上传文件
	public static boolean filter(Request request) {
		// 不能上传文件的情况:
		// wifi未链接、令牌无效、当前站点非指定站点、任务被无条件取消
		if ((!request.getIsResume() || StarfishSDKApplication.getIsWifiConnected()) && RESTClient.getInstance().isTokenValid()) {
			UploadFile uploadFile = getUploadFileFromDB(request.getUuid());
			if (uploadFile != null) {
				Owner owner = Owner.getInstance();
				if (owner.getId() == uploadFile.getUserID().longValue()
						&& OrgPool.getInstance().getCurrentOrgID() == uploadFile.getOrgID().longValue()
						&& uploadFile.getState() == 1) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean isStoredStateUploading(long uuid) {
		UploadFile stored = getUploadFileFromDB(uuid);
		return stored != null && stored.getState() == 1;
	}

	/**
	 * Does nothing when no interface is registered; the indented toString is only for the log.
	 */
	private static void notifyWeb(JSONObject jsFile) {
		if (fileUploadInterface != null) {
			fileUploadInterface.updateUploadFileState(jsFile);
			try {
				Logger.v(TAG, "notify web:" + jsFile.toString(4));
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * 文件上传完成，HTTP响应
	 */
	private static void commitToHttp(final UploadFile uploadFile) {
		try {
			// A null or malformed jsJson throws and is handled by the outer catch, which only
			// notifies the web side, so the row stays in state 4.
			JSONObject jsJson = new JSONObject(uploadFile.getJsJson());

			if (!jsJson.has("http")) {
				Logger.i(TAG, "not need commit to url.");
				notifyWeb(uploadFile.getJson());
				return;
			}

			jsJson = jsJson.getJSONObject("http");
			String url = jsJson.getString("url");

			Logger.i(TAG, "commit to url :" + url);

			int requestType;
			// 这里先判断字符串，然后取它们对应的数字
			switch (jsJson.getString("type")) {
				case "POST":
					requestType = 0;
					break;
				case "GET":
					requestType = 1;
					break;
				case "PUT":
					requestType = 2;
					break;
				case "DELETE":
					requestType = 3;
					break;
				case "PATCH":
					requestType = 4;
					break;
				default:
					Logger.w(TAG, "undefined value of switch/case,jsJson.getString(\"type\") :" + jsJson.getString
							("type"));
					requestType = 0;
			}

			String data = jsJson.getString("data");
			// Placeholders are filled in before sending; for example, data {"id":$ID} with file id
			// 42 becomes {"id":42}, and $FILENAME becomes the name taken from the file path.
			data = data.replace("$ID", String.valueOf(uploadFile.getFileID()));
			data = data.replace("$FILENAME", FileUtil.getFileName(uploadFile.getFilePath()));
			StringEntity strEt = new StringEntity(data, "UTF-8");

			RequestBody requestBody = new RequestBody(requestType, url, strEt,
					new AsyncCallback() {

						@Override
						public void onFailure(int e) {
							try {
								JSONObject retData = new JSONObject();
								// The server reporting that the file already exists counts as
								// success: state 4 with errcode 0. The interface's onFailure is
								// still told the raw code.
								if (e == ErrorConfig.ErrorMessage.EC_FILES_EXIST.getErrorCode()) {
									if (fileUploadInterface != null)
										fileUploadInterface.onFailure(uploadFile.getUuid(), e);

									retData.put("errcode", 0);
									retData.put("errmsg", "ok");
									uploadFile.setState(4); // 状态改为服务器上已存在
								} else {
									retData.put("errcode", e);
									retData.put("errmsg", "internet error");
									uploadFile.setState(5); // 状态改为失败
								}

								uploadFile.setHttpJson(retData.toString());
								saveUploadFileToDB(uploadFile);
							} catch (JSONException e1) {
								Logger.logException(e1);
							}

							notifyWeb(uploadFile.getJson());

							Logger.i(TAG, "commit file upload failed: e" + e + " \uff1aerrorCode ");
						}

						@Override
						public void onFinish() {
							Logger.i(TAG, "commit file upload failed: onFinish()");
						}

						@Override
						public void onSuccess(String strJsonData) {
							Logger.i(TAG, "commit file upload success:" + strJsonData);
							try {
								JSONObject retData = new JSONObject();
								retData.put("errcode", 0);
								retData.put("errmsg", "ok");
								// If the response body is not a JSON object, the exception skips
								// the state and httpJson update, but the web side is still
								// notified.
								retData.put("data", new JSONObject(strJsonData));
								uploadFile.setState(4); // 状态改为成功
								uploadFile.setHttpJson(retData.toString());
								saveUploadFileToDB(uploadFile);
							} catch (JSONException e) {
								Logger.logException(e);
							}
							notifyWeb(uploadFile.getJson());
						}

						@Override
						public void onContentNotModified(Header header) {
						}
					});

			RESTClient.getInstance().sendRequest(requestBody);

		} catch (Exception e1) {
			Logger.logException(e1);
			notifyWeb(uploadFile.getJson());
		}
	}

	/**
	 * Silently does nothing when there is no session; insertOrReplace overwrites the row with the
	 * same key.
	 */
	public static void saveUploadFileToDB(final UploadFile uploadFile) {
		DaoSession daoSession = DatabaseManager.getUserOrgSession();
		if (daoSession != null) {
			UploadFileDao uploadFileDao = daoSession.getUploadFileDao();
			if (uploadFileDao != null) {
				uploadFileDao.insertOrReplace(uploadFile);
			}
		}
	}

	/**
	 * Returns null when there is no session or no row with this uuid.
	 */
	public static UploadFile getUploadFileFromDB(long uuid) {
		DaoSession daoSession = DatabaseManager.getUserOrgSession();
		if (daoSession != null) {
			UploadFileDao uploadFileDao = daoSession.getUploadFileDao();
			return uploadFileDao.load(uuid);
		}
		return null;
	}

	/**
	 * 获取当前网页还需要等待的上传列表
	 */
	public static JSONArray getUploadList(long nCurTime) throws JSONException {
		JSONArray jsArray = new JSONArray();
		DaoSession daoSession = DatabaseManager.getUserOrgSession();
		if (daoSession != null) {
			UploadFileDao uploadFileDao = daoSession.getUploadFileDao();
			List<UploadFile> uploadFileList = uploadFileDao.loadAll();

			//遍历所有上传文件
			for (UploadFile uploadFileEntry : uploadFileList) {
				//若有已完成的任务，则在数据库中删除
				if (uploadFileEntry.getCompleteTime() != null && uploadFileEntry.getCompleteTime() <= nCurTime) {
					uploadFileDao.delete(uploadFileEntry);
				} else {  //如果是未完成的任务则加入到返回内容中
					jsArray.put(uploadFileEntry.getJson()); //如果不是删除的事件，则要添加到返回队列
				}
			}
		}
		// Any remaining row triggers onResume, which requeues the unfinished ones.
		if (jsArray.length() > 0) {
			onResume();
		}

		return jsArray;
	}

	/**
	 * 重新上传某个文件
	 */
	public static void reFile(long uuid) {
		UploadFile uploadFile = getUploadFileFromDB(uuid);
		// Any state except 1 is reset to 0 and queued at the tail as a non-resume, so mobile data
		// is allowed.
		if (uploadFile != null && uploadFile.getState() != 1) {
			uploadFile.setState(0);
			saveUploadFileToDB(uploadFile);

			Request fileUploadReq = new Request(uuid);
			fileUploadReq.setIsResume(false);
			addFileUploadReq(fileUploadReq, false);
		}
	}

	/**
	 * 暂停某个文件的上传
	 */
	public static void pauseFile(long uuid) {
		UploadFile uploadFile = getUploadFileFromDB(uuid);
		// Only an upload in progress below 100 can be paused; the running transfer sees state 2
		// through isContinue.
		if (uploadFile != null && uploadFile.getState() == 1 && uploadFile.getProgress() < 100) { //上传中
			uploadFile.setState(2); // 2 表示暂停

			saveUploadFileToDB(uploadFile);

			notifyWeb(uploadFile.getJson());
		}
	}

	/**
	 * 继续某个文件的上传
	 */
	public static void continueFile(long uuid) {
		UploadFile uploadFile = getUploadFileFromDB(uuid);
		// Only a paused row continues; it goes back to state 0 so addFileUploadReq moves it to 1
		// and starts the timer.
		if (uploadFile != null && uploadFile.getState() == 2) {
			uploadFile.setState(0);
			saveUploadFileToDB(uploadFile);

			Request fileUploadReq = new Request(uuid);
			fileUploadReq.setIsResume(false);
			addFileUploadReq(fileUploadReq, false);
		}
	}


	/**
	 * 取消某个文件的上传
	 */
	public static void cancelFile(long uuid) {
		UploadFile uploadFile = getUploadFileFromDB(uuid);
		// A paused row or one still uploading below 100 can be cancelled; state 3 stops the
		// transfer through isContinue and makes the timer skip it.
		if (uploadFile != null && (uploadFile.getState() == 2
				|| (uploadFile.getState() == 1 && uploadFile.getProgress() < 100))) {
			uploadFile.setState(3);

			saveUploadFileToDB(uploadFile);

			notifyWeb(uploadFile.getJson());
		}
	}
}
