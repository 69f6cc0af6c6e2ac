/*
 * Keeps RunMapActivity's zoomLevel equal to the map camera's zoom: the zoom is copied only when a
 * camera move finishes, and intermediate changes are ignored.
 */
package app.run;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;

public final class MapCameraListener implements AMap.OnCameraChangeListener {
    public final RunMapActivity mapActivity;

    public MapCameraListener(RunMapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    @Override // com.amap.api.maps.AMap.OnCameraChangeListener
    public final void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override // com.amap.api.maps.AMap.OnCameraChangeListener
    public final void onCameraChangeFinish(CameraPosition cameraPosition) {
        this.mapActivity.zoomLevel = cameraPosition.zoom;
    }
}
