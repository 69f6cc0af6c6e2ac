/*
 * Checks the update server for a newer version on a worker thread and asks the user whether to
 * update. run fetches a JSON array with fetchUpdateInfo, stores the first entry's version fields,
 * and compares verCode with the installed version code. If the server's code is higher, it builds
 * a message and shows a non-cancelable dialog whose buttons go to MultiActionClickListener, with
 * this checker, and to DismissClickListener.
 */
package app.data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import app.net.HttpPoster;
import app.run.MultiActionClickListener;
import app.net.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateChecker extends Thread {
    public static ProgressDialog progressDialog;
    /**
     * Filled by run from the first server entry; verCode is 0 until then and -1 if the entry is
     * incomplete.
     */
    public String updateExplain;
    public String verIntroduction;
    public int verCode;
    public String verName;

    public static String fetchUpdateInfo() {
        try {
            // The body is a list text holding an action, the school number and the package file
            // name, URL-encoded as the form field name. Any exception makes this return null.
            String params = "['getjson','" + MainActivity.databaseHelper.getSchoolNo() + "','HongQingTing.apk']";
            String body = "name=" + URLEncoder.encode(params, "UTF-8");
            String url = "http://update.example:8012/cloud/DflyServer";
            return HttpHelper.post(url, body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final void run() {
        try {
            JSONArray jsonArray = new JSONArray(fetchUpdateInfo());
            // An empty array leaves verCode at 0, and the comparison still runs.
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                try {
                    this.verCode = Integer.parseInt(jsonObject.getString("verCode"));
                    this.verName = jsonObject.getString("verName");
                    this.verIntroduction = jsonObject.getString("verIntroduction");
                    this.updateExplain = jsonObject.getString("updateexplain");
                } catch (Exception ignored) {
                    // A missing field or a non-numeric verCode resets the fields and ends run
                    // without a dialog.
                    this.verCode = -1;
                    this.verName = "";
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Context context = MainActivity.instance;
        int localVersionCode = -1;
        try {
            // If the package lookup fails, the local code stays -1, so a verCode of 0 or more
            // counts as newer.
            localVersionCode = context.getPackageManager().getPackageInfo("com.example.hongqingting", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
        }
        if (this.verCode > localVersionCode) {
            Context updateContext = MainActivity.instance;
            int currentVersionCode = -1;
            try {
                // The version code is read again for the message, with the same -1 fallback.
                currentVersionCode = updateContext.getPackageManager().getPackageInfo("com.example.hongqingting", 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.getMessage();
            }
            String versionName = HttpPoster.getVersionName(MainActivity.instance);
            StringBuffer message = new StringBuffer("当前版本:");
            message.append(versionName);
            message.append(" Code:");
            message.append(currentVersionCode);
            message.append(", \n发现新版本:");
            message.append(this.verName);
            message.append(" Code:");
            message.append(this.verCode);
            message.append(", \n版本说明:");
            message.append(this.verIntroduction);
            message.append(", \n安装问题:");
            message.append(this.updateExplain);
            message.append(", \n是否更新?");
            // Gives this worker thread the looper the dialog needs. prepare throws if the thread
            // already has one, so each checker shows the dialog at most once.
            Looper.prepare();
            // Uses Pedometer.instance as the context. Because the dialog cannot be cancelled, the
            // user has to pick one of the two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(Pedometer.instance);
            builder.setTitle("软件更新").setCancelable(false).setMessage(message.toString())
                    .setPositiveButton("更新", new MultiActionClickListener(3, this)).setNegativeButton("退出", new DismissClickListener(2)).create().show();
            // Blocks run until the looper quits, which keeps the thread alive while the dialog is
            // up.
            Looper.loop();
        }
    }
}
