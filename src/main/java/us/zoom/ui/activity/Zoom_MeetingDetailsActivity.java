/*
 * Shows one meeting. onCreate fills the topic and number from the intent extras, then loadMeeting
 * fetches the meeting with the shared headers, and showMeeting replaces the fields and rebuilds
 * the invitee map from the attendees. The loaded meeting and that map are shared state read by the
 * edit and invitee-list actions, so editing waits until a load has succeeded. The edit screen is
 * started for a result, and an OK answer is passed on and followed by a reload. Deleting asks for
 * confirmation first and closes the screen only on an HTTP 200.
 */
package us.zoom.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.Header;

import us.zoom.adapter.MeetingAdapter;
import us.zoom.sdkexample.R;
import us.zoom.util.HttpJsonZoomParser;
import us.zoom.util.UtilsZoomTipDialog;
import us.zoom.util.ZoomUtils;
import us.zoom.videomeetings.Meeting;
import us.zoom.videomeetings.ZoomUsers;

/**
 * One meeting, opened with "meetingId" (and "host_id", "topic", "myname", "zoomToken" from the
 * list or the calendar). It loads "meetings/{meetingId}" and shows topic, time, room, number and
 * invitees; the meeting can be entered, edited (Zoom_CreateMeetingActivity in edit mode) or
 * deleted. After an edit or a delete the screen answers RESULT_OK, so the caller reloads.
 */
public class Zoom_MeetingDetailsActivity extends BaseZoomActivity {

    private final String TAG = "TAG";
    /**
     * Request code for the edit screen, matched in onActivityResult.
     */
    private static final int REQUEST_EDIT = 31;

    String meetingId = null;
    String topic = null;
    Meeting meeting;
    /**
     * Invitees keyed by pid, so a repeated pid keeps only the last attendee; rebuilt on each
     * successful load and handed to the invitee list and the edit screen.
     */
    HashMap<String, ZoomUsers> mapSel = new HashMap<String, ZoomUsers>();

