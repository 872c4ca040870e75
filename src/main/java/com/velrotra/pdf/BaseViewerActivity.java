/*
 * Hosts a PDF page view and tracks how far the reader has read. onCreate asks the subclass for a
 * DecodeService, wires zoom, decoding-progress and current-page models into a DocumentView, opens
 * the document from the intent's data URI, reads the study extras, builds the layout and jumps to
 * the page saved for the module. Each page change updates the furthest page reached, notifies an
 * optional PDFPageChangeListener and queues a page-number toast through a handler. On destroy the
 * furthest page is stored under the module's kngid, and the decode service and view are released.
 */
package com.velrotra.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.poqop.document.DecodeService;
import com.poqop.document.DocumentView;
import com.poqop.document.GoToPageDialog;
import com.poqop.document.ViewerPreferences;
import com.poqop.document.events.CurrentPageListener;
import com.poqop.document.events.DecodingProgressListener;
import com.poqop.document.models.CurrentPageModel;
import com.poqop.document.models.DecodingProgressModel;
import com.poqop.document.models.ZoomModel;
import com.velrotra.R;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.play.studyprocess.StudyProcessHelper;
import com.velrotra.play.studyprocess.StudyTimer;
import com.privalio.common.util.DisplayUtil;
import com.velrotra.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses choose the decoder through createDecodeService, which is called once at the start of
 * onCreate.
 */
