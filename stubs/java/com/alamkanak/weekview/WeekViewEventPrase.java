// Stand-in for the week-view calendar com.alamkanak.weekview in the form this project calls it:
// the answer of the public meetings search, {"datas": [event, ...]}.
package com.alamkanak.weekview;

import java.util.ArrayList;

public class WeekViewEventPrase {

    private ArrayList<WeekViewEvent> datas;

    public ArrayList<WeekViewEvent> getDatas() {
        return datas;
    }
}
