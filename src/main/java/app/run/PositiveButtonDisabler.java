/*
 * Disables an AlertDialog's positive button as soon as the dialog is shown.
 */
package app.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

public final class PositiveButtonDisabler implements DialogInterface.OnShowListener {
    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // getButton only returns the button once the dialog exists, which is why this runs in the
        // show listener.
        Button button = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
    }
}
