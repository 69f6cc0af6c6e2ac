/*
 * Drives the map screen of a run. It locates the user, keeps the chronometer, distance and speed
 * display going, takes a photo, and saves the finished run and its track through the database
 * helper. Locating goes through AMapLocationClient instances that restartLocating, startTracking
 * and the photo result each build with a LocationCallback in a different mode, and each build
 * replaces the locationClient field. startRunDisplay sets up the timer and the points list that
 * uploadRecord later turns into stored track data. The MapView gets the fragment's create, pause,
 * resume and destroy calls forwarded by the lifecycle overrides.
 */
package app.run;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;

import app.data.ByteEncoder;
import app.data.StoragePaths;
import app.data.ToastUtil;
import task.LocationSaveTask;
import text.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map screen for a run. It shows the live position, the chronometer and the distance, takes a
 * watermarked photo, and keeps track text in StoragePaths.iniFile, whose presence triggers the
 * restore prompt in onActivityCreated().
 */
public class RunMapActivity extends Fragment{

    public MapView mapView = null;
    public AMap aMap;
    public TextView actionButton;
    public View rootView;
    public LinearLayout timerLayout;
    /**
     * userId and sessionKey key the records that uploadRecord saves.
     */
    public static String userId;
    public static String sessionKey;
    /**
     * The run's begin time in epoch seconds; saved into and restored from iniFile.
     */
    public static String beginTime;
    /**
     * Names the run's photo (studentNo-photoId.jpg): the begin time of the run it was taken on.
     */
    public static String photoId;
    /**
     * Passed as the run type to saveRunRecord.
     */
    public final String runType = "852";
    public AMapLocationClient locationClient = null;
    /**
     * Listener used by startTracking. restartLocating and the photo result build their own
     * callbacks in other modes.
     */
    public final LocationCallback locationListener = new LocationCallback(0, this);
    public AMapLocationClientOption locationOption = null;
    public float zoomLevel = 18.0f;
    public int trackMode = 3;
    /**
     * Set to true by restartLocating just before locating starts.
     */
    public static boolean locating;
    public AlertDialog dialog;
    /**
     * The RunStatsUpdater posted by startRunDisplay. abortRun removes it from the handler to stop
     * the updates.
     */
    public Runnable timerTask;
    /**
     * Created with no looper argument, so posted tasks run on the thread that built the fragment.
     */
    public final Handler handler = new Handler();
    /**
     * Full-size bitmap decoded from photoPath when the camera returns successfully.
     */
    public Bitmap photo;
    /**
     * The camera writes the full-size image here, and onActivityResult decodes it from here.
     */
    public final String photoPath = StoragePaths.photoDir + "/temp.jpg";
    /**
     * Holds LatLng points. startRunDisplay replaces it with the caller's list object, and
     * uploadRecord reads it.
     */
    public ArrayList points = new ArrayList();

    /**
     * Clears the map overlays, then posts the save task 1000 ms after the dialog is shown. The task
     * saves the collected points, then clears them. It gets the dialog's text view to write into.
     */
    public static void showFinishDialog(RunMapActivity mainActivity) {
        mainActivity.actionButton.setText("结束");
        View inflate = View.inflate(mainActivity.requireActivity(), R.layout.layout_dialog_run_finish, (ViewGroup) null);
        AlertDialog create = new AlertDialog.Builder(mainActivity.requireActivity()).create();
        mainActivity.dialog = create;
        create.setView(inflate);
        TextView textView = (TextView) inflate.findViewById(R.id.tv_saving_run_record);
        mainActivity.aMap.clear();
        mainActivity.dialog.show();
        mainActivity.handler.postDelayed(new LocationSaveTask(12, mainActivity, textView), 1000L);
    }

