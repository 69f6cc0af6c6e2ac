/*
 * Passes every location fix from the Android location service straight to
 * RunTrackFragment.handleLocation. Provider enable, disable and status callbacks are accepted and
 * ignored.
 */
package app.run;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationForwarder implements LocationListener {
    public final RunTrackFragment host;

    public LocationForwarder(RunTrackFragment runTrackFragment) {
        this.host = runTrackFragment;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        // The Location object is handed on unchanged, and any filtering is left to handleLocation.
        this.host.handleLocation(location);
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String s) {
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String s) {
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String s, int status, Bundle bundle) {
    }
}
