/*
 * Receives broadcasts for a RunTrackFragment in one of two modes fixed at construction. Mode 0
 * passes the location carried by a location_in_background broadcast to the fragment's
 * handleLocation. Any other mode only tells screen-off, screen-on and user-present actions apart
 * and does nothing for any of them.
 */
package app.run;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * 屏幕/位置广播接收器
 */
public final class LocationScreenReceiver extends BroadcastReceiver {
    public final RunTrackFragment host;
    public final int mode;

    public LocationScreenReceiver(RunTrackFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RunTrackFragment host = this.host;
        switch (mode) {
            case 0: {
                String action = intent.getAction();
                if (action.equals("location_in_background")) {
                    // The extra's key must be exactly "location"; if it is absent, handleLocation
                    // receives null.
                    Location location = intent.getParcelableExtra("location");
                    host.handleLocation(location);
                }
                break;
            }
            default: {
                String TAG = RunTrackFragment.sessionToken;
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // 屏幕关闭
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    //屏幕点亮
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // 开锁
                }
                break;
            }
        }
    }
}
