package us.zoom.videomeetings;

import java.util.ArrayList;

/** Answer of "meetings": {"datas": [meeting, ...]}. */
public class MeetingPrase {

    private ArrayList<Meeting> datas;

    public ArrayList<Meeting> getDatas() {
        return datas;
    }
}
