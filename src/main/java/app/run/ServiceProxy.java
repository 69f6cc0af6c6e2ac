/*
 * Client-side RemoteService whose asBinder returns whatever remote holds.
 */
package app.run;

import android.os.IBinder;

public final class ServiceProxy implements RemoteService {
    public IBinder remote;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }
}
