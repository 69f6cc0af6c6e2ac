/*
 * Abstract Binder base for the RemoteService side, holding a zero DEFAULT_CODE constant.
 */
package app.run;

import android.os.Binder;

public abstract class ServiceStub extends Binder implements RemoteService {
    public static final int DEFAULT_CODE = 0;
}
