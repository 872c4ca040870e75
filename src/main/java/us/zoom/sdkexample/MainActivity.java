package us.zoom.sdkexample;

import android.os.Bundle;

import us.zoom.ui.activity.BaseZoomActivity;

/**
 * The meetings module on its own, opened by the test login page once it holds a session: the
 * meeting home (NativeZoomFragment) under the module's toolbar.
 */
public class MainActivity extends BaseZoomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_activity_sdk_main);
        setTitle(getResources().getString(R.string.title_zoom));
    }
}
