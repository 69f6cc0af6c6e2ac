/*
 * Handles touches on three kinds of view, chosen by mode. Mode 0 recentres the run map on the
 * current position when pressed. Mode 1 is a press-and-hold stop button: pressing shrinks it and
 * starts a three-second animator that drives RunTrackFragment progress through
 * ValueUpdateListener, and releasing early restores the button, cancels the animator and shows a
 * hint. Other modes belong to a ListPopupWindow and leave every event unconsumed.
 */
package app.run;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.ListPopupWindow;

import app.anim.ValueUpdateListener;
import app.data.ToastUtil;

import com.amap.api.maps.CameraUpdateFactory;
import com.example.hongqingting.MainActivity;

public final class TouchListener implements View.OnTouchListener {
    public final int mode;
    public final Object owner;

    public TouchListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (mode) {
            case 0: {
                RunTrackFragment runTrackFragment = (RunTrackFragment)owner;
                RelativeLayout.LayoutParams botParams = (RelativeLayout.LayoutParams)
                        runTrackFragment.lockButtonLayout.getLayoutParams();
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only the press moves the camera, always to zoom 17, and returning true
                    // consumes the rest of the gesture.
                    runTrackFragment.aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(runTrackFragment.currentLatLng, 17.0f));
                }
                return true;
            }
            case 1: {
                RunTrackFragment runTrackFragment = (RunTrackFragment)owner;
                RelativeLayout.LayoutParams botButParams = (RelativeLayout.LayoutParams)
                        runTrackFragment.stopButtonLayout.getLayoutParams();
                int width = runTrackFragment.stopButtonLayout.getWidth();
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // The button shrinks to 80 percent of its current width and moves up by 10
                    // percent, so a 200-pixel button becomes 160 by 160 and shifts up 20 pixels.
                    botButParams.width = (int) (width * 0.8);
                    botButParams.height = (int) (width * 0.8);
                    runTrackFragment.stopButtonLayout.setTranslationY(-((float) (width * 0.1)));
                    runTrackFragment.stopButtonLayout.setLayoutParams(botButParams);
                    // The animator runs from 0 to timeoutSeconds, and OvershootInterpolator
                    // briefly passes that end value before settling on it.
                    int prog = 0 + runTrackFragment.timeoutSeconds;
                    int[] vals = {0, prog};
                    // stopped and unusedCounter are reset on every press so each hold starts
                    // fresh.
                    runTrackFragment.stopped = false;
                    runTrackFragment.unusedCounter = 0;
                    runTrackFragment.pauseAnimator = ValueAnimator.ofInt(vals);
                    runTrackFragment.pauseAnimator.addUpdateListener(new ValueUpdateListener(2, runTrackFragment));
                    runTrackFragment.pauseAnimator.setInterpolator(new OvershootInterpolator());
                    runTrackFragment.pauseAnimator.setDuration(3000L);
                    runTrackFragment.pauseAnimator.start();
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    botButParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    botButParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    runTrackFragment.stopButtonLayout.setTranslationY(0.0f);
                    runTrackFragment.stopButtonLayout.setLayoutParams(botButParams);
                    ValueAnimator animator = runTrackFragment.pauseAnimator;
                    // If the animator has already finished, the hold lasted the full 3 seconds and
                    // nothing is cancelled; only an early release shows the hint.
                    if (animator != null && animator.isRunning()) {
                        runTrackFragment.pauseAnimator.cancel();
                        runTrackFragment.stopped = false;
                        runTrackFragment.unusedCounter = 0;
                        // The toast asks the user to hold for 3 seconds to end.
                        ToastUtil.show(MainActivity.instance, "长按3秒结束...");
                        return true;
                    }
                    return true;
                } else {
                    return true;
                }
            }
            default: {
                boolean ret = false;
                int action = motionEvent.getAction();
                int touchX = (int)motionEvent.getX();
                int touchY = (int)motionEvent.getY();
                ListPopupWindow holder = (ListPopupWindow)owner;
                // ret is false whether or not the press lands inside the popup, so this listener
                // never consumes a touch and the view handles it itself.
                if (action == MotionEvent.ACTION_DOWN && holder.isShowing() && touchX >= 0 && touchX < holder.getWidth() && touchY >= 0 && touchY < holder.getHeight()) {
                    ret = false;
                }
                return ret;
            }
        }
    }
}
