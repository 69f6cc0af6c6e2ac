/*
 * A TimerTask whose behaviour is chosen by mode. Modes 0 and 1 dismiss an AlertDialog and stop
 * their Timer. Any other mode counts down a RunTrackFragment's confirmSeconds on each tick and
 * posts the new value to its uiHandler, stopping the Timer once the count drops below 1.
 */
package app.run;

import android.app.AlertDialog;
import android.os.Message;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public final class CountdownTask extends TimerTask {
    public final int mode;
    /**
     * Typed as OnCreateContextMenuListener because Dialog and Fragment both implement it, and run
     * casts it according to mode.
     */
    public final View.OnCreateContextMenuListener dialog;
    public final Timer timer;

    public CountdownTask(View.OnCreateContextMenuListener dialog, Timer timer, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.timer = timer;
    }

    @Override // java.util.TimerTask
    public final void run() {
        switch (mode) {
            case 0:
                ((AlertDialog) this.dialog).dismiss();
                this.timer.cancel();
                return;
            case 1:
                ((AlertDialog) this.dialog).dismiss();
                this.timer.cancel();
                return;
            default:
                RunTrackFragment fragment = (RunTrackFragment)this.dialog;
                // This runs on the Timer's own thread, so the count goes to uiHandler as message
                // 5001 rather than updating views here. With confirmSeconds starting at 11 and a
                // one-second period, the ticks send 10 down to 0, and the timer is cancelled after
                // 0 is sent.
                fragment.confirmSeconds--;
                Message message = new Message();
                message.what = 5001;
                message.arg1 = fragment.confirmSeconds;
                fragment.uiHandler.sendMessage(message);
                if (fragment.confirmSeconds < 1) {
                    this.timer.cancel();
                    return;
                }
                return;
        }
    }
}
