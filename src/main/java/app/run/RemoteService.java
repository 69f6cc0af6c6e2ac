/*
 * Marks objects that LocationServiceConnection accepts from queryLocalInterface.
 */
package app.run;

import android.os.IInterface;

public interface RemoteService extends IInterface {
}
