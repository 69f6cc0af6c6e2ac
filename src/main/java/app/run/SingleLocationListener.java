/*
 * Handles the first location fix for a RunTrackFragment and then unregisters itself from the
 * fragment's gpsManager. It sends a text summary of the fix to the fragment's uiHandler as message
 * 4001 and clears the map. It then converts the position with convertCoordinate into currentLatLng
 * and centres the camera at zoom 17 on a single location marker.
 */
package app.run;

import android.location.Location;
import android.location.LocationListener;
import android.os.Message;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 单次定位监听器（申请到位置后立即停止）
 */
public final class SingleLocationListener implements LocationListener {
    public final RunTrackFragment host;

    public SingleLocationListener(RunTrackFragment host) {
        this.host = host;
    }

    @Override
    public void onLocationChanged(Location location) {
        RunTrackFragment host = this.host;
        // 停止监听器
        host.gpsManager.removeUpdates(this);
        // 记录回调时，位置数据的时间戳 转换成易读日期格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Both the fix time and the device's current time are formatted, so the message shows any
        // gap between them.
        String locationTime = dateFormat.format(location.getTime());
        // 记录获取时间
        String sysTime = dateFormat.format(System.currentTimeMillis());
        // 获取到的位置数据存入消息
        Message ms = new Message();
        ms.what = 4001;
        location.isFromMockProvider();
        String content = "定位数据：\n" +
                "精度=" + location.getProvider() + "-" + location.getAccuracy() + "\n" +
                "经度=" + location.getLongitude() + "\n" +
                "纬度=" + location.getLatitude() + "\n" +
                "速度=" + location.getSpeed() + "\n" +
                "方向=" + location.getBearing() + "\n" +
                "时间：" + locationTime + "\n" +
                "时间：" + sysTime + "\n" +
                "版本：" + MainActivity.versionName;
        ms.obj = content;
        host.uiHandler.sendMessage(ms);
        // 清除地图标记
        host.aMap.clear();
        LatLng gpsLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // 坐标转换
        try {
            // A conversion failure is rethrown unchecked, so the marker and camera steps below are
            // skipped.
            host.currentLatLng = host.convertCoordinate(gpsLocation);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // 配置定位位置
        MarkerOptions anchor = new MarkerOptions();
        anchor.position(host.currentLatLng);
        // The marker is placed at currentLatLng, the converted coordinate, not at the raw fix.
        anchor.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        // 添加定位图标
        host.aMap.addMarker(anchor);
        // 高德地图放大至17
        host.aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(host.currentLatLng, 17f));
    }
}
