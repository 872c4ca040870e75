package io.bravitra.bfs.client.upload;

import android.os.AsyncTask;
import android.util.Log;

import io.bravitra.bfs.client.BfsClient;
import io.bravitra.bfs.client.BfsException;
import io.bravitra.bfs.client.ProgressReportCallback;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.FileUtil;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.greendao.UploadFile;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Temp upload is special kind of upload.
 * Upload files are kept in memory only and are uploaded one by one.
 *
 */
public class BfsTempUploader {
	private static final String TAG = "BfsTempUploader";

	/**
	 * A failure bumps the count before it is compared, so counts 1 to 3 requeue and the fourth
	 * failure ends the file: four attempts in all.
	 */
	private static final int MAX_FAIL_TIME = 3;
	
	private static Hashtable<Long, UploadFile> tempUploadFileMap = null;
	private static ArrayList<Request> tempUploadRequests = null;
	private static Timer uploadThread = null;
	private static long tempUUID = 1;
	private static ReentrantLock lock = new ReentrantLock();

	/**
	 * init the upload data
	 * 
	 * @param path
	 *            the upload file path
	 * @param jsJson
	 *            the json passed to the web
	 * @return upload uuid, or -1 when the file does not exist
	 */
	public static long initUploadFile(String path, String jsJson) {
		long uuid;
		if (path == null || !FileUtil.isFileExist(path)) {
			Logger.e(TAG, "initUploadFile, path is null or file not exits");
			return -1;
		} else {
			UploadFile upload = new UploadFile(null);
			upload.setFilePath(path);
			upload.setJsJson(jsJson);
			upload.setUserID(Owner.getInstance().getId());
			upload.setOrgID(OrgPool.getInstance().getCurrentOrgID());
			upload.setFileSize(FileUtil.getFileSize(upload.getFilePath()));
			upload.setProgress(0.0);
			upload.setIsDirectory(false);
			upload.setFileID(0L);
			// States used here: 0 new, 1 uploading, 2 paused, 3 cancelled, 4 done, 5 failed.
			upload.setState(0);

			if (tempUploadFileMap == null) {
				tempUploadFileMap = new Hashtable<Long, UploadFile>();
			}

			// Uuids start at 1 and increase on each call, so they never collide with the -1
			// returned for a missing file.
			upload.setUuid(tempUUID++);
			
			tempUploadFileMap.put(upload.getUuid(), upload);
			
			uuid = upload.getUuid();
		}
		return uuid;
	}

