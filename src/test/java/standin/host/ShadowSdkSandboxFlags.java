package standin.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: a device launches an ActivityGroup's embedded activities (LocalActivityManager)
 * through ActivityThread, which first asks whether the intent is for the SDK sandbox. That check
 * needs the system context, which Robolectric's ActivityThread lacks; an app (not the SDK
 * sandbox) has the sandbox-activity path switched off.
 */
@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
public class ShadowSdkSandboxFlags {

    @Implementation
    protected static boolean sandboxActivitySdkBasedContext() {
        return false;
    }
}
