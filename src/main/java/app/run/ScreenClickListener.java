/*
 * Dispatches one click to a screen action chosen by mode, casting target to the screen that mode
 * serves. The tab branch finds the clicked button's index, hides every other added tab fragment,
 * adds the chosen one if needed, shows it and commits, then marks the selected button. The run
 * branches read the action button's current text as the run state and act on it.
 */
package app.run;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;
import com.example.hongqingting.RunNoteActivity;

import app.data.UpdateChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Click listener of several screens, picked by mode: 3 About's update check, 4 the main tab
 * buttons, 5 the run replay's back button, 6 the student start/pause/resume button, 8 the teacher
 * map's start/finish button.
 */
public final class ScreenClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; target must be the type that branch casts to (Pedometer for
     * 4, RunNoteActivity for 5, RunTrackFragment for 6, RunMapActivity for 8), and mode 3 ignores
     * it.
     */
    public final int mode;
    public final Object target;

    public ScreenClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (mode) {
            case 3:
                new UpdateChecker().start();
                return;
            case 4: {
                Pedometer pedometer = (Pedometer) target;
                int index = 0;
                // A view not found among tabButtons leaves index at 0, so tab 0 is shown; if a
                // view appeared twice, the last match would win.
                for (int i = 0; i < pedometer.tabButtons.length; i++) {
                    if (pedometer.tabButtons[i] == view) {
                        index = i;
                    }
                }
                FragmentManager manager = pedometer.getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // Hiding the other added fragments first leaves only the chosen tab visible after
                // the commit; fragments never added are skipped.
                for (int i = 0; i < pedometer.fragments.length; i++) {
                    if (i != index && pedometer.fragments[i].isAdded()) {
                        transaction.hide(pedometer.fragments[i]);
                    }
                }
                Fragment fragment = pedometer.fragments[index];
                String tag = "fm_" + index;
                // Each tab's fragment is added once, under its own tag, and only shown afterwards.
                if (!fragment.isAdded() && manager.findFragmentByTag(tag) == null) {
                    transaction.add(R.id.fragment_container, fragment, tag);
                }
                transaction.show(fragment);
                transaction.commit();
                // Only the chosen button stays selected, e.g. a click on the third button gives
                // index 2 and selects tabButtons[2] alone.
                for (int i = 0; i < pedometer.tabButtons.length; i++) {
                    pedometer.tabButtons[i].setSelected(i == index);
                }
                pedometer.currentTabIndex = index;
                return;
            }
            case 5:
                ((RunNoteActivity) target).finish();
                return;
            case 6: {
                RunTrackFragment fragment = (RunTrackFragment) target;
                ViewGroup parent = (ViewGroup) fragment.progressView.getParent();
                // The button text is the run state: "开始" means no run yet, "暂停" means a run is
                // recording, and the paused flag tells the "继续" case apart.
                if ("开始".equals(fragment.startStopButton.getText().toString())) {
                    // Plans are matched on "yyyy-MM-dd", "HH:mm:ss" and the weekday 1 (Monday)
                    // to 7 (Sunday).
                    Calendar now = Calendar.getInstance();
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.getTime());
                    String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(now.getTime());
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so Sunday gives 1 - 1 = 0,
                    // which becomes "7", and Monday gives 2 - 1 = 1, which stays "1".
                    int day = now.get(Calendar.DAY_OF_WEEK) - 1;
                    String weekday = String.valueOf(day == 0 ? 7 : day);
                    RunTrackFragment.checkPlanDialog(fragment, date, time, weekday);
                } else if (fragment.paused) {
                    // Resuming undoes the pause layout: the countdown views go, the stop button
                    // hides, both buttons return to their place and the ring is emptied.
                    RunTrackFragment.resumeRecording(fragment);
                    fragment.removeCountdownViews(parent);
                    fragment.stopButtonLayout.setVisibility(View.INVISIBLE);
                    fragment.stopButtonLayout.setTranslationX(0.0f);
                    fragment.startButtonLayout.setTranslationX(0.0f);
                    fragment.progressView.setProgress(0);
                    fragment.startStopButton.setText("暂停");
                } else {
                    // The long-press stop button appears 200 px to the right of the resume
                    // button, where LayoutListener places the progress ring.
                    RunTrackFragment.pauseRecording(fragment);
                    fragment.stopButtonLayout.setVisibility(View.VISIBLE);
                    fragment.stopButtonLayout.setTranslationX(200.0f);
                    fragment.startButtonLayout.setTranslationX(-200.0f);
                    fragment.stopButtonLayout.bringToFront();
                    fragment.startStopButton.setText("继续");
                    fragment.addCountdownViews(parent);
                }
                return;
            }
            case 8: {
                RunMapActivity activity = (RunMapActivity) target;
                TextView goalText = (TextView) activity.rootView.findViewById(R.id.PD_E);
                // Any text other than "结束" means no teacher run is active, so this click starts
                // one and stamps its begin time.
                if (!"结束".equals(activity.actionButton.getText().toString())) {
                    RunMapActivity.beginTime = RunMapActivity.nowSeconds(activity);
                    goalText.setText("");
                    // startTracking replaces the client, so the first-fix client still running stops.
                    if (activity.locationClient != null && activity.locationClient.isStarted()) {
                        activity.locationClient.stopLocation();
                        activity.locationClient.onDestroy();
                    }
                    activity.startTracking();
                    // The timer display starts from the current elapsed time with zero distance
                    // and pace and an empty point list.
                    activity.startRunDisplay(SystemClock.elapsedRealtime(), "0.00", "0.00", new ArrayList());
                    activity.actionButton.setText("结束");
                } else if ("恭喜您,跑步计划完成,可以上传数据".equals(goalText.getText().toString())) {
                    // RunStatsUpdater writes this text once the distance goal is met.
                    RunMapActivity.showFinishDialog(activity);
                } else {
                    // Pressing "结束" before the goal text has appeared ends the run through
                    // abortRun instead of the finish dialog.
                    RunMapActivity.abortRun(activity);
                }
                return;
            }
            // Modes without a branch, such as 0 or 7, do nothing.
            default:
                return;
        }
    }
}
