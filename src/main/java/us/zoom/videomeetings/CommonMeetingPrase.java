package us.zoom.videomeetings;

import java.util.ArrayList;

/** Answer of "meetingrooms": {"datas": [room, ...]}. */
public class CommonMeetingPrase {

    private ArrayList<CommonMeeting> datas;

    public ArrayList<CommonMeeting> getDatas() {
        return datas;
    }
}
