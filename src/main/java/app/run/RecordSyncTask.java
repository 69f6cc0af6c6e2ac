/*
 * Runs a blocking HTTP fetch for a RunTrackFragment, then posts follow-up work to the fragment's
 * handler. In mode 0, each entry in the response's list is matched by time against the fragment's
 * recorded track points. Each match becomes a PendingPoint appended to passedPointFlags, and an
 * UpdateOrMarkerTask in its default mode is then posted to draw it. Other modes only fetch and
 * post a NoOpTask. Matching resumes from host.syncIndex, so later entries and later runs scan only
 * the part of the track not yet passed.
 */
package app.run;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import app.net.HttpHelper;
import app.model.PendingPoint;
import model.TrackPoint;

import java.util.Map;

/**
 * 同步网络任务
 */
public final class RecordSyncTask implements Runnable {
    public final String data;
    public final RunTrackFragment host;
    public final int mode;

    public RecordSyncTask(RunTrackFragment host, String data, int mode) {
        this.mode = mode;
        this.host = host;
        this.data = data;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String TAG = RunTrackFragment.sessionToken;
                RunTrackFragment host = this.host;
                String data = this.data;
                JSONArray jsonArray;
                // The fetch runs on whatever thread executes this task; UI-side work afterwards
                // goes through host.handler.
                String respJson = HttpHelper.fetch(data);

                @SuppressWarnings("unchecked")
                Map<String, ? extends JSONArray> resultMap = (Map<String, ? extends JSONArray>) JSON.parse(respJson);
                jsonArray = resultMap.get("list");
                if (jsonArray != null) {
                    for (Map<String, String> map : (Iterable<Map<String, String>>) (Iterable<?>) jsonArray) {
                        String machineSn = map.get("machinesn");
                        // A missing id or ts defaults to "0"; a non-numeric value makes parseLong
                        // throw.
                        String id = map.getOrDefault("id", "0");
                        long dbId = Long.parseLong(id);
                        String ts = map.getOrDefault("ts", "0");
                        long seconds = Long.parseLong(ts);

                        TrackPoint targetPoint = null;
                        //遍历查找符合条件的记录
                        for (int i = host.syncIndex; i < host.trackPointList.size(); i++) {
                            host.syncIndex = i;
                            TrackPoint localPoint = (TrackPoint) host.trackPointList.get(i);
                            // Local timestamps are millisecond strings; dividing by 1000 puts them
                            // in the same seconds unit as ts.
                            long trackPointTime = Long.parseLong(localPoint.timestamp) / 1000;
                            if (trackPointTime < seconds) {
                                targetPoint = localPoint;
                            } else {
                                if (targetPoint != null) break;
                                targetPoint = localPoint;
                                break;
                            }
                        }
                        if (targetPoint != null) {
                            // Unparseable coordinates fall back to 0 instead of causing the point
                            // to be skipped.
                            double latitude = 0;
                            double longitude = 0;
                            try {
                                latitude = Double.parseDouble(targetPoint.latitude);
                            } catch (NumberFormatException ignored) { }
                            try {
                                longitude = Double.parseDouble(targetPoint.longitude);
                            } catch (NumberFormatException ignored) { }
                            PendingPoint pending = new PendingPoint();
                            pending.title = machineSn;
                            pending.latitude = latitude;
                            pending.longitude = longitude;
                            pending.time = seconds;
                            // State 1 marks the point as not yet drawn; the marker task changes it
                            // to 2 once its marker is added.
                            pending.state = 1;
                            host.passedPointFlags.add(pending); // 插入到 passedPointFlags
                            // lastUploadEnd keeps the largest server id that produced a match.
                            if (host.lastUploadEnd < dbId)
                                host.lastUploadEnd = dbId;
                        }
                    }
                }
                UpdateOrMarkerTask markerTask = new UpdateOrMarkerTask(host, 2);
                host.handler.post(markerTask);
                break;
            }
            case 1: {
                String TAG = RunTrackFragment.sessionToken;
                RunTrackFragment host = this.host;
                String data = this.data;
                String result = HttpHelper.fetch(data);
                NoOpTask noOpTask = new NoOpTask();
                host.handler.post(noOpTask);
                break;
            }
            default: {
                String TAG = RunTrackFragment.sessionToken;
                RunTrackFragment host = this.host;
                String data = this.data;
                String result = HttpHelper.fetch(data);
                NoOpTask noOpTask = new NoOpTask();
                host.handler.post(noOpTask);
                break;
            }
        }
    }
}
