/*
 * Performs one of three jobs chosen by the mode fixed at construction. Mode 0 starts location
 * listening, stores an UpdateConfig in HttpHelper and launches UpdateService with its URL. Mode 1
 * only reads a static token. Any other mode is the one RecordSyncTask posts after matching points:
 * it draws a marker for each PendingPoint in passedPointFlags still in state 1 and moves that
 * point to state 2.
 */
package app.run;

import android.content.Context;
import android.content.Intent;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;
import com.jebysun.updater.service.UpdateService;

import app.res.UpdateConfig;
import app.net.HttpHelper;
import app.model.PendingPoint;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

public final class UpdateOrMarkerTask implements Runnable {
    public final RunTrackFragment host;
    public final int mode;

    public UpdateOrMarkerTask(RunTrackFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String TAG = RunTrackFragment.sessionToken;
                RunTrackFragment host = this.host;
                // 启动定位服务
                host.startLocationListening();
                // 启动自动更新
                UpdateConfig updateConfig = UpdateConfig.create(Pedometer.instance);
                updateConfig.url = "https://update.example/android/app_latest_version.json";
                updateConfig.silent = false;
                HttpHelper.updateConfig = updateConfig;
                Context context = updateConfig.context;
                Intent intent = new Intent(context, UpdateService.class);
                // The service receives only the URL, as the host_url extra, and is started from
                // the config's context.
                intent.putExtra("host_url", updateConfig.url);
                context.startService(intent);
                break;
            }
            case 1: {
                String TAG = RunTrackFragment.sessionToken;
                break;
            }
            default: {
                RunTrackFragment host = this.host;
                ArrayList<PendingPoint> list = host.passedPointFlags;
                for (int i = 0; i < list.size(); i++) {
                    PendingPoint e = list.get(i);
                    // Only state 1 points are drawn and then set to 2, so running this task again
                    // adds no second marker for the same point.
                    if (e.state == 1) {
                        LatLng latLng = new LatLng(e.latitude, e.longitude);
                        // The epoch-second time is shown in the device's time zone; for example,
                        // 3600 in a UTC+8 zone becomes 09:00:00.
                        LocalTime time = Instant.ofEpochSecond(e.time).atZone(ZoneId.systemDefault()).toLocalTime();
                        String timeString = time.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.point_inused);
                        MarkerOptions options = new MarkerOptions();
                        options.position(latLng).title(e.title).snippet(timeString).icon(icon);
                        host.aMap.addMarker(options);
                        e.state = 2;
                        // set stores the same object back, because e was already changed in place.
                        list.set(i, e);
                    }
                }
                break;
            }
        }
    }
}
