// Host-only stand-in for the updater library's download progress dialog (com.jebysun.updater, not
// served by any registry here): a screen with one progress bar that UpdateService moves and that
// n() closes.
package com.jebysun.updater.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

public class DownloadProgressDialogActivity extends Activity {
    private static DownloadProgressDialogActivity current;
    private ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("正在下载更新");
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        setContentView(bar);
        setFinishOnTouchOutside(false);
        current = this;
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    public static void progress(int total, int done) {
        if (current != null) {
            current.bar.setMax(total);
            current.bar.setProgress(done);
        }
    }

    public static void n() {
        if (current != null) {
            current.finish();
        }
    }
}
