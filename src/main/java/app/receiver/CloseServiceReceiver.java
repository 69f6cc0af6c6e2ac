package app.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by LocationHelperService for "com.example.hongqingting.CloseService"; stops that
 * service, whose onDestroy then unbinds and unregisters this receiver.
 */
public final class CloseServiceReceiver extends BroadcastReceiver {
    /**
     * This is set by the registering service; while it is null, a broadcast does nothing.
     */
    public Service service;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (service != null) {
            service.stopSelf();
        }
    }
}
