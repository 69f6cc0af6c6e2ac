/*
 * Serves the in-process side of a binder interface for LocationHelperService. Transaction 1
 * carries an int notification id. The binder creates a notification channel keyed by the package
 * name, puts the service in the foreground with a notification built on that channel, and then
 * takes it out of the foreground again. The constructor attaches this object under the interface
 * descriptor, so local callers get it back through queryLocalInterface.
 */
package app.run;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.example.hongqingting.LocationHelperService;
import com.example.hongqingting.R;

public final class LocationHelperBinder extends Binder implements IInterface {
    public final LocationHelperService service;

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Calls in this range must carry the matching interface token, and enforceInterface throws
        // a SecurityException otherwise, before any payload is read.
        if (code >= 1 && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.example.hongqingting.ILocationHelperServiceAIDL");
        }
        // Answers descriptor queries with the same string the constructor registers.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.example.hongqingting.ILocationHelperServiceAIDL");
            return true;
        }
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        int notificationId = data.readInt();
        LocationHelperService locationHelperService = this.service;
        Context applicationContext = locationHelperService.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) applicationContext
                .getSystemService("notification");
        String packageName = applicationContext.getPackageName();
        NotificationChannel notificationChannel = new NotificationChannel(packageName, "BackgroundLocation", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification.Builder builder = new Notification.Builder(applicationContext,
                packageName);
        builder.setSmallIcon(R.drawable.appricon).setContentText("后台为您持续定位中")
                .setWhen(System.currentTimeMillis());
        locationHelperService.startForeground(notificationId, builder.build());
        // stopForeground(true) also removes the notification that startForeground just posted.
        locationHelperService.stopForeground(true);
        reply.writeNoException();
        return true;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    public LocationHelperBinder(LocationHelperService locationHelperService) {
        this.service = locationHelperService;
        attachInterface(this, "com.example.hongqingting.ILocationHelperServiceAIDL");
    }
}
