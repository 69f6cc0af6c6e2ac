package runtmp;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.hongqingting.*;
import app.run.*;
import app.data.ByteEncoder;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunSmokeTmpTest {
    static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    static void fix(LocationManager lm, double lat, double lng, long time) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        l.setAccuracy(4f);
        l.setSpeed(3f);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(lm).simulateLocation(l);
    }

    Pedometer setup(String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestSupport.freshDatabase();
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        TestSupport.bindStudent(MainActivity.instance);
        if (type.equals("teacher")) MainActivity.databaseHelper.updateSystemInfo("type", "teacher");
        LocationManager lm = (LocationManager) app.getSystemService("location");
        Shadows.shadowOf(lm).setProviderEnabled("gps", true);
        Pedometer p = Robolectric.buildActivity(Pedometer.class).setup().get();
        idle(3000);
        return p;
    }

    @Test
    public void studentRun() throws Exception {
        Pedometer p = setup("student");
        Cursor c = MainActivity.databaseHelper.openReadableDatabase().rawQuery("select count(*) from plan", null);
        c.moveToNext();
        System.out.println("plans: " + c.getInt(0));
        RunTrackFragment f = (RunTrackFragment) p.fragments[0];
        f.startButtonLayout.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = d.getListView();
        System.out.println("plan items " + lv.getAdapter().getCount() + " " + lv.getAdapter().getItem(1));
        Shadows.shadowOf(d).clickOnItem(1);
        idle(200);
        AlertDialog areas = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("area item " + areas.getListView().getAdapter().getItem(0));
        Shadows.shadowOf(areas).clickOnItem(0);
        System.out.println("area " + f.lastStatusText + " fence " + java.util.Arrays.toString(f.fenceCoords));
        idle(6000);
        System.out.println("button " + f.startStopButton.getText() + " recording " + f.recording);
        LocationManager lm = (LocationManager) p.getSystemService("location");
        long t = System.currentTimeMillis();
        for (int i = 0; i < 12; i++) {
            fix(lm, 30.5191 + i * 0.0001, 114.3495, t + i * 3000);
            Thread.sleep(100);
            idle(3100);
        }
        idle(4000);
        System.out.println("points " + f.trackPointList.size() + " dist " + ((TextView) f.rootView.findViewById(R.id.tv_mapspeed)).getText());
        f.startButtonLayout.performClick();
        idle(1500);
        System.out.println("paused " + f.paused + " btn " + f.startStopButton.getText() + " stop vis " + f.stopButtonLayout.getVisibility() + " countdown " + f.countdownTextView.getText());
        long now = SystemClock.uptimeMillis();
        f.stopButtonLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(3500);
        Thread.sleep(500);
        idle(500);
        System.out.println("stopped " + f.stopped + " btn " + f.startStopButton.getText());
        Cursor r = MainActivity.databaseHelper.openReadableDatabase().rawQuery("select begintime,endtime,distance,time,eventno,pointstatus,status,studentno from rundata", null);
        assertTrue(r.moveToNext());
        for (int i = 0; i < 8; i++) System.out.print(r.getString(i) + " | ");
        System.out.println();
        String runway = MainActivity.databaseHelper.getRunway(r.getString(0), r.getString(1));
        String track = ByteEncoder.decodeString(runway.getBytes("ISO-8859-1"));
        System.out.println("track " + track.substring(0, Math.min(200, track.length())));
        System.out.println("replay points " + RunNoteActivity.parsePoints(runway).size());
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseCountdownEndsRun() throws Exception {
        Pedometer p = setup("student");
        RunTrackFragment f = (RunTrackFragment) p.fragments[0];
        f.startButtonLayout.performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(200);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(6000);
        f.startButtonLayout.performClick();
        idle(2000);
        System.out.println("countdown " + f.countdownTextView.getText());
        f.startButtonLayout.performClick();
        idle(500);
        System.out.println("resumed paused=" + f.paused + " btn " + f.startStopButton.getText());
        f.startButtonLayout.performClick();
        f.countdownRunnable.remainingSeconds = 3;
        idle(5000);
        System.out.println("after 10 min stopped=" + f.stopped + " btn " + f.startStopButton.getText());
    }

    @Test
    public void teacherRun() throws Exception {
        Pedometer p = setup("teacher");
        RunMapActivity m = (RunMapActivity) p.fragments[0];
        m.actionButton.performClick();
        System.out.println("btn " + m.actionButton.getText() + " begin " + RunMapActivity.beginTime);
        LocationManager lm = (LocationManager) p.getSystemService("location");
        long t = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            fix(lm, 30.5191 + i * 0.001, 114.3495, t + i * 1000);
            idle(1100);
        }
        Thread.sleep(300);
        System.out.println("points " + m.points.size());
        ((TextView) m.rootView.findViewById(R.id.PD_E)).setText("恭喜您,跑步计划完成,可以上传数据");
        m.actionButton.performClick();
        idle(1500);
        System.out.println("after save btn " + m.actionButton.getText() + " points " + m.points.size());
        Cursor r = MainActivity.databaseHelper.openReadableDatabase().rawQuery("select begintime,endtime,distance,time,eventno,pointstatus,status from rundata", null);
        assertTrue(r.moveToNext());
        for (int i = 0; i < 7; i++) System.out.print(r.getString(i) + " | ");
        System.out.println();
        String runway = MainActivity.databaseHelper.getRunway(r.getString(0), r.getString(1));
        System.out.println("replay points " + RunNoteActivity.parsePoints(runway).size());
        // tabs
        p.tabButtons[2].performClick();
        idle(200);
        System.out.println("tab2 shown " + p.fragments[2].isVisible() + " hidden0 " + p.fragments[0].isHidden() + " idx " + p.currentTabIndex + " sel " + p.tabButtons[2].isSelected());
    }
}
