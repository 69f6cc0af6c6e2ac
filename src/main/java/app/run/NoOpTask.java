/*
 * Runnable whose run only reads RunTrackFragment.sessionToken and otherwise does nothing.
 */
package app.run;

/**
 * 空白任务
 */
public final class NoOpTask implements Runnable {
    @Override
    public void run() {
        String TAG = RunTrackFragment.sessionToken;
    }
}
