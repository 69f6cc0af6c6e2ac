package task;

import android.location.Location;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.util.BaseActivity;

import app.data.StoragePaths;
import app.run.LocationCallback;
import app.run.RunMapActivity;
import app.run.RunTrackFragment;

import java.io.File;

import org.json.JSONException;

/**
 * Runnable picked by mode: 11 hands an accepted fix to RunTrackFragment.processPosition, 12 saves
 * the teacher map run, resets its screen and takes the run's photo, 13 appends a fix to the teacher
 * map run's track, 14 shows a BaseActivity toast (posted to the UI thread by the caller).
 */
public final class LocationSaveTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object arg;

    public LocationSaveTask(int mode, Object target, Object arg) {
        this.mode = mode;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 11: {
                RunTrackFragment fragment = (RunTrackFragment) target;
                Location location = (Location) arg;
                try {
                    // A JSONException from processPosition is only logged, so that fix is lost and
                    // later fixes are handled as usual.
                    fragment.processPosition(location.getLatitude(), location.getLongitude(), location.getTime(),
                            location.getSpeed(), location.getBearing(), location.getAccuracy(), location.getProvider());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            case 12: {
                RunMapActivity activity = (RunMapActivity) target;
                TextView textView = (TextView) arg;
                // uploadRecord keys the record by userId (the run's begin time) and sessionKey (its
                // end, which is now).
                RunMapActivity.userId = RunMapActivity.beginTime;
                RunMapActivity.sessionKey = RunMapActivity.nowSeconds(activity);
                try {
                    // The saved or failed text goes to the given view.
                    activity.uploadRecord();
                    textView.setText("跑步记录已保存");
                } catch (Exception e) {
                    e.printStackTrace();
                    textView.setText("跑步记录保存失败");
                }
                // The screen reset below runs whether or not saving worked.
                activity.dialog.dismiss();
                // The saved run is finished, so it is no longer offered for restore.
                activity.points.clear();
                new File(StoragePaths.iniFile).delete();
                activity.timerLayout.setVisibility(View.GONE);
                activity.actionButton.setText("开始");
                // Stops the run timer's repeats. timerTask must be the same Runnable that was
                // posted.
                activity.handler.removeCallbacks(activity.timerTask);
                AMapLocationClient client = activity.locationClient;
                // The client is stopped before it is destroyed, as in ScreenClickListener mode 8.
                // A client that was never started is left alone.
                if (client != null && client.isStarted()) {
                    client.stopLocation();
                    client.onDestroy();
                }
                activity.restartLocating();
                // The run's photo, named by its begin time: its one-fix client replaces the
                // first-fix client, not the stopped tracking one.
                activity.takePhoto();
                return;
            }
            case 13: {
                AMapLocation location = (AMapLocation) arg;
                // target is the LocationCallback, and its own target is the map screen.
                RunMapActivity activity = (RunMapActivity) ((LocationCallback) target).target;
                // A latitude of Double.MIN_VALUE marks a failed fix.
                if (location.getLatitude() != Double.MIN_VALUE) {
                    // The UI thread reads the list (RunStatsUpdater, uploadRecord), so it adds too.
                    activity.handler.post(() -> activity.points.add(new LatLng(location.getLatitude(), location.getLongitude())));
                }
                return;
            }
            case 14: {
                BaseActivity activity = (BaseActivity) target;
                // One toast per activity, so a new message replaces the one still showing.
                if (activity.toast == null) {
                    // arg must be a String; the toast lasts LENGTH_SHORT.
                    activity.toast = Toast.makeText(activity, (String) arg, Toast.LENGTH_SHORT);
                } else {
                    activity.toast.setText((String) arg);
                }
                activity.toast.show();
                return;
            }
            default:
                return;
        }
    }
}
