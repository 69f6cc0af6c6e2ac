/*
 * Runs background location tracking for a run and feeds each position fix back into the app.
 * onCreate schedules a persisted periodic job with id 1001 unless one is already pending, and
 * onStartCommand dispatches on four action strings. Starting tracking registers a PendingIntent
 * that delivers each fix back to this service as LOCATION_UPDATE, which rebroadcasts it inside the
 * app. It also posts a foreground notification when allowed and sets a repeating alarm that
 * re-enters the service as ALARM_TRIGGER to renew the registration. The shared
 * pendingLocationIntent field links requestLocation and stopLocationUpdates, and both
 * STOP_LOCATION and onDestroy remove updates and cancel the alarm.
 */
package com.example.hongqingting;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;
import java.util.Objects;

import androidx.core.app.NotificationCompat;

import permission.PermissionChecker;

public class OptimizedLocationService extends Service {

    /**
     * Set in onCreate and set again lazily in startTracking; stopLocationUpdates checks it for
     * null before use.
     */
    public LocationManager locationManager;

    @Override
    public final IBinder onBind(Intent intent) {
        return new app.run.LocationServiceBinder(this);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Fetched before the job check so that the early return below still leaves locationManager
        // set.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // 注册JobScheduler任务
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // 先检查任务是否已被调度
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            // Id 1001 is the deduplication key: if any pending job has it, onCreate returns
            // without scheduling, so recreating the service never adds a second periodic job.
            if (jobInfo.getId() == 1001) {
                return; // 返回避免重复调度
            }
        }
        ComponentName serviceComponent = new ComponentName(this, LocationJobService.class);
        // The 10000 ms period is a request; the platform raises periods below its own minimum
        // interval, so the job can run much less often.
        JobInfo.Builder builder = new JobInfo.Builder(1001, serviceComponent)
                .setPeriodic(10000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // 任何网络类型
                .setPersisted(true) // 设备重启后重新调度
                .setRequiresCharging(false) // 不要求设备充电时进行
                .setRequiresDeviceIdle(false); // 不要求设备空闲时进行
        jobScheduler.schedule(builder.build());
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            intent.getAction();
        }
        // The system passes a null intent when it restarts a service that returned START_STICKY;
        // here that restart stops the service and asks not to be restarted again.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();

