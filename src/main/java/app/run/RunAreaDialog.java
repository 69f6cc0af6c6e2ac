/*
 * Serves one of two roles, chosen by mode. In mode 1 it is the dialog-style popup behind an
 * AppCompatSpinner: showAt builds a single-choice AlertDialog from the adapter, and a click
 * selects that row, fires the spinner's item click and dismisses the dialog. In mode 0 it handles
 * the choice of a running rule for a RunTrackFragment. It loads the rule's pass-point routes from
 * the local database and starts a run on a random one. If there are none, it offers the rule's
 * fenced areas for the given time and weekday, and if those are empty too it shows a safety notice
 * whose confirm button is timed.
 */
package app.run;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.AppCompatSpinner;

import app.data.DismissClickListener;
import app.data.StudentDatabase;
import app.model.PointInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

import org.apache.commons.lang.StringUtils;

public final class RunAreaDialog implements DialogInterface.OnClickListener {
    /**
     * 0 selects the rule picker and 1 the spinner popup; the value is fixed at construction and
     * onClick uses it to choose a branch.
     */
    public final int mode;
    public final Object host;
    /**
     * These fields are reused per mode. In mode 0, data is the rule list, adapter the time string
     * and title the weekday. In mode 1, data holds the shown Dialog and adapter the
     * SpinnerAdapter.
     */
    public Object data;
    public Object adapter;
    public CharSequence title;

    public RunAreaDialog(AppCompatSpinner spinnerView) {
        this.mode = 1;
        this.host = spinnerView;
    }

    public RunAreaDialog(RunTrackFragment runTrackFragment, ArrayList list, String time, String weekday) {
        this.mode = 0;
        this.host = runTrackFragment;
        this.data = list;
        this.adapter = time;
        this.title = weekday;
    }

    public int getKind() {
        return 0;
    }

    public boolean isShowing() {
        // isShowing and dismiss treat data as the Dialog that showAt stored in mode 1; when no
        // dialog is held, isShowing reports false.
        Dialog alertDialogWrapper = (Dialog) this.data;
        if (alertDialogWrapper != null) {
            return alertDialogWrapper.isShowing();
        }
        return false;
    }

    public void dismiss() {
        Dialog alertDialogWrapper = (Dialog) this.data;
        if (alertDialogWrapper != null) {
            alertDialogWrapper.dismiss();
            // Clearing data means a second dismiss, and any later isShowing, finds no dialog.
            this.data = null;
        }
    }

    public Drawable getIcon() {
        return null;
    }

    public void setTitle2(CharSequence charSequence) {
        this.title = charSequence;
    }

    public void setIcon(Drawable drawable) {
    }

    public void setVerticalOffset(int offset) {
    }

    public void setHorizontalOffset(int offset) {
    }

    public void setAnchorGravity(int gravity) {
    }

    public void showAt(int textDirection, int textAlignment) {
        // With no adapter there are no rows to show, so nothing opens.
        if (((SpinnerAdapter) this.adapter) == null) {
            return;
        }
        AppCompatSpinner spinnerView = (AppCompatSpinner) this.host;
        Context popupContext = spinnerView.getPopupContext();
        Builder builderHelper = new Builder(popupContext);
        CharSequence charSequence = this.title;
        if (charSequence != null) {
            builderHelper.setTitle(charSequence);
        }
        SpinnerAdapter spinnerAdapter = (SpinnerAdapter) this.adapter;
        int selectedItemPosition = spinnerView.getSelectedItemPosition();
        // The spinner's current selection is pre-checked, and this object receives the row click
        // in onClick's mode 1 branch.
        builderHelper.setSingleChoiceItems((ListAdapter) spinnerAdapter, selectedItemPosition, this);
        androidx.appcompat.app.AlertDialog alertDialogWrapper = builderHelper.create();
        // The dialog is stored before show so that dismiss and isShowing can reach it.
        this.data = alertDialogWrapper;
        ListView listView = alertDialogWrapper.getListView();
        // The list view is read after create, so the text direction and alignment passed in are
        // applied to the list.
        listView.setTextDirection(textDirection);
        listView.setTextAlignment(textAlignment);
        ((Dialog) this.data).show();
    }

    public int getSelectedPosition() {
        return 0;
    }

