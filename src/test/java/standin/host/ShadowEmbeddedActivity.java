package standin.host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: on a device an activity embedded by an ActivityGroup (the tab host's tab screens)
 * answers getParent() with its group. Robolectric's ShadowActivity answers only a parent set on
 * the shadow, so this one falls back to the parent the framework attached. Likewise getCurrentFocus()
 * answers the view focused in the activity's window, as on a device (Robolectric's answers only a
 * view set on the shadow).
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
    }

    @Implementation
    @Override
    protected View getCurrentFocus() {
        View focus = super.getCurrentFocus();
        return focus != null || realActivity.getWindow() == null ? focus : realActivity.getWindow().getCurrentFocus();
    }
}