        // Fixes from pendingLocationIntent arrive here; the platform stores the fix under the
        // "location" key (LocationManager.KEY_LOCATION_CHANGED).
        if (ACTION_LOCATION_UPDATE.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object locationObject = extras.get("location");
                // Other deliveries for this action, such as provider enable or disable notices,
                // carry no Location under that key and are not rebroadcast.
                if (locationObject instanceof Location) {
                    Location location = (Location) locationObject;

                    // 在这里处理位置更新，例如发送广播
                    Intent locationIntent = new Intent("location_in_background");
                    locationIntent.putExtra("location", location);
                    // Only this app receives it: receivers must listen for "location_in_background"
                    // and read the same "location" extra.
                    locationIntent.setPackage(getPackageName());
                    sendBroadcast(locationIntent);

                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    float accuracy = location.getAccuracy();
                } else {
                    Objects.toString(locationObject);
                }
            }
            // Returning START_STICKY lets the system restart the service, which then arrives at
            // the null-intent branch above.
            return START_STICKY;
        }

        else if (ACTION_ALARM_TRIGGER.equals(action)) {
            // 检查位置权限
            boolean hasFineLocation = (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean hasCoarseLocation = (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            // The lookup needs both fine and coarse permission and a manager; without them it is
            // skipped, but tracking is still renewed below.
            if (hasFineLocation && hasCoarseLocation && locationManager != null) {

                Location lastKnownLocation = null;
                try {
                    // Fallback order is GPS, then network, then the freshest fix from any enabled
                    // provider; each exception (for example a missing provider or a revoked
                    // permission) is swallowed so the next fallback still runs.
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastKnownLocation != null) {
                        lastKnownLocation.toString();
                    }
                } catch (Exception e) {
                }

                if (lastKnownLocation == null) {
                    try {
                        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastKnownLocation != null) {
                            lastKnownLocation.toString();
                        }
                    } catch (Exception e) {
                    }
                }

                if (lastKnownLocation == null) {
                    // 尝试从所有可用的定位提供者获取位置
                    try {
                        // Keeps the fix with the largest getTime(); latestTime starts at 0, so
                        // with fixes timed 1000 and 5000 the 5000 one wins, and a fix with time 0
                        // is never picked.
                        List<String> allProviders = locationManager.getProviders(true);
                        long latestTime = 0;
                        for (String provider : allProviders) {
                            Location location = locationManager.getLastKnownLocation(provider);
                            if (location != null) {
                                location.toString();
                            }
                            if (location != null && location.getTime() > latestTime) {
                                lastKnownLocation = location;
                                latestTime = location.getTime();
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                if (lastKnownLocation != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long locationAge = currentTimeMillis - lastKnownLocation.getTime(); // 计算位置信息的年龄
                    double latitude = lastKnownLocation.getLatitude();
                    double longitude = lastKnownLocation.getLongitude();
                    float accuracy = lastKnownLocation.getAccuracy();
                    String provider = lastKnownLocation.getProvider();
                }
            }
            // 停止当前的位置更新请求，以清理资源
            stopLocationUpdates();
            // stopLocationUpdates has just nulled pendingLocationIntent, so requestLocation builds
            // a fresh one; each alarm tick therefore re-registers updates and re-runs the
            // notification and alarm setup.
            startTracking();
            return START_STICKY;
        }
        else if (ACTION_START_LOCATION_UPDATES.equals(action)) {
            // Sent to begin tracking; unlike the alarm path it does not remove existing updates
            // first.
            startTracking();
            return START_STICKY;
        } else if (ACTION_STOP_LOCATION.equals(action)) {
            // Order matters: the alarm is cancelled so it cannot restart tracking after updates
            // are removed, then the notification is dropped and the service stops.
            stopLocationUpdates();
            cancelAlarmTrigger();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any other action, or a null action, is ignored and the service is not restarted.
        return START_NOT_STICKY;
    }



    /**
     * Rebuilds a PendingIntent that matches the one startTracking gave the alarm (same component,
     * action and request code 0), since AlarmManager.cancel finds alarms by that match, not by
     * object identity.
     */
    public final void cancelAlarmTrigger() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, OptimizedLocationService.class);
        intent.setAction(ACTION_ALARM_TRIGGER);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Shared between requestLocation, which creates it when null, and stopLocationUpdates, which
     * removes it and nulls it; one PendingIntent serves every provider, so one removeUpdates call
     * clears them all.
     */
    public PendingIntent pendingLocationIntent;
    /**
     * Asks for fixes at least 3000 ms apart with no minimum distance; without fine location
     * permission the call silently does nothing.
     */
    public final void requestLocation(LocationManager locationManager, String provider) {
        if (pendingLocationIntent == null) {
            Intent intent = new Intent(this, OptimizedLocationService.class);
            intent.setAction(ACTION_LOCATION_UPDATE);
            // Uses request code 0 like the alarm intent, but the different action keeps the two
            // PendingIntents distinct.
            pendingLocationIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        }
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(provider, 3000, 0, pendingLocationIntent);
        }
    }

    public final void startTracking() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);

        // With enabledOnly true, getBestProvider returns null when no provider is enabled; the
        // best one may also be GPS or network, which are then requested a second time below.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            requestLocation(locationManager, provider);
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestLocation(locationManager, LocationManager.GPS_PROVIDER);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            requestLocation(locationManager, LocationManager.NETWORK_PROVIDER);
        }

        // The channel must exist before the notification is posted on API 26+; creating it again
        // with the same id does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "location_channel";
            String channelName = "跑步服务";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        boolean isAppInForegroundOnAndroid12 = false;
        // From API 31 on, the app counts as in the foreground only when the top activity of the
        // first running task belongs to this package; a SecurityException leaves the flag false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                String packageName = getPackageName();
                try {
                    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
                    if (!tasks.isEmpty() && tasks.get(0).topActivity != null) {
                        isAppInForegroundOnAndroid12 = packageName.equals(tasks.get(0).topActivity.getPackageName());
                    }
                } catch (SecurityException e) {
                }
            }
        }

        // Background location is checked on both this service and the application context; either
        // grant is enough.
        boolean isBackgroundPermissionGranted = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Android 12 以下直接启动前台服务，以上需应用在前台或已获后台定位权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isAppInForegroundOnAndroid12 || isBackgroundPermissionGranted) {
            // On API 31+ a foreground start that is not allowed throws
            // ForegroundServiceStartNotAllowedException; catching it lets the alarm below still be
            // set while the service runs without a notification.
            try {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "location_channel");
                builder.setContentTitle("正在记录跑步轨迹");
                builder.setContentText("点击返回跑步界面");
                builder.setSmallIcon(R.drawable.no1);
                builder.setOngoing(true);
                // The fixed id 1 means each startTracking call replaces the same notification
                // rather than adding one.
                startForeground(1, builder.build());
            } catch (ForegroundServiceStartNotAllowedException e) {
                // 不允许启动前台服务时忽略
            }
        }

        // The first alarm is 6000 ms from now and repeats every 6000 ms; because the PendingIntent
        // matches the earlier one, AlarmManager replaces any existing alarm instead of adding
        // another. Inexact repeating lets the system batch or delay these wakeups.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, OptimizedLocationService.class);
        intent.setAction(ACTION_ALARM_TRIGGER); // 设置闹钟触发的action
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent alarmPendingIntent = PendingIntent.getService(this, 0, intent, flags);
        if (alarmManager != null) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 6000, 6000, alarmPendingIntent); // 每6秒触发一次
        }
    }

    /**
     * Action strings for explicit intents to this class; onStartCommand compares them with equals.
     */
    private static final String ACTION_START_LOCATION_UPDATES = "com.example.hongqingting.START_LOCATION_UPDATES";
    private static final String ACTION_STOP_LOCATION = "com.example.hongqingting.STOP_LOCATION";
    private static final String ACTION_LOCATION_UPDATE = "com.example.hongqingting.LOCATION_UPDATE";
    private static final String ACTION_ALARM_TRIGGER = "com.example.hongqingting.ALARM_TRIGGER";



    /**
     * Does nothing when no PendingIntent is registered; otherwise the finally block clears the
     * field even if removeUpdates throws, so the next requestLocation always builds a new one.
     */
    public final void stopLocationUpdates() {
        getApplicationContext();
        if (locationManager != null && pendingLocationIntent != null) {
            try {
                locationManager.removeUpdates(pendingLocationIntent);
            } catch (Exception e) {
                // 异常处理，但不做任何事
            } finally {
                pendingLocationIntent = null; // 不论是否成功，都置空
            }
        }
    }

    /**
     * Removes location updates and cancels the alarm; the periodic job with id 1001 stays
     * scheduled.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
        cancelAlarmTrigger();
    }
}
