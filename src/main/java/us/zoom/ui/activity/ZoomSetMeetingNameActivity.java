/*
 * Lets the user rename a meeting room. The room id and current name arrive as intent extras, and
 * the name is prefilled in an edit field. Pressing the confirm button sends the new name to the
 * server. onCreate must run before onClick, because it binds the field and button that onClick and
 * modifyRoomName use. A 204 reply ends the screen with RESULT_OK. Back navigation finishes with no
 * result set, so the caller sees RESULT_CANCELED, while a failed request keeps the screen open.
 */
package us.zoom.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;

import org.apache.http.Header;

import us.zoom.sdkexample.R;

public class ZoomSetMeetingNameActivity extends BaseZoomActivity {
    private final String TAG = "TAG";

    /**
     * Room id used as the last segment of the request path in modifyRoomName; it is only set from
     * the intent extra.
     */
    String roomId = null;
    String name = null;
    public EditText et_input_meetingname;
    public Button btn_quire_modify_meeting;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_set_meetingname);

        // Extras are read on every creation, so roomId and name are set again after a recreation.
        {
            Bundle mBundle = getIntent().getExtras();
            if (mBundle.containsKey("roomId")) {
                roomId = mBundle.getString("roomId");
            }
            if (mBundle.containsKey("name")) {
                name = mBundle.getString("name");
            }
        }

        et_input_meetingname = (EditText) findViewById(R.id.et_input_meetingname);
        btn_quire_modify_meeting = (Button) findViewById(R.id.btn_quire_modify_meeting);
        btn_quire_modify_meeting.setOnClickListener(this);


        setTitle(getResources().getString(R.string.zoom_set_meeting));
        // Prefill the field with the current name and put the cursor after its last character; for
        // example, a 7-character name sets the selection to index 7.
        et_input_meetingname.setText("" + name);
        et_input_meetingname.setSelection(et_input_meetingname.getText().toString().length());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on each resume; the back icon finishes without setting a result.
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
        // The text is read for every click that reaches this method, but only the confirm button
        // acts on it. An empty string shows a toast and sends nothing, while whitespace-only text
        // such as two spaces has length 2 and is still sent.
        String input = et_input_meetingname.getText().toString();
        if(v.getId() == R.id.btn_quire_modify_meeting) {
            if (input.length() > 0) {
                modifyRoomName(input);

            } else {
                Toast.makeText(ZoomSetMeetingNameActivity.this, "名称不能为空", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void modifyRoomName(String name) {
        // The dialog is shown before the request and hidden only in onFinish, which the async
        // handler calls after either onSuccess or onFailure.
        loadingDialog.show();

        // Every request carries these three headers from ConstantsZoomData; Source and Sourcetype
        // become strings by concatenation with an empty string.
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", ConstantsZoomData.Source + "");
        mapheaders.put("Sourcetype", ConstantsZoomData.Sourcetype + "");

        HashMap<String, Object> paramsEntity = new HashMap<>();
        // The body holds only the new name. The parameter shadows the name field, so the field
        // keeps the value read from the extras.
        paramsEntity.put("name", name);

        com.loopj.android.http.TextHttpResponseHandler textHttpResponseHandler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getRoomList--AC_NativeZoom-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                // A failed request only logs and shows a toast; the screen stays open so the user
                // can try again.
                Toast.makeText(instance, "修改失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e(TAG, "getRoomList--AC_NativeZoom-onSuccess-statusCode:responseString--: " + statusCode + ":" + responseString);
                // Only 204 counts as done; any other success code, such as 200, leaves the screen
                // open with no message.
                if (statusCode == 204) {

                    try {
                        setResult(RESULT_OK);
                        finish();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish() {
                Log.e("onFinish", "getRoomList--AC_NativeZoom");
                super.onFinish();
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        };
        // PUT to meetingrooms/<roomId> on the mall base URL; for example, roomId 42 gives the
        // relative path meetingrooms/42.
        HttpUtil.putAndHeadersEntity(UrlZoom.DEFAULT_BASE_API_MALL, "meetingrooms/" + roomId, mapheaders, paramsEntity, textHttpResponseHandler);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes without setResult, so the caller receives RESULT_CANCELED.
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
