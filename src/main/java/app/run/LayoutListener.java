/*
 * Runs a one-shot layout step after the watched view tree has been laid out, and removes itself
 * first so later layout passes don't repeat the step. Modes 0 and 1 size and centre a
 * RunTrackFragment's MyProgressView over its stop button and then raise both views. Any other mode
 * asks WebChromeHandler's host custom view to lay out and redraw once the decor view has been
 * measured.
 */
package app.run;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.example.hongqingting.view.MyProgressView;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int mode;
    public final Object target;
    public final ViewGroup root;

    public LayoutListener(Object list, ViewGroup view, int index) {
        this.mode = index;
        this.target = list;
        this.root = view;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        final int state = this.mode;
        final View view = this.root;

        switch (state) {
            case 0: {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RunTrackFragment fragment = (RunTrackFragment)this.target;
                fragment.countdownTextView.getHeight();
                fragment.hintTextView.getHeight();
                // getWidth()/2 is integer division done before widening to float, so a 161-pixel
                // button gives a radius of 80.
                float width = fragment.stopButtonLayout.getWidth() / 2;
                int left = fragment.stopButtonLayout.getLeft();
                int top = fragment.stopButtonLayout.getTop();
                MyProgressView progressView = fragment.progressView;
                progressView.radius = width;
                // Mode 0 places the centre 200 pixels right of the button's own centre. With left
                // 100 and width 160, the radius is 80 and centerX is 100+200+80 = 380; with top
                // 50, centerY is 130.
                progressView.centerX = left + 200 + ((int)width);
                progressView.centerY = top + ((int)width);
                progressView.setVisibility(View.VISIBLE);
                // The progress view is brought forward last, so it ends up drawn above the stop
                // button.
                fragment.stopButtonLayout.bringToFront();
                fragment.progressView.bringToFront();
                return;
            }
            case 1: {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RunTrackFragment fragment = (RunTrackFragment)this.target;
                fragment.countdownTextView.getHeight();
                fragment.hintTextView.getHeight();
                float width = fragment.stopButtonLayout.getWidth() / 2;
                int left = fragment.stopButtonLayout.getLeft();
                int top = fragment.stopButtonLayout.getTop();
                MyProgressView progressView = fragment.progressView;
                progressView.radius = width;
                // This matches mode 0 without the 200-pixel shift, so the same numbers give
                // centerX 180.
                progressView.centerX = left + ((int)width);
                progressView.centerY = top + ((int)width);
                progressView.setVisibility(View.VISIBLE);
                fragment.stopButtonLayout.bringToFront();
                fragment.progressView.bringToFront();
                return;
            }
            default: {
                FrameLayout frameLayout = (FrameLayout)view;
                // The listener is removed before the custom view is touched, because requestLayout
                // below starts another layout pass that would otherwise call this listener again.
                frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                frameLayout.getWidth();
                frameLayout.getHeight();
                WebChromeHandler chromeHandler = (WebChromeHandler)this.target;
                chromeHandler.host.customView.requestLayout();
                chromeHandler.host.customView.invalidate();
                return;
            }
        }
    }
}
