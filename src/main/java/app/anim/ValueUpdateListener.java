package app.anim;

import android.animation.ValueAnimator;

import app.run.RunTrackFragment;

/**
 * Mode 2: the long-press stop animator of RunTrackFragment. Each value fills the progress ring; when
 * the 3-second press has lasted to the end, the run stops.
 */
public final class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    /**
     * The animated value must be an Integer, so the animator has to be built with int values or
     * the cast on the update throws.
     */
    public final int mode;
    public final RunTrackFragment fragment;

    public ValueUpdateListener(int mode, RunTrackFragment fragment) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator animation) {
        fragment.progressView.setProgress((Integer) animation.getAnimatedValue());
        // The overshoot passes the end value early, so the elapsed time decides the end.
        if (animation.getCurrentPlayTime() >= animation.getDuration()) {
            RunTrackFragment.stopRun(fragment);
            // The ring is cleared after stopping, so a later press starts filling from zero.
            fragment.progressView.setProgress(0);
        }
    }
}
