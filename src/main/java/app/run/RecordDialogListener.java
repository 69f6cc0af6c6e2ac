/*
 * Handles clicks on a dialog about a saved run record in StoragePaths.iniFile. Mode 0 deletes the
 * record. Any other mode reads it as JSON and deletes it if it is more than five minutes old;
 * otherwise it rebuilds the path points into the activity, redisplays the run and resumes
 * tracking.
 */
package app.run;

import android.content.DialogInterface;

import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.Pedometer;

import app.data.StoragePaths;
import app.data.ToastUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class RecordDialogListener implements DialogInterface.OnClickListener {
    /**
     * 0 discards the saved record; any other value tries to restore it.
     */
    public final int mode;
    public final RunMapActivity mapActivity;

    public RecordDialogListener(RunMapActivity mapActivity, int mode) {
        this.mode = mode;
        this.mapActivity = mapActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                dialog.dismiss();
                this.mapActivity.getClass();
                File file = new File(StoragePaths.iniFile);
                // Once deleted, the record cannot be offered again; the result of delete is
                // ignored.
                file.delete();
                return;
            default:
                RunMapActivity mapActivity = this.mapActivity;
                dialog.dismiss();
                try {
                    File iniFile = new File(StoragePaths.iniFile);
                    StringBuffer content = new StringBuffer();
                    // Lines are joined with no separator, so the file must hold a single JSON
                    // object whose meaning does not depend on line breaks.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile), "utf-8"));
                    while (true) {
                        String line = reader.readLine();
                        if (line != null) {
                            content.append(line);
                        } else {
                            String stringContent = String.valueOf(content);
                            JSONObject jsonObject = null;
                            try {
                                Object json = new JSONTokener(stringContent).nextValue();
                                jsonObject = (JSONObject) json;
                            } catch (JSONException e) {
                            }
                            // The object must hold begintime, showTime, pointList, strDistance and
                            // strSpeed; beginTime is stored statically before the age check, so it
                            // is already set even when the record turns out to be too old.
                            RunMapActivity.beginTime = jsonObject.getString("begintime");
                            // Age is the current second count minus the file's last-modified time
                            // in seconds; for example, now 1000400 and modified 1000000 gives 400
                            // > 300, so the file is deleted and a toast is shown.
                            long iniTime = iniFile.lastModified() / 1000;
                            // A saved run can only be restored within five minutes
                            if (Integer.parseInt(RunMapActivity.nowSeconds(mapActivity)) - iniTime > 300) {
                                dialog.dismiss();
                                File file2 = new File(StoragePaths.iniFile);
                                file2.delete();
                                reader.close();
                                ToastUtil.show(Pedometer.instance, "您需要在五分钟内恢复跑步记录");
                                return;
                            }
                            String showTime = jsonObject.getString("showTime");
                            String pointListValues = jsonObject.getString("pointList");
                            // With the square brackets removed, the text is split on commas and
                            // read two pieces at a time: the number after the first colon of the
                            // first piece is the latitude, and of the second piece the longitude.
                            // For example, lat:30.5,lng:114.3 gives the point (30.5, 114.3).
                            String listvalues = pointListValues.replace("[", "");
                            String pointListValues2 = listvalues.replace("]", "");
                            String[] datevalues = pointListValues2.split(",");
                            int i = 0;
                            while (i < datevalues.length) {
                                String latvalues = datevalues[i].split(":")[1];
                                double lat = Double.parseDouble(latvalues);
                                String longvalues = datevalues[i + 1].split(":")[1];
                                double longitude = Double.parseDouble(longvalues);
                                LatLng latLng = new LatLng(lat, longitude);
                                // Points are appended to the activity's existing list, and that
                                // same list is then passed to startRunDisplay.
                                mapActivity.points.add(latLng);
                                i += 2;
                            }
                            // showTime goes through baseFromTimer; the distance and speed strings
                            // are passed on exactly as stored.
                            mapActivity.startRunDisplay(RunMapActivity.baseFromTimer(showTime), jsonObject.getString("strDistance"), jsonObject.getString("strSpeed"), mapActivity.points);
                            reader.close();
                            System.out.println(jsonObject);
                            mapActivity.actionButton.setText("结束");
                            // Clearing the map here removes what startRunDisplay drew just above,
                            // before the run resumes.
                            mapActivity.aMap.clear();
                            // Tracking starts last, after the points, the display and the button
                            // text are restored.
                            mapActivity.startTracking();
                            return;
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
        }
    }
}
