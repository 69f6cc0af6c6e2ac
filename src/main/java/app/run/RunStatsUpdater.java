/*
 * Runnable that either refreshes live run statistics for RunMapActivity or, in mode 2, opens a
 * menu item's submenu. In modes 0 and 1 it sums the distance along the activity's recorded points
 * and checks it against the user's distance goal from the database helper. It then shows distance
 * and average speed in two text views and sends a JSON summary through sendRunInfo. Afterwards it
 * reposts itself on the activity's handler, so one posted instance refreshes the display every two
 * seconds. The fields are typed Object because the two constructors store different kinds of
 * objects in them.
 */
package app.run;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Chronometer;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.R;

import app.net.HttpHelper;

public final class RunStatsUpdater implements Runnable {
    /**
     * 0 or 1 selects the statistics update and 2 the menu action; run does nothing for any other
     * value.
     */
    public final int mode;
    public final Object target;
    /**
     * In modes 0 and 1 these three fields hold the distance view, the speed view and the
     * chronometer. In mode 2 they hold the info object, the menu item and the menu. Each cast in
     * run only works when the stored objects match the mode.
     */
    public final Object distanceOrInfo;
    public final Object speedOrItem;
    public final Object timerOrMenu;

    public RunStatsUpdater(RunMapActivity mapActivity, TextView distanceView, Chronometer chronometer, TextView speedView, int mode) {
        this.mode = mode;
        target = mapActivity;
        distanceOrInfo = distanceView;
        timerOrMenu = chronometer;
        speedOrItem = speedView;
    }

