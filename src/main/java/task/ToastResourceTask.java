package task;

import com.example.hongqingting.util.BaseActivity;

/**
 * Shows a string resource through the activity's one toast; posted with runOnUiThread, so any
 * thread may ask for it.
 */
public final class ToastResourceTask implements Runnable {
    public final int resId;
    public final BaseActivity activity;

    public ToastResourceTask(int resId, BaseActivity activity) {
        this.resId = resId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Runs mode 14 directly on this thread, so this task itself must run on the UI thread.
        new LocationSaveTask(14, activity, activity.getString(resId)).run();
    }
}
