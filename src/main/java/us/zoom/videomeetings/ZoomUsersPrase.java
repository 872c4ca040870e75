package us.zoom.videomeetings;

import java.util.ArrayList;

/** Answer of the user search: {"datas": [user, ...]}. */
public class ZoomUsersPrase {

    private ArrayList<ZoomUsers> datas;

    public ArrayList<ZoomUsers> getDatas() {
        return datas;
    }
}
