package app.run;

import android.content.DialogInterface;
import android.content.Intent;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.RegisterActivity;
import com.jebysun.updater.service.UpdateService;

import app.net.HttpHelper;
import app.res.UpdateConfig;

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
        switch (mode) {
            case 1:
                ((RegisterActivity) target).passwordInput.setText(which == 0 ? "男" : "女");
                break;
            case 2: {
                MainActivity.databaseHelper.clear();
                // The splash screen finds no active school and routes to login.
                Intent intent = new Intent(Pedometer.instance, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Pedometer.instance.startActivity(intent);
                Pedometer.instance.finish();
                break;
            }
            default: {
                // As UpdateOrMarkerTask starts it: the service checks this address, then downloads
                // the newer package with its progress dialog and installs it.
                UpdateConfig updateConfig = UpdateConfig.create(Pedometer.instance);
                updateConfig.url = "https://update.example/android/app_latest_version.json";
                updateConfig.silent = false;
                HttpHelper.updateConfig = updateConfig;
                Intent intent = new Intent(updateConfig.context, UpdateService.class);
                intent.putExtra("host_url", updateConfig.url);
                updateConfig.context.startService(intent);
                break;
            }
        }
    }
}
