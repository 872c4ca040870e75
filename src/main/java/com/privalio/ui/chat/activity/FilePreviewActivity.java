/*
 * Previews one file passed in the launching intent. Images load straight into a zoomable view.
 * Other files show an icon, name and size and are fetched through a download service that is both
 * bound and started. When the size or MIME type is missing, onStart first fills them in with an
 * HTTP HEAD request on a background job, and only then builds the view. Download progress,
 * completion and failure reach onEventMainThread and switch the button between start, retry and
 * open. A per-file ini properties file decides whether the download starts on its own, and onStop
 * stops any running download.
 */
package com.privalio.ui.chat.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.FileIconUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.activity.ParentActivity;
import com.privalio.ui.customize.CommonDialog;

import io.bravitra.bfs.client.BfsDownloader;
import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.common.util.task.Job;
import io.bravitra.starfish.common.util.task.UIThreadPool;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.client.RESTClient;
import io.bravitra.starfish.logic.config.ErrorConfig;
import io.bravitra.starfish.logic.config.FileSystem;
import io.bravitra.starfish.logic.eventbus.file.EventDownloadFile;
import io.bravitra.starfish.logic.model.json.FileBody;
import io.bravitra.starfish.logic.service.DownLoadService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.senab.photoview.PhotoView;

public class FilePreviewActivity extends ParentActivity {

	/**
	 * Minimum loaded image width, in pixels, for switching to FIT_CENTER; the width must also not
	 * exceed the screen width.
	 */
	private static final int SHOW_FULL_PIXEL_SIZE = 300;

	/**
	 * Intent extra key holding the Serializable FileBody; the same key is put on the service
	 * intent in downloadFile.
	 */
	public static final String EXTRA_FILE_BODY = "extra_file_body";

	/**
	 * Read once in initData; getFileInfo overwrites its mimeType and size in place from its
	 * background job, and events are matched against its fileId.
	 */
	private FileBody fileBody;

	private ImageView fileIconImageView;
	private TextView fileNameTextView;
	private TextView fileSizeTextView;
	private TextView fileProgressNumTextView;
	private View fileLayoutView;
	private View imageLayoutView;
	private View fileProgressLayoutView;
	private RoundCornerProgressBar fileProgressBar;
	private Button fileOpenBtn;
	private PhotoView imageDisplayPhotoView;
	private ProgressBar imageLoadingProgressBar;
	private View downloadCancelView;

	// whether the activity was recreated from a saved instance state
	private boolean isSavedInstanceState = false;

	/**
	 * Null until onServiceConnected runs, so pause, resume and stop do nothing to the service
	 * before the connection arrives or after it drops.
	 */
	private DownLoadService downLoadService;

	// set once bindService has been called for serviceConnection
	private boolean isServiceBound = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.v(TAG, "[onServiceConnected] ");
			downLoadService = ((DownLoadService.ServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downLoadService = null;
		}

	};

	@Override
	public void initOnCreateObject(Bundle savedInstanceState) {
		setContentView(R.layout.activity_file_preview);
		initData();
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A size of 0 or an invalid MIME type means the intent carried incomplete data, so a HEAD
		// request must fill it in before the layout can be chosen.
		if (fileBody.size <= 0 || !CommonUtil.isValid(fileBody.mimeType)) {
			DialogUtil.showLoadingDialog(this, R.string.loading);
			getFileInfo(new AsyncCallback() {

				@Override
				public void onSuccess(String strJsonData) {
					updateView();
				}

				@Override
				public void onFailure(int errorCode) {
					showToast(getString(R.string.EC_CLIENT_GET_FILE_INFO_FAILED));
					// Without size and type the screen cannot be built, so the activity closes
					// after the toast.
					finish();
				}

				@Override
				public void onFinish() {
					DialogUtil.dismissLoadingDialog();
				}
			});
		} else {
			updateView();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any transfer and resets the button to start-download; since onStart runs
		// updateView again, returning to the screen re-applies the auto-download rules.
		stop(null);
	}

	public void onEventMainThread(EventDownloadFile event) {
		// Events for other files or without a body are ignored, so only this file's transfer
		// drives the UI.
		if (event.fileBody == null || event.fileBody.fileId != fileBody.fileId) {
			return;
		}

		// State 1 updates progress, 2 offers opening the downloaded file, 3 offers a retry; any
		// other value changes nothing.
		switch (event.fileBody.downloadSate) {
		case 1:
			// The fractional part is dropped, e.g. 42.7 shows as 42%.
			int progress = (int) event.fileBody.downloadProgress;
			fileProgressBar.setProgress(progress);
			fileProgressNumTextView.setText(progress + "%");
			break;
		case 2:
			showOpenBtn(true);
			fileOpenBtn.setText(R.string.open_origin_file);
			fileOpenBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A false result from open is shown as a toast instead of an error.
					if (!event.fileBody.open(FilePreviewActivity.this)) {
						ToastUtil.showToast(getString(R.string.has_not_office_util));
					}
				}
			});

