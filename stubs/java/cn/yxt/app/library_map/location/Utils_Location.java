// Stand-in for the location library cn.yxt.app.library_map (not served), a device: it reports the position that the
// setting gives it, through the same event the library posts (BN_Location on EventBus, delivered on the main
// thread a moment after the request). Settings (system properties): standin.location = "latitude,longitude",
// standin.location.city, standin.location.address = addresses "name@#address@#lat@#lng@#category" joined by "|".
// Without standin.location the device has no fix and reports nothing.
package cn.yxt.app.library_map.location;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.yxt.app.library_map.location.event.BN_Location;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utils_Location {
    private static Utils_Location instance;

    public static synchronized Utils_Location getInstance() {
        if (instance == null) {
            instance = new Utils_Location();
        }
        return instance;
    }

    public void startLocation() {
        String position = System.getProperty("standin.location", "").trim();
        String[] latLng = position.split(",");
        if (latLng.length != 2) {
            Log.w("Utils_Location", "no position fix (standin.location is not set)");
            return;
        }
        final double latitude = Double.parseDouble(latLng[0].trim());
        final double longitude = Double.parseDouble(latLng[1].trim());
        final String city = System.getProperty("standin.location.city", "");
        String addresses = System.getProperty("standin.location.address", "");
        final List<String> address = addresses.isEmpty()
                ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(addresses.split("\\|")));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new BN_Location(latitude, longitude, city, address));
            }
        });
    }
}