	/**
	 * Clears both queue and map under the lock. The next tick finds the queue empty and stops the
	 * timer.
	 */
	public static void remotePendingTask() {
		lock.lock();
		try {
			if (tempUploadRequests != null) {
				tempUploadRequests.clear();
			}
			
			if (tempUploadFileMap != null) {
				tempUploadFileMap.clear();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * add one task to the upload request queue
	 * 
	 * @param request
	 *            the upload request
	 * @param isAddHead
	 *            add the request to the head of the queue
	 */
	public static void addFileUploadReq(final Request request, final boolean isAddHead) {
		// Checks and queueing run on a new thread, so the request may be queued after this method
		// returns.
		Thread addReq = new Thread(new Runnable() {

			public void run() {
				UploadFile upload = getUploadFile(request.getUuid());
				
				if (upload == null || upload.getFilePath() == null) {
					Logger.e(TAG, "addFileUploadReq: upload file is null or file path is null");
					return;
				}
				
				if (!FileUtil.isFileExist(upload.getFilePath())) {
					Logger.e(TAG, "addFileUploadReq: file is not exist");
					return;
				}
				
				Log.v(TAG, "add File upload Req:" + upload.getFilePath());


				lock.lock();
				try {
					if (tempUploadRequests == null) {
						tempUploadRequests = new ArrayList<Request>();
					}
					
					if (upload.getUuid() != null) {
						for (Request item : tempUploadRequests) {
							// A uuid already queued is not added again, but restarts a stopped timer.
							// The return still releases the lock through finally.
							if (item.getUuid() == upload.getUuid().longValue()) {
								if (uploadThread == null) {
									createUploadThread();
								}
								return;
							}
						}
					}
					
					if (isAddHead) {
						tempUploadRequests.add(0, request);
					} else {
						tempUploadRequests.add(request);
					}
					
					// Only a file still in state 0 moves to 1, notifies the web and may start the
					// timer. Requeued retries are already in state 1 and depend on the running
					// timer.
					if (upload.getState() == 0) {
						upload.setState(1);

						notifyWeb(request.getTempFileCallBack(), upload.getJson());

						if (uploadThread == null) {
							createUploadThread();
						}
					}
				} finally {
					lock.unlock();
				}
			}
		});
		addReq.start();
	}

	/**
	 * Create a new upload thread, upload file one by one. when the queue is
	 * empty, destroy the thread
	 */
	private static void createUploadThread() {
		// Any earlier timer is cancelled so that only one ever drains the queue.
		if (uploadThread != null) {
			uploadThread.cancel();
		}

		uploadThread = new Timer();
		// Runs at once, then every 1000 ms. Each tick takes at most one request from the head of
		// the queue, so files go up one at a time.
		uploadThread.schedule(new TimerTask() {

			public void run() {
				final Request finalRequest;
				// Without any network the timer stops and is nulled while the queued requests
				// stay. A later add of a file starts a new timer.
				if (!StarfishSDKApplication.getIsWifiConnected() && !StarfishSDKApplication.getIsGPRSConnected()) {
					uploadThread.cancel();
					uploadThread = null;
					return;
				}

				lock.lock();
				try {
					if (tempUploadRequests != null && tempUploadRequests.size() > 0) {
						finalRequest = tempUploadRequests.get(0);
						tempUploadRequests.remove(0);
					} else {
						uploadThread.cancel();
						uploadThread = null;
						return;
					}
				} finally {
					lock.unlock();
				}

				// A request held back only by missing wifi or an invalid token goes back to the
				// end of the queue. Any other filtered request is dropped, not put back.
				if ((finalRequest.getIsResume() && !StarfishSDKApplication.getIsWifiConnected())
						|| !RESTClient.getInstance().isTokenValid()) {
					lock.lock();
					try {
						if (tempUploadRequests != null && getUploadFile(finalRequest.getUuid()) != null) {
							tempUploadRequests.add(finalRequest);
						}
					} finally {
						lock.unlock();
					}
					return;
				}

				if (filter(finalRequest)) {
					return;
				}

				Logger.v(TAG, "begin uploading");

				// upload file
				final UploadFile upload = getUploadFile(finalRequest.getUuid());
				upload.setState(1);

				long fileID;
				try {
					fileID = BfsClient.createFile(Owner.getInstance().getToken(),
							OrgPool.getInstance().getCurrentOrgID(),
							upload.getUuid(),
							upload.getFilePath(),
							new ProgressReportCallback() {

								@Override
								public boolean isContinue(long uuid) {
									UploadFile uploadInner = getUploadFile(uuid);
									// Uploading goes on only while the entry is still in the map
									// and in state 1. A pause (state 2), a clear or a removal
									// makes this return false.
									return (uploadInner != null && uploadInner.getState() == 1);
								}

								@Override
								public void report(double progress) {
									// Progress never moves backward. A lower report still notifies
									// the web, with the stored value.
									if(progress >= upload.getProgress()){
										upload.setProgress(progress);
									}
									notifyWeb(finalRequest.getTempFileCallBack(), upload.getJson());
								}
							});
				} catch (Exception e) {
					finalRequest.setFailTime(finalRequest.getFailTime() + 1);

					Logger.e(TAG, "upload file " + upload.getFilePath() + " failed, fail time:" + finalRequest.getFailTime());
					
					if (finalRequest.getFailTime() <= MAX_FAIL_TIME) {
						addFileUploadReq(finalRequest, false);
					} else {
						upload.setState(5);
						notifyWeb(finalRequest.getTempFileCallBack(), upload.getJson());
						
						tempUploadFileMap.remove(upload.getUuid());
					}
					return;
				}

				// A positive file ID means success. Any other value counts as failure.
				if (fileID > 0) {
					Logger.v(TAG, "upload success, file id:" + fileID);
					upload.setFileID(fileID);
					upload.setProgress(100.0);
					upload.setCompleteTime(System.currentTimeMillis());
					upload.setState(4);
					
					notifyWeb(finalRequest.getTempFileCallBack(), upload.getJson());
				} else {
					// A state changed to something other than 1 during the upload, such as pause
					// or cancel, is kept and not overwritten with failure.
					if (upload.getState() == 1) {
						upload.setState(5);
						notifyWeb(finalRequest.getTempFileCallBack(), upload.getJson());
					}
				}

				// After success or final failure the entry leaves the map, so getUploadFile
				// returns null for this uuid from then on.
				tempUploadFileMap.remove(upload.getUuid());

			}
		}, 0, 1000);
	}

	/**
	 * get upload file info by uuid
	 * 
	 * @param uuid
	 * @return the upload file, or null when it is unknown
	 */
	public static UploadFile getUploadFile(long uuid) {
		if (tempUploadFileMap != null) {
			return tempUploadFileMap.get(uuid);
		} else {
			return null;
		}
	}

	/**
	 * Check wifi, token, user id, org id and state of the request.
	 * 
	 * @param request
	 * @return true when the request should be skipped
	 */
	public static boolean filter(Request request) {
		// have wifi or no need wifi
		if (request.getIsResume() && !StarfishSDKApplication.getIsWifiConnected()) {
			return true;
		}

		// skip while the token is not valid
		if (!RESTClient.getInstance().isTokenValid()) {
			return true;
		}

		UploadFile tempUpload = getUploadFile(request.getUuid());
		Owner owner = Owner.getInstance();

		// user id and org id, org id is the official one
		boolean isFilter = (owner.getId() != tempUpload.getUserID()
				|| OrgPool.getInstance().getCurrentOrgID() != tempUpload.getOrgID()
				|| tempUpload.getState() != 1);

		return isFilter;
	}

	/**
	 * notify the web of the new file status
	 * 
	 * @param jsUploadInterface
	 * @param json
	 */
	private static void notifyWeb(FileUploadInterface jsUploadInterface, JSONObject json) {
		if (jsUploadInterface != null) {
			try {
				jsUploadInterface.updateUploadFileState(json);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Change the file to initial state, add it to the upload tasks
	 * 
	 * @param token
	 */
	public static void reFile(final long token) {
		UploadFile tempUpload = getUploadFile(token);

		// A file already uploading is left alone so it is not queued twice.
		if (tempUpload == null || tempUpload.getState() == 1) {
			return;
		}
		
		tempUpload.setState(0);
		BfsFileUploader.saveUploadFileToDB(tempUpload);
		Request request = new Request(token);
		request.setIsResume(false);
		BfsFileUploader.addFileUploadReq(request, false);
	}
	
	public static void pauseFile(FileUploadInterface jsUploadInterface, final long token) {
		UploadFile tempUpload = getUploadFile(token);

		// Pausing applies only to an upload in progress below 100.
		if (tempUpload == null || tempUpload.getState() != 1 || tempUpload.getProgress() >= 100) {
			return;
		}

		tempUpload.setState(2);
		BfsFileUploader.saveUploadFileToDB(tempUpload);
		notifyWeb(jsUploadInterface, tempUpload.getJson());
	}

	public static void continueFile(final long token) {
		UploadFile tempUpload = BfsFileUploader.getUploadFileFromDB(token);
		
		if (null == tempUpload || tempUpload.getState() != 2) {
			return;
		}
		
		tempUpload.setState(0);
		BfsFileUploader.saveUploadFileToDB(tempUpload);
		Request request = new Request(token);
		request.setIsResume(false);
		BfsFileUploader.addFileUploadReq(request, false);
	}

	public static void cancelFile(FileUploadInterface jsUploadInterface, final long token) {
		UploadFile tempUpload = BfsFileUploader.getUploadFileFromDB(token);
		// Cancel is allowed when the file is paused, or uploading below 100.
		if (tempUpload == null || 
				(tempUpload.getState() != 2 && (tempUpload.getState() != 1 || tempUpload.getProgress() >= 100))) {
			return;
		}

		tempUpload.setState(3);
		BfsFileUploader.saveUploadFileToDB(tempUpload);
		notifyWeb(jsUploadInterface, tempUpload.getJson());
	}
	
	public static void uploadSingleFile(String filePath, final FileUploadInterface fileUploadInterface) {
		new AsyncTask<String, Integer, Long>() {

			@Override
			protected Long doInBackground(String... params) {
				final String filePath = params[0];

				long fileToken = 0;
				try {
					Logger.v(TAG, "upload single file, owner id:" + Owner.getInstance().getId()
							+ ", orgID:" + OrgPool.getInstance().getCurrentOrgID());
					Logger.v(TAG, "fileName:" + FileUtil.getFileName(filePath) + ", fileSize:"
							+ FileUtil.getFileSize(filePath));
					fileToken = BfsClient.createFile(Owner.getInstance().getToken(),
							OrgPool.getInstance().getCurrentOrgID(), 0, filePath, new ProgressReportCallback() {
						
						@Override
						public boolean isContinue(long uuid) {
							return true;
						}
						
						@Override
						public void report(double progress) {
							fileUploadInterface.onProgressUpdate(progress);
						}
					});
					Log.i(TAG, "fileName:" + FileUtil.getFileName(filePath) + "file id :" + fileToken);
				} catch (BfsException e) {
					Log.e(TAG, "upload file failed");
					Logger.logException(e);
				}

				return fileToken;
			}

			@Override
			protected void onPostExecute(Long fileId) {
				super.onPostExecute(fileId);
				
				// fileId stays 0 when createFile threw, which gives onFailure.
				if (fileId > 0) {
					fileUploadInterface.onSuccess(fileId);
				} else {
					fileUploadInterface.onFailure(fileId, ErrorConfig.ErrorMessage.EC_CLIENT_UNKNOWN.getErrorCode());
				}
			}
		}.execute(filePath);
	}
	
	public static long uploadSingleFileSync(String filePath) {
		// Blocks until createFile returns. Returns 0 when a BfsException is caught.
		long fileToken = 0;
		try {
			Logger.v(TAG, "upload single file, owner id:" + Owner.getInstance().getId()
					+ ", orgID:" + OrgPool.getInstance().getCurrentOrgID());
			Logger.v(TAG, "fileName:" + FileUtil.getFileName(filePath) + ", fileSize:"
					+ FileUtil.getFileSize(filePath));
			fileToken = BfsClient.createFile(Owner.getInstance().getToken(),
					OrgPool.getInstance().getCurrentOrgID(), 0, filePath, new ProgressReportCallback() {
				
				@Override
				public void report(double progress) {
				}
				
				@Override
				public boolean isContinue(long uuid) {
					return true;
				}
			});
			Log.i(TAG, "fileName:" + FileUtil.getFileName(filePath) + "file id :"
					+ fileToken);
		} catch (BfsException e) {
			Log.e(TAG, "upload file failed");
			Logger.logException(e);
		}
		
		return fileToken;
	}
}
