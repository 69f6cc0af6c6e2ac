/*
 * Runs one of two jobs for a Pedometer screen, chosen by the mode given at construction. Mode 0
 * downloads the run plan into the local plan table; any other mode fetches the term's run summary.
 * Both jobs read the student number, uid and school number from the comma-separated active school
 * info and post them through HttpHelper.post to the stored school address plus an API path,
 * returning a String. onPreExecute shows a non-cancelable spinner, and onPostExecute dismisses it
 * and reports the result in a dialog or toast; a successful download also starts SyncTask(0).
 */
package app.data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import app.net.HttpHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

//查询跑步数据或者下载跑步计划,线程
public final class RunTask extends AsyncTask {

    /**
     * The context for the spinner, dialogs and toasts.
     */
    public final Pedometer activity;//宿主Activity

    public ProgressDialog progressDialog;//进度条


    /**
     * 0 selects the plan download; every other value selects the summary query.
     */
    public final int mode;


    public RunTask(Pedometer activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        switch (mode) {
            case 0:
                // The String[] casts throw ClassCastException unless execute() is given a String[],
                // including an empty one.
                return downloadRunParam((String[]) objects);
            default:
                return queryRunData((String[]) objects);
        }
    }

    @Override
    public final void onProgressUpdate(Object[] objects) {
        switch (mode) {
            case 0:
                Integer[] values = (Integer[]) objects;
                progressDialog.setProgress(values[0]);
                break;
            default:
                Integer[] values2 = (Integer[]) objects;
                progressDialog.setProgress(values2[0]);
                break;
        }
    }

