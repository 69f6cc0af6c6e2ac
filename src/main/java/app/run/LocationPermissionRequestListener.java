/*
 * Dialog button handler that first stores, in preferences, that location permission was denied
 * once. It then asks for fine location permission with request code 100. The request goes through
 * the static Pedometer instance, not through the pedometer field passed to the constructor.
 */
package app.run;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.example.hongqingting.Pedometer;

import permission.PermissionRequester;

public final class LocationPermissionRequestListener implements DialogInterface.OnClickListener {
    public final Pedometer pedometer;
    public final SharedPreferences prefs;

    public LocationPermissionRequestListener(Pedometer activity, SharedPreferences prefs) {
        this.pedometer = activity;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        prefs.edit().putBoolean("location_permission_denied_once", true).apply();
        PermissionRequester.requestPermissions(Pedometer.instance, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 100);
    }
}
