/*
 * Base activity whose two helpers post toast tasks to the UI thread, so they can be called from
 * any thread; showToast skips null or empty text.
 */
package com.example.hongqingting.util;

import task.LocationSaveTask;
import task.ToastResourceTask;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
    public Toast toast;

    public final void showToastResource(int message) {
        runOnUiThread(new ToastResourceTask(message, this));
    }

    public final void showToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            runOnUiThread(new LocationSaveTask(14, this, message));
        }
    }
}
