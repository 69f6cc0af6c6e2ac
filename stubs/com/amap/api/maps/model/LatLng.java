// Host-only stand-in for the AMap map SDK's LatLng (the vendor SDK is a renderer that does not run
// here). A point in the map's frame. toString gives "latitude:<lat>,longitude:<lng>", the form that
// RecordDialogListener parses back from a saved list.
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "latitude:" + latitude + ",longitude:" + longitude;
    }
}
