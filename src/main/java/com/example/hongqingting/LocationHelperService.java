/*
 * Runs a helper service that, when created, binds to the app's LocationService action and
 * registers a receiver for the CloseService broadcast, which is given a reference back to this
 * service. The binder is created on the first bind and reused for later clients. onDestroy unbinds
 * the connection and unregisters the receiver.
 */
package com.example.hongqingting;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.net.HttpPoster;
import app.receiver.CloseServiceReceiver;
import app.run.LocationHelperBinder;
import app.run.LocationServiceConnection;

public class LocationHelperService extends Service {
    public LocationHelperBinder binder;
    public CloseServiceReceiver closeReceiver;
    public LocationServiceConnection serviceConnection;
    @Override
    public final IBinder onBind(Intent intent) {
        // Created only on the first bind; every later bind returns the same instance.
        if (binder == null) {
            binder = new LocationHelperBinder(this);
        }
        return binder;

    }

    @Override
    public final void onCreate() {
        super.onCreate();
        serviceConnection = new LocationServiceConnection(this);
        Intent explicitIntent = new Intent();
        explicitIntent.setAction("com.example.hongqingting.LocationService");
        explicitIntent.setPackage("com.example.hongqingting");
        // bindService rejects an implicit intent on Android 5.0 and later, so the
        // action-plus-package intent is passed through HttpPoster.toExplicitIntent before binding.
        Intent bindIntent = HttpPoster.toExplicitIntent(getApplicationContext(), explicitIntent);
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);

        closeReceiver = new CloseServiceReceiver();
        closeReceiver.service = this;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        registerReceiver(closeReceiver, new IntentFilter("com.example.hongqingting.CloseService"), RECEIVER_NOT_EXPORTED);

    }

    @Override
    public final void onDestroy() {
        // Each field is checked and then set to null, so a repeated call never unbinds or
        // unregisters twice, which would throw IllegalArgumentException.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection=null;
        }
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver=null;
        }
        super.onDestroy();
    }

}
