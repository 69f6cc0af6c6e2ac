/*
 * Routes each location fix to a handler chosen by the mode given at construction, with target cast
 * to the type that branch expects. Mode 0 passes the fix to a save task on a new thread. Mode 1
 * centres the run map on one fix and marks it. Mode 2 writes the activity's current photo,
 * watermarked with the fix's address, as a JPEG. Any other mode measures the distance to a sign-in
 * point and starts a GPS attendance upload when close enough. Modes 1 and 2 read static state on
 * RunMapActivity (the locating flag and photoId), which must be set before the fix arrives.
 */
package app.run;

import android.graphics.Bitmap;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;
import com.example.hongqingting.util.JavaScriptinterface;

import app.data.GpsAttendanceTask;
import app.data.StoragePaths;
import app.data.ToastUtil;
import task.LocationSaveTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LocationCallback implements AMapLocationListener {
    /**
     * Picks the branch in onLocationChanged: 0, 1 or 2, with every other value going to the
     * sign-in check.
     */
    public final int mode;
    /**
     * Its runtime type must match the mode: RunMapActivity for 1 and 2, JavaScriptinterface for
     * the others; mode 0 never casts it.
     */
    public final Object target;

    public LocationCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // com.amap.api.location.AMapLocationListener
    public final void onLocationChanged(AMapLocation aMapLocation) {
        switch (this.mode) {
            case 0:
                // The task receives this callback and the fix, so the listener returns at once
                // while the saving runs elsewhere.
                new Thread(new LocationSaveTask(13, this, aMapLocation)).start();
                return;
            case 1:
                double longitude = aMapLocation.getLongitude();
                double latitude = aMapLocation.getLatitude();
                // Only the first fix after locating is set does anything; the flag is cleared
                // below, so later fixes are ignored until it is set again.
                if (RunMapActivity.locating) {
                    RunMapActivity mapActivity = (RunMapActivity) this.target;
                    // A latitude equal to Double.MIN_VALUE is treated as a failed fix: a toast is
                    // shown, the activity's failure handler runs and the action button is hidden,
                    // though the camera and marker steps still run afterwards.
                    if (latitude == Double.MIN_VALUE) {
                        ToastUtil.show(Pedometer.instance, "定位失败,请开启定位权限");
                        RunMapActivity.handleLocateFailure(mapActivity);
                        mapActivity.actionButton.setVisibility(View.GONE);
                    } else {
                        mapActivity.actionButton.setVisibility(View.VISIBLE);
                    }
                    LatLng latLng = new LatLng(latitude, longitude);
                    mapActivity.aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
                    MarkerOptions options = new MarkerOptions();
                    options.position(latLng);
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.face_location));
                    mapActivity.aMap.addMarker(options);
                    RunMapActivity.locating = false;
                    return;
                }
                return;
            case 2:
                String addressDescription = aMapLocation.getAddress();
                // Name is the student number, a dash and the photo id; for example, student
                // 2021001 with photo id 3 gives 2021001-3.jpg.
                String filename = MainActivity.databaseHelper.getStudentNo() + '-' + RunMapActivity.photoId;
                RunMapActivity mapActivity2 = (RunMapActivity) this.target;
                mapActivity2.getClass();
                String navPath = StoragePaths.photoDir;
                File file = new File(navPath);
                // The result of mkdirs is not checked, so a directory that cannot be made shows up
                // as the FileNotFoundException below.
                if (!file.exists()) {
                    file.mkdirs();
                }
                String navPath2 = navPath + "/" + filename + ".jpg";
                File iniFile = new File(navPath2);
                try {
                    FileOutputStream out = new FileOutputStream(iniFile);
                    // The address text becomes the watermark and the image is written at JPEG
                    // quality 100; on any I/O error the trace is printed and the method returns.
                    Bitmap newBitmap = RunMapActivity.watermarkBitmap(mapActivity2.photo, addressDescription);
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return;
                }
            default:
                double longitude1 = aMapLocation.getLongitude();
                double latitude1 = aMapLocation.getLatitude();
                JavaScriptinterface javaScriptinterface = (JavaScriptinterface) this.target;
                // One tap signs in once: the client stops with the fix it has handed over.
                javaScriptinterface.locationClient.stopLocation();
                // Without a comma the point data cannot be split, so a toast is shown and nothing
                // is sent.
                if (!javaScriptinterface.signInCode.contains(",")) {
                    ToastUtil.show(JavaScriptinterface.activity, "点位信息不完整");
                    return;
                }
                // signInCode holds "latitude,longitude" of the check-in point
                double latitude2 = Double.parseDouble(javaScriptinterface.signInCode.split(",")[0]);
                double longitude2 = Double.parseDouble(javaScriptinterface.signInCode.split(",")[1]);
                // Both latitudes and the longitude difference are converted from degrees to
                // radians by multiplying by pi/180.
                double radLat1 = latitude1 * 3.141592653589793d / 180.0d;
                double radLat2 = latitude2 * 3.141592653589793d / 180.0d;
                double radLonDiff = longitude1 * 3.141592653589793d / 180.0d - longitude2 * 3.141592653589793d / 180.0d;
                double halfLatDiff = (radLat1 - radLat2) / 2.0d;
                double distanceKm;
                // Haversine distance in kilometres, rounded to four decimals
                try {
                    double pow = Math.pow(Math.sin(halfLatDiff), 2.0d);
                    // Computes 2·R·asin(sqrt(sin²(Δlat/2) + cos lat1·cos lat2·sin²(Δlon/2))) with
                    // R = 6378.137; scaling by 10000, rounding and dividing back turns, for
                    // example, 0.12345678 into 0.1235.
                    distanceKm = Math.round(Math.asin(Math.sqrt(Math.cos(radLat1) * Math.cos(radLat2)
                            * Math.pow(Math.sin(radLonDiff / 2.0d), 2.0d) + pow)) * 2.0d * 6378.137d * 10000.0d) / 10000.0d;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    // If the maths throws, the distance falls back to 0, which passes against any
                    // positive radius.
                    distanceKm = 0.0d;
                }
                double distance = distanceKm * 1000.0d;
                // signInAddress is parsed as the allowed radius in metres and the fix must be
                // strictly inside it; for example, radius 100 against 0.1235 km = 123.5 m fails.
                if (Double.parseDouble(javaScriptinterface.signInAddress) > distance) {
                    Pedometer pedometer = Pedometer.instance;
                    String latitudeText = "" + latitude1;
                    String longitudeText = "" + longitude1;
                    String note = javaScriptinterface.signInNote;
                    String tag = javaScriptinterface.signInTag;
                    // The fix's own coordinates are sent as decimal text, with signInNote as the
                    // attendance type and signInTag as the schedule id; the task is started with
                    // execute and an empty argument array.
                    GpsAttendanceTask task = new GpsAttendanceTask();
                    task.activity = pedometer;
                    task.latitudeText = latitudeText;
                    task.longitudeText = longitudeText;
                    task.attendanceType = note;
                    task.scheduleId = tag;
                    task.execute(new String[0]);
                    return;
                }
                ToastUtil.show(JavaScriptinterface.activity, "距离过远,打卡失败");
                return;
        }
    }
}
