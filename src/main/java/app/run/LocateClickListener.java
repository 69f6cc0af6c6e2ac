/*
 * Starts locating when its view is clicked and reports fixes to a LocationLogListener. Each click
 * builds a new AMapLocationClient on the fragment's activity, which must be a Pedometer. The
 * client asks for a fix each second, skips address lookup, uses an 8000 ms HTTP timeout and turns
 * off cached fixes.
 */
package app.run;

import android.content.Context;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.example.hongqingting.Pedometer;

public final class LocateClickListener implements View.OnClickListener {
    public final BindInfoFragment2 fragment;

    public LocateClickListener(BindInfoFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        try {
            // If the activity is not a Pedometer the cast fails, and that error and any client
            // setup error land in the catch and are only printed.
            LocationLogListener locationCallback = new LocationLogListener(1);
            Context context = this.fragment.requireActivity();
            AMapLocationClient aMapLocationClient = new AMapLocationClient((Pedometer) context);
            aMapLocationClient.setLocationListener(locationCallback);
            AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
            aMapLocationClientOption.setInterval(1000L);
            aMapLocationClientOption.setNeedAddress(false);
            aMapLocationClientOption.setHttpTimeOut(8000L);
            aMapLocationClientOption.setLocationCacheEnable(false);
            aMapLocationClientOption
                    .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            aMapLocationClientOption
                    .setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            aMapLocationClient.setLocationOption(aMapLocationClientOption);
            aMapLocationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
