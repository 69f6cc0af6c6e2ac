/*
 * Runs timed steps of a running session on the session's handler, with the behaviour picked by the
 * kind given at construction. Kind 0 refreshes the elapsed time every five seconds. Kind 1 polls a
 * record-sync URL every ten seconds on a new thread. The other kinds are one-second countdowns
 * that use session.minPoints as their counter and play a sound per step. They end by resetting the
 * running display and stamping sessionToken. Kind 2 also starts the run and draws a randomly
 * picked check-point route from the local database on the map.
 */
package app.run;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import app.data.StudentDatabase;
import app.data.ToastUtil;
import app.model.PointInfo;
import format.FormatUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public final class RunTimerTask implements Runnable {
    public final RunTrackFragment session;
    /**
     * Selects the branch in run: 0, 1, 2 and 3 have their own branches, and any other value takes
     * the default countdown.
     */
    public final int kind;

    public RunTimerTask(RunTrackFragment session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                try {
                    RunTrackFragment.updateElapsedTime(session);
                } catch (Exception e) {
                    // A failure is rethrown before the repost below, so one exception ends this
                    // five-second loop.
                    throw new RuntimeException(e);
                }
                session.handler.postDelayed(this, 5 * 1000);
                break;
            }
            case 1: {
                // Syncing waits until an upload start is recorded and both the student id and the
                // URL are non-empty. The loop still reposts itself so the check is repeated later.
                if (!(session.lastUploadStart == 0 || session.studentId.isEmpty() || session.attendanceUrl.isEmpty())) {
                    // The query carries the student id as xh, the upload start as stt and
                    // lastUploadEnd as maxid, without encoding.
                    String syncUrl = session.attendanceUrl + "?xh=" + session.studentId + "&stt=" + session.lastUploadStart + "&maxid=" + session.lastUploadEnd;
                    new Thread(new RecordSyncTask(this.session, syncUrl, 0)).start();
                }
                session.handler.postDelayed(this, 10 * 1000);
                break;
            }
            case 2: {
                // This countdown expects minPoints to start at 4. The ticks go 4, 3, 2, 1 with one
                // second between them. The first three ticks play a sound each, and the labels
                // shown after them are 3, 2 and 1. The tick at 1 sets the button text, then the
                // count reaches 0 and the run starts.
                if (session.minPoints == 4) {
                    RunTrackFragment.playSound(MainActivity.instance, 2131755016);
                }

                // This is a separate if, not an else, but at 4 none of its tests match, so only
                // one action runs per tick.
                if (session.minPoints == 3) {
                    RunTrackFragment.playSound(MainActivity.instance, 2131755015);
                } else if (session.minPoints == 2) {
                    RunTrackFragment.playSound(MainActivity.instance, 2131755014);
                } else if (session.minPoints == 1) {
                    session.startStopButton.setText("暂停");
                }

                session.minPoints -= 1;
                // Only 3, 2 and 1 are written to the status text, so the 0 after the last tick is
                // never shown.
                if (session.minPoints > 0 && session.minPoints < 4) {
                    TextView arrayText = session.statusText;
                    String code = String.valueOf(session.minPoints);
                    arrayText.setText(code);
                }

                if (session.minPoints < 1) {
                    RunTrackFragment.playSound(MainActivity.instance, 2131755018);
                    session.pausePanel.setVisibility(View.GONE);
                    // The counter is reset to 4 so the next start counts down the same way.
                    session.minPoints = 4;

                    session.startRun();
                    // A route is picked only when there is an area id and fenceFlag is not "3".
                    // Otherwise the run starts with whatever route state the session already
                    // holds.
                    if (!session.lastStatusText.equals("") && !session.fenceFlag.equals("3")) {
                        String areaId = session.lastStatusText;
                        final StudentDatabase studentDatabase = MainActivity.databaseHelper;
                        final ArrayList<String> arrayList = new ArrayList<>();
                        try {
                            SQLiteDatabase readableDatabase = studentDatabase.openReadableDatabase();
                            // Each row becomes the string "id@pointarray", and the two halves are
                            // split apart again after the random pick.
                            Cursor rawQuery = readableDatabase.rawQuery("select id,pointarray from passpoint where areaid = ?", new String[]{areaId});
                            while (rawQuery.moveToNext()) {
                                StringBuilder sb = new StringBuilder();
                                // The index is looked up through the column's own name, which
                                // gives back column 0 here and column 1 below.
                                sb.append(rawQuery.getString(rawQuery.getColumnIndex(rawQuery.getColumnName(0))));
                                sb.append("@");
                                sb.append(rawQuery.getString(rawQuery.getColumnIndex(rawQuery.getColumnName(1))));
                                arrayList.add(sb.toString());
                            }
                            rawQuery.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            e.getMessage();
                        }
                        Random random = new Random();
                        // One route is drawn at random from the area's rows. An area with no rows
                        // (or a failed query) runs an empty route: no check points.
                        if (arrayList.isEmpty()) {
                            // The placeholder splits into an empty routeId and "[]", so pointCount
                            // is 0, both the plan and pending lists are empty, and no markers are
                            // drawn.
                            arrayList.add("@[]");
                        }
                        int nextInt = random.nextInt(arrayList.size());
                        session.routeId = ((String) arrayList.get(nextInt)).split("@")[0];
                        // The raw JSON of the picked route is kept in lastRecordSuffix.
                        // DistanceUpdater writes that same string out on each pass through
                        // writePointsFile.
                        JSONArray parseArray = (JSONArray) JSON.parse(session.lastRecordSuffix = ((String) arrayList.get(nextInt)).split("@")[1]);
                        // currentPointIndex starts at 1, meaning no point has been passed yet. It
                        // is also saved as pointcount in the run-state JSON.
                        session.pointCount = parseArray.size();
                        session.currentPointIndex = 1;
                        session.planEntries = new ArrayList();
                        session.pendingPointIds.clear();
                        for (Object obj : parseArray) {
                            // Each array element is parsed again from its string form. Missing
                            // keys become the text "null" through String.valueOf.
                            final Map<Object, Object> parseObject = (Map<Object, Object>) JSON.parse("" + obj);
                            final PointInfo pointInfo = new PointInfo();
                            pointInfo.pointId = String.valueOf(parseObject.get("pointid"));
                            pointInfo.pointType = String.valueOf(parseObject.get("pointtype"));
                            pointInfo.face = String.valueOf(parseObject.get("face"));
                            pointInfo.autCheck = String.valueOf(parseObject.get("autcheck"));
                            pointInfo.gps = String.valueOf(parseObject.get("gps"));
                            pointInfo.checkDis = String.valueOf(parseObject.get("checkdis"));
                            pointInfo.pointName = String.valueOf(parseObject.get("checkname"));
                            session.planEntries.add(pointInfo);
                            // Only points with type "2" are queued as pending ids. All points,
                            // whatever their type, go into planEntries.
                            if (pointInfo.pointType.equals("2")) {
                                session.pendingPointIds.add(pointInfo.pointId);
                            }
                        }
                        // Fence flag "1" draws every point of the route. The gps field must read
                        // "lat,lng", or parseDouble or the index 1 lookup throws and ends the
                        // countdown tick.
                        if (session.fenceFlag.equals("1")) {
                            int index = 0;
                            while (true) {
                                if (index >= session.pointCount) {
                                    break;
                                }
                                double parseDouble = Double.parseDouble(((PointInfo) session.planEntries.get(index)).gps.split(",")[0]);
                                double parseDouble2 = Double.parseDouble(((PointInfo) session.planEntries.get(index)).gps.split(",")[1]);
                                // index is advanced before use, so icon names are numbered from 1
                                // while the list index started at 0.
                                index++;
                                LatLng latLng = new LatLng(parseDouble, parseDouble2);
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(latLng);
                                String iconName = FormatUtil.numbered(index, "run_point");
                                // With currentPointIndex at 1, index is at least 1 here, so no
                                // marker gets the passed icon on a new run. All points show their
                                // numbered icon.
                                if (session.currentPointIndex > index) {
                                    iconName = "img_point_pass";
                                }
                                // Icons are found by name among the drawable resources of
                                // Pedometer.instance. A name with no match makes getIdentifier
                                // return 0.
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(Pedometer.instance.getResources().getIdentifier(iconName, "drawable", Pedometer.instance.getPackageName())));
                                session.aMap.addMarker(markerOptions);
                            }
                        } else if (session.fenceFlag.equals("2")) {
                            // Fence flag "2" shows only the points up to currentPointIndex. At a
                            // new run's value of 1, that is just the first point, with the normal
                            // icon.
                            if (session.currentPointIndex <= session.pointCount) {
                                for (int i = 0; i < session.currentPointIndex; i++) {
                                    try {
                                        double parseDouble3 = Double.parseDouble(((PointInfo) session.planEntries.get(i)).gps.split(",")[0]);
                                        double parseDouble4 = Double.parseDouble(((PointInfo) session.planEntries.get(i)).gps.split(",")[1]);
                                        LatLng latLng2 = new LatLng(parseDouble3, parseDouble4);
                                        MarkerOptions markerOptions2 = new MarkerOptions();
                                        markerOptions2.position(latLng2);
                                        String iconName = "img_point_normal";
                                        if (session.currentPointIndex > i + 1) {
                                            iconName = "img_point_pass";
                                        }
                                        markerOptions2.icon(BitmapDescriptorFactory.fromResource(Pedometer.instance.getResources().getIdentifier(iconName, "drawable", Pedometer.instance.getPackageName())));
                                        session.aMap.addMarker(markerOptions2);
                                    } catch (Exception e2) {
                                        // A point that fails to parse or draw is skipped, and its
                                        // list index is shown as a toast instead.
                                        ToastUtil.show(Pedometer.instance, "" + i);
                                    }
                                }
                            } else {
                                // This branch is reached only when currentPointIndex exceeds
                                // pointCount. It marks every point as passed, which also covers a
                                // route of 0 points.
                                for (int i = 0; i < session.pointCount; i++) {
                                    try {
                                        double parseDouble5 = Double.parseDouble(((PointInfo) session.planEntries.get(i)).gps.split(",")[0]);
                                        double parseDouble6 = Double.parseDouble(((PointInfo) session.planEntries.get(i)).gps.split(",")[1]);
                                        LatLng latLng3 = new LatLng(parseDouble5, parseDouble6);
                                        MarkerOptions markerOptions3 = new MarkerOptions();
                                        markerOptions3.position(latLng3);
                                        markerOptions3.icon(BitmapDescriptorFactory.fromResource(Pedometer.instance.getResources().getIdentifier("img_point_pass", "drawable", Pedometer.instance.getPackageName())));
                                        session.aMap.addMarker(markerOptions3);
                                    } catch (Exception e3) {
                                        ToastUtil.show(Pedometer.instance, "" + i);
                                    }
                                }
                            }
                        }
                    }
                    long j = Long.parseLong("0");
                    // The offset parsed from "0" is 0, so the display starts at distance and pace
                    // "0.00" with its timer base set to now.
                    session.showRunningUi("0.00", "0.00", SystemClock.elapsedRealtime() - j);
                    // This stamp is the begintime value that DistanceUpdater writes into the saved
                    // run state.
                    RunTrackFragment.sessionToken = RunTrackFragment.currentTimestamp();
                    RunTrackFragment.startSession(session);
                } else {
                    session.handler.postDelayed(this, 1 * 1000);
                }
                break;
            }
            case 3: {
                String notice;
                String dialogTitle;
                // This countdown expects minPoints to start at 3. It runs five ticks: 3, 2, 1, 0
                // and -1. At 1 it shows "1", sets the button text and plays the start sound. At 0
                // it shows the safety notice and starts the session. At -1 it plays one more
                // sound.
                if (session.minPoints == 3) {
                    RunTrackFragment.playSound(MainActivity.instance, 2131755015);
                    session.statusText.setText(String.valueOf(session.minPoints));
                } else if (session.minPoints == 2) {
                    RunTrackFragment.playSound(MainActivity.instance, 2131755014);
                    session.statusText.setText(String.valueOf(session.minPoints));
                } else if (session.minPoints == 1) {
                    session.statusText.setText(String.valueOf(session.minPoints));
                    session.startStopButton.setText("暂停");
                    RunTrackFragment.playSound(MainActivity.instance, 2131755018);
                } else if (session.minPoints == 0) {
                    session.pausePanel.setVisibility(View.GONE);
                    dialogTitle = "安全运动须知";
                    notice = "（1）请确认身体状况可以进行跑步锻炼。如有不适请立即到校医院处理或联系班主任老师。\n（2）跑步过程中规范跑步姿势，稳定重心，注意呼吸节奏。\n（3）注意人身安全，穿着合适的服装和运动鞋。注意对各类机动车或自行车的避让，小心路滑。\n（3）为保证锻炼效果，禁止任何作弊行为，包括使用交通工具、替人代跑等行为。如有发生后台会分析并记录。";
                    // The dialog is given 3000 ms, likely the countdown driven through the 5001
                    // message in RunMessageHandler.
                    RunTrackFragment.showDialog(3 * 1000, dialogTitle, 0, notice);
                    long j2 = Long.parseLong("0");
                    session.showRunningUi("0.00", "0.00", SystemClock.elapsedRealtime() - j2);
                    RunTrackFragment.sessionToken = RunTrackFragment.currentTimestamp();
                    RunTrackFragment.startSession(session);
                } else if (session.minPoints == -1) {
                    RunTrackFragment.playSound(MainActivity.instance, 2131755020);
                }

                session.minPoints -= 1;
                // The counter is decremented before this check, so the tick at -1 leaves it at -2
                // and the loop stops. Unlike kinds 2 and 4, the counter is not reset here.
                if (session.minPoints >= -1) {
                    session.handler.postDelayed(this, 1 * 1000);
                }
                break;
            }

            default: {
                // This countdown expects 3 and shows the decremented value after each tick, so the
                // label reads 2, 1 and then 0.
                if (session.minPoints == 3) {
                    RunTrackFragment.playSound(MainActivity.instance, 2131755015);
                } else if (session.minPoints == 2) {
                    RunTrackFragment.playSound(MainActivity.instance, 2131755014);
                } else if (session.minPoints == 1) {
                    // At 1 the button text, start sound and panel hiding all happen together in
                    // one tick.
                    session.startStopButton.setText("暂停");
                    RunTrackFragment.playSound(MainActivity.instance, 2131755018);
                    session.pausePanel.setVisibility(View.GONE);
                }

                session.minPoints -= 1;
                TextView countdownView = session.statusText;
                countdownView.setText(String.valueOf(session.minPoints));
                // When the count passes below 1, it is reset to 3, the notice dialog is shown and
                // the display starts at zero. This branch stamps sessionToken but does not call
                // startSession.
                if (session.minPoints < 1) {
                    session.minPoints = 3;
                    RunTrackFragment.showDialog(3 * 1000, "安全运动须知", 0, "（1）请确认身体状况可以进行跑步锻炼。如有不适请立即到校医院处理或联系班主任老师。\n（2）跑步过程中规范跑步姿势，稳定重心，注意呼吸节奏。\n（3）注意人身安全，穿着合适的服装和运动鞋。注意对各类机动车或自行车的避让，小心路滑。\n（3）为保证锻炼效果，禁止任何作弊行为，包括使用交通工具、替人代跑等行为。如有发生后台会分析并记录。");
                    long j3 = Long.parseLong("0");
                    session.showRunningUi("0.00", "0.00", SystemClock.elapsedRealtime() - j3);
                    RunTrackFragment.sessionToken = RunTrackFragment.currentTimestamp();
                    break;
                } else {
                    // Counts above zero repost one second later. The branch above ends without
                    // reposting, so the countdown runs only once per post.
                    session.handler.postDelayed(this, 1 * 1000);
                }
                break;
            }
        }
    }
}
