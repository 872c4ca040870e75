// Stand-in for the Zoom meeting SDK, which is not served: written from what us.zoom.util.ZoomUtils
// needs of it (start a meeting as its host, join one by its number). It holds no video: it checks
// the request, records it as the current meeting and reports it started.
package us.zoom.sdk;

import java.util.ArrayList;
import java.util.List;

public final class MeetingService {

    public static final int RESULT_OK = 0;
    /** The meeting number is not a number, or a required argument is empty. */
    public static final int RESULT_INVALID_ARGUMENTS = 1;

    /** One start or join that was asked of the service. */
    public static final class Request {
        public final boolean start;
        public final String meetingNo;
        public final String userId;
        public final String token;
        public final String displayName;

        Request(boolean start, String meetingNo, String userId, String token, String displayName) {
            this.start = start;
            this.meetingNo = meetingNo;
            this.userId = userId;
            this.token = token;
            this.displayName = displayName;
        }
    }

    public interface Listener {
        void onMeetingStarted(Request request);
    }

    private static final List<Request> requests = new ArrayList<Request>();
    private static Listener listener;

    private MeetingService() {
    }

    public static synchronized void setListener(Listener l) {
        listener = l;
    }

    /** Starts meetingNo as its host; userId may be empty when the token names the host. */
    public static int startMeeting(String meetingNo, String userId, String token, String displayName) {
        if (!isNumber(meetingNo) || isEmpty(token)) {
            return RESULT_INVALID_ARGUMENTS;
        }
        return enter(new Request(true, meetingNo, userId, token, displayName));
    }

    public static int joinMeeting(String meetingNo, String displayName) {
        if (!isNumber(meetingNo) || isEmpty(displayName)) {
            return RESULT_INVALID_ARGUMENTS;
        }
        return enter(new Request(false, meetingNo, null, null, displayName));
    }

    /** The meeting the service is in (the last one started or joined), or null. */
    public static synchronized Request getCurrentMeeting() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    public static synchronized List<Request> getRequests() {
        return new ArrayList<Request>(requests);
    }

    private static int enter(Request r) {
        Listener l;
        synchronized (MeetingService.class) {
            requests.add(r);
            l = listener;
        }
        if (l != null) {
            l.onMeetingStarted(r);
        }
        return RESULT_OK;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static boolean isNumber(String s) {
        return !isEmpty(s) && s.trim().matches("\\d+");
    }
}
