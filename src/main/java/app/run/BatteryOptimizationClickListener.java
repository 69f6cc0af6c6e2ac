/*
 * Handles a button press on a battery-optimization dialog shown by a RunTrackFragment, with the
 * behaviour chosen by the mode fixed at construction. Mode 0 opens the system screen that asks to
 * exempt this app's package from battery optimization. Any other mode stores a flag in private
 * preferences recording that the user declined.
 */
package app.run;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

/**
 * 电池优化弹窗按钮点击监听器
 */
public final class BatteryOptimizationClickListener implements DialogInterface.OnClickListener {
    public final RunTrackFragment host;
    public final int mode;

    public BatteryOptimizationClickListener(RunTrackFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only mode 0 launches the system request; every other value, not just 1, falls into the
        // preference-writing branch.
        switch (mode) {
            case 0: {
                String TAG = RunTrackFragment.sessionToken;
                RunTrackFragment host = this.host;
                // 跳转系统页面，请求忽略本应用的电池优化
                try {
                    Intent batteryOptIntent = new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    );
                    // 绑定当前应用包名（让系统定位到本应用的优化设置）
                    Uri packageUri = Uri.parse("package:" + host.requireActivity().getPackageName());
                    batteryOptIntent.setData(packageUri);
                    host.startActivity(batteryOptIntent);
                } catch (Exception e) {
                    // 跳转失败时忽略
                }
                break;
            }
            default: {
                String TAG = RunTrackFragment.sessionToken;
                RunTrackFragment host = this.host;
                // 记录用户拒绝电池优化的选择
                SharedPreferences sp = host.requireContext().getSharedPreferences("battery_optimization_prefs", Context.MODE_PRIVATE);
                // apply writes asynchronously, so the flag may not be on disk at the moment
                // onClick returns.
                sp.edit().putBoolean("user_denied_battery_optimization", true).apply();
                break;
            }
        }
    }
}
