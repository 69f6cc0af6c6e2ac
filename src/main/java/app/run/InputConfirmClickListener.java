package app.run;

import android.content.DialogInterface;
import android.database.Cursor;

import com.example.hongqingting.MainActivity;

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
        // which indexes areaNames, so the list must be the one the dialog shows, in the same
        // order.
        String areaName = (String) areaNames.get(which);
        String areaId = "";
        try {
            // The list shows the fence names of the chosen plan (ruleId).
            Cursor cursor = MainActivity.databaseHelper.openReadableDatabase().rawQuery("select f.id from fencing f left join plan p on f.eventno=p.eventno where p.ruleid = ? and f.name = ?",
                    new String[]{fragment.ruleId, areaName});
            if (cursor.moveToNext()) {
                areaId = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This holds the area id, or "" when the name matched no fence of this plan.
        fragment.lastStatusText = areaId;
        // Without an id the fence coords stay as they were, and the countdown still starts.
        if (!StringUtils.isBlank(areaId)) {
            // For example, "30.1,120.2;30.3,120.4" gives two "lat,lng" strings.
            fragment.fenceCoords = MainActivity.databaseHelper.getFencingPoints(areaId).split(";");
        }
        RunAreaDialog.startCountdown(fragment);
    }
}
