/*
 * Runs a map screen that records a run: it gathers location readings while a run is active, draws
 * the route, checks an area fence and an ordered list of pass points, and handles pause, resume,
 * stop and upload. Readings arrive through provider listeners and a background location service
 * and go to handleLocation, which grades accuracy, rejects doubtful readings and hands accepted
 * ones to a LocationSaveTask on a new thread; processPosition does the fence and pass-point checks
 * and appends to trackPointList and routePoints. Pause and resume add marker points to that same
 * list, and computeTotalDistance splits the track at them. The track and run settings are written
 * to ini.txt, track.txt and points.txt in a reload directory. At start, an ini.txt newer than 300
 * seconds leads to an offer to restore the run. Most state sits in public fields and static
 * helpers that take the fragment, so handlers, tasks and dialogs elsewhere share it.
 */
package app.run;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.OptimizedLocationService;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;
import com.example.hongqingting.util.BaseActivity;
import com.example.hongqingting.view.MyProgressView;

import cache.PolylineCache;
import app.data.PathSmoother;
import app.data.StoragePaths;
import app.data.StudentDatabase;
import app.data.ToastUtil;
import app.data.DismissClickListener;
import format.FormatUtil;
import app.model.PointInfo;
import model.TrackPoint;
import permission.PermissionChecker;
import permission.PermissionRequester;
import task.LocationSaveTask;
import task.UploadRecordTask;
import text.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RunTrackFragment extends Fragment {
    /**
     * Static, so every instance shares it; it plays up to 10 streams at once, and both playSound
     * and onPause load sounds into it, each call replacing the pool's single load-complete
     * listener.
     */
    public static final SoundPool soundPool = new SoundPool.Builder().setMaxStreams(10).build();
    /**
     * Map controller taken from mapView in onCreateView; every marker, route line and hidden fence
     * polygon is drawn through it.
     */
    public AMap aMap;

    public MapView mapView;

    public int minPoints = 3;
    public TextView countdownTextView;
    public TextView hintTextView;
    public Handler countdownHandler;
    /**
     * Posted on countdownHandler by addCountdownViews and taken off again by removeCountdownViews.
     */
    public PausedRunCountdown countdownRunnable;
    /**
     * Starts true and is set false by removeCountdownViews.
     */
    public boolean attached = true;
    public LinearLayout runPanel;
    public RelativeLayout pausePanel;
    /**
     * The DistanceUpdater posted by showRunningUi, kept so that stopRun can remove it from
     * handler.
     */
    public DistanceUpdater countdownTicker;
    public RelativeLayout lockButtonLayout;
    public RelativeLayout startButtonLayout;
    public RelativeLayout stopButtonLayout;
    public TextView startStopButton;
    public TextView speedText;
    public ImageView photoView;
    public View rootView;
    public TextView statusText;
    /**
     * Outline of the area fence drawn by drawRoute; each redraw adds the new line before removing
     * the one held here.
     */
    public Polyline routeLine;
    public String schoolNo, studentNo;
    public String ruleId = "", lastTimeText = "", lastStatusText = "", routeId;
    public AlertDialog alertDialog;
    public ValueAnimator pauseAnimator;
    /**
     * Smoothed runner route drawn by redrawRoute and replaced on each redraw.
     */
    public Polyline routePolyline;
    public PolylineCache pathCache;
    /**
     * Id of the pass point claimed by the reading being processed; processPosition sets it back to
     * null for each reading when a plan has pass points, and passes it on with that reading's
     * track point.
     */
    public String currentPointId, fenceFlag = null;
    public MyProgressView progressView;
    /**
     * stopped makes stopRun do its teardown only once; onCreateView sets both flags false.
     */
    public boolean paused, stopped;
    /**
     * Chronometer time at the last pause, in milliseconds; resumeRecording rebuilds the
     * chronometer base from it and uploadRecord sends it in whole seconds.
     */
    public long pausedElapsedMillis;
    /**
     * Every TrackPoint of the run in arrival order: accepted readings with isTrackPoint true,
     * rejected or fenced-out readings with false, and pause and resume marks whose latitude is 888
     * or 999.
     */
    public ArrayList trackPointList = new ArrayList<>();
    /**
     * While false, handleLocation still reports a reading to the UI but asks the location service
     * to stop and drops the reading.
     */
    public boolean recording;
    /**
     * pointCount is the number of pass points in the chosen plan; 0 turns the pass-point checks in
     * processPosition off.
     */
    public int unusedCounter, pointCount = 0;
    public String lastRecordSuffix = "";
    public final ArrayList markerList = new ArrayList<>();
    public final ArrayList passedPointFlags = new ArrayList<>();
    /**
     * PointInfo entries of the pass points in visiting order; processPosition and refreshMarkers
     * read the first pointCount of them.
     */
    public ArrayList planEntries;
    public final DecimalFormat distanceFormat = new DecimalFormat("0.00");
    /**
     * Ids of type 2 pass points not yet reached; processPosition removes an id when its point is
     * claimed.
     */
    public final ArrayList pendingPointIds = new ArrayList<>();
    public PathSmoother pathConverter;
    public LocationManager gpsManager;

    /**
     * Two separate listeners, so the GPS and network providers can be registered and removed one
     * by one, as startLocationUpdates and stopRun do.
     */
    public final LocationForwarder gpsListener = new LocationForwarder(this);
    public final LocationForwarder networkListener = new LocationForwarder(this);
    /**
     * Last accepted reading; handleLocation compares new readings with its time, and several
     * rejection rules apply only once it is set.
     */
    public Location lastLocation = null;
    public final Handler handler = new Handler();
    /**
     * Posted one second after startLocationUpdates(1) registers listeners; stopLocationService
     * removes both tasks.
     */
    public RunTimerTask gpsRetryTask = null;
    public RunTimerTask networkRetryTask = null;
    public String attendanceUrl = "";
    /**
     * Photo file decoded in onActivityResult after a capture with request code 1 succeeds.
     */
    public final String tempPhotoPath = FormatUtil.join(new StringBuilder(), StoragePaths.photoDir, "/temp.jpg");
    /**
     * Accepted positions already converted to map coordinates; redrawRoute smooths them into the
     * drawn route and processPosition checks new positions against them for repeats.
     */
    public ArrayList routePoints = new ArrayList<>();
    /**
     * Latest position in map coordinates, set by processPosition; redrawRoute puts the runner
     * marker there.
     */
    public LatLng currentLatLng;
    public int savedPointCount = 0;
    /**
     * Accuracy grade from handleLocation: 0 for non-GPS readings, otherwise 2 for the worst band
     * up to 5 for the best.
     */
    public int gpsLevel = 0;
    public final int timeoutSeconds = 300;
    /**
     * Counts readings seen while recording; handleLocation drops readings until the count reaches
     * 3.
     */
    public int filteredCount = 0;
    /**
     * One-based index of the next pass point to reach; a value of pointCount + 1 means all were
     * reached.
     */
    public int currentPointIndex = 1;
    public Marker currentMarker;
    /**
     * Acquired in onPause when none is held and released and cleared in onResume.
     */
    public PowerManager.WakeLock wakeLock = null;
    public int confirmSeconds = 10;
    /**
     * Corners of the run area as "lat,lng" strings; while null or empty, every position counts as
     * inside.
     */
    public String[] fenceCoords = null;
    /**
     * Runs statusRunnable on the main looper; handler and countdownHandler use no looper argument,
     * so they bind to the looper of the thread that creates them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * locationCode and studentId go into the stop request URL; startSession fills schoolNumber and
     * studentId from the bound account.
     */
    public String locationCode = "A", schoolNumber = "", studentId = "";
    /**
     * Time window of the check-in sync: startSession sets the start from the session token and
     * sendStopRequest puts both back to 0.
     */
    public long lastUploadStart = 0L, lastUploadEnd = 0L;
    public int syncIndex = 0;
    public final HashSet visitedIds = new HashSet<>();

    /**
     * Static, so they outlive one fragment instance; startSession parses sessionToken as a number,
     * and stopRun stamps startTimestamp with the stop time in epoch seconds.
     */
    public static String sessionToken, startTimestamp;
    /**
     * Static stream id that onResume stops.
     */
    public static int soundStreamId;

    /**
     * Registered with the activity for the location_in_background action in onCreateView;
     * screenReceiver is a second LocationScreenReceiver, in mode 1, for screen on, screen off and
     * unlock.
     */
    public final LocationScreenReceiver locationReceiver = new LocationScreenReceiver(this, 0);
    public NotificationManager notificationManager = null;
    public boolean channelCreated = false;

    /**
     * One listener that startLocationListening registers for both providers with no minimum time
     * or distance.
     */
    public final SingleLocationListener locationListener = new SingleLocationListener(this);

    /**
     * Two RunMessageHandler modes: handleLocation sends message 4001 with the reading text to
     * uiHandler, and statusHandler gets 3001 from stopRun and 3002 on every reading.
     */
    public final RunMessageHandler uiHandler = new RunMessageHandler(this, 0);
    public final RunMessageHandler statusHandler = new RunMessageHandler(this, 1);
    public UpdateOrMarkerTask statusRunnable;
    public LocationScreenReceiver screenReceiver;

    static {
        new HashMap<>();
    }

    public RunTrackFragment() {
    }

    /**
     * Unescapes a JSON object stored as a quoted, escaped string. Example: the stored text
     * "{\"location\":\"gps,network\"}", outer quotes included, becomes {"location":"gps,network"}
     * once each escaped quote turns plain and the outer quotes are cut. Text that fails to parse
     * gives null, which startLocationUpdates treats as no parameters.
     */
    public static JSONObject parseJsonParam(String raw) {
        try {
            // Escaped quotes must become plain before the outer quotes are stripped, since the
            // strip only removes runs of plain quotes at the ends; doubled backslashes and escaped
            // slashes are reduced afterwards.
            String cleaned = raw.replace("\\\"", "\"").replaceAll("^\"+", "").replaceAll("\"+$", "")
                    .replace("\\\\", "\\").replace("\\/", "/");
            return (JSONObject) new JSONTokener(cleaned).nextValue();
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Freezes the chronometer, saves its elapsed time and appends a pause mark. Example: with base
     * 1000 and elapsedRealtime 61000, pausedElapsedMillis becomes 60000. The mark isn't a track
     * point, so readTrackLatLngs skips it, while computeTotalDistance closes a segment at it.
     */
    public static void pauseRecording(RunTrackFragment fragment) {
        Chronometer timer = (Chronometer) fragment.rootView.findViewById(R.id.tv_mapcrono);
        timer.stop();
        fragment.pausedElapsedMillis = SystemClock.elapsedRealtime() - timer.getBase();
        // "888" marks a pause in the recorded track
        TrackPoint point = new TrackPoint();
        point.latitude = "888";
        point.longitude = "888";
        // Marks carry seconds since the epoch, whereas readings stored by addTrackPoint carry
        // Location.getTime() in milliseconds.
        point.timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000L);
        point.isTrackPoint = false;
        fragment.trackPointList.add(point);
        fragment.paused = true;
        fragment.recording = false;
    }

    /**
     * Continues the chronometer from the paused time and appends a resume mark. Example: after a
     * pause at 60000 ms, resuming at elapsedRealtime 90000 sets the base to 30000, so the display
     * shows 1:00 again and counts on from there.
     */
    public static void resumeRecording(RunTrackFragment fragment) {
        Chronometer timer = (Chronometer) fragment.rootView.findViewById(R.id.tv_mapcrono);
        timer.setBase(SystemClock.elapsedRealtime() - fragment.pausedElapsedMillis);
        timer.setFormat("%s");
        timer.start();
        // "999" marks the resumption of the recorded track
        TrackPoint point = new TrackPoint();
        point.latitude = "999";
        point.longitude = "999";
        point.timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000L);
        point.isTrackPoint = false;
        fragment.trackPointList.add(point);
        fragment.paused = false;
        fragment.recording = true;
        // Mode 1 registers the provider listeners again, rereads the school parameters and posts
        // fresh retry tasks; when precise location is missing it returns false, yet recording is
        // already true.
        fragment.startLocationUpdates(1);
    }

    /**
     * Sends the stop request only when schoolNumber equals the one value tested; for any other
     * school it does nothing. The upload window goes back to 0 first, then a RecordSyncTask in
     * mode 1 runs the request on a new thread.
     */
    public static void sendStopRequest(RunTrackFragment fragment) {
        if (fragment.schoolNumber.equals("10594")) {
            String url = "https://sports.example/app/module/pescore/api_relay.php?jy=RELAY_KEY&sno=10594&op=stop&location=" + fragment.locationCode + "&stuno=" + fragment.studentId;
            fragment.lastUploadStart = 0L;
            fragment.lastUploadEnd = 0L;
            new Thread(new RecordSyncTask(fragment, url, 1)).start();
        }
    }

    /**
     * Starts a run's session (a fresh or a restored run): the relay and the check-in sync name the
     * bound school and student, and the sync asks for check-ins from the run's begin time (seconds).
     */
    public static void startSession(RunTrackFragment fragment) {
        String[] bound = MainActivity.databaseHelper.getActiveSchoolNoAndStudentNo();
        fragment.schoolNumber = bound[0];
        fragment.studentId = bound[1];
        fragment.lastUploadStart = Long.parseLong(sessionToken);
    }

    /**
     * Ends the finished run's session before its record is stored: the relay is told to stop, and
     * the distance cues, the check-in markers and the check-in sync position start afresh.
     */
    public static void clearSession(RunTrackFragment fragment) {
        sendStopRequest(fragment);
        fragment.visitedIds.clear();
        fragment.passedPointFlags.clear();
        fragment.syncIndex = 0;
    }

    /**
     * Reads a UTF-8 file and joins its lines with no separator, so line breaks are lost; IO errors
     * go to the caller.
     */
    public static String readFile(RunTrackFragment fragment, String path) throws IOException {
        File file = new File(path);
        StringBuffer content = new StringBuffer();
        InputStreamReader read = new InputStreamReader(new FileInputStream(file), "utf-8");
        BufferedReader bufferedReader = new BufferedReader(read);
        while (true) {
            String temp = bufferedReader.readLine();
            if (temp == null) {
                break;
            }
            content.append(temp);
        }
        String result = content.toString();
        bufferedReader.close();
        return result;
    }

    /**
     * Offers the run plans open at the given date, time and weekday. When the school list count is
     * 0, including when its query fails and leaves the count at 0, a notice that can't be
     * cancelled shows instead. Otherwise each matching plan is listed by event name and
     * RunAreaDialog gets the choice along with the raw plan list; no match gives a toast.
     */
    public static void checkPlanDialog(RunTrackFragment f, String date, String time, String weekday) {
        StudentDatabase helper = MainActivity.databaseHelper;
        int availablePlans = 0;
        try {
            Cursor countCursor = helper.openReadableDatabase().rawQuery("select count(*) from schoollist", null);
            if (countCursor.moveToNext()) {
                availablePlans = countCursor.getInt(countCursor.getColumnIndex(countCursor.getColumnName(0)));
            }
            countCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        if (availablePlans < 1) {
            AlertDialog.Builder notice = new AlertDialog.Builder(Pedometer.instance);
            notice.setTitle("\u91cd\u8981\u63d0\u9192");
            notice.setMessage("\u65b0\u7248\u672c\u9700\u8981\u91cd\u65b0\u767b\u5f55\uff0c\u4ee5\u66f4\u51c6\u786e\u8bb0\u5f55\u953b\u70bc\u6570\u636e\uff0c\u8bf7\u6309\u4ee5\u4e0b\u64cd\u4f5c\uff1a\n\uff081\uff09\u5728\u83dc\u5355\u3010\u6211-\u4e0a\u4f20\u8dd1\u6b65\u8bb0\u5f55\u3011\u4e2d\u4e0a\u4f20\u6240\u6709\u8dd1\u6b65\u8bb0\u5f55\uff1b\n\uff082\uff09\u5728\u83dc\u5355\u3010\u6211-\u9000\u51fa\u3011\uff0c\u4e4b\u540e\u91cd\u65b0\u767b\u5f55\u3002\n");
            notice.setCancelable(false);
            notice.setNegativeButton("\u6211\u77e5\u9053\u4e86", new DismissClickListener(5));
            AlertDialog dialog = notice.create();
            f.alertDialog = dialog;
            dialog.show();
        } else {
            StudentDatabase h = MainActivity.databaseHelper;
            ArrayList plans = new ArrayList<String>();
            try {
                // startdt, enddt, starttm and endtm are compared as text, which orders correctly
                // only when stored values and arguments share one fixed-width format; instr gives
                // 0, read as false, when weekrg lacks the weekday.
                Cursor planCursor = h.openReadableDatabase().rawQuery("select distinct ruleid,eventname,atttype from plan where startdt <= ? and enddt >= ? and starttm <= ? and endtm >= ? and instr(weekrg,?)",
                        new String[]{date, date, time, time, weekday});
                while (planCursor.moveToNext()) {
                    String ruleId = planCursor.getString(planCursor.getColumnIndex(planCursor.getColumnName(0)));
                    String eventName = planCursor.getString(planCursor.getColumnIndex(planCursor.getColumnName(1)));
                    String atttype = planCursor.getString(planCursor.getColumnIndex(planCursor.getColumnName(2)));
                    // Each entry is "ruleid,eventname,atttype", so a comma inside a field would
                    // shift the values later read by index.
                    plans.add(ruleId + "," + eventName + "," + atttype);
                }
                planCursor.close();
            } catch (Exception e2) {
                e2.printStackTrace();
                e2.getMessage();
            }
            if (plans.size() > 0) {
                String eventNames = "";
                for (Iterator it = plans.iterator(); it.hasNext(); ) {
                    String plan = (String) it.next();
                    // Collects the second comma field of each entry, which is the event name only
                    // while ruleid holds no comma.
                    eventNames = FormatUtil.join(StringUtil.nullToEmpty(eventNames), plan.split(",")[1], ",");
                }
                // The last character of the collected text is cut before the split into one
                // chooser item per plan; the branch runs only with at least one plan, so the text
                // is never empty here.
                String trimmedEventNames = eventNames.substring(0, eventNames.length() - 1);
                String[] tmpplanname = trimmedEventNames.split(",");
                // Pass-point state is cleared before the chooser opens, so a run whose plan sets
                // no pass points does no pass-point checks.
                f.pointCount = 0;
                f.routeId = null; // the run's pass-point route, none until a plan with one is chosen
                AlertDialog.Builder chooser = new AlertDialog.Builder(Pedometer.instance);
                chooser.setTitle("\u9009\u62e9\u8dd1\u6b65\u9879\u76ee").setItems(tmpplanname, new RunAreaDialog(f,
                        plans, time, weekday));
                AlertDialog planDialog = chooser.create();
                planDialog.show();
            } else {
                MainActivity.instance.showToast("\u6ca1\u6709\u9002\u5408\u5f53\u524d\u65f6\u95f4\u6bb5\u7684\u8dd1\u6b65\u8ba1\u5212\uff01");
            }
        }
    }

    /**
     * Rebuilds the TrackPoint list from track.txt, one point per line read as
     * lat,lng;timestamp;flag;pointId;speed;provider;accuracy;trackFlag. It returns null when the
     * file can't be opened; a line with too few fields ends reading through the exception,
     * returning the points before it.
     */
    public static ArrayList readTrackPoints(RunTrackFragment fragment) {
        ArrayList points = null;
        BufferedReader reader = null;
        FileReader fileReader = null;
        String path = StoragePaths.getReloadPath(fragment.requireContext(), "track.txt");
        File file = new File(path);
        try {
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            points = new ArrayList<TrackPoint>();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] parts = line.split(";");
                String[] coords = parts[0].split(",");
                TrackPoint tp = new TrackPoint();
                tp.latitude = coords[0];
                tp.longitude = coords[1];
                tp.timestamp = parts[1];
                tp.flag = parts[2];
                tp.pointId = parts[3];
                tp.speed = parts[4];
                tp.provider = parts[5];
                tp.accuracy = parts[6];
                // Only the exact text 1 marks a recorded reading; pause marks and rejected points
                // read back as false.
                tp.isTrackPoint = parts[7].equals("1");
                points.add(tp);
            }
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return points;
    }

    /**
     * Returns the recorded readings of track.txt converted to map coordinates, for redrawing a
     * restored route, with the same null and partial-read behaviour as readTrackPoints; a failed
     * conversion adds a null entry.
     */
    public static ArrayList readTrackLatLngs(RunTrackFragment fragment) {
        ArrayList result = null;
        BufferedReader reader = null;
        FileReader fileReader = null;
        String path = StoragePaths.getReloadPath(fragment.requireContext(), "track.txt");
        File file = new File(path);
        try {
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            result = new ArrayList<LatLng>();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] parts = line.split(";");
                // The route holds recorded fixes only, not pause marks or rejected points.
                if (!parts[7].equals("1")) {
                    continue;
                }
                String[] coords = parts[0].split(",");
                LatLng raw = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
                result.add(fragment.convertCoordinate(raw));
            }
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Moves the runner marker to currentLatLng and draws routePoints as a smoothed polyline;
     * currentLatLng must be set, which updateElapsedTime checks first.
     */
    public static void redrawRoute(RunTrackFragment fragment) {
        if (fragment.currentMarker != null) {
            fragment.currentMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(fragment.currentLatLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ship));
        fragment.currentMarker = fragment.aMap.addMarker(markerOptions);
        PolylineCache cache = fragment.pathCache;
        new ArrayList((ArrayList) cache.items);
        Polyline oldRoute = fragment.routePolyline;
        ArrayList smoothed = fragment.pathConverter.smoothPath(fragment.routePoints);
        // The new route line is added before the old one is removed, so the map never shows a
        // moment without a route.
        PolylineOptions opts = new PolylineOptions().addAll(smoothed).color(-1440825204);
        fragment.routePolyline = fragment.aMap.addPolyline(opts);
        if (oldRoute != null) {
            oldRoute.remove();
        }
    }

    /**
     * The periodic map refresh while locating: once there is a position, the runner's marker and
     * the route so far are redrawn.
     */
    public static void updateElapsedTime(RunTrackFragment fragment) {
        if (fragment.currentLatLng != null) {
            redrawRoute(fragment);
        }
    }

    /**
     * Ends the run only once, since the stopped flag makes later calls do nothing. It stops the
     * location service, removes both provider listeners, cancels the pause animation and the
     * DistanceUpdater, puts the start button back, removes the pause countdown views, stamps
     * startTimestamp with the stop time and sends message 3001 to statusHandler.
     */
    public static void stopRun(RunTrackFragment fragment) {
        if (!fragment.stopped) {
            fragment.stopped = true;
            fragment.recording = false;
            fragment.stopLocationService();
            if (fragment.gpsManager != null && fragment.gpsListener != null) {
                fragment.gpsManager.removeUpdates(fragment.gpsListener);
            }
            if (fragment.gpsManager != null && fragment.networkListener != null) {
                fragment.gpsManager.removeUpdates(fragment.networkListener);
            }
            if (fragment.pauseAnimator != null) {
                fragment.pauseAnimator.cancel();
            }
            fragment.runPanel.setVisibility(View.GONE);
            fragment.startStopButton.setText("\u5f00\u59cb");
            fragment.handler.removeCallbacks(fragment.countdownTicker);
            fragment.stopButtonLayout.setVisibility(View.INVISIBLE);
            fragment.progressView.setVisibility(View.INVISIBLE);
            fragment.progressView.setTranslationX(0.0f);
            fragment.startStopButton.setVisibility(View.VISIBLE);
            fragment.startButtonLayout.setVisibility(View.VISIBLE);
            fragment.startButtonLayout.bringToFront();
            fragment.startStopButton.bringToFront();
            ViewGroup parent = (ViewGroup) fragment.progressView.getParent();
            // removeCountdownViews adds a layout listener on the parent it gets, so the progress
            // view must still have a parent here.
            fragment.removeCountdownViews(parent);
            startTimestamp = currentTimestamp();
            fragment.statusHandler.sendEmptyMessage(3001);
            // Offsets on both button layouts go back to 0, clearing any shift applied while the
            // run was on.
            fragment.startButtonLayout.setTranslationX(0.0f);
            fragment.stopButtonLayout.setTranslationX(0.0f);
            fragment.stopButtonLayout.setVisibility(View.INVISIBLE);
            fragment.progressView.setVisibility(View.INVISIBLE);
            fragment.startStopButton.setText("\u5f00\u59cb");
        }
    }

    /**
     * Adds the straight-line distances, in meters, between consecutive points. Example: three
     * points 100 m and then 150 m apart give 250; an empty or single-point list gives 0.
     */
    public static double sumDistance(ArrayList coords) {
        int size = coords.size();
        double total = 0.0d;
        if (size > 1) {
            for (int i = 0; i < size - 1; i++) {
                LatLng a = (LatLng) coords.get(i);
                LatLng b = (LatLng) coords.get(i + 1);
                float seg = AMapUtils.calculateLineDistance(a, b);
                total += seg;
            }
        }
        return total;
    }

    /**
     * Current time in whole seconds since the epoch, as a string; formatting to second precision
     * and parsing back in the same default zone drops the milliseconds, and a ParseException gives
     * null.
     */
    public static String currentTimestamp() {
        try {
            Date now = new Date();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = fmt.format(now);
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateString);
            return String.valueOf(parsed.getTime() / 1000L);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sums the length of each stretch between pause and resume marks in trackPointList. Recorded
     * readings build a segment; a pause mark (888) adds the segment's raw length and starts anew;
     * a resume mark (999) drops whatever was collected. Only the last open segment is smoothed
     * before measuring. Example: A, B, 888, 999, C, D, E gives the distance AB plus the smoothed
     * length of C, D, E.
     */
    public final double computeTotalDistance() {
        ArrayList segment = new ArrayList<LatLng>();
        double total = 0.0d;
        for (Object item : this.trackPointList) {
            TrackPoint tp = (TrackPoint) item;
            if (tp.isTrackPoint) {
                // Distances use the raw reading coordinates, not the map-converted ones kept in
                // routePoints.
                double lat = Double.parseDouble(tp.latitude);
                double lng = Double.parseDouble(tp.longitude);
                segment.add(new LatLng(lat, lng));
                continue;
            }
            // A pause mark with fewer than two collected points keeps the lone point, but the
            // resume mark that follows clears it.
            if (tp.latitude.equals("888") && segment.size() > 1) {
                total += sumDistance(segment);
                segment.clear();
            }
            if (tp.latitude.equals("999")) {
                segment.clear();
            }
        }
        if (segment.size() > 1) {
            ArrayList smoothed = this.pathConverter.smoothPath(segment);
            total += sumDistance(smoothed);
            segment.clear();
        }
        return total;
    }

    /**
     * Does nothing for a null activity; otherwise the sound is loaded again on every call and
     * SoundLoadListener in mode 1 becomes the pool's load-complete listener.
     */
    public static void playSound(MainActivity activity, int soundId) {
        if (activity == null) return;
        SoundPool pool = soundPool;
        pool.load(activity, soundId, 1);
        pool.setOnLoadCompleteListener(new SoundLoadListener(1));
    }

    /**
     * Converts a raw GPS position into the map's coordinate system through the map SDK's
     * CoordinateConverter; a failed conversion returns null.
     */
    public final LatLng convertCoordinate(LatLng raw) throws JSONException {
        CoordinateConverter converter = new CoordinateConverter(getContext());
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new DPoint(raw.latitude, raw.longitude));
        DPoint dp = converter.convert();
        if (dp != null) {
            return new LatLng(dp.getLatitude(), dp.getLongitude());
        }
        return null;
    }

    /**
     * Shows a dialog on Pedometer.instance. A positive positiveAction adds a single dismiss
     * button; a positive timeoutMs schedules a CountdownTask, given the dialog and its Timer,
     * after that many milliseconds. Example: uploadRecord passes 10000, so the task runs ten
     * seconds after the dialog shows.
     */
    public static void showDialog(int timeoutMs, String title, int positiveAction, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Pedometer.instance);
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveAction > 0) {
            builder.setNegativeButton("\u6211\u77e5\u9053\u4e86", new DismissClickListener(6));
        }
        AlertDialog dlg = builder.create();
        dlg.show();
        if (timeoutMs > 0) {
            Timer timer = new Timer();
            timer.schedule(new CountdownTask(dlg, timer, 0), timeoutMs);
        }
    }

    /**
     * False when the power service is missing or the package isn't exempt from battery
     * optimization.
     */
    public final boolean isIgnoringBatteryOptimizations() {
        requireActivity().getApplicationContext();
        PowerManager pm = (PowerManager) requireActivity().getSystemService("power");
        return pm != null && pm.isIgnoringBatteryOptimizations(requireActivity().getPackageName());
    }

    /**
     * Registers locationListener for GPS and network with no minimum interval or distance. It
     * skips registration only when neither fine nor coarse location is granted, so coarse alone is
     * enough; any exception is printed and swallowed.
     */
    public final void startLocationListening() {
        try {
            if (PermissionChecker.check(Pedometer.instance, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.check(Pedometer.instance, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            gpsManager = (LocationManager) Pedometer.instance.getSystemService("location");
            SingleLocationListener listener = this.locationListener;
            gpsManager.requestLocationUpdates("gps", 0L, 0.0f, listener);
            gpsManager.requestLocationUpdates("network", 0L, 0.0f, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the start action to OptimizedLocationService through the application context; a
     * SecurityException is printed and swallowed.
     */
    public final void startLocationService() {
        try {
            Context ctx = requireActivity().getApplicationContext();
            Intent intent = new Intent(ctx, OptimizedLocationService.class);
            intent.setAction("com.example.hongqingting.START_LOCATION_UPDATES");
            ctx.startService(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The countdown of a fresh run is over: the location service starts, as on the other start
     * paths.
     */
    public final void startRun() {
        startLocationService();
    }

    /**
     * Checks that GPS is on and precise location is granted, then, in mode 1, registers the
     * provider listeners. It returns false only when GPS is on and fine location is missing; it
     * then requests fine and background location with request code 1 and shows a notice. With GPS
     * off it shows a toast and opens the location settings, yet goes on and returns true.
     */
    public final boolean startLocationUpdates(int mode) {
        String providerStr = "";
        gpsManager = (LocationManager) Pedometer.instance.getSystemService("location");
        boolean gpsEnabled = gpsManager.isProviderEnabled("gps");

        if (gpsEnabled) {
            if (PermissionChecker.check(Pedometer.instance, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                "2,56".replace(',', '.');
                PermissionRequester.request(requireActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_BACKGROUND_LOCATION"}, 1);
                showDialog(0, "\u5b9a\u4f4d\u670d\u52a1\u7cbe\u786e\u4f4d\u7f6e\u6743\u9650\u672a\u63d0\u4f9b", 1,
                        "\uff081\uff09\u60a8\u6ca1\u6709\u6388\u6743\u5b9a\u4f4d\u670d\u52a1\u7cbe\u786e\u4f4d\u7f6e\u6743\u9650\uff0c\u624b\u673a\u4e0d\u80fd\u63d0\u4f9b\u51c6\u786e\u5b9a\u4f4d\u6570\u636e\uff0c\u65e0\u6cd5\u8dd1\u6b65\uff0c\n\uff082\uff09\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u91cd\u65b0\u8bbe\u7f6e\u5b9a\u4f4d\u670d\u52a1\u7684\u7cbe\u786e\u4f4d\u7f6e\u6743\u9650\u3002\n");
                return false;
            }
        } else {
            ToastUtil.show(Pedometer.instance, "\u7cfb\u7edf\u68c0\u6d4b\u5230\u672a\u5f00\u542fGPS\u5b9a\u4f4d\u670d\u52a1");
            Intent enableLoc = new Intent();
            enableLoc.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
            startActivityForResult(enableLoc, 0);
        }

        // The school's parameter JSON picks the providers: location holds a comma list such as
        // gps,network, and url_getattrec fills attendanceUrl. A missing location key throws before
        // attendanceUrl is read, leaving providerStr empty.
        if (mode == 1) {
            String[] cred = {MainActivity.databaseHelper.getActiveSchoolNoAndStudentNo()[0]};
            StudentDatabase h = MainActivity.databaseHelper;
            String paramJson = "";
            try {
                Cursor result = h.openReadableDatabase().rawQuery("SELECT parameter FROM schoollist WHERE schoolno = ?", cred);
                if (result != null && result.moveToFirst()) {
                    paramJson = result.getString(result.getColumnIndex("parameter"));
                }
                result.close();
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
            }
            try {
                JSONObject paramObj = parseJsonParam(paramJson);
                if (paramObj != null) {
                    providerStr = paramObj.getString("location");
                    attendanceUrl = paramObj.getString("url_getattrec");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty provider list means both providers; a list naming neither gps nor network
            // registers nothing. Each provider is asked for updates every 3000 ms with no minimum
            // distance.
            if (providerStr.isEmpty()) {
                gpsManager.requestLocationUpdates("gps", 3000L, 0.0f, gpsListener);
                gpsManager.requestLocationUpdates("network", 3000L, 0.0f, networkListener);
            } else {
                String[] providers = providerStr.split(",");
                int len = providers.length;
                for (int idx = 0; idx < len; idx++) {
                    String provider = providers[idx];
                    if ("gps".equals(provider)) {
                        gpsManager.requestLocationUpdates("gps", 3000L, 0.0f, gpsListener);
                    } else if ("network".equals(provider)) {
                        gpsManager.requestLocationUpdates("network", 3000L, 0.0f, networkListener);
                    }
                }
            }
            // RunTimerTask modes 0 and 1 run one second later; they are kept in fields so
            // stopLocationService can remove them.
            gpsRetryTask = new RunTimerTask(this, 0);
            handler.postDelayed(gpsRetryTask, 1000L);
            networkRetryTask = new RunTimerTask(this, 1);
            handler.postDelayed(networkRetryTask, 1000L);
        }
        return true;
    }

    /**
     * Grades a reading, reports it to the UI and, while recording, either stores it as rejected or
     * accepts it. GPS grades: accuracy above 10 m gives 2, above 8 up to 10 gives 3, above 5 up to
     * 8 gives 4, and 5 m or less gives 5; other providers give 0. Example: a GPS reading with
     * accuracy 7.5 gets level 4.
     */
    public final void handleLocation(Location loc) {
        String provider = loc.getProvider();
        float acc = loc.getAccuracy();
        if ("gps".equals(provider)) {
            gpsLevel = 0;
            if (acc > 10.0f) {
                gpsLevel = 2;
            }
            if (acc <= 10.0f && acc > 8.0f) {
                gpsLevel = 3;
            }
            if (acc <= 8.0f && acc > 5.0f) {
                gpsLevel = 4;
            }
            if (acc <= 5.0f) {
                gpsLevel = 5;
            }
        } else {
            gpsLevel = 0;
        }
        statusHandler.sendEmptyMessage(3002);

        boolean mock = loc.isFromMockProvider();
        String providerName = loc.getProvider();
        float accuracy = loc.getAccuracy();
        double lat = loc.getLatitude(), lng = loc.getLongitude();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String gpstime = sdf.format(loc.getTime());
        String currenttime = sdf.format(System.currentTimeMillis());

        // Text for message 4001: mock state, provider and accuracy, position, speed, bearing,
        // reading and local time, app version and the count of route points.
        StringBuilder sb = new StringBuilder("\u5b9a\u4f4d\u6570\u636e\uff1a");
        sb.append(mock ? "Mock" : "");
        sb.append("\n\u7cbe\u5ea6\uff1a").append(providerName).append("-").append(accuracy);
        sb.append("\n\u4f4d\u7f6e\uff1a").append(lat).append(",").append(lng);
        sb.append("\n\u901f\u5ea6=").append(loc.getSpeed());
        sb.append("\n\u65b9\u5411=").append(loc.getBearing());
        sb.append("\n\u65f6\u95f4\uff1a").append(gpstime);
        sb.append("\n\u672c\u5730\uff1a").append(currenttime);
        sb.append("\n\u7248\u672c\uff1a").append(MainActivity.versionName);
        sb.append("\n\u70b9\u6570\uff1a").append(routePoints.size());
        String info = sb.toString();

        Message msg = new Message();
        msg.what = 4001;
        msg.obj = info;
        uiHandler.sendMessage(msg);

        if (!recording) {
            stopLocationService();
            return;
        }
        // The first two readings counted here return early, so the third is the first one kept.
        // Example: filteredCount 0 becomes 1 and returns, 1 becomes 2 and returns, 2 becomes 3 and
        // goes on.
        int skip = filteredCount + 1;
        filteredCount = skip;
        if (skip < 3) return;

        // Fixes that go back in time, look mocked, are too inaccurate or stand still on a non-GPS provider
        // are stored as rejected points; the rest are processed in the background
        boolean timeBefore = false;
        if (lastLocation != null) {
            timeBefore = loc.getTime() < lastLocation.getTime();
        }
        // A mocked reading is rejected only when its accuracy is under 1.1 m; other mocked
        // readings go on to the later checks.
        if (loc.isFromMockProvider() && loc.getAccuracy() < 1.1) {
            timeBefore = true;
        }
        // Non-GPS rules apply only once a reading has been accepted: accuracy above 20 m rejects
        // here, and a speed of exactly 0 rejects below.
        if (lastLocation != null && !timeBefore && !"gps".equals(loc.getProvider())
                && loc.getAccuracy() > 20.0f) {
            timeBefore = true;
        }
        // The 50 m limit holds for every provider, the first reading included.
        if (!timeBefore && loc.getAccuracy() > 50.0f) {
            timeBefore = true;
        }
        if (lastLocation != null && !timeBefore && !"gps".equals(loc.getProvider())
                && loc.getSpeed() == 0.0f) {
            timeBefore = true;
        }
        // Rejected readings enter trackPointList as non-track points with no pass point;
        // lastLocation stays put, so later readings are still timed against the last accepted one.
        if (timeBefore) {
            addTrackPoint(loc.getLatitude(), loc.getLongitude(), loc.getTime(), loc.getSpeed(),
                    loc.getBearing(), loc.getAccuracy(), loc.getProvider(), false, "");
        } else {
            lastLocation = loc;
            // An accepted reading becomes the new time reference and is handed to a
            // LocationSaveTask on its own thread.
            new Thread(new LocationSaveTask(11, this, loc)).start();
        }
    }

    /**
     * Turns a reading into map coordinates, checks it against the area fence and the next pass
     * point, and appends it to the track. A reading outside the fence, or equal to a position
     * already on the route, is stored as a non-track point and is not added to routePoints.
     */
    public final void processPosition(double lat, double lng, long timestamp, float speed, float bearing,
                                      float accuracy, String provider) throws JSONException {
        boolean mustRecord = false;
        currentLatLng = convertCoordinate(new LatLng(lat, lng));

        boolean fenceOk;
        if (fenceCoords != null && fenceCoords.length > 0) {
            LatLng pos = currentLatLng;
            ArrayList polyPoints = new ArrayList<LatLng>();
            PolygonOptions polyOpts = new PolygonOptions();
            for (String coord : fenceCoords) {
                double fenceLat = Double.parseDouble(coord.split(",")[0]);
                double fenceLng = Double.parseDouble(coord.split(",")[1]);
                LatLng fp = new LatLng(fenceLat, fenceLng);
                polyPoints.add(fp);
                polyOpts.add(fp);
            }
            // The fence polygon is added hidden only for its contains test and removed straight
            // after.
            polyOpts.visible(false);
            LatLng point = new LatLng(pos.latitude, pos.longitude);
            Polygon poly = aMap.addPolygon(polyOpts);
            boolean inside = poly.contains(point);
            poly.remove();
            if (!inside) {
                BaseActivity activity = MainActivity.instance;
                if (activity != null) {
                    activity.showToast("\u60a8\u4e0d\u5728\u533a\u57df\u5185,\u8fd0\u52a8\u65e0\u6548");
                }
                fenceOk = false;
            } else {
                fenceOk = true;
            }
            // The fence outline is redrawn on every reading while a fence is set, inside or not.
            drawRoute(fenceCoords);
        } else {
            fenceOk = true;
        }
        if (fenceOk) {
            if (pointCount != 0) {
                currentPointId = null;
                // Only the next pass point in order is tested, so points can't be claimed out of
                // order. Example: with pointCount 4 and currentPointIndex 2, only planEntries
                // entry 1 is tested.
                if (currentPointIndex <= pointCount) {
                    PointInfo ros = (PointInfo) planEntries.get(currentPointIndex - 1);
                    String coordStr = ros.gps;
                    String radius = ros.checkDis;

                    String[] coords = coordStr.split(",");
                    LatLng p1 = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
                    LatLng p2 = currentLatLng;
                    // The point is in range when the straight-line distance from its coordinates
                    // is below checkDis in meters. Example: checkDis 30 and a reading 25 m away is
                    // in range.
                    if (AMapUtils.calculateLineDistance(p1, new LatLng(p2.latitude, p2.longitude))
                            < Double.parseDouble(radius)) {
                        String validFlag = ros.autCheck;
                        String visited = ros.face;
                        // autCheck 1 with face other than 1 claims the point: its id goes with
                        // this reading, a type 2 point leaves pendingPointIds, the phone vibrates
                        // two seconds, the first four points play a numbered sound, and the index
                        // moves on.
                        if (validFlag.equals("1")) {
                            if (!visited.equals("1")) {
                                currentPointId = ros.pointId;
                                if (ros.pointType.equals("2")) {
                                    pendingPointIds.remove(currentPointId);
                                }
                                Vibrator vib = (Vibrator) MainActivity.instance.getSystemService("vibrator");
                                vib.vibrate(2000L);
                                if (currentPointIndex == 1) {
                                    playSound(MainActivity.instance, R.raw.point_one);
                                } else if (currentPointIndex == 2) {
                                    playSound(MainActivity.instance, R.raw.point_two);
                                } else if (currentPointIndex == 3) {
                                    playSound(MainActivity.instance, R.raw.point_three);
                                } else if (currentPointIndex == 4) {
                                    playSound(MainActivity.instance, R.raw.point_four);
                                }
                                currentPointIndex++;
                            }
                        } else {
                            visited.equals("1");
                        }
                        // Markers are redrawn whenever the reading is in range, whether the point
                        // was claimed or not.
                        refreshMarkers(planEntries);
                    }
                }
            }
        }
        // A position already on the route is not recorded again
        boolean duplicate = false;
        // Only exact equality of converted coordinates counts; with fewer than two route points no
        // repeat check is made, so the second point is never tested against the first.
        if (fenceOk && routePoints.size() > 1) {
            LatLng last = currentLatLng;
            for (Iterator it = routePoints.iterator(); it.hasNext(); ) {
                LatLng rp = (LatLng) it.next();
                if (last.latitude == rp.latitude && last.longitude == rp.longitude) {
                    duplicate = true;
                    break;
                }
            }
        }
        if (fenceOk && !duplicate) {
            mustRecord = true;
        }
        // The stored track point keeps the raw coordinates, while routePoints gets the converted
        // position.
        addTrackPoint(lat, lng, timestamp, speed, bearing, accuracy, provider, mustRecord, currentPointId);
        if (mustRecord) {
            routePoints.add(currentLatLng);
        }
    }

    /**
     * Replaces ini.txt in the reload directory with content, creating folders and file as needed;
     * errors are printed and swallowed. onActivityCreated reads this file's modification time to
     * decide whether to offer a restore.
     */
    public final void writeIniFile(String content) {
        FileOutputStream stream = null;
        String path = StoragePaths.getReloadPath(requireContext(), "ini.txt");
        try {
            File f = new File(path);
            if (!f.exists()) {
                File parent = new File(f.getParent());
                parent.mkdirs();
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(f);
            stream = fos;
            fos.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Appends the points from offset onward to track.txt, one toLine per line ending in CRLF and
     * flushed as written. It returns pts.size(), which a caller can pass back as the next offset.
     * Example: offset 5 with 8 points writes points 5, 6 and 7 and returns 8; an offset at or past
     * the end writes nothing.
     */
    public final int appendTrackFile(ArrayList pts, int offset) {
        String filePath = StoragePaths.getReloadPath(requireContext(), "track.txt");
        Writer writer = null;
        try {
            File f = new File(filePath);
            if (!f.exists()) {
                File parent = new File(f.getParent());
                parent.mkdirs();
                f.createNewFile();
            }
            FileWriter fw = new FileWriter(f, true);
            writer = fw;
            if (offset < pts.size()) {
                while (offset < pts.size()) {
                    String line = ((TrackPoint) pts.get(offset)).toLine();
                    fw.write(line);
                    fw.write("\r\n");
                    fw.flush();
                    offset++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
        return pts.size();
    }

    /**
     * Replaces points.txt with content, creating folders and file as needed, the same way
     * writeIniFile does for ini.txt.
     */
    public final void writePointsFile(String content) {
        FileOutputStream stream = null;
        String path = StoragePaths.getReloadPath(requireContext(), "points.txt");
        try {
            File f = new File(path);
            if (!f.exists()) {
                File parent = new File(f.getParent());
                parent.mkdirs();
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(f);
            stream = fos;
            fos.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Shows the battery exemption dialog unless the saved preference says the user declined
     * before; BatteryOptimizationClickListener mode 0 takes the accept button and mode 1 the
     * cancel button.
     */
    public final void requestBatteryExemption() {
        SharedPreferences prefs = requireContext().getSharedPreferences("battery_optimization_prefs", Context.MODE_PRIVATE);
        if (prefs.getBoolean("user_denied_battery_optimization", false)) {
            return;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(Pedometer.instance);
        dlg.setTitle("\u5141\u8bb8\u540e\u53f0\u8fd0\u884c");
        dlg.setMessage("\u4e3a\u4e86\u53ca\u65f6\u6536\u5230\u6d88\u606f\uff0c\u8bf7\u5141\u8bb8\u672c\u5e94\u7528\u5ffd\u7565\u7535\u6c60\u4f18\u5316\uff0c\u5426\u5219\u53ef\u80fd\u65e0\u6cd5\u53ca\u65f6\u901a\u77e5\u60a8\u3002");
        dlg.setPositiveButton("\u53bb\u5f00\u542f", new BatteryOptimizationClickListener(this, 0));
        dlg.setNegativeButton("\u53d6\u6d88", new BatteryOptimizationClickListener(this, 1));
        dlg.setCancelable(false);
        dlg.show();
    }

    /**
     * Starts the upload on a new thread with the shown distance and the paused time. Commas in the
     * distance text become points, so a locale-formatted 2,56 becomes 2.56. When the plan has pass
     * points not all reached, the phone vibrates and a warning shows for ten seconds, and the
     * upload still starts.
     */
    public final void uploadRecord() {
        // Seconds come from pausedElapsedMillis, which pauseRecording sets, not from the running
        // chronometer; 60500 ms gives "60".
        String elapsedStr = String.valueOf(pausedElapsedMillis / 1000L);
        String distStr = ((TextView) rootView.findViewById(R.id.tv_mapspeed)).getText().toString();
        String distClean = distStr.replace(",", ".");
        // Example: pointCount 4 with currentPointIndex 3 warns; currentPointIndex 5, or pointCount
        // 0, does not.
        if (!(pointCount == 0 || currentPointIndex > pointCount)) {
            Vibrator vib = (Vibrator) MainActivity.instance.getSystemService("vibrator");
            vib.vibrate(2000L);
            showDialog(10000, "\u91cd\u8981\u63d0\u793a", 1,
                    "(1)\u60a8\u6ca1\u6709\u7ecf\u8fc7\u6240\u6709\u5fc5\u7ecf\u70b9\uff0c\u53ef\u80fd\u5bfc\u81f4\u8dd1\u6b65\u8bb0\u5f55\u65e0\u6548\uff1b\n(2)\u4e0b\u6b21\u8dd1\u6b65\u65f6\u8bf7\u6309\u8dd1\u6b65\u9875\u9762\u63d0\u793a\uff0c\u7ecf\u8fc7\u6240\u6709\u5fc5\u7ecf\u70b9\u3002\n");
        }
        Thread uploader = new Thread(new UploadRecordTask(this, distClean, elapsedStr, 3));
        uploader.start();
    }

    /**
     * Example: an ini.txt modified at second 1000, checked at second 1400, is 400 seconds old,
     * above 300, so all three run files are deleted and no dialog shows. A newer file leads to a
     * dialog whose confirm button passes RestoreRunDialogListener mode 1 and cancel mode 0.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String path = StoragePaths.getReloadPath(requireContext(), "ini.txt");
        File file = new File(path);
        // An unfinished run older than five minutes is discarded
        if (file.exists()) {
            long modifiedSeconds = file.lastModified() / 1000L;
            if (Integer.parseInt(currentTimestamp()) - modifiedSeconds > 300L) {
                deleteTrackFiles();
                return;
            }
        }
        if (file.exists()) {
            new AlertDialog.Builder(Pedometer.instance).setTitle("\u63d0\u793a")
                    .setMessage("\u60a8\u597d\u50cf\u6709\u672a\u5b8c\u6210\u7684\u8dd1\u6b65\u8bb0\u5f55,\u662f\u5426\u6062\u590d?")
                    .setPositiveButton("\u786e\u5b9a", new RestoreRunDialogListener(this, 1))
                    .setNegativeButton("\u53d6\u6d88", new RestoreRunDialogListener(this, 0)).show();
        }
    }

    /**
     * Appends one TrackPoint with every value held as a string; the provider field joins provider
     * and bearing with a colon, as in gps:87.5, a blank pointId becomes empty, and the flag field
     * isn't set here.
     */
    public final void addTrackPoint(double lat, double lng, long timestamp, float speed, float bearing,
                                    float accuracy, String provider, Boolean isTrackPoint, String pointId) {
        TrackPoint tp = new TrackPoint();
        tp.latitude = String.valueOf(lat);
        tp.longitude = String.valueOf(lng);
        tp.timestamp = String.valueOf(timestamp);
        tp.accuracy = String.valueOf(accuracy);
        tp.speed = String.valueOf(speed);
        tp.provider = provider + ":" + String.valueOf(bearing);
        tp.isTrackPoint = isTrackPoint;
        if (!StringUtils.isBlank(pointId)) {
            tp.pointId = pointId;
        } else {
            tp.pointId = "";
        }
        trackPointList.add(tp);
    }

    /**
     * Request code 1 is the photo capture: success decodes the temporary photo and anything else
     * shows a toast; other codes, including 0 from the location settings screen, are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                BitmapFactory.decodeFile(tempPhotoPath);
                return;
            } else {
                ToastUtil.show(MainActivity.instance, "\u62cd\u7167\u4e0d\u6210\u529f,\u53ef\u80fd\u5bfc\u81f4\u6210\u7ee9\u88ab\u53d6\u6d88");
                return;
            }
        }
    }

    /**
     * Draws the fence as a closed line by appending the first corner again, so four corners give
     * five points. The line is 13 wide, has z-index 3 and replaces the previous outline; coords
     * must hold at least one "lat,lng" entry.
     */
    public final void drawRoute(String[] coords) {
        ArrayList<LatLng> pts = new ArrayList<>();
        double cx = 0.0d;
        double cy = 0.0d;
        for (String coord : coords) {
            double lat = Double.parseDouble(coord.split(",")[0]);
            double lng = Double.parseDouble(coord.split(",")[1]);
            LatLng p = new LatLng(lat, lng);
            pts.add(p);
            cx += p.latitude;
            cy += p.longitude;
        }
        double lat0 = Double.parseDouble(coords[0].split(",")[0]);
        double lng0 = Double.parseDouble(coords[0].split(",")[1]);
        LatLng first = new LatLng(lat0, lng0);
        pts.add(first);
        cx += first.latitude;
        cy += first.longitude;
        new LatLng(cx / pts.size(), cy / pts.size());
        PolylineOptions opts = new PolylineOptions().width(13.0f).color(-1426128896);
        opts.setPoints(pts);
        Polyline old = routeLine;
        routeLine = aMap.addPolyline(opts);
        if (old != null) {
            old.remove();
        }
        routeLine.setZIndex(3.0f);
    }

    /**
     * Removes all pass-point markers and draws them again up to the next point to reach.
     */
    public final void refreshMarkers(ArrayList planList) {
        ArrayList markers = markerList;
        int mSize = markers.size();
        for (int i = 0; i < mSize; i++) {
            Marker m = (Marker) markers.get(i);
            if (m != null) {
                m.remove();
            }
        }
        markers.clear();
        for (int i = 0; i < pointCount; i++) {
            String coordStr = ((PointInfo) planList.get(i)).gps;
            // Later points stay hidden. Example: currentPointIndex 3 shows points 1 and 2 with the
            // passed icon and point 3 with its numbered icon, ending in _must when its type is 2.
            if (currentPointIndex < i + 1) break;
            double lat = Double.parseDouble(coordStr.split(",")[0]);
            double lng = Double.parseDouble(coordStr.split(",")[1]);
            LatLng latLng = new LatLng(lat, lng);
            MarkerOptions opts = new MarkerOptions();
            opts.position(latLng);
            String iconName = FormatUtil.indexedName(i + 1, "run_point");
            String mustFlag = ((PointInfo) planList.get(i)).pointType;
            if (mustFlag.equals("2")) {
                iconName = StringUtil.appendSuffix(iconName, "_must");
            }
            if (currentPointIndex > i + 1) {
                iconName = "img_point_pass";
            }
            // Icons are found by drawable name; a missing name makes getIdentifier return 0.
            int resId = Pedometer.instance.getResources().getIdentifier(iconName, "drawable",
                    Pedometer.instance.getPackageName());
            opts.icon(BitmapDescriptorFactory.fromResource(resId));
            String title = ((PointInfo) planList.get(i)).pointName;
            if (title.isEmpty()) title = "";
            opts.title((i + 1) + "\u53f7\u70b9\uff1a").snippet(title);
            markers.add(aMap.addMarker(opts));
        }
    }

    /**
     * Shows the running panel and starts the chronometer at startTime, an elapsedRealtime base. It
     * then posts a DistanceUpdater that is given the distance view, the thresholds 0.5 to 3.0 in
     * steps of 0.5, the chronometer and a second text view, and keeps it in countdownTicker so
     * stopRun can remove it.
     */
    public final void showRunningUi(String distance, String speed, Long startTime) {
        runPanel.setVisibility(View.VISIBLE);
        runPanel.bringToFront();
        Chronometer chrono = (Chronometer) rootView.findViewById(R.id.tv_mapcrono);
        chrono.setBase(startTime);
        chrono.setFormat("%s");
        chrono.start();
        TextView distView = (TextView) rootView.findViewById(R.id.tv_mapspeed);
        distView.setText(distance);
        TextView gpsView = (TextView) rootView.findViewById(2131232189);
        gpsView.setText(speed);
        Handler h = handler;
        DistanceUpdater ticker = new DistanceUpdater(this, distView, new double[]{0.5, 1.0, 1.5, 2.0, 2.5, 3.0}, chrono, gpsView);
        countdownTicker = ticker;
        h.post(ticker);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_run_track, null);
        runPanel = rootView.findViewById(R.id.ll_panel2);
        mapView = rootView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        pathConverter = new PathSmoother();
        rootView.findViewById(R.id.button_crono).bringToFront();
        runPanel.bringToFront();
        speedText = rootView.findViewById(R.id.text_gpslevel);
        photoView = rootView.findViewById(R.id.iv_photo);
        ImageView photoBtn = rootView.findViewById(R.id.button_photo);
        pausePanel = rootView.findViewById(R.id.ll_panel0);
        statusText = rootView.findViewById(R.id.statusTextView);
        pausePanel.setVisibility(View.GONE);
        screenReceiver = new LocationScreenReceiver(this, 1);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered on the context here and released in onDestroyView, as is locationReceiver on
        // the activity.
        requireContext().registerReceiver(screenReceiver, screenFilter);
        pathCache = new PolylineCache(11);
        paused = false;
        stopped = false;
        progressView = rootView.findViewById(R.id.MyProgressView);
        lockButtonLayout = rootView.findViewById(R.id.rlLayout);
        // The lock button is fixed at 100 by 100 pixels, 40 from the right and 340 from the
        // bottom.
        RelativeLayout.LayoutParams lockParams = (RelativeLayout.LayoutParams) lockButtonLayout.getLayoutParams();
        lockParams.width = 100;
        lockParams.height = 100;
        lockParams.rightMargin = 40;
        lockParams.bottomMargin = 340;
        lockButtonLayout.setLayoutParams(lockParams);
        lockButtonLayout.setOnTouchListener(new TouchListener(0, this));
        startButtonLayout = rootView.findViewById(R.id.rlLayout2);
        startStopButton = rootView.findViewById(R.id.textView2);
        stopButtonLayout = rootView.findViewById(R.id.rlLayout0);
        stopButtonLayout.setOnTouchListener(new TouchListener(1, this));
        startButtonLayout.setVisibility(View.VISIBLE);
        startButtonLayout.setOnClickListener(new ScreenClickListener(6, this));
        // Any location service still running is told to stop before a run starts.
        stopLocationService();
        Handler h = new Handler();
        UpdateOrMarkerTask task = new UpdateOrMarkerTask(this, 0);
        // UpdateOrMarkerTask mode 0 runs once, two seconds after the view is created.
        h.postDelayed(task, 2000L);
        IntentFilter locationFilter = new IntentFilter();
        locationFilter.addAction("location_in_background");
        requireActivity().registerReceiver(locationReceiver, locationFilter, Context.RECEIVER_NOT_EXPORTED);
        if (!isIgnoringBatteryOptimizations()) {
            requestBatteryExemption();
        }
        return rootView;
    }

    /**
     * Adds a large red countdown text and a black hint to parent, watches parent's layout with
     * LayoutListener mode 0, and starts PausedRunCountdown on a new handler; a null parent throws,
     * and removeCountdownViews undoes all of it.
     */
    public final void addCountdownViews(ViewGroup parent) {
        if (parent == null) {
            throw new IllegalArgumentException("Parent view must be a ViewGroup");
        }
        countdownTextView = new TextView(parent.getContext());
        FrameLayout.LayoutParams cdParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cdParams.topMargin = 40;
        countdownTextView.setLayoutParams(cdParams);
        countdownTextView.setGravity(Gravity.CENTER);
        countdownTextView.setGravity(Gravity.CENTER);
        countdownTextView.setTextSize(40.0f);
        countdownTextView.setTextColor(Color.RED);
        hintTextView = new TextView(parent.getContext());
        FrameLayout.LayoutParams hParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hParams.topMargin = 40;
        hintTextView.setLayoutParams(hParams);
        hintTextView.setGravity(Gravity.CENTER);
        hintTextView.setTextSize(20.0f);
        hintTextView.setTextColor(Color.BLACK);
        hintTextView.setText("10\u5206\u949f\u5012\u8ba1\u65f6\u7ed3\u675f\u540e\uff0c\u5c06\u76f4\u63a5\u7ed3\u675f\u672c\u6b21\u8fd0\u52a8\u3002");
        parent.addView(countdownTextView);
        parent.addView(hintTextView);
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, parent, 0));
        countdownHandler = new Handler();
        countdownRunnable = new PausedRunCountdown(this, parent);
        countdownHandler.post(countdownRunnable);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /** Releases what onCreateView registered, with the view it belongs to. */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        requireContext().unregisterReceiver(screenReceiver);
        requireActivity().unregisterReceiver(locationReceiver);
        mapView.onDestroy();
    }

    /**
     * Stops the countdown and takes both views off whatever parents hold them; views without a
     * parent are left alone, so a second call removes nothing more. Each call adds one more
     * LayoutListener in mode 1 to parent.
     */
    public final void removeCountdownViews(ViewGroup parent) {
        attached = false;
        if (countdownHandler != null && countdownRunnable != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
        }
        if (!(countdownTextView == null || countdownTextView.getParent() == null)) {
            ((ViewGroup) countdownTextView.getParent()).removeView(countdownTextView);
        }
        if (!(hintTextView == null || hintTextView.getParent() == null)) {
            ((ViewGroup) hintTextView.getParent()).removeView(hintTextView);
        }
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, parent, 1));
    }

    /**
     * Removes both retry tasks and sends the stop action to OptimizedLocationService; provider
     * listeners stay registered unless removed elsewhere, as stopRun does.
     */
    public final void stopLocationService() {
        handler.removeCallbacks(gpsRetryTask);
        handler.removeCallbacks(networkRetryTask);
        Context ctx = requireActivity().getApplicationContext();
        Intent intent = new Intent(ctx, OptimizedLocationService.class);
        intent.setAction("com.example.hongqingting.STOP_LOCATION");
        ctx.startService(intent);
    }

    /**
     * Loads a sound with SoundLoadListener mode 0, holds a wake lock, posts notification 2001 on a
     * channel named after the package, and after 500 ms runs UpdateOrMarkerTask mode 1; onResume
     * releases the lock, stops the stream and cancels the task.
     */
    @Override
    public final void onPause() {
        SoundPool pool = soundPool;
        MainActivity activity = MainActivity.instance;
        pool.load(activity, R.raw.no_rmm, 1);
        pool.setOnLoadCompleteListener(new SoundLoadListener(0));
        // Only one wake lock is held; onResume releases it and clears the field, so the next pause
        // takes a new one.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) requireActivity().getSystemService("power");
            wakeLock = pm.newWakeLock(536870913, getClass().getCanonicalName());
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) requireActivity().getSystemService("notification");
        }
        String packageName = requireActivity().getPackageName();
        // The channel is created once per fragment instance, as channelCreated records.
        if (!channelCreated) {
            NotificationChannel channel = new NotificationChannel(packageName, "BackgroundLocation",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
            channelCreated = true;
        }
        Notification.Builder builder = new Notification.Builder(requireActivity().getApplicationContext(), packageName);
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(requireActivity().getPackageName());
        builder.setContentText("\u6b63\u5728\u540e\u53f0\u8fd0\u884c-\u4e3a\u60a8\u6301\u7eed\u5b9a\u4f4d\u4e2d");
        builder.setWhen(System.currentTimeMillis());
        notificationManager.notify(2001, builder.build());
        super.onPause();
        UpdateOrMarkerTask runnable = new UpdateOrMarkerTask(this, 1);
        statusRunnable = runnable;
        mainHandler.postDelayed(runnable, 500L);
    }

    /**
     * Deletes ini.txt, track.txt and points.txt from the reload directory; a missing file is
     * passed over, since File.delete just returns false.
     */
    public final void deleteTrackFiles() {
        Context ctx = requireContext();
        String path = StoragePaths.getReloadPath(ctx, "ini.txt");
        new File(path).delete();
        path = StoragePaths.getReloadPath(ctx, "track.txt");
        new File(path).delete();
        path = StoragePaths.getReloadPath(ctx, "points.txt");
        new File(path).delete();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                "2,56".replace(',', '.');
                return;
            }
            "2,56".replace(',', '.');
        }
    }

    @Override
    public final void onResume() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        // Stops the stream whose id sits in the static soundStreamId.
        soundPool.stop(soundStreamId);
        super.onResume();
        // Cancels the task onPause posted if it hasn't run yet.
        if (statusRunnable != null) {
            mainHandler.removeCallbacks(statusRunnable);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
