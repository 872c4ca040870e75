/*
 * Runs a form for scheduling a new meeting or editing an existing one. onCreate fills the fields
 * from the launch extras and shows them. The two time labels share one date-time popup, and `flag`
 * records which label opened it, so that onDateTimeChanged updates the matching Calendar. Attendee
 * pickers are started for request code 12 and return a replacement `mapSel`, which initSelValue
 * renders. The finish button checks the topic and times, then either POSTs to "meetings" or PUTs
 * to "meetings/{meetingId}", and the HTTP callbacks close the screen or report errors.
 */
package us.zoom.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.lecai.AppAccountZoomSdkBaseView;
import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

import us.zoom.sdkexample.R;
import us.zoom.ui.popwindows.TimeSelectPopupwindow;
import us.zoom.util.UtilsZoomTipDialog;
import us.zoom.videomeetings.ZoomUsers;

/**
 * Registers itself as the popup's date-time listener; clicks on its own views are routed through
 * the onClick override below, which first defers to the base class.
 */
public class Zoom_CreateMeetingActivity extends  BaseZoomActivity implements TimeSelectPopupwindow.OnDateTimeChangedListener
{
	private final String TAG = "TAG";

	String meetingId = null;
	String hostId = null;
	String name = null;
	String topic = null;
	/**
	 * Limit used in the name label and compared against the selection size in initSelValue; it is
	 * not enforced when the request is sent.
	 */
	int capacity = 3;
	/**
	 * Hold the "yyyy-MM-dd HH:mm" strings from the extras until a request is built, then are
	 * overwritten with the request-format strings.
	 */
	String start_time = null;
	String end_time = null;
	/**
	 * Selects the request "type": true sends 2, false sends 12.
	 */
	boolean isprivate;
	/**
	 * True switches the title, the initial topic, and the finish action from create to modify.
	 */
	boolean isEdite;
	/**
	 * Keys become the "attendees" list in the request and values supply display names; the whole
	 * map is replaced, not merged, when a picker returns.
	 */
	HashMap<String , ZoomUsers> mapSel = new HashMap<String , ZoomUsers>();
	/**
	 * One popup instance serves both time labels, so `flag` must be set before each show.
	 */
	TimeSelectPopupwindow timeSelectPopupwindow = null;
	/**
	 * These Calendars, not the label text, drive validation and the request times; the labels only
	 * mirror them.
	 */
	Calendar mStar_time;
	Calendar mEnd_time;
	
