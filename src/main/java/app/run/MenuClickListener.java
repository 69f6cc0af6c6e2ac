package app.run;

import android.content.Intent;
import android.view.View;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.OptimizedLocationService;
import com.example.hongqingting.Pedometer;

import app.data.ExportExcelTask;
import app.data.RunTask;
import app.data.UpdateChecker;

/**
 * Profile menu rows. Student tab: 0 退出 (stopplan), 1 download the run plan (refresh), 2 check
 * for an update (upgrade), 3 this term's run summary (phone row). Teacher tab: 7 unbind, 8 and 9
 * start and stop the location service, 10 export the score sheet.
 */
public final class MenuClickListener implements View.OnClickListener {
    /**
     * Row number from the list above; onClick picks the action by it.
     */
    public final int mode;

    public MenuClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Modes 4, 5, 6 and any number above 10 fall to the default and export the score sheet, as
        // mode 10 does.
        switch (mode) {
            case 0:
            case 7:
                // Leaving the binding empties the local data: the teacher's clear button's warning.
                new RunOptionClickListener(null, 0).onClick(view);
                break;
            case 1:
                // RunTask kind 0 downloads the plan and kind 1 (mode 3) the term summary; execute
                // is given no arguments.
                new RunTask(Pedometer.instance, 0).execute(new String[0]);
                break;
            case 2:
                new UpdateChecker().start();
                break;
            case 3:
                new RunTask(Pedometer.instance, 1).execute(new String[0]);
                break;
            case 8:
            case 9: {
                Intent intent = new Intent(Pedometer.instance.getApplicationContext(), OptimizedLocationService.class);
                // One service handles both modes and tells them apart only by this action: 8
                // starts updates, 9 stops them.
                intent.setAction(mode == 8 ? "com.example.hongqingting.START_LOCATION_UPDATES"
                        : "com.example.hongqingting.STOP_LOCATION");
                Pedometer.instance.getApplicationContext().startService(intent);
                break;
            }
            default: {
                ExportExcelTask task = new ExportExcelTask();
                task.activity = Pedometer.instance;
                // The export is tagged with the stored student number.
                task.uploadTag = MainActivity.databaseHelper.getStudentNo();
                task.execute();
                break;
            }
        }
    }
}