    /**
     * Always builds a mode-2 runnable that acts on the given menu item and its parent menu.
     */
    public RunStatsUpdater(Object handler, Object info, MenuItem item, Menu menu) {
        mode = 2;
        this.target = handler;
        this.distanceOrInfo = info;
        this.speedOrItem = item;
        this.timerOrMenu = menu;
    }
    @Override
    public void run() {
        switch(mode) {
            case 2:
                MenuItem item = (MenuItem)speedOrItem;
                // Nothing happens unless the item is enabled and has a submenu; only then is
                // performIdentifierAction called on the parent menu with the item's id and flag 4.
                if(item.isEnabled()) {
                    if(item.hasSubMenu()) {
                        Menu menu = (Menu)timerOrMenu;
                        menu.performIdentifierAction(item.getItemId(), 4);
                    }
                }
                return;
            case 1:
                String pointList ;
                String strDistance ;
                String strSpeed ;
                String showTime ;
                String showText ;
                String str ;
                // The try/finally reposts this runnable after success or failure alike, so the
                // loop ends only when it is removed from that handler's queue.
                try {
                    RunMapActivity refs = ((RunMapActivity)target);
                    // A segment needs at least two points; with fewer, nothing is shown or sent,
                    // but the runnable is still rescheduled.
                    if (refs.points.size() >= 2) {
                        double total = 0;
                        // Adds the length of each consecutive pair, passing longitude before
                        // latitude for both points; n points give n-1 segments.
                        for (int i = 0; i < refs.points.size() - 1; i++) {
                            double A1 = ((LatLng) refs.points.get(i)).longitude;
                            double A2 = ((LatLng) refs.points.get(i)).latitude;
                            double B1 = ((LatLng) refs.points.get(i + 1)).longitude;
                            double B2 = ((LatLng) refs.points.get(i + 1)).latitude;
                            double DS = HttpHelper.calculateDistance(A1, A2, B1, B2);
                            total += DS;
                        }
                        String limitNo;
                        {
                            // The goal comes from the stored gender: "男" uses the male goal, "女"
                            // the female goal, and anything else 1500. A null gender throws here
                            // and skips to the catch.
                            String gender = MainActivity.databaseHelper.getGender();
                            if (gender.equals("男")) {
                                str = MainActivity.databaseHelper.getMaleDistanceGoal();
                            }
                            else if (gender.equals("女")) {
                                str = MainActivity.databaseHelper.getFemaleDistanceGoal();
                            }
                            else str = "1500";
                        }
                        limitNo = str ;
                        // An empty stored goal also falls back to 1500. A non-numeric goal makes
                        // parseDouble throw, which abandons the rest of this update.
                        if(limitNo.equals("")) limitNo = "1500";
                        // The comparison is strictly greater, so a total exactly equal to the goal
                        // does not yet show the completion message.
                        if (total > Double.parseDouble(limitNo)){
                            TextView mPD_E = refs.rootView.findViewById(R.id.PD_E);
                            mPD_E.setText("恭喜您,跑步计划完成,可以上传数据");
                        }
                        double runDT = total/1000;
                        // Below 0.001, Double.toString prints E notation (5.0E-4), which the
                        // truncation below would show as 5.0; clamping to zero shows 0.0 instead.
                        if (runDT < 0.001) runDT = 0 ;
                        strDistance = String.valueOf(runDT);
                        if(strDistance.contains(".")){
                            int index = strDistance.indexOf(".");
                            // Truncates rather than rounds to two decimals: a total of 1234.5
                            // gives 1.2345, the dot is at index 1, and substring(0, 4) yields
                            // 1.23.
                            strDistance = strDistance.substring(0, Math.min(index + 3, strDistance.length()));
                        }
                        ((TextView) distanceOrInfo).setText(strDistance);
                        showText = ((Chronometer) timerOrMenu).getText().toString();
                        // "MM:SS", or "H:MM:SS" after the first hour
                        String[] hms = showText.split(":");
                        // Converts minutes, plus any hour field, to hours: "12:30" gives 12/60 =
                        // 0.2, while "1:05:00" gives 5/60 + 1 ≈ 1.083.
                        double dHour = Double.parseDouble(hms[hms.length - 2]) / 60 + (hms.length > 2 ? Double.parseDouble(hms[0]) : 0);
                        // Adds the seconds as a fraction of an hour: 30/3600 ≈ 0.00833, so "12:30"
                        // totals about 0.2083 h.
                        double dMin = Double.parseDouble(hms[hms.length - 1]) / 60 / 60;
                        double dTotal = dHour + dMin ;
                        // Uses the untruncated distance: 1.2345 km over 0.2083 h is about 5.9256,
                        // which is shown as 5.92.
                        double sum = (runDT/dTotal) ;
                        strSpeed = String.valueOf(sum);
                        // At 00:00 the divisor is zero, so the result is Infinity or NaN. Neither
                        // contains a '.', so the speed view keeps its earlier text, while the
                        // string still goes into the JSON.
                        if(strSpeed.contains(".")){
                            int index = strSpeed.indexOf(".");
                            strSpeed = strSpeed.substring(0, Math.min(index + 3, strSpeed.length()));
                            ((TextView) speedOrItem).setText(strSpeed);
                        }
                        pointList = refs.points.toString();
                        showTime = showText;
                        // pointList is the List's toString of its LatLng objects and begintime is
                        // the static RunMapActivity.beginTime. Both are inserted into the JSON
                        // text as they are.
                        String result = "{\"pointList\":\"" + pointList + "\",\"strDistance\":\"" + strDistance + "\",\"showTime\":\"" + showTime + "\",\"strSpeed\":\"" + strSpeed + "\",\"begintime\":\"" + RunMapActivity.beginTime + "\"}";
                        refs.sendRunInfo(result);
                    }
                } catch (Exception e) {
                    // An exception ends only the current update; the finally block still schedules
                    // the next one.
                    e.printStackTrace();
                } finally {
                    ((RunMapActivity)target).handler.postDelayed(this, 2000L);
                }
                return;
            case 0:
                // Mode 0 repeats the mode-1 steps: distance sum, goal check, distance and speed
                // display, JSON send, and the two-second repost.
                try {
                    RunMapActivity refs = ((RunMapActivity)target);
                    if (refs.points.size() >= 2) {
                        double total = 0;
                        for (int i = 0; i < refs.points.size() - 1; i++) {
                            double A1 = ((LatLng) refs.points.get(i)).longitude;
                            double A2 = ((LatLng) refs.points.get(i)).latitude;
                            double B1 = ((LatLng) refs.points.get(i + 1)).longitude;
                            double B2 = ((LatLng) refs.points.get(i + 1)).latitude;
                            double DS = HttpHelper.calculateDistance(A1, A2, B1, B2);
                            total += DS;
                        }
                        String limitNo;
                        String gender = MainActivity.databaseHelper.getGender();
                        if (gender.equals("男")) {
                            str = MainActivity.databaseHelper.getMaleDistanceGoal();
                        }
                        else if (gender.equals("女")) {
                            str = MainActivity.databaseHelper.getFemaleDistanceGoal();
                        }
                        else str = "1500";

                        limitNo = str ;
                        if(limitNo.equals("")) limitNo = "1500";
                        if (total > Double.parseDouble(limitNo)){
                            TextView mPD_E = refs.rootView.findViewById(R.id.PD_E);
                            mPD_E.setText("恭喜您,跑步计划完成,可以上传数据");
                        }
                        double runDT = total/1000;
                        if (runDT < 0.001) runDT = 0 ;
                        strDistance = String.valueOf(runDT);
                        if(strDistance.contains(".")){
                            int index = strDistance.indexOf(".");
                            strDistance = strDistance.substring(0, Math.min(index + 3, strDistance.length()));
                        }
                        ((TextView) distanceOrInfo).setText(strDistance);

                        showText = ((Chronometer) timerOrMenu).getText().toString();
                        // "MM:SS", or "H:MM:SS" after the first hour
                        String[] hms = showText.split(":");
                        double dHour = Double.parseDouble(hms[hms.length - 2]) / 60 + (hms.length > 2 ? Double.parseDouble(hms[0]) : 0);
                        double dMin = Double.parseDouble(hms[hms.length - 1]) / 60 / 60;
                        double dTotal = dHour + dMin ;
                        double sum = (runDT/dTotal) ;
                        strSpeed = String.valueOf(sum);
                        if(strSpeed.contains(".")){
                            int index = strSpeed.indexOf(".");
                            strSpeed = strSpeed.substring(0, Math.min(index + 3, strSpeed.length()));
                            ((TextView) speedOrItem).setText(strSpeed);
                        }
                        pointList = refs.points.toString();
                        showTime = showText;
                        String result = "{\"pointList\":\"" + pointList + "\",\"strDistance\":\"" + strDistance + "\",\"showTime\":\"" + showTime + "\",\"strSpeed\":\"" + strSpeed + "\",\"begintime\":\"" + RunMapActivity.beginTime + "\"}";
                        refs.sendRunInfo(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ((RunMapActivity)target).handler.postDelayed(this, 2000L);
                }
            // Mode 0 reaches this point after its update, where it only breaks. Any unrecognised
            // mode also ends here without doing anything.
            default:
                break;
        }
    }
}
