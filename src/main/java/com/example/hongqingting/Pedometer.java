/*
 * Hosts the three-tab main screen and app-wide back and permission handling. onCreate stores
 * itself in a static field, makes sure MainActivity's shared database helper exists, and may show
 * a one-time location prompt. It then reads the user type from that database to pick one of two
 * layouts, each with three fragments. Only the first fragment is added; all three tab buttons
 * share one click listener. Each resume starts a request task and four sync tasks, and the back
 * key walks WebView history before a double-press exit.
 */
package com.example.hongqingting;

import androidx.appcompat.app.AlertDialog;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDex;

import com.example.hongqingting.util.BaseToActivity;

import app.run.BindInfoFragment;
import app.run.GenericDialogClickListener;
import app.run.LocationPermissionRequestListener;
import app.run.RunMapActivity;
import app.run.RunTrackFragment;
import app.run.BindInfoFragment2;
import app.run.WebViewFragment;
import app.run.ScreenClickListener;

import app.data.StudentDatabase;
import app.data.SyncTask;
import app.data.ToastUtil;

import download.RequestTask;

import permission.PermissionChecker;

public class Pedometer extends BaseToActivity {


    /**
     * Time of the last back press in milliseconds; it starts at 0, so the first press always shows
     * the toast.
     */
    public long lastBackPressTime;

    private static SoundPool soundPool = new SoundPool.Builder().setMaxStreams(10).build();


