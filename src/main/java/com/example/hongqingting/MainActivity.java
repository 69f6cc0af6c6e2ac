/*
 * Acts as the launch screen. It goes full screen, loads the sqlcipher native library and creates
 * the StudentDatabase that other screens reach through the static databaseHelper. It also stores
 * the app version in versionName and sends the MY_ACTION broadcast. It counts schools with status
 * '1' and, 1500 ms later, opens LoginActivity if there are none or Pedometer otherwise, then
 * finishes. Meanwhile it sets the map SDK privacy flags and, if the active school's androidkey is
 * longer than 15 characters, uses it as the map API key.
 */
package com.example.hongqingting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amap.api.maps.MapsInitializer;
import com.example.hongqingting.util.BaseActivity;

import app.data.StudentDatabase;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    public final ArrayList listeners;
    public static String versionName = "";

    /**
     * Set to the running activity in onCreate.
     */
    public static MainActivity instance;
    public static StudentDatabase databaseHelper;

    public MainActivity() {
        this.listeners = new ArrayList(10);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 处理异形屏
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        instance = this;
        /*
         * 加载加密数据的so库
         */
        System.loadLibrary("sqlcipher");
        // The native library loaded on the line above must be present before this database helper
        // is built, because SQLCipher's database classes call into it.
        databaseHelper = new StudentDatabase(MainActivity.this);

        // 启动广播
        sendBroadcast(new Intent("com.example.hongqingting.MY_ACTION"));

        // 获取版本信息
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            // If the package lookup fails, the version text shows "0".
            versionName = "0";
        }
        // 判断数据库中是否有已启用的学校
        int activeSchoolCount = 0;
        try {
            Cursor cursor = databaseHelper.openReadable()
                    .rawQuery("select count(*) from school where status = '1'", null);
            // count(*) always returns one row, so the 0 fallback only applies to an empty cursor.
            activeSchoolCount = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(0))) : 0;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }

        // The anonymous Runnable can only capture effectively final locals, and activeSchoolCount
        // is reassigned above, so its value is copied here.
        int finalActiveSchoolCount = activeSchoolCount;
        // The no-argument Handler uses the current thread's Looper, which here is the main thread,
        // so the screen change runs on the UI thread after 1500 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                if (finalActiveSchoolCount == 0) {
                    //跳转到登录界面
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(MainActivity.this, Pedometer.class));
                }
                // Finishing the launch screen means pressing back on the next screen does not
                // return to it.
                MainActivity.this.finish();
            }
        }, 1500);

        //高德地图初始化
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        MapsInitializer.updatePrivacyShow(this,true,true );
        MapsInitializer.updatePrivacyAgree(this,true);
        String androidkey = "";

        // Element 0 of the returned array is used as the school number for the key lookup.
        String schoolcode = databaseHelper.getActiveSchoolNoAndStudentNo()[0];

        try {
            Cursor cursor = databaseHelper.openReadable()
                    .rawQuery("SELECT androidkey FROM schoollist WHERE schoolno = ?", new String[]{schoolcode});
            if (cursor != null && cursor.moveToFirst()) {
                androidkey = cursor.getString(cursor.getColumnIndex("androidkey"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }

        // A key of 15 characters or fewer, including the "" default when no row matches or the
        // query throws, is ignored, and no API key is set here.
        if (androidkey.length() > 15) {
            MapsInitializer.setApiKey(androidkey);
        }

    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 当窗口取得焦点时隐藏状态栏和导航栏
        if (hasFocus) {
            // These immersive flags are applied again each time the window regains focus, because
            // the system bars can reappear while focus is elsewhere.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

}
