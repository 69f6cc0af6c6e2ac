package app.run;

import android.view.View;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import app.data.ToastUtil;

/**
 * Long press on the profile's ip_number field shows the bound school server's address.
 */
public final class InfoLongClickListener implements View.OnLongClickListener {

    @Override
    public final boolean onLongClick(View view) {
        // The toast is empty when no school is bound.
        ToastUtil.show(Pedometer.instance, MainActivity.databaseHelper.getSchoolAddress());
        // Returning true consumes the press, so no click follows it.
        return true;
    }
}
