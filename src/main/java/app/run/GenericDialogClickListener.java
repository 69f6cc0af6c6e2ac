/*
 * Handles a dialog button in one of two ways chosen by mode. Mode 0 treats target as
 * SharedPreferences and records that location permission was denied once. Any other mode treats
 * target as an ActivityHolder, dismisses the dialog, reloads run records into the holder
 * activity's adapter and refreshes the list.
 */
package app.run;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.example.hongqingting.RunListActivity;

import app.data.RecordAdapter;

public final class GenericDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Its runtime type must match mode, or the cast in onClick throws ClassCastException.
     */
    public final Object target;
    public final int mode;

    public GenericDialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                ((SharedPreferences)target).edit().putBoolean("location_permission_denied_once", true).apply();
                break;
            default:
                ActivityHolder holder=(ActivityHolder)target;
                dialog.dismiss();
                RecordAdapter adapter=holder.activity.adapter;
                adapter.records=RunListActivity.loadRunRecords();
                adapter.notifyDataSetChanged();
        }
    }
}
