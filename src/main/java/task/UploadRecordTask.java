package task;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.util.BaseActivity;

import app.data.ByteEncoder;
import app.data.StudentDatabase;
import app.run.RunTrackFragment;
import model.TrackPoint;

import java.util.ArrayList;

/**
 * Mode 3: stores a finished student run in rundata, not uploaded yet, with its track. The record
 * runs from sessionToken (begin) to startTimestamp (end, set by stopRun); the event column holds
 * the plan's ruleid, which the uploader maps back to its event number, and pathseq the pass-point
 * route the run drew.
 */
public final class UploadRecordTask implements Runnable {
    public final RunTrackFragment fragment;
    public final String distance;
    public final String seconds;
    public final int mode;

    public UploadRecordTask(RunTrackFragment fragment, String distance, String seconds, int mode) {
        this.fragment = fragment;
        this.distance = distance;
        this.seconds = seconds;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Both times are static fields set elsewhere. startTimestamp must already have been set by
        // stopRun, or the end time is stale.
        String beginTime = RunTrackFragment.sessionToken;
        String endTime = RunTrackFragment.startTimestamp;
        // "1" when every pass point was reached or the run had none
        String pointStatus = (fragment.pointCount == 0 || fragment.currentPointIndex > fragment.pointCount) ? "1" : "0";
        StudentDatabase database = MainActivity.databaseHelper;
        database.saveRunRecord(beginTime, endTime, distance, seconds, fragment.ruleId, pointStatus,
                fragment.routeId);
        // Track points as in track.txt, each ended by "@", so that RunNoteActivity reads this form
        // back whatever the number of points.
        StringBuilder track = new StringBuilder();
        // The loop runs over a snapshot, so fixes added to trackPointList meanwhile do not disturb
        // it.
        for (Object item : new ArrayList(fragment.trackPointList)) {
            track.append(((TrackPoint) item).toLine()).append("@");
        }
        // The same begin and end times key both the record and its track.
        database.saveTrackPoints(beginTime, endTime, ByteEncoder.encodeString(track.toString()));
        BaseActivity activity = MainActivity.instance;
        // When there is no MainActivity instance, no toast is shown, but the record is saved
        // either way.
        if (activity != null) {
            activity.showToast("您的跑步记录已经保存,请到我的界面进行上传");
        }
    }
}
