// Host-only stand-in for the AMap location SDK's AMapLocation: a device fix (android.location.Location)
// in the map's frame, with the address when one was asked for.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private String address = "";

    public AMapLocation(Location location) {
        super(location);
    }

    public String getAddress() {
        return address;
    }

    void setAddress(String address) {
        this.address = address;
    }
}
