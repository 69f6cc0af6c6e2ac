/*
 * Updates the live distance, pace and saved run state every three seconds while a run is being
 * tracked. Each pass reads the session's point list and chronometer. It shows the distance and the
 * minutes-per-kilometre pace, and fires a vibration and sound once for each distance threshold
 * reached. It then writes a JSON state string, the new track points and the chosen route through
 * the session's file methods. The finally block reposts the same runnable on the session handler,
 * so one post starts a repeating loop.
 */
package app.run;

import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Chronometer;
import android.widget.TextView;

import com.example.hongqingting.MainActivity;

import java.math.BigDecimal;

public final class DistanceUpdater implements Runnable {
    public final RunTrackFragment session;
    public final TextView distanceView;
    /**
     * Distances in kilometres, compared with the running total. Only indexes 0 to 5 are read, so
     * the array needs at least six entries.
     */
    public final double[] thresholds;
    public final Chronometer timer;
    public final TextView speedView;

    public DistanceUpdater(RunTrackFragment session, TextView distanceView, double[] thresholds, Chronometer timer, TextView speedView) {
        this.session = session;
        this.distanceView = distanceView;
        this.thresholds = thresholds;
        this.timer = timer;
        this.speedView = speedView;
    }

    @Override
    public final void run() {
        RunTrackFragment session = this.session;
        try {
            // Nothing is updated or saved until there are two points, or while paused, but the
            // loop still reposts itself from the finally block.
            if (session.trackPointList.size() > 1 && !session.paused) {
                // The total is divided by 1000 and compared with kilometre thresholds. A total
                // under 0.001 is zeroed so that float noise near the start shows as nothing.
                double d = session.computeTotalDistance() / 1000.0;
                if (d < 0.001d) {
                    d = 0.0d;
                }
                BigDecimal bigDecimal = new BigDecimal(d);
                // Rounding mode 1 is ROUND_DOWN, so 1.2379 is shown as 1.23 and a threshold never
                // appears reached early. d itself stays unrounded for the threshold and pace
                // checks below.
                BigDecimal distanceValue = bigDecimal.setScale(2, 1);
                double distanceNumber = distanceValue.doubleValue();
                String distanceText = session.distanceFormat.format(distanceNumber);
                TextView distanceTextView = this.distanceView;
                distanceTextView.setText(distanceText);
                double[] distanceThresholds = this.thresholds;
                for (int i = 0; i < 6; i++) {
                    double distanceThreshold = distanceThresholds[i];
                    // visitedIds holds the boxed threshold values, so each threshold vibrates and
                    // plays only once until that set is cleared.
                    if (d >= distanceThreshold && !session.visitedIds.contains(distanceThreshold)) {
                        Vibrator vibrator = (Vibrator) MainActivity.instance.getSystemService("vibrator");
                        vibrator.vibrate(2000);
                        // Sounds are chosen by exact double equality, so only the six listed
                        // values play one. Any other threshold value still vibrates and is marked
                        // as visited.
                        if (distanceThreshold == 0.5d) {
                            RunTrackFragment.playSound(MainActivity.instance, 2131755022);
                        } else if (distanceThreshold == 1.0d) {
                            RunTrackFragment.playSound(MainActivity.instance, 2131755017);
                        } else if (distanceThreshold == 1.5d) {
                            RunTrackFragment.playSound(MainActivity.instance, 2131755023);
                        } else if (distanceThreshold == 2.0d) {
                            RunTrackFragment.playSound(MainActivity.instance, 2131755021);
                        } else if (distanceThreshold == 2.5d) {
                            RunTrackFragment.playSound(MainActivity.instance, 2131755024);
                        } else if (distanceThreshold == 3.0d) {
                            RunTrackFragment.playSound(MainActivity.instance, 2131755019);
                        }
                        session.visitedIds.add(distanceThreshold);
                    }
                }
                if (!session.paused) {
                    Chronometer chronometer = this.timer;
                    // Elapsed time is taken as now minus the chronometer base and kept in the
                    // session, so the pace and saved state use the latest running time.
                    session.pausedElapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                }
                // minutes per kilometre
                double elapsedSeconds = session.pausedElapsedMillis / 1000.0;
                double minutesValue = 60.0d;
                elapsedSeconds /= minutesValue;
                elapsedSeconds /= d;
                String speedText = session.distanceFormat.format(elapsedSeconds);
                double speedMetric = 0.01d;
                // The pace is shown only beyond 0.01 km, because tiny distances make the quotient
                // huge. speedText still goes into the saved state below whatever d is.
                if (d > speedMetric) {
                    TextView speedTextView = this.speedView;
                    speedTextView.setText(speedText);
                }
                // The begintime field carries the sessionToken set when the countdown ends, and
                // showTime carries the raw elapsed milliseconds.
                String runState = "{\"strDistance\":\"" + distanceText + "\",\"showTime\":\"" + session.pausedElapsedMillis + "\",\"strSpeed\":\"" + speedText + "\",\"eventno\":\"" + session.ruleId + "\",\"runtype\":\"" + session.fenceFlag + "\",\"areaid\":\"" + session.lastStatusText + "\",\"dakapointlistid\":\"" + session.routeId + "\",\"pointcount\":\"" + session.currentPointIndex + "\",\"begintime\":\"" + RunTrackFragment.sessionToken + "\"}";
                session.writeIniFile(runState);
                // appendTrackFile returns the count of points already written, so the next pass
                // appends only the points added since this one.
                session.savedPointCount = session.appendTrackFile(session.trackPointList, session.savedPointCount);
                session.writePointsFile(session.lastRecordSuffix);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            Handler handler = session.handler;
            // This runs after the return in the catch too, so a failed pass is retried three
            // seconds later.
            handler.postDelayed(this, 3 * 1000);
        }
    }
}