			setTitle(R.string.file_preview);
			break;
		case 3:
			showOpenBtn(true);
			fileOpenBtn.setText(R.string.down_file_failure);
			fileOpenBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadFile();
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds whenever bindService was called, whether or not a connection arrived.
		if (isServiceBound) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	private void initData() {
		// The intent must carry a FileBody under EXTRA_FILE_BODY; every later step reads it.
		fileBody = (FileBody) getIntent().getSerializableExtra(EXTRA_FILE_BODY);
	}

	private void initView() {
		// title
		setTitle(R.string.loading2);

		fileIconImageView = (ImageView) findViewById(R.id.file_preview_file_icon);
		fileNameTextView = (TextView) findViewById(R.id.file_preview_file_name);
		fileSizeTextView = (TextView) findViewById(R.id.file_preview_file_size);
		fileLayoutView = findViewById(R.id.file_preview_file_layout);
		imageLayoutView = findViewById(R.id.file_preview_image_layout);
		fileProgressLayoutView = findViewById(R.id.file_preview_file_progress_layout);
		fileProgressBar = (RoundCornerProgressBar) findViewById(R.id.file_preview_file_progressBar);
		fileProgressNumTextView = (TextView) findViewById(R.id.file_preview_file_progress_text_view);
		downloadCancelView = findViewById(R.id.download_cancel);
		fileOpenBtn = (Button) findViewById(R.id.file_preview_openfile_btn);
		imageDisplayPhotoView = (PhotoView) findViewById(R.id.file_preview_photo_view);
		imageLoadingProgressBar = (ProgressBar) findViewById(R.id.file_preview_loading);
	}

