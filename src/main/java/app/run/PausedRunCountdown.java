package app.run;

import android.view.ViewGroup;

import java.util.Locale;

/**
 * The 10-minute countdown of a paused run, shown in RunTrackFragment.countdownTextView. It ticks
 * once a second while the countdown views are attached and ends the run at zero.
 */
public final class PausedRunCountdown implements Runnable {
    public final RunTrackFragment fragment;
    /**
     * 600 s is 10 minutes. The first tick shows "10:00" and the next one "09:59".
     */
    public int remainingSeconds = 600;

    public PausedRunCountdown(RunTrackFragment fragment, ViewGroup parent) {
        this.fragment = fragment;
        // Set here so the first run() goes ahead. Clearing attached elsewhere ends the ticks at
        // the next one.
        fragment.attached = true;
    }

    @Override
    public final void run() {
        if (!fragment.attached) {
            return;
        }
        // "00:01" is the last text shown, and the tick after it ends the run, so "00:00" never
        // appears.
        if (remainingSeconds <= 0) {
            // stopRun only acts when stopped is clear, as the long-press stop does before it.
            fragment.stopped = false;
            RunTrackFragment.stopRun(fragment);
            return;
        }
        fragment.countdownTextView.setText(String.format(Locale.US, "%02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
        remainingSeconds--;
        // The constructor posts nothing, so the first run() has to come from the code that creates
        // this.
        fragment.countdownHandler.postDelayed(this, 1000L);
    }
}