    /**
     * A press more than 2000 ms after the previous one only shows the toast and records the time;
     * a second press within 2000 ms finishes and kills the process. Example: presses at t=10000
     * and t=11500 differ by 1500, so the app exits.
     */
    public final void handleBackPress() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Set in onCreate and read as a context by other screens, for example RunListActivity's
     * toasts.
     */
    public static Pedometer instance;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so secondary dex files are loaded before onCreate runs.
        MultiDex.install(this);
    }

    /**
     * fragments and tabButtons are parallel arrays indexed 0 to 2; currentTabIndex holds the index
     * of the tab on screen.
     */
    public final Fragment[] fragments = new Fragment[3];
    public final Button[] tabButtons = new Button[3];
    public int currentTabIndex;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // No fragment is restored after a recreation: the tabs below are built and added anew.
        super.onCreate(null);
        instance = this;

        // The helper is a static shared with MainActivity; it is created here only when this
        // screen opens first.
        if (MainActivity.databaseHelper == null) {
            MainActivity.databaseHelper = new StudentDatabase(Pedometer.this);
        }

        if (PermissionChecker.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance);
            // Once this stored flag is true the prompt below is never shown again.
            boolean hasSetLaterButtonClicked = sharedPreferences.getBoolean("location_permission_denied_once", false);


            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again, so the prompt appears in either case.
            if (!hasSetLaterButtonClicked && !this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setTitle("开启定位功能");
                builder.setMessage("为记录您的阳光跑轨迹、距离和有效次数，需要获取位置信息。系统仅在跑步过程中记录数据，用于体育成绩考核判定。");
                LocationPermissionRequestListener positiveListener = new LocationPermissionRequestListener(this, sharedPreferences);
                builder.setPositiveButton("去开启", positiveListener);
                GenericDialogClickListener negativeListener = new GenericDialogClickListener(0, sharedPreferences);
                builder.setNegativeButton("取消", negativeListener);
                builder.create().show();
            }
        }

        boolean isTeacher;

        try {
            // A missing user type opens the student tabs; if the read throws, no layout is set.
            isTeacher = "teacher".equals(MainActivity.databaseHelper.getSystemInfo("type"));
        } catch (Exception e) {
            e.printStackTrace();
            // On a failed read the activity keeps running with no content view and no tabs.
            return;
        }

        if (!isTeacher) {

            try {setContentView(R.layout.activity_pedometer);

            RunTrackFragment runTrackFragment = new RunTrackFragment();
            WebViewFragment webViewFragment = new WebViewFragment();
            BindInfoFragment bindInfoFragment = new BindInfoFragment();

            fragments[0] = runTrackFragment;
            fragments[1] = webViewFragment;
            fragments[2] = bindInfoFragment;

            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            int defaultIndex = 0;
            currentTabIndex = defaultIndex; // 设置当前标签索引为默认选中的Tab

            Fragment fragment = fragments[defaultIndex];
            String tag = "fm_" + currentTabIndex;

            // Adds the fragment only if it is not already added and no fragment carries the tag
            // "fm_0".
            if (!fragment.isAdded() && fragmentManager.findFragmentByTag(tag) == null) {
                fragmentTransaction.add(R.id.fragment_container, fragment, tag);
            }

            // The transaction is committed asynchronously, so the fragment is not yet attached
            // when the buttons are looked up below.
            fragmentTransaction.show(runTrackFragment);

            fragmentTransaction.commit();

            tabButtons[0] = findViewById(R.id.tab1);
            tabButtons[1] = findViewById(R.id.tab2);
            tabButtons[2] = findViewById(R.id.tab3);

            // One listener instance, built with 4 and this activity, serves all three buttons.
            View.OnClickListener tabClickListener = new ScreenClickListener(4, this);

            for (Button tabButton : tabButtons) {
                tabButton.setOnClickListener(tabClickListener);
            }
            // selectedTab is initialized to 0 at its declaration, before onCreate runs; an index
            // outside 0 to 2 would throw and land in the catch below.
            tabButtons[selectedTab].setSelected(true);
        } catch (Exception e) {
            // Any setup failure, such as a missing view id, is only printed, leaving the screen
            // partly built.
            e.printStackTrace();
        }
        }else {
            // Same steps as the branch above, with another layout and different first and third
            // fragments.
            try {setContentView(R.layout.activity_pedometer_2);
                RunMapActivity runTrackFragment = new RunMapActivity();
                WebViewFragment webViewFragment = new WebViewFragment();
                BindInfoFragment2 bindInfoFragment = new BindInfoFragment2();

                fragments[0] = runTrackFragment;
                fragments[1] = webViewFragment;
                fragments[2] = bindInfoFragment;

                FragmentManager fragmentManager = getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                int defaultIndex = 0;
                currentTabIndex = defaultIndex; // 设置当前标签索引为默认选中的Tab

                Fragment fragment = fragments[defaultIndex];
                String tag = "fm_" + currentTabIndex;

                if (!fragment.isAdded() && fragmentManager.findFragmentByTag(tag) == null) {
                    fragmentTransaction.add(R.id.fragment_container, fragment, tag);
                }

                fragmentTransaction.show(runTrackFragment);

                fragmentTransaction.commit();

                tabButtons[0] = findViewById(R.id.tab1);
                tabButtons[1] = findViewById(R.id.tab2);
                tabButtons[2] = findViewById(R.id.tab3);

                View.OnClickListener tabClickListener = new ScreenClickListener(4, this);

                for (Button tabButton : tabButtons) {
                    tabButton.setOnClickListener(tabClickListener);
                }
                tabButtons[selectedTab].setSelected(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used only to mark the initially selected button; currentTabIndex is tracked separately.
     */
    public int selectedTab = 0; // 默认第一个Tab被选

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Looks up the fragment currently attached in the container before any key check.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Only the first back event of a key press is handled; repeats from a held key fall
        // through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (fragment instanceof WebViewFragment) {
                WebViewFragment webViewFragment = (WebViewFragment) fragment;
                // Assumes the WebView fragment has a view containing R.id.webview; while its
                // history allows, back navigates the page instead of counting toward exit.
                WebView webView = webViewFragment.getView().findViewById(R.id.webview);
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                handleBackPress();
                return true;
            }
            handleBackPress();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles request codes 100, 123 and 222; 100 returns before the superclass call, the
        // others reach it. The length check covers an empty result, which the platform delivers
        // when the request is interrupted.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ToastUtil.show(instance, "获取权限成功,请退出重新打开[" + Build.VERSION.SDK_INT + "]");
            }
            return;
        } else if (requestCode == 123) {
            if (grantResults.length > 0) {
                int grantResult = grantResults[0];
            }
        } else if (requestCode == 222) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera-result toasts use MainActivity.instance as their context, not this
                // activity.
                ToastUtil.show(MainActivity.instance, "相机权限获取成功[" + Build.VERSION.SDK_INT + "]");
            } else {
                ToastUtil.show(MainActivity.instance, "相机权限获取不成功,可能无法拍照[" + Build.VERSION.SDK_INT + "]");
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public final void onResume() {
        // Runs on every resume, including returns from other screens: a request task targeting
        // this activity, then sync tasks started in the order 2, 0, 3, 1.
        RequestTask requestTask = new RequestTask(1);
        requestTask.target = instance;
        requestTask.execute(new String[0]);

        new SyncTask(2).execute(new String[0]);
        new SyncTask(0).execute(new String[0]);
        new SyncTask(3).execute(new String[0]);
        new SyncTask(1).execute(new String[0]);

        super.onResume();
    }
}
