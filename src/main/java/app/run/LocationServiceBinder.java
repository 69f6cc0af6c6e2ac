package app.run;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.example.hongqingting.OptimizedLocationService;

/**
 * The binder OptimizedLocationService gives for action "com.example.hongqingting.LocationService".
 * Transaction 1, sent by LocationServiceConnection once LocationHelperService is bound, starts
 * tracking in the foreground with the location notice.
 */
public final class LocationServiceBinder extends ServiceStub {
    public final OptimizedLocationService service;

    public LocationServiceBinder(OptimizedLocationService service) {
        this.service = service;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // No attachInterface: the connection casts what it gets to ServiceProxy, so even in this
        // process it must get the raw binder and call through transact.
        if (code == INTERFACE_TRANSACTION) {
            // This descriptor must match the token the proxy writes, or enforceInterface throws
            // SecurityException.
            reply.writeString("com.example.hongqingting.ILocationServiceAIDL");
            return true;
        }
        if (code != 1) {
            // Codes other than 1 and INTERFACE_TRANSACTION go to the stub's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.example.hongqingting.ILocationServiceAIDL");
        service.startTracking();
        // This tells the proxy's exception check that the call succeeded.
        reply.writeNoException();
        return true;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
