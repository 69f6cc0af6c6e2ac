/*
 * Uploads one stored run record to the school server and, if the server accepts it, grades the run
 * locally and saves a status. run reads the plan distance and the allowed speed range for the
 * student's sex, loads the record keyed by recordId, and posts it with location as JSON text
 * through HttpHelper.encodeData and HttpPoster.postData. recordId and location must be set before
 * run is called. Exceptions are printed and not rethrown.
 */
package app.data;

import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.example.hongqingting.MainActivity;

import app.net.HttpPoster;
import app.net.HttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class RunDataUploader implements Runnable {
    /**
     * Key passed to getRunDataById to pick the record to send.
     */
    public long recordId;
    /**
     * Sent unchanged as the location field of the upload.
     */
    public String location;

    @Override
    public final void run() {
        String minspeed;
        String maxspeed;
        String[] schoolInfo;
        String planDataMile;
        String planSpeed;
        Map<String, Object> result;
        String distanceText;
        String schoolsex = MainActivity.databaseHelper.getSchoolSex();
        try {
            // default "min-max" speed range when the plan table has none
            planSpeed = "0.9-8";
            // When the stored sex equals this literal, the male plan columns are used; any other
            // value uses the female columns.
            if (schoolsex.equals("男")) {
                planDataMile =  MainActivity.databaseHelper.getPlanMaleMiles();
                String savedSpeed = "";
                try {
                    // Only the first row of plan is read. If there is no row, the value is empty,
                    // or the query fails, the default range is kept.
                    Cursor cursor = MainActivity.databaseHelper.getDatabase().rawQuery("select malespeed from plan  ", null);
                    if (cursor.moveToNext()) {
                        savedSpeed = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                    } else {
                        savedSpeed = "";
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                if (savedSpeed != null && !savedSpeed.equals("")) {
                    planSpeed = savedSpeed;
                }
                // The range must have the form "min-max". A value without "-" makes index 1 throw,
                // and the outer catch then ends the upload.
                minspeed = planSpeed.split("-")[0];
                maxspeed = planSpeed.split("-")[1];
            } else {
                planDataMile = MainActivity.databaseHelper.getPlanFemaleMiles();
                String savedSpeed = "";
                try {
                    Cursor cursor = MainActivity.databaseHelper.getDatabase().rawQuery("select femalespeed from plan  ", null);
                    if (cursor.moveToNext()) {
                        savedSpeed = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                    } else {
                        savedSpeed = "";
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                if (savedSpeed != null && !savedSpeed.equals("")) {
                    planSpeed = savedSpeed;
                }
                maxspeed = planSpeed.split("-")[1];
                minspeed = planSpeed.split("-")[0];
            }
            // The active school info is a comma list with the student number first and the uid
            // second.
            schoolInfo = MainActivity.databaseHelper.getActiveSchoolInfo().split(",");
            String studentNo = schoolInfo[0];
            String uid = schoolInfo[1];
            HashMap mapData = MainActivity.databaseHelper.getRunDataById(recordId);
            // A record with fewer than 8 fields is not sent.
            if (!mapData.isEmpty() && mapData.size() >= 8) {
                String schoolNo = MainActivity.databaseHelper.getSchoolNo();
                String startTime = (String) mapData.get("begintime");
                String endTime = (String) mapData.get("endtime");
                double newDistance =  Double.parseDouble((String) mapData.get("distance")) * 1000.0;
                String time = (String) mapData.get("time");
                String eventNo = (String) mapData.get("eventno");
                String pointStatus = (String) mapData.get("pointstatus");
                String pathSeq = (String) mapData.get("pathseq");
                String ruleId = (String) mapData.get("ruleid");
                // The distance is scaled by 1000, so "2.5" becomes 2500.0. Speed is that value
                // divided by the stored time, so 2500.0 over "600" gives about 4.17. A time of "0"
                // gives Infinity, which the max check grades as 3.
                double speed = newDistance / Double.parseDouble(time);
                distanceText = String.valueOf(newDistance);
                String attType = MainActivity.databaseHelper.getPlanAttType(eventNo);
                String json = "{'begintime':'" + startTime + "','endtime':'" + endTime + "','uid':'" + uid + "','schoolno':'" + schoolNo + "','distance':'" + distanceText + "','speed':'" + speed + "','studentno':'" + studentNo + "','atttype':'" + attType + "','eventno':'" + eventNo + "','location':'" + location + "','pointstatus':'" + pointStatus + "','usetime':'" + time + "','path':'" + pathSeq + "','ruleid':'" + ruleId + "'}";
                try {
                    String payload = HttpHelper.encodeData(json);
                    String schoolAddress = MainActivity.databaseHelper.getSchoolAddress();
                    String url = schoolAddress + "Api/webserver/uploadRunData";
                    String response = HttpPoster.postData(url, payload);
                    if (!StringUtils.isBlank(response)) {
                        // A blank reply skips grading. A non-blank reply is parsed with fastjson,
                        // with special-key detection turned off, and is read as a map.
                        result = (Map<String, Object>) JSON.parse(response, Feature.DisableSpecialKeyDetect);
                        // Only an r value equal to the string "1" leads to a status update; a
                        // numeric 1 is not equal to "1". If r is missing, this throws and the
                        // outer catch handles it.
                        if (result.get("r").equals("1")) {
                            String message = (String) result.get("m");
                            if (StringUtils.isNotBlank(message) && !message.equals("null")) {
                                if (!message.equals("-1") && !message.equals("-100") && message.equals("-2")) {
                                }
                            }
                            // The order of checks decides the status: too short gives 2, then too
                            // fast gives 3, then too slow gives 4, and anything else gives 1. With
                            // a plan of 2000 and a range of 0.9-8, 2500 m at 4.17 gives 1, and
                            // 1500 m gives 2 whatever the speed.
                            if (newDistance < Double.parseDouble(planDataMile)) {
                                MainActivity.databaseHelper.updateRunStatus(2, startTime , endTime);
                            } else if (speed > Double.parseDouble(maxspeed)) {
                                MainActivity.databaseHelper.updateRunStatus(3, startTime , endTime);
                            } else if (speed < Double.parseDouble(minspeed)) {
                                MainActivity.databaseHelper.updateRunStatus(4, startTime , endTime);
                            } else {
                                MainActivity.databaseHelper.updateRunStatus(1, startTime , endTime);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