    private TextView tv_topic;
    private TextView tv_time;
    private TextView tv_room;
    private TextView tv_number;
    private TextView tv_invitees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_activity_meeting_details);
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            meetingId = mBundle.getString("meetingId");
            topic = mBundle.getString("topic");
        }
        setTitle(getResources().getString(R.string.zoom_meeting_details));
        tv_topic = (TextView) findViewById(R.id.tv_details_topic);
        tv_time = (TextView) findViewById(R.id.tv_details_time);
        tv_room = (TextView) findViewById(R.id.tv_details_room);
        tv_number = (TextView) findViewById(R.id.tv_details_number);
        tv_invitees = (TextView) findViewById(R.id.tv_details_invitees);
        // Shown from the extras until the load returns; a missing topic shows empty text.
        tv_topic.setText(topic == null ? "" : topic);
        tv_number.setText(getString(R.string.zoom_meeting_number, meetingId));
        tv_invitees.setOnClickListener(this);
        findViewById(R.id.btn_details_enter).setOnClickListener(this);
        findViewById(R.id.btn_details_edit).setOnClickListener(this);
        findViewById(R.id.btn_details_delete).setOnClickListener(this);
        // meetingId comes only from the extras; without them the request path becomes
        // "meetings/null".
        loadMeeting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume, so the back icon and its finish listener are in place each time the
        // screen returns to the front.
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
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_details_enter) {
            // Entering needs only the id, so it works before or without a successful load.
            ZoomUtils.getMeetingDetails_beginMeetingVideo(instance, loadingDialog, meetingId);
        } else if (id == R.id.btn_details_edit) {
            // Editing needs the loaded meeting for host, times and room, so the tap is ignored
            // until a load has succeeded.
            if (meeting != null) {
                openEdit();
            }
        } else if (id == R.id.btn_details_delete) {
            // The first listener runs nothing, so cancel deletes nothing; only the second, the
            // delete button, calls deleteMeeting.
            UtilsZoomTipDialog.showCommonMeetingDialog(instance, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMeeting();
                }
            }, getString(R.string.cancel), getString(R.string.zoom_delete), getString(R.string.zoom_delete_meeting_tip));
        } else if (id == R.id.tv_details_invitees) {
            // The invitee list opens only when the loaded meeting had at least one attendee.
            if (mapSel.size() > 0) {
                Intent intent = new Intent(instance, Zoom_ByAskJoinListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("mapSel", mapSel);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            // The edit has already changed the meeting on the server, so OK is set for the caller
            // now, even if this screen is later left by back.
            setResult(RESULT_OK);
            loadMeeting();
        }
    }

    /** The edit screen gets the meeting as the calendar would hand over a new one, plus its id and invitees. */
    private void openEdit() {
        // The server's time with seconds becomes minute text for start_time and end_time, end
        // being start plus duration, e.g. "2017-03-09 09:30:00" with 90 gives "2017-03-09 09:30"
        // and "2017-03-09 11:00".
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Intent intent = new Intent(instance, Zoom_CreateMeetingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEdite", true);
        bundle.putString("meetingId", meetingId);
        bundle.putString("hostId", meeting.getHost_id());
        bundle.putString("topic", meeting.getTopic());
        bundle.putString("name", meeting.getRoomName() != null ? meeting.getRoomName() : getString(R.string.my_meeting_room));
        bundle.putInt("capacity", meeting.getCapacity());
        // Type 12 is sent as not private; any other type is sent as private.
        bundle.putBoolean("isprivate", meeting.getType() != 12);
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(in.parse(meeting.getStart_time()));
            bundle.putString("start_time", out.format(c.getTime()));
            c.add(Calendar.MINUTE, (int) meeting.getDuration());
            bundle.putString("end_time", out.format(c.getTime()));
        } catch (Exception e) {
            // A start time that does not parse leaves both time extras out, while the other extras
            // are still sent.
            e.printStackTrace();
        }
        bundle.putSerializable("mapSel", mapSel);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private HashMap<String, String> headers() {
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        // Every request of this screen sends the same token and source values, read from
        // ConstantsZoomData at call time.
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);
        mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);
        return mapheaders;
    }

    private void loadMeeting() {
        // The dialog opens before the request and is closed in onFinish, which the handler runs
        // after success or failure alike.
        loadingDialog.show();
        HttpUtil.getAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "meetings/" + meetingId, headers(), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "loadMeeting--onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                // Only a 404 is shown to the user; other failures are only logged, and the screen
                // keeps what the extras gave.
                if (statusCode == 404) {
                    Toast.makeText(instance, R.string.zoom_meeting_not_found, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An empty or unparsable body gives null, which leaves the previous meeting and
                // fields in place.
                Meeting m = (Meeting) HttpJsonZoomParser.getResponse(responseString, Meeting.class);
                if (m != null) {
                    meeting = m;
                    showMeeting();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // isShowing keeps this from dismissing a dialog that was already closed, e.g. by
                // Back.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    private void showMeeting() {
        tv_topic.setText(meeting.getTopic());
        tv_time.setText(MeetingAdapter.timeSpan(meeting.getStart_time(), meeting.getDuration()));
        // A meeting without a room name is shown as the user's own room, the same default openEdit
        // sends.
        tv_room.setText(meeting.getRoomName() != null ? meeting.getRoomName() : getString(R.string.my_meeting_room));
        // Cleared first so that attendees removed by an edit do not linger after a reload.
        mapSel.clear();
        String names = "";
        if (meeting.getAttendees() != null) {
            for (ZoomUsers user : meeting.getAttendees()) {
                mapSel.put(user.getPid(), user);
                names = names + user.getFullName() + ",";
            }
        }
        // Names are joined with a trailing comma that is cut here: attendees A and B give "A,B".
        // The count is mapSel's size, so a repeated pid is named twice but counted once.
        if (names.length() > 0) {
            names = names.substring(0, names.length() - 1);
        }
        tv_invitees.setText(getString(R.string.zoom_invitees, mapSel.size(), names));
    }

    private void deleteMeeting() {
        loadingDialog.show();
        HttpUtil.deletetAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "meetings/" + meetingId, headers(), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "deleteMeeting--onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                Toast.makeText(instance, R.string.zoom_delete_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Only a 200 answer closes the screen with RESULT_OK; another success code, e.g.
                // 204, leaves it open without a message.
                if (statusCode == 200) {
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
