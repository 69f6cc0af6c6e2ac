/*
 * Each tap on the profile's location row starts a GPS-only AMap location client that reports to a
 * LocationLogListener every second.
 */
package app.run;

import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

/**
 * The student profile's location row: the same 1 s client as LocateClickListener, reporting to
 * LocationLogListener(0).
 */
public final class LocationClickListener implements View.OnClickListener {
    public final BindInfoFragment fragment;

    public LocationClickListener(BindInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        try {
            // requireActivity throws when the fragment is detached, which the catch below absorbs.
            // The client is not kept, so nothing here stops it, and each tap starts another.
            AMapLocationClient client = new AMapLocationClient(fragment.requireActivity());
            client.setLocationListener(new LocationLogListener(0));
            AMapLocationClientOption option = new AMapLocationClientOption();
            // 1000 ms between fixes; 8000 ms caps each network request the client makes.
            option.setInterval(1000L);
            option.setNeedAddress(false);
            option.setHttpTimeOut(8000L);
            option.setLocationCacheEnable(false);
            // Device_Sensors takes fixes from GPS only, without network positioning.
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            client.setLocationOption(option);
            client.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
