package app.run;

import android.content.DialogInterface;
import android.database.Cursor;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Mode 2: an item of the "选择跑步区域" list. The chosen area's fence bounds the run, which then
 * starts with the same countdown as a run whose area comes with its pass points (RunAreaDialog).
 */
public final class InputConfirmClickListener implements DialogInterface.OnClickListener {
    public final RunTrackFragment fragment;
    public final int mode;
    public final ArrayList areaNames;

    public InputConfirmClickListener(RunTrackFragment fragment, int mode, ArrayList areaNames) {
        this.fragment = fragment;
        this.mode = mode;
        this.areaNames = areaNames;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        RunTrackFragment fragment = this.fragment;
        String areaName = (String) areaNames.get(which);
        String areaId = "";
        try {
            // The list shows the fence names of the chosen plan (lastDateText holds its ruleid).
            Cursor cursor = MainActivity.databaseHelper.openReadableDatabase().rawQuery("select f.id from fencing f left join plan p on f.eventno=p.eventno where p.ruleid = ? and f.name = ?",
                    new String[]{fragment.lastDateText, areaName});
            if (cursor.moveToNext()) {
                areaId = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fragment.lastStatusText = areaId;
        if (!StringUtils.isBlank(areaId)) {
            fragment.fenceCoords = MainActivity.databaseHelper.getFencingPoints(areaId).split(";");
        }
        if (fragment.startLocationUpdates(1)) {
            fragment.routePoints.clear();
            fragment.trackPointList.clear();
            fragment.aMap.clear();
            fragment.lastGpsLevel = 0;
            fragment.paused = false;
            fragment.recording = true;
            fragment.filteredCount = 0;
            fragment.pathCache.clear();
            fragment.startLocationService();
            fragment.currentPointIndex = 1;
            fragment.refreshMarkers(fragment.planEntries);
            fragment.pausePanel.setVisibility(0);
            fragment.minPoints = 3;
            fragment.statusText.setText(String.valueOf(3));
            RunTrackFragment.playSound(MainActivity.instance, R.raw.countdown);
            fragment.handler.postDelayed(new RunTimerTask(fragment, 3), 1000L);
        }
    }
}
