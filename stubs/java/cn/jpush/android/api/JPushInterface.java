// Stand-in for the JPush push SDK (cn.jpush, not served on Maven Central). Push service: there is none on this
// machine, so the screen's resume/pause reports have nobody to go to.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
