/*
 * Screen for entering a meeting ID that uses the toolbar and loadingDialog from BaseZoomActivity.
 * onCreate reads the optional extras zoomToken, fullname, pmi and mailStart, and shows fullname.
 * When pmi is given it fills and locks the ID field. When mailStart is true it calls
 * ZoomUtils.joinMeeting with pmi at once and finishes before the user can act. Otherwise the start
 * button checks the typed ID and passes it to ZoomUtils.getMeetingDetails_beginMeetingVideo. The
 * back key and the toolbar's left icon both close the screen.
 */
package us.zoom.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import us.zoom.sdkexample.R;

public class AC_NativeStartZoom extends BaseZoomActivity {

    private final String TAG = "TAG";
    Button btn_start_meeting;
    public EditText et_input_meetingname;
    TextView et_join_name;
    String pmi = null;
    String zoomToken = "";
    String fullname = "";
    /**
     * When true, the screen joins the meeting straight from onCreate without waiting for input.
     */
    boolean mailStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class's setContentView runs initToolBar. It must come first so that the
        // setTitle and toolbar calls below find the toolbar views.
        setContentView(R.layout.activity_zoom_add_main);
        /** 讀取Intent參數（重建時同樣讀取） */
        {
            // Each extra is optional. A missing key keeps the field default: an empty string, null
            // for pmi, or false.
            Bundle mBundle = this.getIntent().getExtras();
            if (mBundle.containsKey("zoomToken")) {
                zoomToken = mBundle.getString("zoomToken");
            }
            if (mBundle.containsKey("fullname")) {
                fullname = mBundle.getString("fullname");
            }
            if (mBundle.containsKey("pmi")) {
                pmi = mBundle.getString("pmi");
            }
            if (mBundle.containsKey("mailStart")) {
                mailStart = mBundle.getBoolean("mailStart");
            }
        }
        et_input_meetingname = (EditText) findViewById(R.id.et_input_meetingname);
        et_join_name = (TextView) findViewById(R.id.et_join_name);
        btn_start_meeting = (Button) findViewById(R.id.btn_start_meeting);
        // Clicks go to this activity's onClick, which tells the views apart by id.
        btn_start_meeting.setOnClickListener(this);

        // getString returns a String, so this call picks the base class's setTitle(String)
        // overload. That overload updates only the custom toolbar text, not the window title.
        setTitle(this.getResources().getString(R.string.add_meeting));
        btn_start_meeting.setText(R.string.add_meeting);
        et_input_meetingname.setHint(R.string.jihua_input_meeting_id);
        et_input_meetingname.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_join_name.setVisibility(View.VISIBLE);
        et_join_name.setText(fullname);
        // A given pmi fixes the meeting ID, so the field is filled in and made read-only.
        if(pmi != null){
            et_input_meetingname.setText(pmi);
            et_input_meetingname.setEnabled(false);
        }
        findViewById(R.id.view_line).setVisibility(View.VISIBLE);
        if(mailStart){
            // The name is sent with a trailing space appended. finish() follows right away, so
            // this screen never stays visible in this mode.
            us.zoom.util.ZoomUtils.joinMeeting(this, loadingDialog, pmi, fullname + " ");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initToolBar hides the left icon. It is shown again and given a finish listener each time
        // the screen resumes.
        this.showToolBarLeftIcon(true);
        this.setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        String meetingid = et_input_meetingname.getText().toString();
        if (v.getId() == R.id.btn_start_meeting) {
            // The only check is length. For example, "12" is rejected and "123" is accepted. The
            // number input type limits only the keyboard, not pasted text.
            if (meetingid.length() < 3) {
                Toast.makeText(this, "请输入正确的会议ID", Toast.LENGTH_LONG).show();
            } else {
                // instance and loadingDialog are base-class fields set in
                // BaseZoomActivity.onCreate, so they exist by the time of any click.
                us.zoom.util.ZoomUtils.getMeetingDetails_beginMeetingVideo(instance, loadingDialog, meetingid);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;

        // Back finishes the screen directly and reports the key as handled. All other keys use the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                flag = true;
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

}
