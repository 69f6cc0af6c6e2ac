/*
 * Reacts to binding with the location service. On connect it resolves the binder to a local object
 * or a ServiceProxy and sends it transaction 1 with no arguments. On disconnect it asks the helper
 * service to start the location service again by its action string, using the helper service given
 * to the constructor as the context.
 */
package app.run;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.example.hongqingting.LocationHelperService;

import app.net.HttpPoster;

public final class LocationServiceConnection implements ServiceConnection {
    public final LocationHelperService helperService;

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        RemoteService serviceProxy;
        int i = ServiceStub.DEFAULT_CODE;
        if (iBinder == null) {
            serviceProxy = null;
        } else {
            // A binder in the same process returns its attached object here. Otherwise a
            // ServiceProxy wraps the raw binder, so the call goes through transact.
            IInterface queryLocalInterface = iBinder
                    .queryLocalInterface("com.example.hongqingting.ILocationServiceAIDL");
            if (queryLocalInterface != null
                    && (queryLocalInterface instanceof RemoteService)) {
                serviceProxy = (RemoteService) queryLocalInterface;
            } else {
                ServiceProxy serviceProxy2 = new ServiceProxy();
                serviceProxy2.remote = iBinder;
                serviceProxy = serviceProxy2;
            }
        }
        try {
            ServiceProxy proxy = (ServiceProxy) serviceProxy;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The token must match the descriptor the service checks. readException rethrows
                // any exception the service wrote into the reply, and the finally block recycles
                // both parcels on every path.
                data.writeInterfaceToken("com.example.hongqingting.ILocationServiceAIDL");
                proxy.remote.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e2) {
            e2.printStackTrace();
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        Intent intent = new Intent();
        intent.setAction("com.example.hongqingting.LocationService");
        this.helperService.startService(HttpPoster.toServiceIntent(
                this.helperService.getApplicationContext(), intent));
    }

    public LocationServiceConnection(LocationHelperService locationHelperService) {
        this.helperService = locationHelperService;
    }
}
