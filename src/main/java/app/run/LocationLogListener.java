/*
 * Callback for AMap location updates, built with a mode; both branches call the same longitude and
 * latitude getters.
 */
package app.run;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

public final class LocationLogListener implements AMapLocationListener{
    public final int mode;
    public LocationLogListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onLocationChanged(AMapLocation loc) {
        switch (mode) {
            case 0:
                loc.getLongitude();//获取经度
                loc.getLatitude();//获取纬度
                break;
            default:
                loc.getLongitude();//获取经度
                loc.getLatitude();//获取纬度
                break;
        }
    }
}