    /**
     * Shows that the run distance falls short of the requirement, hides the timer, resets the
     * button to start and stops the stats updates. The client is stopped and released only if it
     * has started. restartLocating then builds a fresh client so the map keeps tracking the
     * position.
     */
    public static void abortRun(RunMapActivity mainActivity) {
        ((TextView) mainActivity.rootView.findViewById(R.id.tv_run_aborted)).setText("跑步路程未达到要求,暂不可上传");
        mainActivity.timerLayout.setVisibility(View.GONE);
        mainActivity.actionButton.setText("开始");
        mainActivity.handler.removeCallbacks(mainActivity.timerTask);
        AMapLocationClient aMapLocationClient = mainActivity.locationClient;
        if (aMapLocationClient != null && aMapLocationClient.isStarted()) {
            mainActivity.locationClient.stopLocation();
            mainActivity.locationClient.onDestroy();
        }
        mainActivity.restartLocating();
    }

    /**
     * The first fix failed (no location permission): the locating client is stopped and released.
     */
    public static void handleLocateFailure(RunMapActivity mainActivity) {
        // Only null is checked, so a client is stopped and released whether or not it has started.
        AMapLocationClient aMapLocationClient = mainActivity.locationClient;
        if (aMapLocationClient != null) {
            aMapLocationClient.stopLocation();
            aMapLocationClient.onDestroy();
        }
    }

    /**
     * Opens the camera with request code 1, which onActivityResult handles. photoId takes
     * beginTime first, so the photo is named after the current run. The output goes to photoPath
     * through a content URI from the app's FileProvider authority, and the folder is created if it
     * is absent.
     */
    public final void takePhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        photoId = beginTime;
        File photoFile = new File(this.photoPath);
        Uri fromFile = Uri.fromFile(photoFile);
        fromFile = FileProvider.getUriForFile(Pedometer.instance, "com.example.hongqingting.fileprovider", photoFile);

