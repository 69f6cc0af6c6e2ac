// Host-only stand-in for the updater library's UpdateService (com.jebysun.updater, not served by any
// registry here). Started with the "host_url" extra, it fetches that URL, a JSON object such as
// {"versionCode":2,"downloadUrl":"app.apk"} (downloadUrl may be relative to host_url), and when
// versionCode is above the app's own it downloads the package with the app's DownloadTask. The task
// reports progress to a(total, done) (-1 failed, -2 cancelled, -100 finished) and finishes through
// b, which holds the notification manager and the controller the app left in HttpHelper.updateConfig.
package com.jebysun.updater.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jebysun.updater.widget.DownloadProgressDialogActivity;

import org.json.JSONObject;

import java.io.File;
import java.net.URL;

import app.net.HttpHelper;
import app.res.UpdateConfig;
import app.update.download.DownloadTask;

public class UpdateService extends Service {
    public UpdateListener b;

    public static final class UpdateListener {
        public final NotificationManager b;
        public final UpdateConfig c;

        UpdateListener(NotificationManager b, UpdateConfig c) {
            this.b = b;
            this.c = c;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String hostUrl = intent == null ? null : intent.getStringExtra("host_url");
        if (hostUrl == null) {
            return START_NOT_STICKY;
        }
        new Thread(() -> check(hostUrl)).start();
        return START_NOT_STICKY;
    }

    private void check(String hostUrl) {
        try {
            JSONObject info = new JSONObject(HttpHelper.get(hostUrl));
            int local = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (info.getInt("versionCode") > local) {
                String apkUrl = new URL(new URL(hostUrl), info.getString("downloadUrl")).toString();
                new Handler(Looper.getMainLooper()).post(() -> download(apkUrl));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
    }

    private void download(String apkUrl) {
        UpdateConfig controller = HttpHelper.updateConfig != null ? HttpHelper.updateConfig : UpdateConfig.create(this);
        b = new UpdateListener((NotificationManager) getSystemService(NOTIFICATION_SERVICE), controller);
        if (Build.VERSION.SDK_INT >= 26) {
            b.b.createNotificationChannel(new NotificationChannel("update", "更新", NotificationManager.IMPORTANCE_LOW));
        }
        if (!controller.silent) {
            startActivity(new Intent(this, DownloadProgressDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        DownloadTask task = new DownloadTask();
        task.service = this;
        task.execute(apkUrl, (dir != null ? dir : getFilesDir()).getPath(), Uri.parse(apkUrl).getLastPathSegment());
    }

    public void a(int total, int done) {
        if (total == -1 || total == -2) {
            DownloadProgressDialogActivity.n();
            b.b.cancel(1);
            if (total == -1) {
                Toast.makeText(this, "更新下载失败", Toast.LENGTH_SHORT).show();
            }
            stopSelf();
        } else if (total >= 0) {
            DownloadProgressDialogActivity.progress(total, done);
            b.b.notify(1, new NotificationCompat.Builder(this, "update")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("正在下载更新")
                    .setProgress(total, done, false)
                    .build());
        }
    }
}
