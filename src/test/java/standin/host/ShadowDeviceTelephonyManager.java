package standin.host;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Host part: on a device a listener registered for the call state hears the current state at once,
 * with the incoming number "" (no call, or no permission to read it). Robolectric's
 * ShadowTelephonyManager hands it null; this one hands it "" as the device does.
 */
@Implements(TelephonyManager.class)
public class ShadowDeviceTelephonyManager extends ShadowTelephonyManager {

    @Override
    protected void initListener(PhoneStateListener listener, int flags) {
        if ((flags & PhoneStateListener.LISTEN_CALL_STATE) != 0) {
            listener.onCallStateChanged(getCallState(), "");
        }
        super.initListener(listener, flags & ~PhoneStateListener.LISTEN_CALL_STATE);
    }
}