        if (!photoFile.getParentFile().exists()) {
            photoFile.getParentFile().mkdirs();
        }
        // These flags grant read and write access to the content URI. The camera app needs them
        // to write the output file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("output", fromFile);
        startActivityForResult(intent, 1);
    }

    /**
     * Builds a new client on each call. It asks for a fix each second, looks up addresses, sets
     * setMockEnable(false), uses an 8000 ms HTTP timeout and no cache, and sends fixes to
     * locationListener. Any setup failure is only printed.
     */
    public final void startTracking() {
        try {
            this.locationClient = new AMapLocationClient(Pedometer.instance);
            this.locationClient.setLocationListener(this.locationListener);
            this.locationOption = new AMapLocationClientOption();
            this.locationOption.setInterval(1000L);
            this.locationOption.setNeedAddress(true);
            this.locationOption.setMockEnable(false);
            this.locationOption.setHttpTimeOut(8000L);
            this.locationOption.setLocationCacheEnable(false);
            this.locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            this.locationClient.setLocationOption(this.locationOption);
            this.locationClient.stopLocation();
            this.locationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog uses Pedometer.instance as its context. Confirm hands mode 1 to
     * RecordDialogListener and cancel hands it mode 0.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (new File(StoragePaths.iniFile).exists()) {
            new AlertDialog.Builder(Pedometer.instance).setTitle("提示")
                    .setMessage("您好像有未完成的跑步记录,是否恢复?")
                    .setPositiveButton("确定", new RecordDialogListener(this, 1))
                    .setNegativeButton("取消", new RecordDialogListener(this, 0)).show();
        }
    }

    /**
     * Only request code 1, the camera, is handled, so the result of the GPS settings screen (1315)
     * is ignored. On success the photo is decoded, the old client is stopped, and a new client
     * with LocationCallback mode 2 takes over, so the next fix is handled in that mode. A failed
     * or cancelled capture only warns that the score may be cancelled.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                this.photo = BitmapFactory.decodeFile(this.photoPath);
                try {
                    LocationCallback locationListener = new LocationCallback(2, this);
                    Pedometer pedometer = (Pedometer) requireActivity();
                    if (this.locationClient != null) {
                        this.locationClient.stopLocation();
                    }
                    this.locationClient = new AMapLocationClient(pedometer);
                    this.locationClient.setLocationListener(locationListener);
                    AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
                    this.locationOption = aMapLocationClientOption;
                    aMapLocationClientOption.setNeedAddress(true);
                    this.locationOption.setHttpTimeOut(8000L);
                    this.locationOption.setLocationCacheEnable(false);
                    this.locationOption
                            .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    this.locationOption
                            .setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                    this.locationClient.setLocationOption(this.locationOption);
                    this.locationClient.startLocation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.show(MainActivity.instance, "拍照不成功,可能导致成绩被取消");
            }
        }
    }

    /**
     * mapView.onCreate must run before getMap and before the other lifecycle calls reach the map.
     * Locating starts through restartLocating, and if the GPS provider is off the user is sent to
     * the location settings screen.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_map, null);
        timerLayout = (LinearLayout) rootView.findViewById(R.id.ll_timer);
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setMyLocationEnabled(true);
        // Raised above the map view so the tab group draws on top of the map.
        rootView.findViewById(R.id.rg_run_tab).bringToFront();
        actionButton = (TextView) rootView.findViewById(R.id.tv_locate);
        actionButton.setOnClickListener(new ScreenClickListener(8, this));
        aMap.setOnCameraChangeListener(new MapCameraListener(this));
        this.restartLocating();
        if (!((LocationManager) Pedometer.instance.getSystemService("location")).isProviderEnabled("gps")) {
            ToastUtil.show(Pedometer.instance, "系统检测到未开启GPS定位服务");
            Intent intent = new Intent();
            intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
            startActivityForResult(intent, 1315);
        }
        return rootView;
    }

    /**
     * Replaces locationClient with a new client that reports to LocationCallback mode 1, looks up
     * addresses, uses an 8000 ms timeout and no cache, and sets locating before it starts. Errors,
     * such as an activity that is not a Pedometer, are only printed.
     */
    public final void restartLocating() {
        try {
            LocationCallback locationCallback = new LocationCallback(1, this);
            Context context = requireActivity();
            this.locationClient = new AMapLocationClient((Pedometer) context);
            this.locationClient.setLocationListener(locationCallback);
            this.locationOption = new AMapLocationClientOption();
            this.locationOption.setNeedAddress(true);
            this.locationOption.setHttpTimeOut(8000L);
            this.locationOption.setLocationCacheEnable(false);
            this.locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            this.locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            this.locationClient.setLocationOption(this.locationOption);
            locating = true;
            this.locationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns chronometer text back into a base for Chronometer.setBase. "25:30" is 25*60000 +
     * 30*1000 = 1530000 ms and "1:02:03" is 3600000 + 120000 + 3000 = 3723000 ms, subtracted from
     * elapsedRealtime so the chronometer resumes at that reading. Text with any other number of
     * fields gives base 0, so the chronometer starts from zero. A part that is not a number throws
     * NumberFormatException.
     */
    public static long baseFromTimer(String timerString) {
        long base;
        String[] timerParts = timerString.split(":");
        if (timerParts.length == 2) {
            base = Integer.parseInt(timerParts[0]) * 60000 + Integer.parseInt(timerParts[1]) * 1000;
        } else if (timerParts.length != 3) {
            base = 0L;
        } else {
            base = Integer.parseInt(timerParts[0]) * 3600000 + Integer.parseInt(timerParts[1]) * 60000 + Integer.parseInt(timerParts[2]) * 1000;
        }
        return SystemClock.elapsedRealtime() - base;
    }

    /**
     * Overwrites iniFile with trackData in the platform default charset, creating its folder and
     * file first if needed. Failures are only printed, so the caller gets no sign of a failed
     * write.
     */
    public final void sendRunInfo(String trackData) {
        String filePath = StoragePaths.iniFile;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                File parentDir = new File(file.getParent());
                parentDir.mkdirs();
                file.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(file);
            fOut.write(trackData.getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the timer, starts the chronometer from baseTime and fills in the distance and speed
     * text, then adopts coordinates as the points list. The RunStatsUpdater receives the views it
     * updates and is kept in timerTask so abortRun can cancel it.
     */
    public final void startRunDisplay(Long baseTime, String distance, String speed, ArrayList coordinates) {
        this.timerLayout.setVisibility(View.VISIBLE);
        Chronometer chronometer = (Chronometer) this.rootView.findViewById(R.id.ch_run_timer);
        chronometer.start();
        chronometer.setBase(baseTime);
        TextView distanceView = (TextView) this.rootView.findViewById(R.id.tv_distance);
        distanceView.setText(distance);
        TextView speedView = (TextView) this.rootView.findViewById(R.id.tv_location_info);
        speedView.setText(speed);
        this.points = coordinates;
        this.timerTask = new RunStatsUpdater(this, distanceView, chronometer, speedView, 1);
        this.handler.post(this.timerTask);
    }

    /**
     * Saves the run under userId and sessionKey, with the distance taken as the text on screen and
     * the time as the chronometer reading in seconds. It then saves the track points under the
     * same keys.
     */
    public final void uploadRecord() {
        String[] timerParts;
        String timerText = ((Chronometer) this.rootView.findViewById(R.id.ch_run_timer)).getText().toString();
        String distance = ((TextView) this.rootView.findViewById(R.id.tv_distance)).getText().toString();
        timerParts = timerText.split(":");
        // Each field is sixty of the next: "25:30" gives 1530.0 and "1:02:03" gives 3723.0, stored
        // as the string "1530.0" or "3723.0".
        double time = 0.0d;
        for (String timerPart : timerParts) {
            time = time * 60.0d + Double.parseDouble(timerPart);
        }
        String timeSeconds = String.valueOf(time);
        MainActivity.databaseHelper.saveRunRecord(userId, sessionKey, distance, timeSeconds, runType, "1", null);
        ToastUtil.show(Pedometer.instance, "您的跑步记录已经保存,请到我的界面进行上传");
        String trackData = "";
        // Each point adds "lat|lng,", and the trailing comma is cut before encoding. So (1.5,2.5)
        // and (3.0,4.0) give "1.5|2.5,3.0|4.0", and an empty list gives an empty string because
        // the cut length is clamped at 0.
        Iterator it = this.points.iterator();
        while(it.hasNext()) {
            LatLng point = (LatLng) it.next();
            trackData = StringUtil.newBuilder(trackData).append(point.latitude).append("|").append(point.longitude).append(",").toString();
        }
        byte[] trackDataBytes = ByteEncoder.encodeString(trackData.substring(0, Math.max(0, trackData.length() - 1)));
        MainActivity.databaseHelper.saveTrackPoints(userId, sessionKey, trackDataBytes);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The map view must be destroyed together with the fragment to release its resources.
        mapView.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Writes nothing into the bundle, so nothing is restored from it for this fragment.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
    }

    /**
     * Returns a copy of src with the current time and the watermark text drawn in red at 100 px.
     * Both lines start at a seventh of the width and sit at 2/15 and 3/15 of the height, so a
     * 1500x3000 image gets them at x ≈ 214 and y = 400 and 600. The source bitmap is left
     * unchanged.
     */
    public static Bitmap watermarkBitmap(Bitmap src, String watermark) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(src, 0, 0, (Paint) null);// 在 0，0坐标开始画入src
        Paint paint = new Paint();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String time = simpleDateFormat.format(date);
        paint.setColor(Color.RED);// 字体颜色
        paint.setTextSize(100);// 字体大小
        cv.drawText(time, w / 7.0f, h * 2 / 15.0f, paint);// 绘制上去字，开始未知x,y采用那只笔绘制
        cv.drawText(watermark, w / 7.0f, h * 3 / 15.0f, paint);
        cv.save();// 保存
        cv.restore();
        return newb;
    }

    /**
     * Returns the current time in whole epoch seconds as a string. Formatting to the second and
     * parsing back drops the milliseconds, so 12,345,678 ms becomes "12345". The result is null
     * only if parsing fails.
     */
    public static String nowSeconds(RunMapActivity fragment){
        String timestamp = null;
        try {
            Date d = new Date();

            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(d);
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sf.parse(time);

            long ltime = date.getTime();
            ltime = ltime/1000;
            timestamp =String.valueOf(ltime);


        } catch (ParseException e) {

            e.printStackTrace();
        }
        return timestamp;
    }
}
