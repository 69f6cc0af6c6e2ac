package app.run;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;

/**
 * Keeps the fragment's stored zoom level in step with the map.
 */
public final class MapCameraListener implements AMap.OnCameraChangeListener {
    public final TeacherRunFragment fragment;

    public MapCameraListener(TeacherRunFragment fragment) {
        this.fragment = fragment;
    }

    @Override // com.amap.api.maps.AMap.OnCameraChangeListener
    public final void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override // com.amap.api.maps.AMap.OnCameraChangeListener
    public final void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Only the final zoom is recorded; changes in mid-gesture are ignored.
        this.fragment.zoomLevel = cameraPosition.zoom;
    }
}