public abstract class BaseViewerActivity extends Activity implements
		DecodingProgressListener, CurrentPageListener ,OnClickListener{
	/**
	 * Id passed to onCreateDialog to build the go-to-page dialog.
	 */
	private static final int DIALOG_GOTO = 0;
	/**
	 * Message code for the delayed page-number toast; pending ones are removed on each page
	 * change.
	 */
	private static final int UPDATEPAGEINDEX = 2135;
	private DocumentView documentView;
	private ViewerPreferences viewerPreferences;
	private DecodeService decodeService;
	private Toast pageNumberToast;
	private CurrentPageModel currentPageModel;
	private PDFPageChangeListener pageChangeListener= null;
	private FrameLayout frameLayout = null;
	/**
	 * Furthest page reached, starting at 1; it is read from and written back to SharedPreferences
	 * under module.kngid.
	 */
	public int lastpageindex = 1;
	public boolean islocal = false;
	public String pdfUrl;
	public int totalSize = 0;
	private StudyProcessHelper studyProcessHelper = null;
	/**
	 * Every adjusted page position recorded by currentPageChanged; it only grows, and its maximum
	 * becomes lastpageindex.
	 */
	private List<Integer> list = new ArrayList<Integer>();

	private TextView tv_title;
	private ImageView img_back;
	private LinearLayout containerView;
	public StudyTimeModule module;
	public int actualstudyHours;
	private StudyTimer studyTimer;
	private int screenHeight = 0;
	/**
	 * Number of pages that fit in one screen height, recomputed on every page change.
	 */
	private int pageCount = 0;
	/**
	 * Set on the first page change; until then initView may treat a short document as fully read.
	 */
	private boolean isPageMove = false;
	public SharedPreferencesUtil sp;

	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATEPAGEINDEX:
				String obj = (String)msg.obj;
				pageNumberToast = Toast.makeText(BaseViewerActivity.this, obj, Toast.LENGTH_SHORT);
				pageNumberToast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
				pageNumberToast.show();
				break;

			default:
				break;
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must come before setContentView, which happens later in this method, or
		// Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The service must exist before the content resolver and container view are attached to it
		// below.
		initDecodeService();
		sp = new SharedPreferencesUtil(getApplicationContext());

		final ZoomModel zoomModel = new ZoomModel();
		final DecodingProgressModel progressModel = new DecodingProgressModel();
		progressModel.addEventListener(this);
		currentPageModel = new CurrentPageModel();
		currentPageModel.addEventListener(this);
		try {
			documentView = new DocumentView(this, zoomModel, progressModel, currentPageModel);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(BaseViewerActivity.this, "打开文档失败！", Toast.LENGTH_LONG).show();
		}
		zoomModel.addEventListener(documentView);
		documentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		decodeService.setContentResolver(getContentResolver());
		decodeService.setContainerView(documentView);
		documentView.setDecodeService(decodeService);
		// On a failed open a toast is shown and onCreate returns before any layout is set, leaving
		// module and frameLayout null.
		try {
			Thread.sleep(1000);
			decodeService.open(getIntent().getData());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(BaseViewerActivity.this, "打开文档失败！", Toast.LENGTH_LONG).show();
			return;
		}
		viewerPreferences = new ViewerPreferences(this);
		// The document view sits in a FrameLayout, which goes inside the inflated layout's
		// reader_container before that layout becomes the content view.
		frameLayout = createMainContainer();
		frameLayout.addView(documentView);
		// Must run before showLastStudyPageIndex, which needs module for its preference key.
		iniIntentData();

		View v = initView();
		containerView.addView(frameLayout);
		setContentView(v);

		try {
			System.out.println(pdfUrl+"------"+documentView);
			documentView.checkPdf();
			documentView.showDocument();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(BaseViewerActivity.this, "打开文档失败！", Toast.LENGTH_LONG).show();
		}

		viewerPreferences.addRecent(getIntent().getData());

		if(pageChangeListener != null){
			pageChangeListener.pageCount(decodeService.getPageCount());
		}

		showLastStudyPageIndex();
	}

	/**
	 * 保存当前pdf的最后页码
	 * @param currentPage
	 */
	protected void saveLastStudyIndex(int currentPage){
		// Requires module to be set; keying by its kngid gives each module its own saved page.
		sp.putInt(module.kngid, currentPage);
	}

	private void showLastStudyPageIndex(){
		Log.e("-----", ""+lastpageindex);
		// Restores the saved furthest page (default 1) and jumps two back from it, e.g. saved 5
		// goes to index 3; 1 or less goes to the first page.
		lastpageindex = sp.getInt(module.kngid, 1);
		documentView.goToPage(lastpageindex > 1 ? lastpageindex -2 : 0);
		Log.e("@@@-----", ""+lastpageindex);
	}

	/**
	 * 获取从上一个页面传递过来的数据
	 */
	private void iniIntentData(){
		// Reads the extras PdfDownLoadActivity puts in its bundle; the intent must carry extras.
		pdfUrl = getIntent().getExtras().getString("url");
		actualstudyHours = getIntent().getExtras().getInt("actualStudyHours",0);
		islocal = getIntent().getExtras().getBoolean("islocal",false);
		module = (StudyTimeModule)getIntent().getExtras().getSerializable("module");
		// StudyProcessHelper is a shared instance, set up here with this document's url and
		// module; PDFReaderActivity later drives play, pause and destroy.
		studyProcessHelper = StudyProcessHelper.getInstance();
		studyProcessHelper.init(this,pdfUrl, module);
		studyProcessHelper.create();
	}
	/**
	 * 初始化视图
	 */
	private View initView(){
		View v = getLayoutInflater().inflate(R.layout.reader_activity, null);
		containerView = (LinearLayout) v.findViewById(R.id.reader_container);
		tv_title = (TextView) v.findViewById(R.id.title);
		tv_title.setText(getIntent().getStringExtra("title"));
		img_back = (ImageView) v.findViewById(R.id.back);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseViewerActivity.this.finish();
			}
		});
		// Requires the document to be open already, as onCreate ensures before calling this.
		totalSize = decodeService.getPageCount();

		//获取屏幕高度
		WindowManager wm = getWindowManager();
		screenHeight = wm.getDefaultDisplay().getHeight();

		// Before any scrolling, a document of fewer than five pages counts as read to its last
		// page.
		if (totalSize < 5 && !isPageMove) {
			if(decodeService.getPageCount() <= 540){
				lastpageindex = decodeService.getPageCount();
			}
		}

		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

		// Pauses study timing while the keyguard restricts input, such as on a locked screen, and
		// resumes it otherwise.
		if( mKeyguardManager.inKeyguardRestrictedInputMode() ){
			//it is locked
			studyProcessHelper.pause();
		}else{
			//it is not locked
			studyProcessHelper.play();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	public void decodingProgressChanged(final int currentlyDecoding) {
		// Posts to the UI thread so the window is changed there whatever thread reports progress;
		// 0 pages decoding maps to 10000, the window's progress end value.
		runOnUiThread(new Runnable() {
			public void run() {
				getWindow()
						.setFeatureInt(
								Window.FEATURE_INDETERMINATE_PROGRESS,
								currentlyDecoding == 0 ? 10000
										: currentlyDecoding);
			}
		});
	}

	public void currentPageChanged(int pageIndex) {
		isPageMove = true;
		// Dropping any pending toast means rapid scrolling shows only the last page reached, one
		// second after it.
		mhandler.removeMessages(UPDATEPAGEINDEX);
		documentView.getCurrentPage();
		String text= null;
		// Documents above five pages shift the index up by 3, clamped to the count, then record
		// and show it minus 2; e.g. with 10 pages, index 4 becomes 7, records 5 and shows 5/10,
		// while index 8 clamps to 10 and shows 10/10.
		if(decodeService.getPageCount() > 5){
			if(pageIndex+3 > decodeService.getPageCount()){
				pageIndex = decodeService.getPageCount();
			} else {
				pageIndex += 3;
			}

			if(pageIndex == decodeService.getPageCount()){
				list.add(pageIndex);
			} else {
				list.add(pageIndex-2);
			}

			lastpageindex = Collections.max(list);
			Log.e("-----浏览页数：", pageIndex+"----单页高度"+decodeService.getPageHeight(0)+"---"+(pageIndex-1)*decodeService.getPageHeight(1)+"----总高度"+decodeService.getPageCount()*decodeService.getPageHeight(0));

			if(pageIndex >= decodeService.getPageCount()){
				text = pageIndex+"/"+decodeService.getPageCount();
			} else {
				text = pageIndex-2+"/"+decodeService.getPageCount();
			}
		} else {
			// Short documents add 1 instead, but still clamp once index+3 passes the count: with 3
			// pages, index 0 shows 1/3 and index 1 jumps to 3/3.
			if(pageIndex+3 > decodeService.getPageCount()){
				pageIndex = decodeService.getPageCount();
			} else {
				pageIndex += 1;
			}

			list.add(pageIndex);
			lastpageindex = Collections.max(list);
			text = pageIndex+"/"+decodeService.getPageCount();
			Log.e("浏览页数：", pageIndex+"----单页高度"+decodeService.getPageHeight(0)+"---"+(pageIndex-1)*decodeService.getPageHeight(1)+"----总高度"+decodeService.getPageCount()*decodeService.getPageHeight(0));
		}

		// With a positive page height this reduces to pageIndex+1 >= page count, so an index one
		// short of the end is passed on as the last page, though the toast text was already fixed
		// above.
		if((pageIndex+1)*decodeService.getPageHeight(0) >= decodeService.getPageCount()*decodeService.getPageHeight(0)){
			Log.e("lastPage :","-----滑到最后一页-----");
			pageIndex = decodeService.getPageCount();
		}

		// Integer division, which throws if the effective height is 0. A 1920 screen and 800 per
		// page give 2+1=3. Whenever the page count is at most that, the whole document counts as
		// reached.
		pageCount = screenHeight/decodeService.getEffectivePagesHeight()+1;
		Log.e("一屏显示的屏幕页数---",DisplayUtil.dip2px(this, 50)+"----"+screenHeight+"---"+decodeService.getEffectivePagesHeight()+"----"+pageCount);
		if(pageCount >= decodeService.getPageCount()){
			lastpageindex = decodeService.getPageCount();
		}

		// The listener gets the adjusted index, not the one DocumentView reported.
		if(pageChangeListener != null){
			pageChangeListener.pageChange(pageIndex);
		}


		Message msg = new Message();
		msg.what = UPDATEPAGEINDEX;
		msg.obj = text;
		msg.arg1 = pageIndex;
		// Delivered after 1000 ms, when handleMessage shows text as a top-right toast.
		mhandler.sendMessageDelayed(msg, 1000);

	}

	private FrameLayout createMainContainer() {
		return new FrameLayout(this);
	}

	private void initDecodeService() {
		// Creates the service only once; a value already present is kept.
		if (decodeService == null) {
			decodeService = createDecodeService();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// module is only set once the document has been opened
		if (module != null) {
			Log.e("最后学习位置：",""+lastpageindex);
			// PDFReaderActivity's onDestroy has already passed this same value to the study helper
			// before calling up here.
			saveLastStudyIndex(lastpageindex);
			Log.e("最后学习位置：",""+sp.getInt(module.kngid, 1));
		}
		decodeService.recycle();
		decodeService = null;
		// frameLayout is null when onCreate returned after a failed open, so the resulting
		// exception is swallowed.
		try {
			frameLayout.removeView(documentView);
		} catch (Exception e) {
		}
		documentView = null;
		System.gc();
		super.onDestroy();
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Only DIALOG_GOTO builds a dialog, over the current view and service; any other id
		// returns null.
		case DIALOG_GOTO:
			dialog = new GoToPageDialog(this, documentView, decodeService);
			break;
		}
		return dialog;
	}

	/**
	 * Called once from onCreate to pick the decoder for the document type.
	 */
	protected abstract DecodeService createDecodeService();

	public void onClick(View v) {
	}

	private void showView(){
	}

}
