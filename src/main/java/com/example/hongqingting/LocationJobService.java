/*
 * Runs as a scheduled job that starts OptimizedLocationService with the START_LOCATION_UPDATES
 * action and then reports itself finished without asking for a retry.
 */
package com.example.hongqingting;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public class LocationJobService extends JobService {
    @Override
    public final boolean onStartJob(JobParameters params) {
        // 启动定位服务
        Intent locationServiceIntent = new Intent(this, OptimizedLocationService.class);
        locationServiceIntent.setAction("com.example.hongqingting.START_LOCATION_UPDATES");
        startService(locationServiceIntent);
        jobFinished(params, false);
        // Returning false means no work continues after this method, so the system treats the job
        // as done.
        return false;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        return false;
    }
}