    @Override
    public final void onPostExecute(Object o) {
        switch (mode) {
            case 0:
                String result = (String) o;
                progressDialog.dismiss();
                // downloadRunParam returns "1" on success and "error" when the server says so. It
                // returns a save-failure message if storing fails, "2" for another result code,
                // "3" for a blank reply and "4" for any exception.
                if (result != null && "1".equals(result)) {
                    new SyncTask(0).execute(new String[0]);
                    new AlertDialog.Builder(activity).setTitle("提示")
                            .setMessage("跑步计划已下载,您现在可以开始跑步啦")
                            .setPositiveButton("确定", new DismissClickListener(0)).show();
                } else {
                    // The failure toast appears only when the stored info splits into more than
                    // two fields. It joins the message, the result, the identity fields and the
                    // school address with "@"; for example, result "3" gives
                    // "…@3@{'studentno':…}@address". With fewer fields the spinner just closes.
                    String[] activeSchoolInfo = MainActivity.databaseHelper.getActiveSchoolInfo().split(",");
                    if (activeSchoolInfo.length > 2) {
                        String toast = "下载失败，请确认连接到校园网内";
                        toast += "@" + result;
                        if (activeSchoolInfo.length > 2) {// uid,schoolinfo
                            toast += "@" + ("{" + "'studentno':'" + activeSchoolInfo[0]
                                    + "','uid':'" + activeSchoolInfo[1] + "','schoolno':'"
                                    + activeSchoolInfo[2] + "'}");
                        }
                        String schoolAddress = MainActivity.databaseHelper.getSchoolAddress();
                        toast += "@" + schoolAddress;
                        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            default:
                String result2 = (String) o;
                System.out.println("result: " + result2);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // queryRunData returns "" on a failure path and "error" when no reply came.
                if (StringUtils.isBlank(result2) || "error".equals(result2)) { // 查询出异常
                    Toast.makeText(activity, "查询失败，请确认连接到校园网内", Toast.LENGTH_SHORT).show();
                } else {
                    // The server's "m" text is appended, unchanged, after the fixed prefix.
                    new AlertDialog.Builder(activity).setTitle("跑步成绩").setMessage("本学期已锻炼" + result2).
                            setPositiveButton("确定", new DismissClickListener(1)).show();
                }

                break;
        }
    }

    @Override
    public final void onPreExecute() {
        switch (mode) {
            case 0:
                // AsyncTask calls this on the UI thread before doInBackground, so the dialog
                // exists when onPostExecute dismisses it.
                this.progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置进度条风格，风格为圆形，旋转的
                progressDialog.setMessage("下载计划中...");
                progressDialog.setCancelable(false);// 设置ProgressDialog 是否可以按退回键取消
                progressDialog.show();
                break;
            default:
                this.progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置进度条风格，风格为圆形，旋转的
                progressDialog.setMessage("数据查询中...");
                progressDialog.setCancelable(false);// 设置ProgressDialog 是否可以按退回键取消
                progressDialog.show();
                break;
        }
    }

    @Override
    public final void onCancelled() {
        switch (mode) {
            case 0:
                // Both modes only log on cancellation.
                System.out.println("cancle");
                break;
            default:
                System.out.println("cancle");
                break;
        }
    }

    private String queryRunData(String params[]) {
        try {
            // The info must split into at least three fields: student number, uid and school
            // number, in that order. Fewer fields throw ArrayIndexOutOfBoundsException, which the
            // catch turns into "".
            String activeSchoolInfo = MainActivity.databaseHelper.getActiveSchoolInfo();/*user info */
            String params2 = "{'studentno':'" + activeSchoolInfo.split(",")[0] + "','uid':'"
                    + activeSchoolInfo.split(",")[1] + "','schoolno':'"
                    + activeSchoolInfo.split(",")[2] + "'"
                    + "}";
            String schoolAddress = MainActivity.databaseHelper.getSchoolAddress();
            String httpUrl = schoolAddress + "Api/webserver/getRunDataSummary";
            // Only a non-blank reply is parsed; a blank one falls through to "".
            String responseString = HttpHelper.post(httpUrl, params2);
            if (!StringUtils.isBlank(responseString)) { // 有返回时
                if (responseString.equals("error")) {
                    return responseString;
                }
                Map<String, Object> resMap = (Map<String, Object>) JSON
                        .parse(responseString);
                // A missing "r", a code other than "1", or an "m" that is not a String all end in
                // "". The first and last of these reach it through the catch.
                String ret = (String) resMap.get("r");// 读取返回值
                if (ret.equals("1")) {
                    ret = (String) resMap.get("m");// 读取跑步成绩

                    return ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    private String downloadRunParam(String params[]) {
        JSONArray queryRunPlanList = null;
        // ret starts as success and is replaced only on a failure path.
        String ret = "1";
        try {
            String activeSchoolInfo = MainActivity.databaseHelper.getActiveSchoolInfo();/*user info */
            String params2 = "{'studentno':'" + activeSchoolInfo.split(",")[0] + "','uid':'"
                    + activeSchoolInfo.split(",")[1] + "','schoolno':'"
                    + activeSchoolInfo.split(",")[2] + "'"
                    + "}";
            String schoolAddress = MainActivity.databaseHelper.getSchoolAddress();
            String httpUrl = schoolAddress + "Api/webserver/downloadRunParam";
            String responseString = HttpHelper.post(httpUrl, params2);
            if (!StringUtils.isBlank(responseString)) { // 有返回时
                if (responseString.equals("error")) {
                    return responseString;
                }
                Map<String, Object> resMap = (Map<String, Object>) JSON
                        .parse(responseString);
                String ret2 = (String) resMap.get("r");// 读取返回值
                if (ret2.equals("1")) {
                    queryRunPlanList = (JSONArray) resMap.get("m");// 返回跑步计划信息数组

                    // This runs before any insert, so it happens even when the array is empty or
                    // every insert fails.
                    MainActivity.databaseHelper.recreatePlanTable();// 本地创建跑步计划表
                    boolean saved = false;// 初始化保存信息
                    // saved holds only if every insert succeeded, and an empty array leaves it
                    // false, so the result reports a save failure.
                    for (int i = 0; i < queryRunPlanList.size(); i++) {
                        JSONObject json = queryRunPlanList.getJSONObject(i);/*计划信息*/
                        // insertPlan runs before the && test, so every item is still inserted
                        // after a failure. saved is true only while every insert so far has
                        // succeeded: insert results true, false, true give saved true, false,
                        // false. Each field must be a String or null; any other type throws, and
                        // the result is "4".
                        saved = MainActivity.databaseHelper.insertPlan(
                                (String) json.get("malespeed"),
                                (String) json.get("maxtimesperday"),
                                (String) json.get("femalespeed"),
                                (String) json.get("malemiles"),
                                (String) json.get("femalemiles"),
                                (String) json.get("eventno"),
                                (String) json.get("atttype"),
                                (String) json.get("eventname"),
                                (String) json.get("rulestartdt"),
                                (String) json.get("ruleenddt"),
                                (String) json.get("starttms"),
                                (String) json.get("endtms"),
                                (String) json.get("weekrg"),
                                (String) json.get("areaid"),
                                (String) json.get("ruleid")
                        ) && (i == 0 || saved);
                    }

                    if (!saved) { // 保存失败
                        ret = "plan 保存异常@";
                    } else if (!saved) {
                        ret = ret2;
                    }

                } else { // 出现异常
                    // "2" means a result code other than "1"; a missing code throws instead and
                    // gives "4".
                    ret = "2";
                }
            } else {
                // A blank reply gives "3".
                ret = "3";
            }
        } catch (Exception e) {
            // Any exception gives "4", including a missing "m" array or info with fewer than three
            // fields.
            ret = "4";
        }
        return ret;
    }

}
