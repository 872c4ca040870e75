/*
 * Enters meetings for the host app. Each entry method closes the caller's loading dialog, calls
 * the meeting service and reports the result code with a toast. The lookup method chains two GETs
 * on the same API base, each sending headers built from ConstantsZoomData. It then chooses between
 * starting and joining by comparing the meeting's host id with the account's. The dialog stays up
 * across both requests and is closed on every path that ends the lookup, either directly or inside
 * the start and join calls.
 */
package us.zoom.util;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.galleren.xzt.app.https.HttpUtil;

import com.lecai.zoomurl.ConstantsZoomData;
import com.lecai.zoomurl.UrlZoom;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;

import org.apache.http.Header;

import us.zoom.sdk.MeetingService;
import us.zoom.sdkexample.R;
import us.zoom.videomeetings.Meeting;
import us.zoom.videomeetings.MyZoomAccount;

/**
 * Starts and joins meetings through the meeting service. The dialog is the caller's loading
 * dialog (any Dialog: the module's LoadingZoomDialog or the host app's): it is shown while a
 * request runs and dismissed before the meeting is entered.
 */
public class ZoomUtils {

    private static final String TAG = "ZoomUtils";

    /** Starts meetingNo as its host with the host's meeting token. */
    public static void startMeeting(Context context, Dialog loadingDialog, String token, String meetingNo, String displayName) {
        // The dialog is closed before the service call, so it is gone when the meeting screen
        // opens; dismiss tolerates null and a dialog that is already closed.
        dismiss(loadingDialog);
        // The second argument, a host id, is passed empty here, while startMeetingJust passes the
        // account's.
        report(context, MeetingService.startMeeting(meetingNo, "", token, displayName), meetingNo);
    }

    /** Starts a meeting that was just created, as the account's host. */
    public static void startMeetingJust(Context context, Dialog loadingDialog, String token, String hostId, String meetingNo) {
        dismiss(loadingDialog);
        report(context, MeetingService.startMeeting(meetingNo, hostId, token, ConstantsZoomData.NickName), meetingNo);
    }

    public static void joinMeeting(Context context, Dialog loadingDialog, String meetingNo, String displayName) {
        dismiss(loadingDialog);
        report(context, MeetingService.joinMeeting(meetingNo, displayName), meetingNo);
    }

    /**
     * Looks the meeting up ("meetings/{id}"), then the user's meeting account: the meeting's host
     * starts it with the account's token, anyone else joins it under the account's name. An
     * unknown meeting is reported and nothing is entered.
     */
    public static void getMeetingDetails_beginMeetingVideo(final Context context, final Dialog loadingDialog, final String meetingId) {
        // Shown before the request and left up until the chain ends; show does nothing if the
        // dialog is already showing.
        show(loadingDialog);
        HttpUtil.getAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "meetings/" + meetingId, headers(), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "getMeetingDetails-onFailure-statusCode:responseString--: " + statusCode + ":" + responseString);
                dismiss(loadingDialog);
                // Only a 404 gives the not-found text; every other failure status gives the
                // general load-failed text.
                Toast.makeText(context, statusCode == 404 ? R.string.zoom_meeting_not_found : R.string.zoom_meeting_load_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                final Meeting meeting = (Meeting) HttpJsonZoomParser.getResponse(responseString, Meeting.class);
                // An answer that does not parse into a Meeting closes the dialog and ends quietly,
                // with no toast and no second request.
                if (meeting == null) {
                    dismiss(loadingDialog);
                    return;
                }
                // The account request is chained inside onSuccess so the parsed meeting's host id
                // is at hand when the account arrives, which is why meeting is final.
                HttpUtil.getAndHeaders(UrlZoom.DEFAULT_BASE_API_MALL, "mymeetingaccount", headers(), null, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.e(TAG, "getMeetingDetails-account-onFailure-statusCode--: " + statusCode);
                        // If the account cannot be read, the meeting is still joined under
                        // ConstantsZoomData.NickName; the start path needs a loaded account.
                        joinMeeting(context, loadingDialog, meetingId, ConstantsZoomData.NickName);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        MyZoomAccount account = (MyZoomAccount) HttpJsonZoomParser.getResponse(responseString, MyZoomAccount.class);
                        // Only the account side is null-checked; a meeting whose host id is null
                        // never matches and leads to a join.
                        if (account != null && account.getHostId() != null && account.getHostId().equals(meeting.getHost_id())) {
                            startMeetingJust(context, loadingDialog, account.getToken(), account.getHostId(), meetingId);
                        } else {
                            String name = account != null && account.getFullName() != null ? account.getFullName() : ConstantsZoomData.NickName;
                            joinMeeting(context, loadingDialog, meetingId, name);
                        }
                    }
                });
            }
        });
    }

    /**
     * A new map is built on each call, so values read from ConstantsZoomData at that moment, such
     * as a TOKEN set after sign-in, reach every request.
     */
    private static HashMap<String, String> headers() {
        HashMap<String, String> mapheaders = new HashMap<String, String>();
        mapheaders.put("Token", ConstantsZoomData.TOKEN);
        mapheaders.put("Source", "" + ConstantsZoomData.Source);
        mapheaders.put("Sourcetype", "" + ConstantsZoomData.Sourcetype);
        return mapheaders;
    }

    /**
     * Every result is logged at error level, success included. Any code other than
     * MeetingService.RESULT_OK gets the long failure toast, which does not show the code.
     */
    private static void report(Context context, int result, String meetingNo) {
        Log.e(TAG, "meeting " + meetingNo + " result " + result);
        if (result == MeetingService.RESULT_OK) {
            Toast.makeText(context, context.getString(R.string.zoom_meeting_started, meetingNo), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.zoom_meeting_start_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both helpers accept null for callers without a dialog, and check isShowing so repeated calls
     * do nothing.
     */
    private static void show(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
