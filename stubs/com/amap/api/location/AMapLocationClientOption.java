// Host-only stand-in for the AMap location SDK's AMapLocationClientOption: keeps the settings;
// AMapLocationClient honours interval, needAddress and mockEnable (the others name the vendor's
// network service, which is not here).
package com.amap.api.location;

public final class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy, Device_Sensors
    }

    public long interval = 2000L;
    public boolean needAddress = true;
    public boolean mockEnable = true;
    public long httpTimeOut = 30000L;
    public boolean locationCacheEnable = true;
    public AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setMockEnable(boolean mockEnable) {
        this.mockEnable = mockEnable;
    }

    public void setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
    }

    public void setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
    }

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
