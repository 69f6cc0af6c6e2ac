/*
 * Plays whole runs end to end under Robolectric against a stub school server. launch binds an
 * account through the web page's bridge calls, opens the main screen and waits until the sync has
 * filled the plan, fence and pass-point tables. Each test then feeds simulated location fixes and
 * steps the paused main-looper clock with advance, polling with waitFor for work done on other
 * threads. Fixes are given in GPS coordinates, while fences, check points, restored routes and the
 * teacher's stored track are in the map's frame, so mapFrame and feedOnMapPoint convert between
 * the two. The tests cover a free run, a plan run with check points and a relay sign-in, restoring
 * an unfinished run, and a teacher map run with its photo.
 */
package app.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;
import com.example.hongqingting.TestSupport;
import com.example.hongqingting.util.JavaScriptinterface;

import app.data.ByteEncoder;
import app.data.StoragePaths;
import model.TrackPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SchoolServer;

/** The student runs (area choice, plan with check points), restoring an unfinished run and the teacher map run. */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest {
    /**
     * Fixes are injected through this service's Robolectric shadow, which hands them to the
     * listeners the run screens registered.
     */
    private final LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    /** Binds the account through the page's bridge calls, then opens the main screen once its sync is done. */
    private static Pedometer launch(String type, String school, String user, String pwd) throws Exception {
        // Each launch starts from a new stub server and an empty database. The static
        // Pedometer.instance is reset before a new Pedometer is built.
        TestSupport.server();
        TestSupport.freshDatabase();
        Pedometer.instance = null;
        // The location permission is granted before any screen starts, so the run screens can ask
        // for fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        JavaScriptinterface bridge = new JavaScriptinterface(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        // The bridge is called in the page's order. check gets "school,user,password,device", and
        // its reply goes into finish as "type|reply,school,user,device". For example,
        // launch("student", "10594", "2021001", "123456") sends
        // check("10594,2021001,123456,uuid-1").
        bridge.getschoolno();
        String reply = bridge.check(school + "," + user + "," + pwd + ",uuid-1");
        bridge.finish(type + "|" + reply + "," + school + "," + user + ",uuid-1");
        Pedometer pedometer = Robolectric.buildActivity(Pedometer.class).setup().get();
        // The sync runs in the background. The wait ends once maxaccuracy is stored and the seed
        // has arrived: 2 plans, 3 fences and 1 pass point.
        waitFor(() -> !MainActivity.databaseHelper.getSystemInfo("maxaccuracy").isEmpty()
                && count("plan") == 2 && count("fencing") == 3 && count("passpoint") == 1);
        return pedometer;
    }

    private static int count(String table) {
        Cursor cursor = MainActivity.databaseHelper.openReadableDatabase().rawQuery("select count(*) from " + table, null);
        cursor.moveToNext();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    /** Lets background threads and the main looper (at the current time) run until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds. Each round idles the main looper without moving its clock, then
        // sleeps 30 ms so background threads progress, about 9 s in all. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void advance(long millis) {
        // Runs every main-looper task due within millis and moves the paused clock forward. Timers
        // such as the run's chronometer only advance through this.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Every fix has 5 m accuracy, 2.5 m/s speed and the current wall and elapsed time. That keeps
     * it clear of the accuracy, standing-still and back-in-time rejections RunRulesTest checks.
     */
    private void feed(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fix.setSpeed(2.5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // The location callback is posted to the main looper, so it only runs once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickItem(String item) {
        // Finds the item by its label's position in the latest dialog's item array and clicks it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
    }

    private static LatLng mapFrame(double lat, double lng) {
        // Converts a GPS coordinate into the map's frame with the map library's converter.
        // Expected routes and stored teacher tracks are built with it.
        DPoint p = new CoordinateConverter(null).from(CoordinateConverter.CoordType.GPS).coord(new DPoint(lat, lng)).convert();
        return new LatLng(p.getLatitude(), p.getLongitude());
    }

    @Test
    public void studentRunFromPlanChoiceToStoredRecord() throws Exception {
        Pedometer pedometer = launch("student", "10594", "2021001", "123456");
        RunTrackFragment run = (RunTrackFragment) pedometer.fragments[0];
        TextView button = run.rootView.findViewById(R.id.textView2);
        // rlLayout2 is the start/pause control. On the first click it asks for the run type, then,
        // for a free run, the area.
        run.rootView.findViewById(R.id.rlLayout2).performClick();
        clickItem("自由跑");
        clickItem("西操场");
        // After 5 s of looper time the run is recording and the button offers to pause.
        advance(5000);
        assertEquals("暂停", button.getText().toString());
        // a line north through the west field (its fence is in the map's frame, the fixes in GPS)
        double[] lats = {30.5212, 30.5214, 30.5216, 30.5220, 30.5224, 30.5228};
        for (int i = 0; i < lats.length; i++) {
            feed(lats[i], 114.3445);
            // The first two fixes are not stored, so after fix i the route holds max(0, i − 1)
            // points: 0, 0, 1, 2, 3, 4 for the six fixes.
            int stored = Math.max(0, i - 1);
            waitFor(() -> run.routePoints.size() == stored);
            // Three seconds between fixes keep each fix's time later than the last.
            advance(3000);
        }
        // 4 counted fixes, ~133 m in a line; PathSmoother's Kalman pass on the last stretch leaves ~55 m
        assertEquals("0.05", ((TextView) run.rootView.findViewById(R.id.tv_mapspeed)).getText().toString());
        run.rootView.findViewById(R.id.rlLayout2).performClick();
        assertEquals("继续", button.getText().toString());
        // A touch-down on the stop layout followed by 3.1 s of looper time ends the run.
        run.stopButtonLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        advance(3100);
        // UploadRecordTask stores the row, then its track, on its own thread
        waitFor(() -> !MainActivity.databaseHelper.getRunway(RunTrackFragment.sessionToken, RunTrackFragment.startTimestamp).isEmpty());
        assertEquals("开始", button.getText().toString());
        // begintime holds sessionToken and endtime holds startTimestamp. The distance matches the
        // screen's 0.05, the free run on the west field is rule R2, and status 0 means still
        // pending.
        Cursor row = MainActivity.databaseHelper.openReadableDatabase().rawQuery(
                "select begintime, endtime, distance, eventno, pointstatus, status, studentno from rundata", null);
        row.moveToNext();
        assertEquals(Arrays.asList(RunTrackFragment.sessionToken, RunTrackFragment.startTimestamp, "0.05", "R2", "1", "0",
                "2021001"), Arrays.asList(row.getString(0), row.getString(1), row.getString(2), row.getString(3),
                row.getString(4), row.getString(5), row.getString(6)));
        row.close();
        // The decoded track is "@"-separated. There are four records for the accepted fixes,
        // 30.5216 to 30.5228, the first ending in ";1", then a closing record that starts
        // "888,888;".
        String[] track = ByteEncoder.decodeString(MainActivity.databaseHelper.getRunway(RunTrackFragment.sessionToken,
                RunTrackFragment.startTimestamp).getBytes("ISO-8859-1")).split("@");
        assertEquals(5, track.length);
        assertTrue(track[0], track[0].startsWith("30.5216,114.3445;") && track[0].endsWith(";1"));
        assertTrue(track[3], track[3].startsWith("30.5228,114.3445;"));
        assertTrue(track[4], track[4].startsWith("888,888;"));
    }

    /** A GPS fix that the map's frame puts on the given point (one step of the inverse offset). */
    private void feedOnMapPoint(String latLng) {
        double lat = Double.parseDouble(latLng.split(",")[0]);
        double lng = Double.parseDouble(latLng.split(",")[1]);
        // If the offset d from GPS to map frame barely changes over a few metres, then f(p) = p +
        // d. Feeding 2p − f(p) = p − d then lands on about p once the screen converts it.
        LatLng shifted = mapFrame(lat, lng);
        feed(2 * lat - shifted.latitude, 2 * lng - shifted.longitude);
    }

    @Test
    public void planRunPassesItsCheckPointsInTheFenceAndTellsTheRelay() throws Exception {
        Pedometer pedometer = launch("student", "10594", "2021001", "123456");
        SchoolServer server = TestSupport.server();
        RunTrackFragment run = (RunTrackFragment) pedometer.fragments[0];
        run.rootView.findViewById(R.id.rlLayout2).performClick();
        // This plan run asks for no area, unlike the free run.
        clickItem("阳光长跑");
        advance(5000);
        // a sign-in at the sports relay during the run comes back to the map as a marker
        String schedule = "S" + System.nanoTime();
        JSONObject signIn = new JSONObject();
        signIn.put("id", String.valueOf(System.nanoTime()));
        signIn.put("xh", "2021001");
        signIn.put("machinesn", schedule);
        signIn.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        server.attendance.add(signIn);
        // the east field's fence holds the route's three check points (30 m radius), in the map's frame
        feedOnMapPoint("30.5200,114.3600");
        advance(3000);
        feedOnMapPoint("30.5200,114.3600");
        advance(3000);
        String[] checkPoints = {"30.5192,114.3592", "30.5208,114.3608", "30.5192,114.3608"};
        for (int i = 0; i < checkPoints.length; i++) {
            feedOnMapPoint(checkPoints[i]);
            int stored = i + 1;
            waitFor(() -> run.trackPointList.size() == stored);
            advance(3000);
        }
        // All three check points passed leave currentPointIndex at 4.
        assertEquals(4, run.currentPointIndex);
        advance(10000);
        waitFor(() -> run.aMap.markers.stream().anyMatch(m -> schedule.equals(m.title)));
        run.rootView.findViewById(R.id.rlLayout2).performClick();
        run.stopButtonLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        advance(3100);
        waitFor(() -> !MainActivity.databaseHelper.getRunway(RunTrackFragment.sessionToken, RunTrackFragment.startTimestamp).isEmpty());
        // The stored row must name plan R1 with pointstatus 1, and its pathseq must equal the id
        // of the single seeded pass point.
        Cursor row = MainActivity.databaseHelper.openReadableDatabase().rawQuery(
                "select eventno, pointstatus, pathseq, (select id from passpoint) from rundata", null);
        row.moveToNext();
        assertEquals(Arrays.asList("R1", "1", row.getString(3)), Arrays.asList(row.getString(0), row.getString(1), row.getString(2)));
        row.close();
        // The stub server records the relay notice as student number and stop label joined by "@".
        // waitFor gives the background send time to arrive.
        waitFor(() -> server.relayStops.contains("2021001@A"));
    }

    @Test
    public void unfinishedRunIsRestoredWithItsTrackAndRoute() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The reload files stand for a run cut off mid-way. ini.txt holds its state as JSON,
        // including the shown time in ms and the begin time. track.txt holds one fix per CRLF
        // line. points.txt holds the pass points still due.
        write(StoragePaths.getReloadPath(app, "ini.txt"), "{\"strDistance\":\"0.25\",\"showTime\":\"60000\","
                + "\"strSpeed\":\"4.00\",\"eventno\":\"R2\",\"runtype\":\"3\",\"areaid\":\"2\",\"dakapointlistid\":\"null\","
                + "\"pointcount\":\"1\",\"begintime\":\"1700000000\"}");
        // The fourth line has 60 m accuracy and flag 0. It is restored as a rejected fix, so four
        // track points give only three route points.
        write(StoragePaths.getReloadPath(app, "track.txt"), "30.5216,114.3445;1700000003000;null;;2.5;gps:0.0;5.0;1\r\n"
                + "30.5218,114.3445;1700000006000;null;;2.5;gps:0.0;5.0;1\r\n"
                + "30.5220,114.3445;1700000009000;null;;2.5;gps:0.0;5.0;1\r\n"
                + "30.5300,114.3445;1700000012000;null;;2.5;gps:0.0;60.0;0\r\n");
        write(StoragePaths.getReloadPath(app, "points.txt"), "[{\"pointid\":\"7\",\"pointtype\":\"1\",\"face\":\"0\","
                + "\"autcheck\":\"1\",\"gps\":\"30.5300,114.3445\",\"checkdis\":\"30\",\"pointname\":\"北门\"}]");
        Pedometer pedometer = launch("student", "10594", "2021001", "123456");
        RunTrackFragment run = (RunTrackFragment) pedometer.fragments[0];
        // With the reload files present, launch ends on a dialog asking whether to resume, and its
        // positive button restores the run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, run.trackPointList.size());
        assertEquals("30.5220", ((TrackPoint) run.trackPointList.get(2)).latitude);
        // Restored fixes are converted into the map's frame just as live ones are.
        assertEquals(Arrays.asList(mapFrame(30.5216, 114.3445), mapFrame(30.5218, 114.3445), mapFrame(30.5220, 114.3445))
                .toString(), run.routePoints.toString());
        assertEquals("1700000000", RunTrackFragment.sessionToken);
        assertEquals("R2", run.ruleId);
        // areaid 2 selects one of the synced fences, and this is its first corner.
        assertEquals("30.5190,114.3490", run.fenceCoords[0]);
        // showTime 60000 ms is shown as 01:00.
        assertEquals("01:00", ((TextView) run.rootView.findViewById(R.id.tv_mapcrono)).getText().toString());
        assertEquals("暂停", ((TextView) run.rootView.findViewById(R.id.textView2)).getText().toString());
        assertTrue(run.recording);
        // the pass point still to reach is on the map, and stays in points.txt for a later restore
        assertEquals(new LatLng(30.53, 114.3445).toString(), run.aMap.markers.get(0).position.toString());
        assertTrue(RunTrackFragment.readFile(run, StoragePaths.getReloadPath(app, "points.txt")).contains("北门"));
        // going to the background keeps the user told that locating goes on
        run.onPause();
        // 2001 is the id of the notification posted when the run goes to the background.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2001) != null);
    }

    private static void write(String path, String text) throws Exception {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(text);
        }
    }

    @Test
    public void teacherMapRunIsSaved() throws Exception {
        // StoragePaths keeps the external storage of the sandbox's first test; a device has just one
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.photoDir).getParent().getParent());
        // For a teacher the first fragment is the map run screen.
        Pedometer pedometer = launch("teacher", "10594", "T001", "teach+1");
        RunMapActivity map = (RunMapActivity) pedometer.fragments[0];
        // One fix arrives before the start. After the click the button offers 结束.
        feed(30.50, 114.35);
        map.actionButton.performClick();
        assertEquals("结束", map.actionButton.getText().toString());
        // three places 1.1 km apart: past the 2000 m goal of the seed's plan
        double[] lats = {30.50, 30.50, 30.51, 30.52};
        TextView distanceView = map.rootView.findViewById(R.id.tv_distance);
        // Each round moves the clock 1.5 s, then feeds one fix. map.points grows by one per fix.
        for (int i = 0; i < lats.length; i++) {
            advance(1500);
            if (i == 2) {
                // Checked before the third fix, when only the two fixes at 30.50 are in, so the
                // distance is still 0.0.
                assertEquals("0.0", distanceView.getText().toString()); // two fixes on one spot
            }
            feed(lats[i], 114.35);
            int n = i + 1;
            waitFor(() -> map.points.size() == n);
        }
        // past the first hour the timer shows hours too
        ((Chronometer) map.rootView.findViewById(R.id.ch_run_timer)).setBase(SystemClock.elapsedRealtime() - 3723000);
        advance(2000);
        String distance = distanceView.getText().toString();
        // The second click stops and saves. The row takes plan 852 and the teacher's number as
        // studentno. The distance is two steps of 0.01° latitude, about 1.11 km each, so 2.22 km.
        map.actionButton.performClick();
        advance(1000);
        assertEquals("开始", map.actionButton.getText().toString());
        assertEquals("跑步记录已保存", ((TextView) map.dialog.findViewById(R.id.tv_saving_run_record)).getText().toString());
        Cursor row = MainActivity.databaseHelper.openReadableDatabase().rawQuery(
                "select begintime, distance, eventno, studentno, time from rundata", null);
        row.moveToNext();
        assertEquals(Arrays.asList(RunMapActivity.beginTime, "2.22", "852", "T001"),
                Arrays.asList(row.getString(0), row.getString(1), row.getString(2), row.getString(3)));
        assertTrue(row.getString(4), Double.parseDouble(row.getString(4)) >= 3723);
        row.close();
        assertEquals("2.22", distance);
        // the run's photo: the camera writes it, the next fix stamps it and names it by the run's begin time
        Intent camera = shadowOf(pedometer).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (FileOutputStream out = new FileOutputStream(map.photoPath)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(pedometer).receiveResult(camera, Activity.RESULT_OK, null);
        feed(30.53, 114.35);
        assertTrue(new File(StoragePaths.photoDir, "T001-" + RunMapActivity.beginTime + ".jpg").exists());
        assertTrue(map.points.isEmpty()); // no tracking client is left collecting
        // The teacher track is every fix in the map's frame as "lat|lng", joined by ",". It is
        // stored under beginTime and sessionKey.
        StringBuilder expected = new StringBuilder();
        for (double lat : lats) {
            LatLng p = mapFrame(lat, 114.35);
            expected.append(expected.length() > 0 ? "," : "").append(p.latitude).append("|").append(p.longitude);
        }
        assertEquals(expected.toString(), ByteEncoder.decodeString(MainActivity.databaseHelper.getRunway(
                RunMapActivity.beginTime, RunMapActivity.sessionKey).getBytes("ISO-8859-1")));
    }
}
