/*
 * Handles the buttons of the dialog that offers to resume an interrupted run, with the mode fixed
 * at construction. Mode 0 deletes the saved track files. Mode 1 reads the saved ini.txt,
 * points.txt and track data, rebuilds the fragment's session state, map markers and route, and
 * restarts location tracking. Any other mode starts a new run from a cleared state. Both restore
 * and restart write directly into the fragment's public fields and rely on its static file
 * helpers.
 */
package app.run;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import app.data.StoragePaths;
import app.data.ToastUtil;
import app.model.PointInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 跑步记录弹窗的按钮点击监听器
 *
 * <ul>
 *     <li>0：清理跑步缓存文件</li>
 *     <li>1：校验断点文件时效性（5分钟内有效），恢复跑步状态和轨迹点</li>
 *     <li>其他：开始新的跑步记录</li>
 * </ul>
 */
public final class RestoreRunDialogListener implements DialogInterface.OnClickListener {
    public final RunTrackFragment host;
    public final int mode;

    public RestoreRunDialogListener(RunTrackFragment fragment, int mode) {
        this.mode = mode;
        this.host = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RunTrackFragment host = this.host;
        switch (mode) {
            case 0: {
                dialog.dismiss();
                // 清理历史跑步数据
                host.deleteTrackFiles();
                break;
            }
            case 1: {
                // 关闭对话框
                dialog.dismiss();

                // Any exception on the restore path is caught at the end and only printed, leaving
                // whatever fields were already assigned. This covers a missing file, a JSON key
                // absent for getString, or an unparseable number.
                try {
                    // 获取存储上下文
                    Context ctx = host.requireContext();
                    // 获取 ini.txt 的文件路径
                    String filePath = StoragePaths.getReloadPath(ctx, "ini.txt");
                    // 创建File对象
                    File file = new File(filePath);
                    // 读取文件内容
                    String content = RunTrackFragment.readFile(host, filePath);
                    // 解析配置参数
                    JSONObject params = RunTrackFragment.parseJsonParam(content);
                    String tags = params.getString("begintime");
                    // sessionToken is replaced with the saved begintime before the age check, so
                    // it is set even when the saved state turns out to be too old.
                    RunTrackFragment.sessionToken = tags;
                    // lastModified()是1970年1月1日 00:00:00 GMT至文件最后修改时间的毫秒值
                    long lastModifiedSecond = file.lastModified() / 1000;
                    // 获取最新的时间戳，用于校验断点时效性
                    String timestamp = RunTrackFragment.currentTimestamp();
                    // The timestamp must fit in an int and is compared with lastModified in
                    // seconds. Example: file modified at 1000 s and now 1301 s gives 301 > 300, so
                    // the restore is refused and the files are deleted; at 1300 s the difference
                    // is exactly 300, which is allowed.
                    int time = Integer.parseInt(timestamp);
                    // 判断时间是否在五分钟内
                    if (time - lastModifiedSecond > 300) {
                        // 超过5分钟，清理缓存并提示
                        dialog.dismiss();
                        // 清理跑步数据
                        host.deleteTrackFiles();
                        // 获取应用上下文
                        Context appContext = Pedometer.instance;
                        // The toast is shown with the static Pedometer.instance context, not the
                        // fragment's context.
                        ToastUtil.show(appContext, "您需要在五分钟内恢复跑步记录");
                    } else {
                        // 校验通过，恢复定位参数和跑步状态
                        String startTimeStr = params.getString("showTime");
                        // 原始位置数据点列表
                        host.trackPointList = RunTrackFragment.readTrackPoints(host);
                        // 校区id
                        String areaId = params.getString("areaid");
                        // areaid is stored in lastStatusText, which then serves as the key for the
                        // fence-coordinate query below.
                        host.lastStatusText = areaId;
                        String runType = params.getString("runtype");
                        host.fenceFlag = runType;
                        String eventno = params.getString("eventno");
                        host.ruleId = eventno;
                        // 打卡点列表id
                        String dakaPointListId = params.getString("dakapointlistid");
                        host.routeId = dakaPointListId;
                        String pointcount = params.getString("pointcount");
                        // pointcount becomes currentPointIndex; a non-numeric value throws and
                        // stops the rest of the restore.
                        host.currentPointIndex = Integer.parseInt(pointcount);
                        // 获取围栏坐标数据
                        String pointInfo = MainActivity.databaseHelper.queryFenceCoords(host.lastStatusText);
                        // When the fence query returns blank, fenceCoords keeps its previous
                        // value; otherwise it is split on ';'.
                        if (!StringUtils.isBlank(pointInfo)) {
                            host.fenceCoords = pointInfo.split(";");
                        }
                        // 获取任务点集合列表（点名、经纬度坐标等）
                        String reloadPath = StoragePaths.getReloadPath(ctx, "points.txt");
                        String pointingStr = RunTrackFragment.readFile(host, reloadPath);
                        if (!StringUtils.isBlank(pointingStr)) {
                            // kept for DistanceUpdater, which writes points.txt again on each tick
                            host.lastRecordSuffix = pointingStr;
                            JSONArray jsonArray = (JSONArray) JSON.parse(pointingStr);
                            int size = jsonArray.size();
                            // pointCount and planEntries are replaced only when points.txt is not
                            // blank; planEntries is assigned before it is filled, so it is filled
                            // in place.
                            host.pointCount = size;
                            ArrayList<PointInfo> tempPoints = new ArrayList<>();
                            host.planEntries = tempPoints;
                            // Each element is turned back into text and parsed again as a map.
                            // Every field is concatenated with "", so a missing key becomes the
                            // text "null" rather than null.
                            for (Object o : jsonArray) {
                                String json = "" + o;
                                @SuppressWarnings("unchecked")
                                Map<String, Object> map = (Map<String, Object>) JSON.parse(json);
                                PointInfo e = new PointInfo();
                                e.face = "" + map.get("face");
                                e.autCheck = "" + map.get("autcheck");
                                e.gps = "" + map.get("gps");
                                e.checkDis = "" + map.get("checkdis");
                                e.pointId = "" + map.get("pointid");
                                e.pointType = "" + map.get("pointtype");
                                e.pointName = "" + map.get("pointname");
                                tempPoints.add(e);
                            }
                        }
                        // 刷新地图标记
                        host.aMap.clear();
                        // The map is cleared before markers are redrawn from planEntries; if
                        // points.txt was blank, planEntries is whatever the fragment already held.
                        host.refreshMarkers(host.planEntries);
                        // 清空当前路线点列表
                        host.routePoints.clear();
                        // 重建轨迹点
                        host.routePoints = RunTrackFragment.readTrackLatLngs(host);
                        // savedPointCount records how many track points were restored.
                        host.savedPointCount = host.trackPointList.size();
                        // 计算持续时间（SystemClock.elapsedRealtime()，系统从开机到现在的时间戳）
                        long startTimeLong = Long.parseLong(startTimeStr);
                        // duration is elapsedRealtime minus showTime, so the saved value only
                        // makes sense on the same clock. Example: showTime 50000 and now 350000
                        // give 300000 ms of elapsed run time.
                        long now = SystemClock.elapsedRealtime();
                        Long duration = now - startTimeLong;
                        // 更新UI显示
                        host.showRunningUi(params.getString("strDistance"), params.getString("strSpeed"), duration);
                        System.out.println(params);
                        // After the UI is shown, the button switches to the pause label and the
                        // flags are set to a recording, unpaused state before location updates
                        // resume.
                        host.startStopButton.setText("暂停");
                        host.paused = false;
                        host.recording = true;
                        host.filteredCount = 0;
                        // The location service is started before updates are requested, and
                        // startSession runs last, after all fields are restored.
                        host.startLocationService();
                        host.startLocationUpdates(1);
                        RunTrackFragment.startSession(host);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            default: {
                dialog.dismiss();
                String TAG = RunTrackFragment.sessionToken;

                // A new run starts only if startLocationUpdates reports success; otherwise nothing
                // is reset and the dialog is just closed.
                boolean updatesStarted = host.startLocationUpdates(1);
                if (updatesStarted) {
                    // The battery exemption is requested only when the app is not already exempt.
                    if (!host.isIgnoringBatteryOptimizations()) {
                        host.requestBatteryExemption();
                    }
                    // 清空历史路线和轨迹点，清除地图上的轨迹线和定位图标
                    host.routePoints.clear();
                    host.trackPointList.clear();
                    host.aMap.clear();
                    // 重置状态跟踪变量
                    host.lastStatusText = "";  // 清空校区id
                    host.savedPointCount = 0;    // 清空GPS数据数量
                    host.paused = false;        // 标记未暂停状态
                    host.recording = true;    // 标记轨迹记录中
                    host.filteredCount = 0;     // 重置剔除计数
                    host.pathCache.clear();
                    host.pausePanel.setVisibility(View.VISIBLE);
                    // minPoints is reset to 4 and fenceCoords to null, which drops any fence left
                    // over from a restored run.
                    host.minPoints = 4;
                    host.fenceCoords = null;
                    RunTimerTask timerTask = new RunTimerTask(host, 2);
                    // The RunTimerTask in mode 2 is posted with a 1000 ms delay, so the timer
                    // starts one second after the reset.
                    host.handler.postDelayed(timerTask, 1000);
                }
                break;
            }
        }
    }
}
