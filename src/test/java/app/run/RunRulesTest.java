/*
 * Checks the single rules a run rests on, without a server, by calling into RunTrackFragment,
 * RunMessageHandler and RunMapActivity directly. recordingRun gives a fragment that is already
 * recording, and fix and point build inputs that differ in one field at a time. The tests cover
 * which fixes handleLocation accepts or stores as rejected, and how processPosition builds the
 * route with and without a fence. They also cover how computeTotalDistance leaves out gaps, the
 * safety dialog's countdown, and how timer text becomes a chronometer base.
 */
package app.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import app.data.PathSmoother;
import model.TrackPoint;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a run rests on: which fixes count, distance across pauses, the fence, the timer text. */
@RunWith(RobolectricTestRunner.class)
public class RunRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Sets up only what point handling touches: the speed text, the photo view, a PathSmoother and
     * the recording flag. fenceFlag "1" means no fence.
     */
    private RunTrackFragment recordingRun() {
        RunTrackFragment run = new RunTrackFragment();
        run.speedText = new TextView(app);
        run.photoView = new ImageView(app);
        run.pathConverter = new PathSmoother();
        run.fenceFlag = "1";
        run.recording = true;
        return run;
    }

    /**
     * Every fix is at the same spot, so each test varies only provider, time, accuracy, speed or
     * mock and hits one rule at a time.
     */
    private static Location fix(String provider, long time, float accuracy, float speed, boolean mock) {
        Location fix = new Location(provider);
        fix.setLatitude(30.52);
        fix.setLongitude(114.35);
        fix.setTime(time);
        fix.setAccuracy(accuracy);
        fix.setSpeed(speed);
        fix.setMock(mock);
        return fix;
    }

    private static TrackPoint point(String lat, boolean track) {
        TrackPoint p = new TrackPoint();
        p.latitude = lat;
        // A three-character latitude such as "888" is copied into the longitude too, the same
        // shape as the "888,888" record that closes a stored track.
        p.longitude = lat.length() == 3 ? lat : "114.35";
        p.isTrackPoint = track;
        return p;
    }

    @Test
    public void handleLocationSkipsTheFirstTwoFixesAndStoresBadOnesAsRejected() throws Exception {
        RunTrackFragment run = recordingRun();
        // The first two fixes are skipped whatever they hold, so even these inaccurate ones leave
        // the list empty.
        run.handleLocation(fix("gps", 1000, 80f, 2f, false));
        run.handleLocation(fix("gps", 1000, 80f, 2f, false));
        assertEquals(0, run.trackPointList.size());
        Location good = fix("gps", 10000, 5f, 2f, false);
        run.handleLocation(good);
        assertSame(good, run.lastLocation);
        awaitPoints(run, 1); // accepted fixes are processed on a thread of their own
        // Each fix below breaks one rule. It is still stored, marked as not a track point, and
        // lastLocation stays on the good fix. Their accuracies appear in order in the expected
        // string: 5.0, 60.0, 1.0, 25.0, 10.0.
        run.handleLocation(fix("gps", 9000, 5f, 2f, false));     // back in time
        run.handleLocation(fix("gps", 11000, 60f, 2f, false));   // too inaccurate
        run.handleLocation(fix("gps", 12000, 1f, 2f, true));     // mocked, suspiciously exact
        run.handleLocation(fix("network", 13000, 25f, 2f, false)); // network, over 20 m
        run.handleLocation(fix("network", 14000, 10f, 0f, false)); // network, standing still
        assertSame(good, run.lastLocation);
        Location network = fix("network", 15000, 10f, 2f, false);
        run.handleLocation(network);
        assertSame(network, run.lastLocation);
        awaitPoints(run, 7);
        StringBuilder accuracies = new StringBuilder();
        for (Object o : run.trackPointList) {
            accuracies.append(((TrackPoint) o).isTrackPoint ? "ok" : ((TrackPoint) o).accuracy).append(' ');
        }
        assertEquals("ok 5.0 60.0 1.0 25.0 10.0 ok ", accuracies.toString());
    }

    private static void awaitPoints(RunTrackFragment run, int count) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s, then requires the exact count.
        for (int i = 0; i < 100 && run.trackPointList.size() < count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, run.trackPointList.size());
    }

    @Test
    public void aPlanWithPassPointsShownAtOnceRecordsItsFixes() throws Exception {
        RunTrackFragment run = recordingRun(); // fenceFlag "1": no fence, every pass point shown at once
        // processPosition bypasses handleLocation's first-two skip, so both calls are stored and
        // both join the route.
        run.processPosition(30.5216, 114.3445, 1000, 2f, 0f, 5f, "gps");
        run.processPosition(30.5220, 114.3445, 2000, 2f, 0f, 5f, "gps");
        assertEquals(2, run.trackPointList.size());
        assertEquals(2, run.routePoints.size());
    }

    @Test
    public void totalDistanceCountsEachStretchButNotTheGapAcrossAPauseOrRejectedFixes() {
        RunTrackFragment run = recordingRun();
        // Only the six-character latitudes other than 30.600 are good points. The counted
        // stretches are 0→1, 1→2, 6→7 and 7→8. Each is 0.001° of latitude, about 111.2 m, so 444.8
        // m in all. Stretches that touch 30.600 or a marker are left out.
        String[] lats = {"30.500", "30.501", "30.502", "30.600", "888", "999", "30.510", "30.511", "30.512", "888"};
        for (String lat : lats) {
            run.trackPointList.add(point(lat, lat.length() == 6 && !lat.equals("30.600")));
        }
        double expected = 0;
        for (int i : new int[]{0, 1, 6, 7}) {
            expected += AMapUtils.calculateLineDistance(new LatLng(Double.parseDouble(lats[i]), 114.35),
                    new LatLng(Double.parseDouble(lats[i + 1]), 114.35));
        }
        assertEquals(expected, run.computeTotalDistance(), 0.01);
        assertEquals(444.8, expected, 1);
    }

    @Test
    public void fixesOutsideTheFenceAreKeptButLeaveTheRoute() throws Exception {
        RunTrackFragment run = recordingRun();
        run.aMap = new MapView(app).getMap();
        // fenceFlag "2" turns the fence check on. The fix at 30.5300 falls outside it, is kept as
        // a rejected point, and is left out of the route.
        run.fenceFlag = "2";
        // the west field, in the map's frame; fixes are GPS and are moved into that frame first
        run.fenceCoords = "30.5190,114.3490;30.5190,114.3510;30.5210,114.3510;30.5210,114.3490".split(";");
        run.processPosition(30.5216, 114.3445, 1000, 2f, 0f, 5f, "gps");
        run.processPosition(30.5300, 114.3445, 2000, 2f, 0f, 5f, "gps");
        run.processPosition(30.5220, 114.3445, 3000, 2f, 0f, 5f, "gps");
        assertEquals(3, run.trackPointList.size());
        assertEquals(true, ((TrackPoint) run.trackPointList.get(0)).isTrackPoint);
        assertEquals(false, ((TrackPoint) run.trackPointList.get(1)).isTrackPoint);
        assertEquals(true, ((TrackPoint) run.trackPointList.get(2)).isTrackPoint);
        assertEquals(2, run.routePoints.size());
        assertTrue(run.aMap.polygons.isEmpty());
        assertEquals(5, run.routeLine.points.size());
    }

    @Test
    public void safetyNoticeButtonStaysDisabledUntilItsCountdownEnds() {
        RunTrackFragment run = recordingRun();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        run.alertDialog = new AlertDialog.Builder(activity).setPositiveButton("确定去运动", null).create();
        // PositiveButtonDisabler runs on show. Message 5001 carries the seconds left in arg1: 5
        // shows "倒计时5秒" with the button disabled, and 0 restores the label and enables it.
        run.alertDialog.setOnShowListener(new PositiveButtonDisabler());
        run.alertDialog.show();
        Button button = run.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        RunMessageHandler handler = new RunMessageHandler(run, 0);
        handler.handleMessage(Message.obtain(handler, 5001, 5, 0));
        assertEquals("倒计时5秒", button.getText().toString());
        assertFalse(button.isEnabled());
        handler.handleMessage(Message.obtain(handler, 5001, 0, 0));
        assertEquals("确定去运动", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void baseFromTimerReadsMinutesOrHoursAndStartsOtherShapesFromZero() {
        // Robolectric's clock is paused, so now is still the same value inside baseFromTimer.
        long now = SystemClock.elapsedRealtime();
        // "12:34" is 12·60 + 34 = 754 s and "1:02:03" is 3723 s; the base is now minus that many
        // ms. Text with no colon or more than two colons gives now.
        assertEquals(now - 754000L, RunMapActivity.baseFromTimer("12:34"));
        assertEquals(now - 3723000L, RunMapActivity.baseFromTimer("1:02:03"));
        assertEquals(now, RunMapActivity.baseFromTimer("754"));
        assertEquals(now, RunMapActivity.baseFromTimer("1:2:3:4"));
    }
}
