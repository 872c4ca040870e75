package standin.host;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Host part: the device's network. Robolectric reports a connected mobile network and a
 * disconnected Wi-Fi; a device the start command stands for is on Wi-Fi before the app starts.
 * As a Robolectric plugin (META-INF/services) this presents the network named by the system
 * property "standin.network" ("wifi", "mobile" or "off"; the start command sets it) before the
 * Application is created; without the property nothing changes. {@link #change} switches it later
 * and sends the system's connectivity broadcast.
 */
public class HostNetwork implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        String kind = System.getProperty("standin.network");
        if (kind != null && !kind.isEmpty()) {
            present(kind);
        }
    }

    /** What ConnectivityManager reports from now on: one of "wifi", "mobile", "off". */
    static NetworkInfo present(String kind) {
        if (!kind.equals("wifi") && !kind.equals("mobile") && !kind.equals("off")) {
            throw new IllegalArgumentException("network is wifi, mobile or off, not " + kind);
        }
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, kind.equals("wifi"));
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, kind.equals("mobile"));
        NetworkInfo active = kind.equals("wifi") ? wifi : kind.equals("mobile") ? mobile : null;
        // its setters only change Robolectric's shared network state
        ShadowConnectivityManager state = new ShadowConnectivityManager();
        state.setActiveNetworkInfo(active);
        state.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        state.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        return active;
    }

    /** Switches the network and tells the app as the system does (a sticky CONNECTIVITY_ACTION). */
    static void change(Context app, String kind) {
        NetworkInfo active = present(kind);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (active != null) {
            intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, active);
            intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, active.getType());
        } else {
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        }
        app.sendStickyBroadcast(intent);
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
