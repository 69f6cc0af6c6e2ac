/*
 * Two listeners of one dialog share a LocationNoticeClickListener: the item listener (mode 1)
 * writes the chosen index into its state, and the confirm listener later stores that state and
 * acts on it, so the last pick before 确定 is what counts.
 */
package app.run;

import android.content.DialogInterface;
import android.content.Intent;

import com.example.hongqingting.LocationHelperService;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

/**
 * The location-notice dialog: mode 1 records the chosen item, mode 0 (确定) stores it as
 * LocNoteStatus and starts the notice for item 0 or closes it for item 1.
 */
public final class StatusClickListener implements DialogInterface.OnClickListener {
    public final LocationNoticeClickListener target;
    public final int mode;

    public StatusClickListener(LocationNoticeClickListener target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 1:
                target.state = which;
                break;
            default:
                MainActivity.databaseHelper.updateSystemInfo("LocNoteStatus", String.valueOf(target.state));
                // Any state other than 0 closes the notice, e.g. 1 sends the CloseService
                // broadcast, which setPackage limits to this app's package.
                if (target.state == 0) {
                    Pedometer.instance.startService(new Intent(Pedometer.instance, LocationHelperService.class));
                } else {
                    Pedometer.instance.sendBroadcast(new Intent("com.example.hongqingting.CloseService")
                            .setPackage(Pedometer.instance.getPackageName()));
                }
                break;
        }
    }
}
