/*
 * Drives Pedometer and the screens it opens under Robolectric, with the school server from
 * TestSupport: sync on resume, the run list and replay, upload, the web home and both JavaScript
 * bridges. launchBound gives each test a fresh database with a bound student, and a Pedometer
 * reached through the launcher's real routing. Syncs, uploads, sign-in and export finish on other
 * threads and report through the main looper, so waitFor polls both. Checks read the app database
 * through MainActivity.databaseHelper, or what the server recorded in its runs, photos and
 * attendance lists.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.example.hongqingting.util.JavaScriptinterface;
import com.karics.library.zxing.android.CaptureActivity;

import app.data.ByteEncoder;
import app.data.StoragePaths;
import app.net.HttpHelper;
import app.run.ScanJsBridge;
import app.run.WebViewFragment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.SchoolServer;

/** Sync, run history and replay, uploads, the web home and its bridge, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /** Binds the seed student, then starts the app from its launcher, which routes to Pedometer. */
    private static Pedometer launchBound() throws Exception {
        TestSupport.server();
        TestSupport.freshDatabase();
        // Pedometer.instance is static and outlives a test, so it is cleared before a new
        // Pedometer is built.
        Pedometer.instance = null;
        // Location and camera are granted up front so the run view and the scanner don't stop on a
        // permission request. The web home test denies the camera again to see that request
        // happen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // A bare FragmentActivity serves only as the host for binding. Binding before MainActivity
        // is built makes the launcher find a bound school and route to Pedometer rather than to
        // login.
        TestSupport.bindStudent(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The launcher's own started intent is passed on, so Pedometer gets the same extras the
        // routing gave it.
        return Robolectric.buildActivity(Pedometer.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Lets background tasks and the main looper run until done holds or 15 s pass. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 50 ms make the 15 s cap. Each round drains the main looper first, so
        // results that worker threads posted land before the condition is checked again. On
        // timeout it returns without failing, and the test's own assertions then report what is
        // missing.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last drain runs whatever was posted in the same round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the web home tab and returns its fragment. */
    private static WebViewFragment webHome(Pedometer pedometer) {
        // tab2 shows fragments[1], the web home. Idling commits the fragment transaction so its
        // web view exists before the caller reads it.
        pedometer.findViewById(R.id.tab2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (WebViewFragment) pedometer.fragments[1];
    }

    /**
     * Returns the first column of the first row, or an empty string when the query has no rows, so
     * a waitFor condition can test isEmpty on a table that is still unsynced.
     */
    private static String column(String sql) {
        Cursor cursor = MainActivity.databaseHelper.openReadableDatabase().rawQuery(sql, null);
        String value = cursor.moveToNext() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    @Test
    public void resumeSyncsPlansFencesPassPointsAndParameters() throws Exception {
        // The four syncs start as Pedometer resumes, so the returned activity is not needed here.
        launchBound();
        // the four syncs run on threads of their own
        waitFor(() -> !MainActivity.databaseHelper.getSystemInfo("uploadinterval").isEmpty()
                && !MainActivity.databaseHelper.getEventNoByRuleId("R2").isEmpty()
                && !MainActivity.databaseHelper.getFencingPoints("3").isEmpty()
                && !column("select pointarray from passpoint where areaid = '1'").isEmpty());
        // Rule R2 maps to event 853, and plan 852 holds a male distance of 2000, as the server's
        // data gives them.
        assertEquals("853", MainActivity.databaseHelper.getEventNoByRuleId("R2"));
        assertEquals("2000", MainActivity.databaseHelper.getPlanByEventNo("852").get("malemiles"));
        // Fence area 3 is stored as lat,lng pairs joined by semicolons: four corners of a
        // rectangle.
        assertEquals("30.5070,114.3520;30.5070,114.3580;30.5130,114.3580;30.5130,114.3520",
                MainActivity.databaseHelper.getFencingPoints("3"));
        assertTrue(column("select pointarray from passpoint where areaid = '1'").contains("东北角"));
        // Parameters are stored as strings keyed by name, so the numbers are compared as text.
        assertEquals("50", MainActivity.databaseHelper.getSystemInfo("maxaccuracy"));
        assertEquals("10", MainActivity.databaseHelper.getSystemInfo("uploadinterval"));
    }

    @Test
    public void runListShowsStatusAndReplaysTheTrack() throws Exception {
        launchBound();
        // The list derives duration from end minus begin: 1700000900 - 1700000000 = 900 s, shown
        // as 00:15:00. The second run is 1000 s, shown as 00:16:40. The last argument, null here,
        // is the path.
        MainActivity.databaseHelper.saveRunRecord("1700000000", "1700000900", "2.50", "900.0", "R1", "1", null);
        // Four fixes 10 s apart, each lat,lng followed by semicolon-separated fields and joined by
        // @, stored through ByteEncoder in the form the replay decodes.
        MainActivity.databaseHelper.saveTrackPoints("1700000000", "1700000900", ByteEncoder.encodeString(
                "30.5200,114.3600;1700000000;0;0;3.0;gps;5.0;1@30.5203,114.3600;1700000010;0;0;3.0;gps;5.0;1"
                        + "@30.5206,114.3600;1700000020;0;0;3.0;gps;5.0;1@30.5209,114.3603;1700000030;0;0;3.0;gps;5.0;1"));
        MainActivity.databaseHelper.saveRunRecord("1700100000", "1700101000", "1.00", "1000", "R1", "1", null);
        // Status 2 gives the second run the two-line label for uploaded but short of the distance.
        // The first run keeps the not-uploaded label.
        MainActivity.databaseHelper.updateRunStatus(2, "1700100000", "1700101000");

        RunListActivity list = Robolectric.buildActivity(RunListActivity.class).setup().get();
        RecyclerView records = list.recyclerView;
        // Measuring and laying out at a fixed 480x800 makes the list bind its rows, so
        // getChildCount and getChildAt see both records.
        records.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        records.layout(0, 0, 480, 800);
        assertEquals(2, records.getChildCount());
        // Newest first: the run that began at 1700100000 is row 0, ahead of the one that began at
        // 1700000000.
        View newest = records.getChildAt(0);
        assertEquals("已上传:\n路程未达标", ((TextView) newest.findViewById(R.id.isup)).getText().toString());
        assertEquals("00:16:40", ((TextView) newest.findViewById(R.id.rungps)).getText().toString());
        View older = records.getChildAt(1);
        assertEquals("未上传", ((TextView) older.findViewById(R.id.isup)).getText().toString());
        assertEquals("00:15:00", ((TextView) older.findViewById(R.id.rungps)).getText().toString());

        // Clicking a row starts RunNoteActivity with the row's begintime and endtime extras, which
        // is how the replay finds the run and its track.
        older.performClick();
        Intent replay = shadowOf(list).getNextStartedActivity();
        assertEquals(RunNoteActivity.class.getName(), replay.getComponent().getClassName());
        RunNoteActivity note = Robolectric.buildActivity(RunNoteActivity.class, replay).setup().get();
        assertEquals("2.50", ((TextView) note.findViewById(R.id.distance)).getText().toString());
        // The replay draws two markers, the first on the start, and one polyline through the
        // decoded fixes.
        assertEquals(2, note.aMap.markers.size());
        assertEquals(1, note.aMap.polylines.size());
        List<com.amap.api.maps.model.LatLng> route = note.aMap.polylines.get(0).points;
        assertTrue(route.size() > 1);
        // the start marker sits on the first fix, moved into the map's frame like the rest
        DPoint start = new CoordinateConverter(note).from(CoordinateConverter.CoordType.GPS)
                .coord(new DPoint(30.52, 114.36)).convert();
        assertEquals(start.getLatitude(), note.aMap.markers.get(0).position.latitude, 1e-9);
        // The line's first point is checked against the same converted fix, so the marker and the
        // route agree on the frame.
        assertEquals(start.getLongitude(), route.get(0).longitude, 1e-9);
        // a record with no run row opens with its fields unfilled
        note = Robolectric.buildActivity(RunNoteActivity.class, new Intent().putExtra("begintime", "1").putExtra("endtime", "2")).setup().get();
        // The distance view shows the literal text null when no run row matches the times.
        assertEquals("null", ((TextView) note.findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void uploadSendsPendingRunsAndPhotosAndStoresEachStatus() throws Exception {
        launchBound();
        // The server keeps each uploaded run and photo for the checks at the end.
        SchoolServer server = TestSupport.server();
        // Waiting for a synced parameter lets the resume syncs finish before the upload starts.
        waitFor(() -> !MainActivity.databaseHelper.getSystemInfo("maxaccuracy").isEmpty());
        // Begin times come from the current clock in seconds, the second one 5000 s later, so they
        // differ from each other and from the fixed times other tests use. Each end time appends 9
        // to the begin string: 1700000000 gives 17000000009.
        String good = String.valueOf(System.currentTimeMillis() / 1000);
        String shortRun = String.valueOf(System.currentTimeMillis() / 1000 + 5000);
        // The last argument, 1, is sent on upload as the run's path. The short run leaves it null.
        MainActivity.databaseHelper.saveRunRecord(good, good + "9", "2.50", "900.0", "R1", "1", "1");
        MainActivity.databaseHelper.saveRunRecord(shortRun, shortRun + "9", "1.00", "600.0", "R1", "1", null);
        // A photo is matched to its run by name: student number 2021001, a dash, then the run's
        // begin time.
        File photo = new File(StoragePaths.photoDir, "2021001-" + good + ".jpg");
        photo.getParentFile().mkdirs();
        // Five bytes starting with the JPEG start marker. The server must receive exactly these 5
        // bytes, and the file must be gone afterwards.
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});

        RunListActivity list = Robolectric.buildActivity(RunListActivity.class).setup().get();
        list.findViewById(R.id.btn_uploa).performClick();
        // Done once no run is left unfinished and the photo file has been removed after its
        // upload.
        waitFor(() -> MainActivity.databaseHelper.countUnfinishedRuns() == 0 && !photo.exists());

        // Status 1 for the run that met its distance and 2 for the short one: the same values that
        // drive the run list's labels.
        assertEquals("1", column("select status from rundata where begintime = '" + good + "'"));
        assertEquals("2", column("select status from rundata where begintime = '" + shortRun + "'"));
        // The result dialog's message names the short run's distance failure.
        String result = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(result, result.contains("，但距离不达标"));
        List<Boolean> verdicts = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        // server.runs may hold runs sent by other work, so only these two begin times are picked.
        // Both carry event 852, and their validity arrives as true then false, in the order they
        // were sent.
        for (JSONObject run : server.runs) {
            if (run.getString("begintime").equals(good) || run.getString("begintime").equals(shortRun)) {
                assertEquals("852", run.getString("eventno"));
                verdicts.add(run.getBooleanValue("valid"));
                paths.add(run.getString("path"));
            }
        }
        assertEquals(List.of(true, false), verdicts);
        assertEquals("1", paths.get(0)); // the route the run drew
        assertEquals(5, server.photos.get(photo.getName()).length);
        assertFalse(photo.exists());
    }

    @Test
    public void webHomePostsTheStudentAndHandsTheScannedCodeToThePage() throws Exception {
        Pedometer pedometer = launchBound();
        // The camera is denied again so that opening the web home has to ask for it before the
        // page is posted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        WebViewFragment home = webHome(pedometer);
        WebView web = home.webView;
        // homeUrl is the bound school's base URL with h5/index.html appended.
        assertEquals("http://school.example:8012/10594/DragonFlyServ/h5/index.html", home.homeUrl);
        // the page button posts again: record what reaches the web view's engine
        Object engine = ReflectionHelpers.getField(web, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        List<Object[]> posts = new ArrayList<>();
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getName().equals("postUrl")) posts.add(args);
                    return method.invoke(engine, args);
                }));
        // the camera is asked for first; once it is granted the home page is posted
        ShadowActivity.PermissionsRequest asked = shadowOf(pedometer).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pedometer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, posts.size());
        home.rootView.findViewById(R.id.f_button).performClick();
        assertEquals(2, posts.size());
        assertEquals(home.homeUrl, posts.get(0)[0]);
        assertEquals(home.homeUrl, posts.get(1)[0]);
        // Both posts carry the same form body: school number, user number, role 3 and a uuid.
        String body = new String((byte[]) posts.get(0)[1], "UTF-8");
        assertEquals(body, new String((byte[]) posts.get(1)[1], "UTF-8"));
        assertTrue(body, body.startsWith("schoolno=10594&userno=2021001&role=3&uuid="));
        // Posting the same body directly returns a page with the school's and the student's names,
        // showing that the server accepts the body.
        String page = HttpHelper.postForm(home.homeUrl, body);
        assertTrue(page, page.contains("东湖大学") && page.contains("张三"));
        // the camera goes to the home page's host only
        List<String> answers = new ArrayList<>();
        // The first origin matches homeUrl's scheme, host and port, and the second doesn't. Each
        // request asks only for video capture and records whether it was granted or denied.
        for (String origin : new String[]{"http://school.example:8012", "http://other.example"}) {
            shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant " + origin); }
                public void deny() { answers.add("deny " + origin); }
            });
        }
        assertEquals(Arrays.asList("grant http://school.example:8012", "deny http://other.example"), answers);

        ((ScanJsBridge) shadowOf(web).getJavascriptInterface("android2")).scanQr("onScan");
        Intent scan = shadowOf(pedometer).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(pedometer).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "课堂\"A1\""));
        shadowOf(Looper.getMainLooper()).idle();
        // The content holds double quotes, so this checks the escaping: each quote comes back as a
        // backslash-quote inside the call.
        assertEquals("javascript:onScan(\"课堂\\\"A1\\\"\")", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bridgeRankingSportDataSignInAndScoreExport() throws Exception {
        Pedometer pedometer = launchBound();
        SchoolServer server = TestSupport.server();
        WebViewFragment home = webHome(pedometer);
        JavaScriptinterface bridge = (JavaScriptinterface) shadowOf(home.webView).getJavascriptInterface("android");

        // phb answers with the student's name and a two-decimal number, then rank 1 and another
        // two-decimal number. The pattern fixes the layout but not the totals.
        assertTrue(bridge.phb("major,all").matches("张三,\\d+\\.\\d\\d\\|1,\\d+\\.\\d\\d"));
        // sportdata joins the school name, the major codes and the major names with a bar, and
        // each list with commas.
        assertEquals("东湖大学|0801,0802|计算机科学,软件工程", bridge.sportdata());

        // GPS sign-in: the page gives the point (map frame), the radius in metres, the type and the schedule
        String schedule = "S" + System.nanoTime();
        // The page gives the point in the map frame, so the raw GPS point is converted the same
        // way. The simulated fix at 30.52001,114.36001 is about 1.5 m from the raw point, inside
        // the 50 m radius.
        DPoint point = new CoordinateConverter(pedometer).from(CoordinateConverter.CoordType.GPS)
                .coord(new DPoint(30.5200, 114.3600)).convert();
        LocationManager locationManager = (LocationManager) pedometer.getSystemService(Context.LOCATION_SERVICE);
        // The listener count is taken before sign-in so the test can see that sign-in's own
        // listener is gone after its first fix.
        int listening = shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        bridge.qiandao(point.getLatitude() + "," + point.getLongitude(), "50", "1", schedule);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.52001);
        fix.setLongitude(114.36001);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        waitFor(() -> "打卡成功".equals(ShadowToast.getTextOfLatestToast()));
        // one tap, one sign-in: the client stopped with its fix, later fixes sign in no more
        assertEquals(listening, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // A second fix 3 s later must not add a second attendance entry.
        fix.setTime(System.currentTimeMillis() + 3000);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject signIn = null;
        int signIns = 0;
        // Keeps the last entry with this schedule and counts all of them. Exactly one must exist.
        for (JSONObject entry : server.attendance) {
            signIn = schedule.equals(entry.getString("machinesn")) ? entry : signIn;
            signIns += schedule.equals(entry.getString("machinesn")) ? 1 : 0;
        }
        assertEquals(1, signIns);
        assertEquals("2021001", signIn.getString("xh"));
        // coordinate is stored longitude first, then latitude, and agrees with the converted point
        // to within 1e-4.
        String[] at = signIn.getString("coordinate").split(",");
        assertEquals(point.getLongitude(), Double.parseDouble(at[0]), 1e-4);
        assertEquals(point.getLatitude(), Double.parseDouble(at[1]), 1e-4);
        assertEquals("打卡成功", ShadowToast.getTextOfLatestToast());

        // Deleting any old sheet means the checks read only the file this export writes.
        File sheetFile = new File(StoragePaths.uploadDir, "成绩表.xls");
        sheetFile.delete();
        bridge.excel("0801");
        waitFor(() -> "导出到手机存储中文件夹Record成功".equals(ShadowToast.getTextOfLatestToast()));
        // Row 0 is the header and row 1 is the single student of class 0801. Column 6 holds the
        // total score, and data cells are centred.
        Sheet sheet = Workbook.getWorkbook(sheetFile).getSheet(0);
        assertEquals(2, sheet.getRows());
        assertEquals("学号", sheet.getCell(0, 0).getContents());
        assertEquals("总成绩", sheet.getCell(6, 0).getContents());
        assertEquals("2021001", sheet.getCell(0, 1).getContents());
        assertEquals("345", sheet.getCell(6, 1).getContents());
        assertEquals(jxl.format.Alignment.CENTRE, sheet.getCell(0, 1).getCellFormat().getAlignment());
    }
}
