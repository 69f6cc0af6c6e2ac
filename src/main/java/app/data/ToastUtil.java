/*
 * Shows text as a long toast centred on the screen with a dark grey background. If showing it
 * throws on a thread other than the main one, the same call is posted to the main looper.
 */
package app.data;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import android.content.Context;

public abstract class ToastUtil {
    public static void show(Context context, String text) {
        try {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            View view = toast.getView();
            // getView can return null, so the background is set only when a view exists.
            if (view != null) {
                view.setBackgroundColor(Color.DKGRAY);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
            // A thread without a looper cannot show a toast; the main thread shows it instead.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(() -> show(context, text));
            }
        }
    }
}
