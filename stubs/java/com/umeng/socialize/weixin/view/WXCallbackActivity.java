// Stand-in for the Umeng share SDK (com.umeng.socialize, not served on Maven Central): the screen WeChat returns to
// after a share. No WeChat client runs here, so it has nothing to hand on and closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