	private TextView tv_meeting_name ;
	private TextView tv_meeting_stime ;
	private TextView tv_meeting_etime ;
	private EditText et_meeting_topic ;
	private TextView tv_meeting_ask_tip ;
	private TextView tv_meeting_by_ask_tip;
	private ImageView im_ask_arrow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom_create_meeting);

		// Extras are read on every start, including recreation. Any missing key keeps its field
		// default, such as capacity 3 and empty mapSel.
		{
			Bundle mBundle = getIntent().getExtras();
			if(mBundle.containsKey("meetingId"))
			{
				meetingId = mBundle.getString("meetingId");
			}
			if(mBundle.containsKey("hostId"))
			{
				hostId = mBundle.getString("hostId");
			}
			if(mBundle.containsKey("name"))
			{
				name = mBundle.getString("name");
			}
			if(mBundle.containsKey("topic"))
			{
				topic = mBundle.getString("topic");
			}
			if(mBundle.containsKey("capacity"))
			{
				capacity = mBundle.getInt("capacity");
			}
			if(mBundle.containsKey("start_time"))
			{
				start_time = mBundle.getString("start_time");
			}
			if(mBundle.containsKey("end_time"))
			{
				end_time = mBundle.getString("end_time");
			}
			if(mBundle.containsKey("isprivate"))
			{
				isprivate = mBundle.getBoolean("isprivate");
			}
			if(mBundle.containsKey("isEdite"))
			{
				isEdite = mBundle.getBoolean("isEdite");
			}
			if(mBundle.containsKey("mapSel"))
			{
				mapSel = (HashMap<String,ZoomUsers>)mBundle.getSerializable("mapSel");
			}
		}

		timeSelectPopupwindow = new TimeSelectPopupwindow(this, this);
		timeSelectPopupwindow.setOnDateTimeChangedListener(this);
		
		tv_meeting_name = (TextView)findViewById(R.id.tv_meeting_name);
		tv_meeting_stime = (TextView)findViewById(R.id.tv_meeting_stime);
		tv_meeting_etime = (TextView)findViewById(R.id.tv_meeting_etime);
		et_meeting_topic = (EditText)findViewById(R.id.et_meeting_topic);
		tv_meeting_ask_tip = (TextView)findViewById(R.id.tv_meeting_ask_tip);
		tv_meeting_by_ask_tip = (TextView)findViewById(R.id.tv_meeting_by_ask_tip);
		im_ask_arrow = (ImageView)findViewById(R.id.im_ask_arrow) ;
		tv_meeting_stime.setOnClickListener(this);
		tv_meeting_etime.setOnClickListener(this);
		tv_meeting_ask_tip.setOnClickListener(this);
		tv_meeting_by_ask_tip.setOnClickListener(this);
		findViewById(R.id.tv_btn_finish).setOnClickListener(this);

		if(isEdite)
		{
			setTitle(getResources().getString(R.string.edite_meeting));
			if(topic != null)
			{
				et_meeting_topic.setText(""+topic);
			}
		}
		else
		{
			setTitle(getResources().getString(R.string.anpai_meeting));
			et_meeting_topic.setText(ConstantsZoomData.NickName + "的会议");
		}
		// Puts the cursor after the prefilled topic rather than at position 0.
		et_meeting_topic.setSelection(et_meeting_topic.getText().toString().length());
		
		tv_meeting_name.setText(name +"("+capacity +"人)");
		tv_meeting_ask_tip.setText("");
		tv_meeting_by_ask_tip.setText("(0人)");
		initSelValue(mapSel);

		// Both Calendars start at the current time, so if parsing throws (for example, on a null
		// string), any value not yet set keeps "now". The first validation check then rejects a
		// start of "now".
		mStar_time = Calendar.getInstance();
		mEnd_time = Calendar.getInstance();
		try
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			mStar_time.setTime(simpleDateFormat.parse(start_time));
			// Both labels are set only after both parses succeed; a failure in the second parse
			// leaves both labels untouched.
			mEnd_time.setTime(simpleDateFormat.parse(end_time));
			
			SimpleDateFormat simpleDateFormat_get = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			tv_meeting_stime.setText(""+simpleDateFormat_get.format(mStar_time.getTime()));
			tv_meeting_etime.setText(""+simpleDateFormat_get.format(mEnd_time.getTime()));
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reinstalled on every resume; the toolbar back icon closes the screen without setting a
		// result.
		showToolBarLeftIcon(true);
		setToolBarLeftIconListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick( v);

		// Read fresh on each click and shadows the `topic` field, so edits in the box are what get
		// sent.
		final String topic = et_meeting_topic.getText().toString();
		Calendar mtoday_time = Calendar.getInstance();
		if(v.getId() == R.id.tv_btn_finish)
		{
			// Checks run in order and stop at the first failure. A start equal to the current
			// millisecond fails because of `<=`, and a start equal to the end fails because of
			// `>=`, so the end must be strictly later.
			if(topic.length() == 0)
			{
				Toast.makeText(this, "请输入会议主题", Toast.LENGTH_LONG).show();
			}
			else if(mStar_time.getTimeInMillis() <= mtoday_time.getTimeInMillis())
			{
				Toast.makeText(this, "会议开始时间已过期，无法安排会议", Toast.LENGTH_LONG).show();
			}
			else if(mStar_time.getTimeInMillis() >= mEnd_time.getTimeInMillis())
			{
				Toast.makeText(this, "会议结束时间应该大于开始时间", Toast.LENGTH_LONG).show();
			}
			else
			{
				if(isEdite)
				{
					meetingModify(topic);
				}
				else
				{
					meetingCreate(topic);
				}
			}
			
		}
		else if(v.getId() == R.id.tv_meeting_ask_tip)
		{
			// Both pickers use request code 12, and onActivityResult handles their results
			// identically.
			Intent intent = new Intent(instance,Zoom_AskJoinActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("mapSel", mapSel);
			intent.putExtras(bundle);
			startActivityForResult(intent, 12);
		}
		else if(v.getId() == R.id.tv_meeting_by_ask_tip)
		{
			// The selected-list screen opens only when at least one attendee is chosen; otherwise
			// the click does nothing.
			if(mapSel.size() > 0)
			{
				Intent intent = new Intent(instance,Zoom_ByAskJoinListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("mapSel", mapSel);
				intent.putExtras(bundle);
				startActivityForResult(intent, 12);
			}
		}
		else if(v.getId() == R.id.tv_meeting_stime)
		{
			// Set before showing the popup so the later callback writes to the start time.
			flag = 0;
			timeSelectPopupwindow.show(this,im_toolbar_line_top);
			// Seeds the popup from the label text in the same pattern it was formatted with.
			timeSelectPopupwindow.setDate(tv_meeting_stime.getText().toString(), "yyyy-MM-dd HH:mm");
		}
		else if(v.getId() == R.id.tv_meeting_etime)
		{
			flag = 1;
			timeSelectPopupwindow.show(this,im_toolbar_line_top);
			timeSelectPopupwindow.setDate(tv_meeting_etime.getText().toString(), "yyyy-MM-dd HH:mm");
		}
	}


	/**
	 * Shared between onClick and onDateTimeChanged; only 0 selects the start, and any other value
	 * selects the end.
	 */
	int flag = 0; //0:开始时间选择 1：结束时间选择
	/**
	 * Uses only `mDate` and ignores the separate fields. setTime copies the instant into the
	 * existing Calendars, so the references held elsewhere stay valid.
	 */
	@Override
	public void onDateTimeChanged(Calendar mDate, int year, int month, int day, int hour, int minute) {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String ddd = simpleDateFormat.format(mDate.getTime());
		if(flag == 0)
		{
			tv_meeting_stime.setText(""+ddd);
			mStar_time.setTime(mDate.getTime());
		}
		else
		{
			tv_meeting_etime.setText(""+ddd);
			mEnd_time.setTime(mDate.getTime());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or a result with no extras leaves the current selection unchanged.
		if(resultCode == RESULT_OK && requestCode == 12)
		{
			if(data != null)
			{
				Bundle bundle = data.getExtras();
				if(bundle != null)
				{
					if(bundle.containsKey("mapSel"))
					{
						mapSel = (HashMap<String,ZoomUsers>)bundle.getSerializable("mapSel");
						initSelValue(mapSel);
					}
				}
			}
		}
	}

	/**
	 * The parameter shadows the field. For a non-empty map, the values' full names are joined with
	 * commas in HashMap iteration order: names A and B build "A,B," and then "A,B". A tip is added
	 * when the size reaches `capacity`; with capacity 3, three selections show it and two do not.
	 */
	void initSelValue(HashMap<String , ZoomUsers> mapSel)
	{
		tv_meeting_ask_tip.setText("");
		if(mapSel != null && mapSel.size() > 0)
		{
			im_ask_arrow.setVisibility(View.VISIBLE);
			String askText = "";
			Iterator<Map.Entry<String, ZoomUsers>> iter = mapSel.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ZoomUsers> entry = iter.next();
				String key = entry.getKey();
				ZoomUsers val = entry.getValue();
				askText = askText + val.getFullName() + ",";
			}
			// Safe to drop the last character, because the loop ran at least once and appended a
			// trailing comma.
			askText = askText.substring(0,askText.length()-1);
			tv_meeting_by_ask_tip.setText("" + askText);
			
			if(mapSel.size() >= capacity)
			{
				tv_meeting_ask_tip.setText("(最多"+capacity+"人参会)");
			}
		}
		else
		{
			im_ask_arrow.setVisibility(View.GONE);
			tv_meeting_by_ask_tip.setText("");
			tv_meeting_ask_tip.setText("");
		}
	}

	/**
	 * Shows the loading dialog, builds the headers and JSON body from the current fields, and
	 * POSTs to "meetings"; the dialog is dismissed in onSuccess or onFinish.
	 */
	private void meetingCreate(String topic) {
		loadingDialog.show();
		HashMap<String, String> mapheaders = new HashMap<String, String>();
		mapheaders.put("Token", ConstantsZoomData.TOKEN);
		mapheaders.put("Source", "" + ConstantsZoomData.Source);
		mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);

		HashMap<String, Object> paramsEntity = new HashMap<String, Object>();
		paramsEntity.put("option_jbh", true);
		//会议类型，2：定时会议 12：会议房预定
		if (isprivate) {
			paramsEntity.put("type", 2); //2：定时会议
		} else {
			paramsEntity.put("type", 12); //12：会议房预定
		}
		paramsEntity.put("topic", topic);
		// Formats the local Calendar values with this pattern and stores them back into the
		// `start_time` and `end_time` fields.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T' HH:mm:ss'Z'");
		if(mStar_time != null)
			start_time = simpleDateFormat.format(mStar_time.getTime());

		if(mEnd_time != null)
			end_time = simpleDateFormat.format(mEnd_time.getTime());
		
		paramsEntity.put("start_time", start_time);
		paramsEntity.put("end_time", end_time);
		
		// Sends only the selected keys; an empty selection sends an empty list rather than
		// omitting the field.
		ArrayList<String> attendees = new ArrayList<>();
		if(mapSel.size() > 0)
		{
			Iterator<Map.Entry<String, ZoomUsers>> iter = mapSel.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, ZoomUsers> entry = iter.next();
				String key = entry.getKey();
				attendees.add(key);
			}
		}
		paramsEntity.put("attendees", attendees);
		paramsEntity.put("host_id", hostId);

		// onFailure handles non-success statuses. Only a 400 body is parsed for `error.key`, and
		// only the two keys below produce UI; other 400 keys are only logged, and other statuses
		// get a generic toast.
		HttpUtil.postAndHeadersEntity(UrlZoom.DEFAULT_BASE_API_MALL, "meetings", mapheaders, paramsEntity, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e(TAG, "meetingCreate--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
						if (statusCode == 400) {
							try {
								JSONObject jsonObject = new JSONObject(responseString);
								String key = jsonObject.getJSONObject("error").getString("key");
								if (key.equals("apis.meeting.validation.freeconcurrent.exceeded")) {
									// The confirm button opens a web screen with the upgrade URL
									// built from the base URL; the cancel button does nothing
									// beyond what the dialog itself does.
									UtilsZoomTipDialog.showCommonMeetingDialog(instance, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(instance, AppAccountZoomSdkBaseView.getDetailhalfWebActivity());
											Bundle bundle = new Bundle();
											bundle.putString("url", UrlZoom.Base_Agent_Url + "x/#/huihui/update");
											intent.putExtras(bundle);
											startActivity(intent);
										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}, getString(R.string.confirm), instance.getString(R.string.cancel), instance.getString(R.string.huiyi_tips1));
								}
								else if(key.contains("apis.meetingroom.validation.meetingtime.conflict"))
								{
									Toast.makeText(instance, "会议时间按钮有冲突",Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(instance, "会议创建失败", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Log.e(TAG, "meetingCreate--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
						// Only 201 counts as created; any other success status leaves the screen
						// open, and onFinish still hides the dialog.
						if (statusCode == 201) {
							if(loadingDialog.isShowing())
							{
								loadingDialog.dismiss();
							}
							try {
								// If the body is not valid JSON, the parse throws before finish(),
								// so the screen stays open.
								JSONObject jsonObject = new JSONObject(responseString);
								finish();
							}
							  catch (Exception e)
							{
								e.printStackTrace();
							}
						}

					}

					@Override
					public void onFinish() {
						// Runs after both success and failure, so the dialog is hidden even when
						// no branch above dismissed it.
						super.onFinish();
						if(loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}
				});
	}

	/**
	 * Builds the same headers and body as meetingCreate, then PUTs to "meetings/" plus
	 * `meetingId`.
	 */
	private void meetingModify(String topic) {
		loadingDialog.show();
		HashMap<String, String> mapheaders = new HashMap<String, String>();
		mapheaders.put("Token", ConstantsZoomData.TOKEN);
		mapheaders.put("Source", "" + ConstantsZoomData.Source);
		mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);

		HashMap<String, Object> paramsEntity = new HashMap<String, Object>();
		paramsEntity.put("option_jbh", true);
		//会议类型，2：定时会议 12：会议房预定
		if (isprivate) {
			paramsEntity.put("type", 2); //2：定时会议
		} else {
			paramsEntity.put("type", 12); //12：会议房预定
		}
		paramsEntity.put("topic", topic);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T' HH:mm:ss'Z'");
		if(mStar_time != null)
			start_time = simpleDateFormat.format(mStar_time.getTime());

		if(mEnd_time != null)
			end_time = simpleDateFormat.format(mEnd_time.getTime());
		
		paramsEntity.put("start_time", start_time);
		paramsEntity.put("end_time", end_time);
		paramsEntity.put("start_time", start_time);
		paramsEntity.put("end_time", end_time);
		
		ArrayList<String> attendees = new ArrayList<>();
		if(mapSel.size() > 0)
		{
			Iterator<Map.Entry<String, ZoomUsers>> iter = mapSel.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, ZoomUsers> entry = iter.next();
				String key = entry.getKey();
				attendees.add(key);
			}
		}
		paramsEntity.put("attendees", attendees);
		paramsEntity.put("host_id", hostId);

		// The failure handling matches meetingCreate; only the generic failure toast differs.
		HttpUtil.putAndHeadersEntity(UrlZoom.DEFAULT_BASE_API_MALL, "meetings/"+meetingId, mapheaders, paramsEntity, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e(TAG, "meetingCreate--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
						if (statusCode == 400) {
							try {
								JSONObject jsonObject = new JSONObject(responseString);
								String key = jsonObject.getJSONObject("error").getString("key");
								if (key.equals("apis.meeting.validation.freeconcurrent.exceeded")) {
									UtilsZoomTipDialog.showCommonMeetingDialog(instance, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(instance, AppAccountZoomSdkBaseView.getDetailhalfWebActivity());
											Bundle bundle = new Bundle();
											bundle.putString("url", UrlZoom.Base_Agent_Url + "x/#/huihui/update");
											intent.putExtras(bundle);
											startActivity(intent);
										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}, getString(R.string.confirm), instance.getString(R.string.cancel), instance.getString(R.string.huiyi_tips1));
								}
								else if(key.contains("apis.meetingroom.validation.meetingtime.conflict"))
								{
									Toast.makeText(instance, "会议时间按钮有冲突",Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(instance, "会议修改失败", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Log.e(TAG, "meetingCreate--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
						// Here only 200 counts as success, and RESULT_OK is reported to the
						// starting activity before closing.
						if (statusCode == 200) {
							if(loadingDialog.isShowing())
							{
								loadingDialog.dismiss();
							}
							try {
								JSONObject jsonObject = new JSONObject(responseString);
								setResult(RESULT_OK);
								finish();
							}
							  catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if(loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}
				});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly without setting a result; every other key goes to the
		// default handling.
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK: {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
