/*
 * Uploads every run of the current student whose rundata status is still '0', then shows the
 * combined results in a dialog. onPreExecute shows a non-cancellable spinner while the activity is
 * alive. doInBackground turns each row into an '@'-joined string, loads the student number, uid
 * and school number from the user info, and calls uploadOneRecord for each record. That method
 * posts one record as JSON, grades it against the event's distance and speed limits, and writes a
 * status back to the table. onPostExecute and onCancelled close the spinner, and only
 * onPostExecute shows the result dialog.
 */
package app.run;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.RunDataRequest;

import app.data.ByteEncoder;
import app.data.StudentDatabase;
import app.net.HttpPoster;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RunDataUploadTask extends AsyncTask {
    /**
     * Must refer to an Activity, since it is cast to one; the reference is weak, and every use
     * first checks whether it has been cleared.
     */
    public WeakReference<Context> contextRef;
    /**
     * Stays null when onPreExecute found no live activity, which is why both end callbacks check
     * it.
     */
    public ProgressDialog progressDialog;
    /**
     * Supplies the activity the result dialog is built on; when it is null, no result is shown.
     */
    public ActivityHolder host;

    /*
     * Uploads one record of the form
     * begintime@endtime@distance@time@eventno@pointstatus@path@studentno@ruleid
     * and returns the message to show for it.
     */
    public static String uploadOneRecord(String eventData, String studentNo, String uid, String schoolNo, String gender, NumberFormat format) {
        String minDistance;
        // A limit of -1 keeps trailing empty fields, so a record with an empty ruleid still has
        // nine parts; a record with fewer returns an empty string, which the caller skips.
        String[] parts = eventData.split("@", -1);
        if (parts.length < 9) {
            return "";
        }
        try {
            String beginTime = parts[0];
            String endTime = parts[1];
            double distance1 = Double.parseDouble(parts[2]);
            double durationMs = Double.parseDouble(parts[3]);
            String eventNo = parts[4];
            // The stored distance is multiplied by 1000, and speed is that figure divided by the
            // stored time, or 0 when the time is not positive; for example, 2.5 and 1000 give 2500
            // and 2.5.
            double distanceMeters = distance1 * 1000.0d;
            double speed = durationMs > 0.0d ? distanceMeters / durationMs : 0.0d;
            // The runway is looked up by begin and end time; any non-empty value other than "null"
            // is taken as ISO-8859-1 bytes and passed through ByteEncoder.decodeString, and
            // otherwise location is sent empty.
            String runway = MainActivity.databaseHelper.getRunway(beginTime, endTime);
            if (!TextUtils.isEmpty(runway) && !"null".equals(runway)) {
                runway = ByteEncoder.decodeString(runway.getBytes("ISO-8859-1"));
            } else {
                runway = "";
            }
            HashMap<String, String> planData = MainActivity.databaseHelper.getPlanByEventNo(eventNo);
            // A gender equal to the escaped literal selects the female keys for both limits, and
            // anything else the male keys; missing keys fall back to a minimum of 1.0 and a range
            // of 1.0-6.0.
            if (gender.equals("\u5973")) {
                minDistance = planData.getOrDefault("femalemiles", "1.0");
            } else {
                minDistance = planData.getOrDefault("malemiles", "1.0");
            }
            String speedRange = gender.equals("\u5973") ? planData.getOrDefault("femalespeed", "1.0-6.0") : planData.getOrDefault("malespeed", "1.0-6.0");
            // Split at the first dash only, so 1.0-6.0 gives a minimum of 1.0 and a maximum of
            // 6.0.
            String[] parts2 = speedRange.split("-", 2);
            double minSpeed = Double.parseDouble(parts2[0]);
            double maxSpeed = Double.parseDouble(parts2[1]);
            // The caller's shared format is changed here on every record, to no grouping and at
            // most two decimals, replacing the six set by the caller.
            format.setGroupingUsed(false);
            format.setMaximumFractionDigits(2);
            RunDataRequest runData = new RunDataRequest();
            runData.begintime = beginTime;
            runData.endtime = endTime;
            runData.uid = uid;
            runData.schoolno = schoolNo;
            // For example, 2500 and 0.8333 are sent as 2500 and 0.83, while usetime is the plain
            // double text, such as 1000.0.
            runData.distance = format.format(distanceMeters);
            runData.speed = format.format(speed);
            runData.studentno = studentNo;
            runData.atttype = MainActivity.databaseHelper.getPlanAttType(eventNo);
            runData.eventno = eventNo;
            runData.location = runway;
            runData.pointstatus = parts[5];
            runData.usetime = String.valueOf(durationMs);
            runData.path = parts[6];
            runData.ruleid = parts[8];
            String postData = JSON.toJSONString(runData);
            // The school's stored base address is joined directly to the path, so that address
            // must end with its own slash.
            String postUrl = MainActivity.databaseHelper.getSchoolAddressByNo(schoolNo) + "Api/webserver/uploadRunData";
            String result = HttpPoster.post(postUrl, postData);
            if (TextUtils.isEmpty(result)) {
                return "\u670d\u52a1\u5668\u65e0\u54cd\u5e94";
            }
            // Anything but a JSON object is reported as a format error, and no status is written.
            Object resultObj = JSON.parse(result);
            if (!(resultObj instanceof Map)) {
                return "\u670d\u52a1\u5668\u8fd4\u56de\u683c\u5f0f\u9519\u8bef";
            }
            Map<String, String> resultMap = (Map) resultObj;
            String responseStatus = resultMap.get("r");
            String responseMessage = resultMap.get("m");
            int status = 0;
            String resultText = "";
            // An r of 1 means accepted. An m of -1, -2, -100, empty or "null" gives the generic
            // success text; any other m is appended to it. Grading then stops at the first failing
            // test, in this order: distance (status 2), too slow (4), too fast (3), with 1 when
            // all pass. For example, 800 against a minimum of 1000 gives 2 even if the speed is
            // also out of range.
            if ("1".equals(responseStatus)) {
                if ("-1".equals(responseMessage) || "-2".equals(responseMessage) || "-100".equals(responseMessage) || TextUtils.isEmpty(responseMessage) || "null".equals(responseMessage)) {
                    resultText = "\u6253\u5361\u6210\u529f\uff0c\u8bf7\u7a0d\u540e\u67e5\u8be2\u6709\u6548\u6b21\u6570";
                } else {
                    resultText = "\u6253\u5361\u6210\u529f\uff1a" + responseMessage;
                }
                if (distanceMeters < Double.parseDouble(minDistance)) {
                    resultText = resultText + "\uff0c\u4f46\u8ddd\u79bb\u4e0d\u8fbe\u6807";
                    status = 2;
                } else if (speed < minSpeed) {
                    resultText = resultText + "\uff0c\u4f46\u901f\u5ea6\u8fc7\u6162";
                    status = 4;
                } else if (speed > maxSpeed) {
                    resultText = resultText + "\uff0c\u4f46\u901f\u5ea6\u8fc7\u5feb";
                    status = 3;
                } else {
                    status = 1;
                }
            } else {
                // Any other r leaves the status at 0 and reports m, or a fallback text when m is
                // absent.
                String failMessage;
                if (resultMap.get("m") != null) {
                    failMessage = resultMap.get("m");
                } else {
                    failMessage = "\u672a\u77e5\u9519\u8bef";
                }
                resultText = "\u4e0a\u4f20\u5931\u8d25\uff1a" + failMessage;
            }
            // Rows are matched by begin and end time; a status of 0 keeps the row in the upload
            // query. Returns before this point (format, network, empty reply) leave the row
            // unchanged, so it is picked up again next time.
            MainActivity.databaseHelper.updateRunStatus(status, beginTime, endTime);
            return resultText.trim();
        } catch (NumberFormatException e) {
            e.getMessage();
            return "\u6570\u636e\u683c\u5f0f\u9519\u8bef\uff0c\u8df3\u8fc7\u8be5\u6761\u8bb0\u5f55";
        } catch (IOException e2) {
            e2.getMessage();
            return "\u7f51\u7edc\u5f02\u5e38: " + e2.getMessage();
        } catch (Exception e3) {
            e3.getMessage();
            return "\u4e0a\u4f20\u5931\u8d25: " + e3.getMessage();
        }
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // Returns before any database or network work; onPostExecute will not show this text
        // either, since the context is gone.
        if (this.contextRef.get() == null) {
            return "\u4e0a\u4e0b\u6587\u5df2\u5931\u6548\uff0c\u65e0\u6cd5\u4e0a\u4f20";
        }
        StudentDatabase db = MainActivity.databaseHelper;
        String studentNo = db.getStudentNo();
        ArrayList<String> records = new ArrayList<>();
        try {
            // Records with status '0' have not been uploaded yet
            Cursor cursor = db.getDatabase().rawQuery("select begintime,endtime,distance,time,eventno,pointstatus,pathseq,studentno,ruleid from rundata where status = '0' and studentno=?",
                    new String[]{String.valueOf(studentNo)});
            while (cursor.moveToNext()) {
                // Each column is read by position through its own name, in select-list order.
                String beginTime = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                String endTime = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
                String distance = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2)));
                String time = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(3)));
                String eventNo = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(4)));
                String pointStatus = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(5)));
                String pathSeq = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(6)));
                String recordStudentNo = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(7)));
                String ruleId = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(8)));
                // When the stored value is a rule id, send it as ruleid and use the mapped event number
                String mappedEventNo = db.getEventNoByRuleId(eventNo);
                if (!mappedEventNo.equals("")) {
                    ruleId = eventNo;
                    eventNo = mappedEventNo;
                }
                // Fields are joined in the order uploadOneRecord splits them, so no field may
                // contain @.
                records.add(beginTime + "@" + endTime + "@" + distance + "@" + time + "@" + eventNo + "@"
                        + pointStatus + "@" + pathSeq + "@" + recordStudentNo + "@" + ruleId);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        String message;
        if (records.isEmpty()) {
            message = "\u6ca1\u6709\u8dd1\u6b65\u8bb0\u5f55\u53ef\u4e0a\u4f20";
        } else {
            String userInfo = MainActivity.databaseHelper.getUserInfo();
            if (TextUtils.isEmpty(userInfo)) {
                message = "\u7528\u6237\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u65e0\u6cd5\u4e0a\u4f20";
            } else {
                // User info is comma-separated: student number, uid, then school number; further
                // fields are ignored.
                String[] userParts = userInfo.split(",", -1);
                if (userParts.length < 3) {
                    message = "\u7528\u6237\u6570\u636e\u683c\u5f0f\u9519\u8bef";
                } else {
                    String userStudentNo = userParts[0];
                    String uid = userParts[1];
                    String schoolNo = userParts[2];
                    String storedGender = MainActivity.databaseHelper.getGender();
                    // The fallback differs from the female literal, so an empty stored gender gets
                    // the male limits.
                    String gender = TextUtils.isEmpty(storedGender) ? "\u7537" : storedGender;
                    // Locale.US keeps a dot as the decimal separator in the sent numbers; this one
                    // instance is reused for every record.
                    NumberFormat format = NumberFormat.getInstance(Locale.US);
                    format.setMaximumFractionDigits(6);
                    StringBuilder builder = new StringBuilder();
                    // Each record is tried on its own; non-empty results are joined with newlines
                    // into one message.
                    for (String record : records) {
                        try {
                            String result = uploadOneRecord(record, userStudentNo, uid, schoolNo, gender, format);
                            if (!result.isEmpty()) {
                                if (builder.length() > 0) {
                                    builder.append("\n");
                                }
                                builder.append(result);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            builder.append("\u8bb0\u5f55\u4e0a\u4f20\u5931\u8d25: ");
                            builder.append(e.getMessage());
                            builder.append("\n");
                        }
                    }
                    // The builder stays empty only when every record returned an empty string,
                    // that is, had fewer than nine fields.
                    message = builder.length() > 0 ? builder.toString() : "\u6240\u6709\u8bb0\u5f55\u4e0a\u4f20\u6210\u529f";
                }
            }
        }
        return message;
    }

    @Override
    public final void onCancelled() {
        // Only the spinner is closed; no result dialog appears after cancellation.
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public final void onPostExecute(Object obj) {
        String result = (String) obj;
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        Context context = this.contextRef.get();
        // The dialog is skipped once the activity is gone or finishing; its OK button uses
        // GenericDialogClickListener with mode 1 and the host.
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        ActivityHolder host = this.host;
        if (host == null) {
            return;
        }
        new AlertDialog.Builder(host.activity).setTitle("\u4e0a\u4f20\u7ed3\u679c").setMessage(result).setPositiveButton("\u786e\u5b9a", new GenericDialogClickListener(1, host)).show();
    }

    @Override
    public final void onPreExecute() {
        Context ctx = this.contextRef.get();
        // Without a live, unfinished activity no spinner is created, so the upload runs with no
        // progress shown.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ProgressDialog progressDialog = new ProgressDialog(ctx);
        this.progressDialog = progressDialog;
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage("\u6b63\u5728\u4e0a\u4f20\u8dd1\u6b65\u6570\u636e...");
        // Not cancellable, so the spinner stays until onPostExecute or onCancelled closes it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}
