package app.run;

import android.content.DialogInterface;
import android.content.Intent;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.RegisterActivity;

import download.RequestTask;

/**
 * Dialog buttons: 1 puts register's 男/女 choice into the field that opened the chooser, 2 clears
 * the local data and goes back to the start, 3 hands "更新" to the updater service.
 */
public final class MultiActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public MultiActionClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the index of the tapped item or button.
        switch (mode) {
            case 1:
                ((RegisterActivity) target).passwordInput.setText(which == 0 ? "男" : "女");
                break;
            case 2: {
                // The data is cleared before the restart, so the new MainActivity finds it empty.
                MainActivity.databaseHelper.clear();
                // The splash screen finds no active school and routes to login.
                Intent intent = new Intent(Pedometer.instance, MainActivity.class);
                // NEW_TASK with CLEAR_TASK drops every screen of the old task; Pedometer is also
                // finished explicitly.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Pedometer.instance.startActivity(intent);
                Pedometer.instance.finish();
                break;
            }
            default:
                // Not silent, so the updater shows its progress dialog, unlike the resume check in
                // RequestTask mode 1.
                RequestTask.startUpdate(Pedometer.instance, false);
                break;
        }
    }
}
