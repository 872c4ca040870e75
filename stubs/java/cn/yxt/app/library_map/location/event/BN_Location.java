// Stand-in for the location library cn.yxt.app.library_map (not served): one position fix, posted on EventBus.
// Each address is "name@#address@#lat@#lng@#category".
package cn.yxt.app.library_map.location.event;

import java.util.List;

public class BN_Location {
    private final double latitude;
    private final double longitude;
    private final String city;
    private final List<String> address;

    public BN_Location(double latitude, double longitude, String city, List<String> address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public List<String> getAddress() {
        return address;
    }
}
