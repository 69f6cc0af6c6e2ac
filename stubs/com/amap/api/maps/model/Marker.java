// Host-only stand-in for the AMap map SDK's Marker: what AMap.addMarker was given, kept in the
// map's list until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    public final LatLng position;
    public final BitmapDescriptor icon;
    public final String title;
    public final String snippet;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.snippet = options.snippet;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
