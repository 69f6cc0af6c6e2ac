/*
 * Click handler for the run list screen. Mode 0 closes the activity, and any other mode uploads
 * runs and then photos. uploadRuns is called on the held activity, while uploadPhotos is static on
 * RunListActivity.
 */
package app.run;

import android.view.View;

import com.example.hongqingting.RunListActivity;

public final class RunListClickListener implements View.OnClickListener {
    public final int mode;
    public final RunListActivity activity;

    public RunListClickListener(RunListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        RunListActivity runList = this.activity;
        switch (mode) {
            case 0:
                runList.finish();
                break;
            default:
                // If uploadRuns throws, uploadPhotos is skipped. Both failures are only
                // logged.
                try {
                    runList.uploadRuns();
                    RunListActivity.uploadPhotos();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