	/**
	 * Images skip the download flow entirely; other files either download at once or wait for the
	 * user, depending on canAutoDownload and the network type.
	 */
	private void updateView() {
		if (fileBody.isImageFile()) {
			// image
			displayFileLayoutView(false);
			loadImage();
		} else {
			if (fileBody.isDir()) {
				// file (folder)
				fileIconImageView.setImageResource(R.drawable.see_folder_icon);
			} else {
				// file
				fileIconImageView.setImageResource(FileIconUtil.getFileIconByMimeType(fileBody.mimeType));
			}

			fileNameTextView.setText(fileBody.name);
			// Commons IO rounds down to whole units, e.g. 1536 bytes shows as 1 KB.
			fileSizeTextView.setText(FileUtils.byteCountToDisplaySize(fileBody.size));

			displayFileLayoutView(true);
			showOpenBtn(false);

			if (canAutoDownload()) {
				// Off Wi-Fi the user must confirm first: the left button starts the download, the
				// right closes the activity.
				if (!StarfishSDKApplication.getIsWifiConnected()) {
					DialogUtil.showTwoBtnDialog(this, getString(R.string.TIP),
							getString(R.string.preview_net_warning), "继续", "取消", new CommonDialog.IDialogClickCallBack() {
								@Override
								public void onLeftClick(Dialog dialog) {
									downloadFile();
									showOpenBtn(false);
									dialog.dismiss();
								}

								@Override
								public void onRightClick(Dialog dialog) {
									finish();
									dialog.dismiss();
								}
							});
				} else {
					downloadFile();
				}
			} else {
				showOpenBtn(true);
				fileOpenBtn.setText(R.string.start_download);
				fileOpenBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadFile();
					}
				});
			}
		}
	}

	/**
	 * Sends a HEAD request with the REST client's cookie store so the same session applies, then
	 * reports through the callback in onPostRun.
	 */
	private void getFileInfo(final AsyncCallback callback) {
		Job job = new Job() {
			@Override
			protected void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.setCookieStore(RESTClient.getCookieStore());
				HttpHead head = new HttpHead(fileBody.url);
				HttpResponse response = null;

				try {
					response = httpClient.execute(head);
				} catch (ClientProtocolException e) {
					Logger.logException(e);
				} catch (IOException e) {
					Logger.logException(e);
				}

				// Only a 200 response is read; a network exception leaves response null and the
				// fields unchanged.
				if (response != null && response.getStatusLine().getStatusCode() == 200) {
					try {
						if (response.containsHeader("Content-Type")) {
							fileBody.mimeType = response.getFirstHeader("Content-Type").getValue();
						}
						if (response.containsHeader("Content-Length")) {
							// A non-numeric length is caught below and leaves the previous size in
							// place.
							fileBody.size = Long.parseLong(response.getFirstHeader("Content-Length").getValue());
						}
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
				// Runs on every path, success or not, so the client's connections are released.
				httpClient.getConnectionManager().shutdown();
			}

			@Override
			protected void onPostRun() {
				if (callback != null) {
					// Success uses the same test as onStart, so a response missing either header
					// still counts as a failure.
					if (fileBody.size > 0 && CommonUtil.isValid(fileBody.mimeType)) {
						callback.onSuccess("");
					} else if (!isSavedInstanceState) {
						callback.onFailure(ErrorConfig.ErrorMessage.EC_UNKNOWN_ERROR.getErrorCode());
					}
					callback.onFinish();
				}
			}
		};

		UIThreadPool.submit(job);
	}

	/**
	 * Returns false with no network at all, which leaves the start-download button for the user.
	 */
	private boolean canAutoDownload() {
		boolean ret = false;

		if (StarfishSDKApplication.getIsWifiConnected() || StarfishSDKApplication.getIsGPRSConnected()) {
			Properties config = getConfig();
			if (config == null) {
				ret = true;
			} else {
				// An ini file without both keys is treated the same as no ini file. One whose download
				// is complete lets the finished file open at once; a partial one waits for the user.
				if (config.containsKey("complete") && config.containsKey("size")) {
					long complete = Long.parseLong(config.getProperty("complete"));
					long fileSize = Long.parseLong(config.getProperty("size"));
					// E.g. complete 500 and size 1000 gives false, so the user must start it; 1000
					// of 1000 gives true.
					ret = complete >= fileSize;
				} else {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * The ini path is derived by BfsDownloader from the office file path plus the file name; any
	 * read failure, including a missing file, returns null.
	 */
	private Properties getConfig() {
		String fileName = FileSystem.getOfficeFilePath() + fileBody.name;
		String iniDirName = FileSystem.getIniPath();
		String config = BfsDownloader.getIniFileName(iniDirName, fileName);
		Properties conf = new Properties();
		InputStream is = null;

		try {
			is = new FileInputStream(config);
			conf.load(is);
		} catch (IOException ioe) {
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}

		return conf;
	}

	private void loadImage() {
		ImageLoaderUtil.disPlay(fileBody.url, imageDisplayPhotoView, R.drawable.drawable_null,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						setTitle(R.string.file_preview);
						imageLoadingProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						setTitle(R.string.file_preview);
						imageLoadingProgressBar.setVisibility(View.GONE);

						// E.g. a 400-pixel-wide image on a 1080-pixel screen is fitted to center;
						// narrower or wider images keep the view's current scale type.
						if (loadedImage != null && loadedImage.getWidth() >= SHOW_FULL_PIXEL_SIZE
								&& loadedImage.getWidth() <= DisplayUtil.getScreenWidth(FilePreviewActivity.this)) {
							imageDisplayPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						setTitle(R.string.file_preview);
						imageLoadingProgressBar.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Without mobile data or Wi-Fi only a toast is shown; otherwise the service is bound, to reach
	 * its pause, resume and stop methods, and started with the file.
	 */
	private void downloadFile() {
		if (!StarfishSDKApplication.getIsGPRSConnected() && !StarfishSDKApplication.getIsWifiConnected()) {
			showToast(getString(R.string.EC_CLIENT_NETWORK_UNAVAILABLE));
		} else {
			showOpenBtn(false);
			Logger.v(TAG, "[downloadFile] Intent DownLoadService");
			Intent intentService = new Intent(this, DownLoadService.class);
			bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
			// Set as soon as bindService is called, whatever its result, so onDestroy unbinds
			// whenever a bind was requested.
			isServiceBound = true;
			intentService.putExtra(EXTRA_FILE_BODY, fileBody);
			startService(intentService);
		}
	}

	/**
	 * The download is identified by fileBody.url; the View parameter matches the click-handler
	 * signature.
	 */
	public void pause(View view) {
		if (downLoadService != null) {
			downLoadService.pauseDown(fileBody.url);
		}
	}

	public void resume(View view) {
		if (downLoadService != null) {
			downLoadService.resumeDown(fileBody.url);
		}
	}

	public void stop(View view) {
		if (downLoadService != null) {
			downLoadService.stopDown(fileBody.url);
		}

		// The button reset happens even when no service is connected, so stop always leaves the
		// screen ready to download again.
		showOpenBtn(true);
		fileOpenBtn.setText(R.string.start_download);
		fileOpenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadFile();
			}
		});
	}

	/**
	 * true shows the button and hides progress and cancel; false does the reverse while a download
	 * runs.
	 */
	private void showOpenBtn(boolean isOpen) {
		if (isOpen) {
			fileOpenBtn.setVisibility(View.VISIBLE);
			fileProgressLayoutView.setVisibility(View.GONE);
			downloadCancelView.setVisibility(View.GONE);
		} else {
			fileOpenBtn.setVisibility(View.GONE);
			fileProgressLayoutView.setVisibility(View.VISIBLE);
			downloadCancelView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * true shows the file layout and hides the image layout; false does the reverse, so exactly
	 * one of the two is visible.
	 */
	private void displayFileLayoutView(boolean isShow) {
		if (isShow) {
			fileLayoutView.setVisibility(View.VISIBLE);
			imageLayoutView.setVisibility(View.GONE);
		} else {
			fileLayoutView.setVisibility(View.GONE);
			imageLayoutView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records whether the activity was restored, which getFileInfo uses to decide whether to
		// report a failed lookup.
		if (null != savedInstanceState) {
			isSavedInstanceState = true;
		} else {
			isSavedInstanceState = false;
		}
	}
}