    public void setAdapter(ListAdapter listAdapter) {
        this.adapter = (SpinnerAdapter) listAdapter;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        final int kind = this.mode;
        Object obj = this.host;
        switch (kind) {
            case 0:
                Random random = new Random(System.currentTimeMillis());
                ArrayList entries = (ArrayList) this.data;
                RunTrackFragment fragment = (RunTrackFragment)obj;
                // Each entry is comma-separated, with field 0 the rule id and field 2 the fence
                // flag; for example, "12,Morning,1" gives ruleId 12 and fenceFlag 1.
                fragment.ruleId = ((String) entries.get(which)).split(",")[0];
                fragment.fenceFlag = ((String) entries.get(which)).split(",")[2];
                StudentDatabase database = MainActivity.databaseHelper;
                String ruleId = fragment.ruleId;
                database.getClass();
                ArrayList passPoints = new ArrayList();
                try {
                    SQLiteDatabase databaseReadable = database.openReadableDatabase();
                    String[] args = {ruleId};
                    // Finds pass-point routes whose event belongs to a plan of this rule.
                    Cursor cursor = databaseReadable.rawQuery("select f.id,f.areaid,f.pointarray from passpoint f left join plan p on f.eventno=p.eventno where p.ruleid  = ?", args);
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                        String pointArray = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2)));
                        String areaColumn = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
                        // Each route is packed as id@pointarray@areaid. A blank area id is stored
                        // as the text null because split drops trailing empty fields, which would
                        // otherwise leave index 2 missing.
                        StringBuilder sb = new StringBuilder();
                        sb.append(id);
                        sb.append("@");
                        sb.append(pointArray);
                        sb.append("@");
                        if (StringUtils.isBlank(areaColumn)) {
                            areaColumn = "null";
                        }
                        sb.append(areaColumn);
                        passPoints.add(sb.toString());
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                if (passPoints.size() > 0) {
                    // The generator is seeded from the clock; with three routes, nextInt returns
                    // 0, 1 or 2.
                    int index = random.nextInt(passPoints.size());
                    fragment.planEntries = new ArrayList<>();
                    fragment.routeId = ((String) passPoints.get(index)).split("@")[0];
                    fragment.lastRecordSuffix = ((String) passPoints.get(index)).split("@")[1];
                    String areaid = ((String) passPoints.get(index)).split("@")[2];
                    fragment.lastStatusText = areaid;
                    // The null placeholder means there is no fence, so fenceCoords is loaded,
                    // split on semicolons, only for a real area id.
                    if (!StringUtils.isBlank(areaid) && !"null".equals(fragment.lastStatusText)) {
                        fragment.fenceCoords = MainActivity.databaseHelper.getFencingPoints(fragment.lastStatusText).split(";");
                    }
                    // pointarray is a JSON array of point objects. Each element is turned back
                    // into text and parsed as a map to fill one PointInfo.
                    JSONArray points = (JSONArray) JSON.parse(fragment.lastRecordSuffix);
                    int size = points.size();
                    fragment.pointCount = size;
                    Iterator iterator = points.iterator();
                    while (iterator.hasNext()) {
                        Map map = (Map) JSON.parse("" + iterator.next());
                        PointInfo pointInfo = new PointInfo();
                        pointInfo.pointId = String.valueOf(map.get("pointid"));
                        pointInfo.pointType = String.valueOf(map.get("pointtype"));
                        // A missing key becomes the text null through string concatenation, just
                        // as String.valueOf produces for the first two fields.
                        pointInfo.face = map.get("face") + "";
                        pointInfo.autCheck = map.get("autcheck") + "";
                        pointInfo.gps = map.get("gps") + "";
                        pointInfo.checkDis = map.get("checkdis") + "";
                        pointInfo.pointName = map.get("pointname") + "";
                        fragment.planEntries.add(pointInfo);
                    }
                    // planEntries is filled before startCountdown, which passes it on to
                    // refreshMarkers.
                    startCountdown(fragment);
                } else {
                    StudentDatabase fencingDatabase = MainActivity.databaseHelper;
                    String str = fragment.ruleId;
                    // The parameters bind in order: rule id, the time twice for the start and end
                    // checks, then the weekday.
                    String[] fencingArgs = {str, (String) this.adapter, (String) this.adapter, (String) this.title};
                    fencingDatabase.getClass();
                    ArrayList areaNames = new ArrayList();
                    try {
                        // Keeps fences of this rule's plans that are active at the given time,
                        // whose weekrg contains the weekday, and whose id appears in the plan's
                        // comma-separated areaid. Wrapping both sides in commas makes id 3 match
                        // ,13,3, but not ,13,. Grouping by name gives one row per area name.
                        Cursor fencingCursor = fencingDatabase.openReadableDatabase().rawQuery("select f.eventno,f.name,f.center,f.radius,f.points from fencing f left join plan p on f.eventno=p.eventno where p.ruleid = ? and p.starttm < ? and p.endtm > ? and instr(weekrg,?) and (','||p.areaid||',') like '%%,'||f.id||',%%'  group by f.name", fencingArgs);
                        while (fencingCursor.moveToNext()) {
                            fencingCursor.getString(fencingCursor.getColumnIndex(fencingCursor.getColumnName(0)));
                            areaNames.add(fencingCursor.getString(fencingCursor.getColumnIndex(fencingCursor.getColumnName(1))));
                        }
                        fencingCursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                    if (areaNames.size() > 0) {
                        String[] areaArray = (String[]) areaNames.toArray(new String[areaNames.size()]);
                        // The chosen area is handled by InputConfirmClickListener in mode 2, which
                        // gets the same list of names.
                        new AlertDialog.Builder(Pedometer.instance).setTitle("选择跑步区域").setItems(areaArray, new InputConfirmClickListener(fragment, 2, areaNames)).create().show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Pedometer.instance);
                        builder.setTitle("安全运动须知");
                        builder.setMessage("（1）请确认身体状况可以进行跑步锻炼。如有不适请立即到校医院处理或联系班主任老师。\n（2）跑步过程中规范跑步姿势，稳定重心，注意呼吸节奏。\n（3）注意人身安全，穿着合适的服装和运动鞋。注意对各类机动车或自行车的避让，小心路滑。\n（3）为保证锻炼效果，禁止任何作弊行为，包括使用交通工具、替人代跑等行为。如有发生后台会分析并记录。");
                        // The notice can't be cancelled, so it closes only through its two
                        // buttons.
                        builder.setCancelable(false);
                        builder.setNegativeButton("取消运动", new DismissClickListener(7));
                        builder.setPositiveButton("确定去运动", new RestoreRunDialogListener(fragment, 2));
                        fragment.alertDialog = builder.create();
                        // The show listener is set before show, so the confirm button is already
                        // disabled when the dialog appears.
                        fragment.alertDialog.setOnShowListener(new PositiveButtonDisabler());
                        fragment.alertDialog.show();
                        Timer timer = new Timer();
                        // CountdownTask in mode 2 ticks once a second, starting one second after
                        // the dialog shows, and posts counts from 10 down to 0 to the fragment.
                        fragment.confirmSeconds = 11;
                        timer.schedule(new CountdownTask(fragment, timer, 2), 1000L, 1000L);
                    }
                }
                return;
            default:
                AppCompatSpinner spinnerView = (AppCompatSpinner)obj;
                // setSelection by itself does not fire the item click, so the click is performed
                // explicitly when a listener is set.
                spinnerView.setSelection(which);
                if (spinnerView.getOnItemClickListener() != null) {
                    spinnerView.performItemClick(null, which, ((SpinnerAdapter) this.adapter).getItemId(which));
                }
                dismiss();
                return;
        }
    }

    /**
     * Starts a run over the plan's pass points: tracking on, route and markers reset, then the
     * 3-2-1 countdown (RunTimerTask 3).
     */
    public static void startCountdown(RunTrackFragment fragment) {
        ArrayList planEntries = fragment.planEntries;
        // Nothing is reset and no countdown starts unless location updates have started.
        if (fragment.startLocationUpdates(1)) {
            fragment.routePoints.clear();
            fragment.trackPointList.clear();
            // The previous route, track points and map overlays are cleared so the new run starts
            // empty.
            fragment.aMap.clear();
            fragment.savedPointCount = 0;
            fragment.paused = false;
            fragment.recording = true;
            fragment.filteredCount = 0;
            fragment.pathCache.clear();
            fragment.startLocationService();
            fragment.currentPointIndex = 1;
            fragment.refreshMarkers(planEntries);
            fragment.pausePanel.setVisibility(View.VISIBLE);
            // minPoints and the status text both start at 3, matching the RunTimerTask posted one
            // second later with the same count.
            fragment.minPoints = 3;
            fragment.statusText.setText(String.valueOf(3));
            RunTrackFragment.playSound(MainActivity.instance, R.raw.countdown);
            fragment.handler.postDelayed(new RunTimerTask(fragment, 3), 1000L);
        }
    }
}
