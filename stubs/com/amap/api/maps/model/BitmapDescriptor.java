// Host-only stand-in for the AMap map SDK's BitmapDescriptor: names the drawable a marker shows
// (nothing is rendered on this host).
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
