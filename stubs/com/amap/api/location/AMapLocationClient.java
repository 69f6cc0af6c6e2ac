// Host-only stand-in for the AMap location SDK's AMapLocationClient (the vendor client needs its
// servers, a key and a native core). It takes its fixes from Android's LocationManager (GPS
// provider, at the option's interval), converts each to the map's frame with CoordinateConverter,
// adds the address from Android's Geocoder when the option asks for one, and hands it to the
// listener. If location is refused, the listener gets one fix at Double.MIN_VALUE, the value the
// app takes as a failed fix.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

public final class AMapLocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;
    private final LocationListener deviceListener = this::deliver;

    public AMapLocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        stopLocation();
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0f,
                    deviceListener, Looper.getMainLooper());
            started = true;
        } catch (SecurityException e) {
            Location failed = new Location(LocationManager.GPS_PROVIDER);
            failed.setLatitude(Double.MIN_VALUE);
            failed.setLongitude(Double.MIN_VALUE);
            if (listener != null) {
                listener.onLocationChanged(new AMapLocation(failed));
            }
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(deviceListener);
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location fix) {
        if (listener == null || (!option.mockEnable && fix.isFromMockProvider())) {
            return;
        }
        AMapLocation location = new AMapLocation(fix);
        DPoint converted = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS)
                .coord(new DPoint(fix.getLatitude(), fix.getLongitude())).convert();
        location.setLatitude(converted.getLatitude());
        location.setLongitude(converted.getLongitude());
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
                    location.setAddress(found.get(0).getAddressLine(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listener.onLocationChanged(location);
    }
}
