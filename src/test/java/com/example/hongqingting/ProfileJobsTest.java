/*
 * Exercises the profile screens, the About screen's update check and download, and the location
 * services under Robolectric. Each test binds a student or a teacher through the page's JavaScript
 * bridge in open(), then clicks rows and checks the activities, services, dialogs, toasts, files
 * and database rows that result. Robolectric queues started activities and services instead of
 * running them, so the helpers pop those queues, and open() empties them so each check sees only
 * what its own click caused. Server replies and background work arrive later, so waitUntil and
 * dialog() poll while idling the main looper.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.data.StoragePaths;
import app.data.UpdateChecker;
import app.run.BindInfoFragment;
import app.run.BindInfoFragment2;
import app.run.MultiActionClickListener;

import com.example.hongqingting.util.JavaScriptinterface;
import com.jebysun.updater.service.UpdateService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The profile tabs, About with its update check and download, the location services (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Robolectric's application for the running test; shadowOf(app) exposes its queues of started
     * activities and services, its broadcasts and its permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void studentProfileRows() throws Exception {
        Pedometer home = open("student");
        // Index 2 is the tab that open() selected through tabButtons[2]; for a bound student it
        // holds a BindInfoFragment.
        BindInfoFragment profile = (BindInfoFragment) home.fragments[2];
        View root = profile.rootView;
        assertEquals("张三", text(root, R.id.ip_number));
        assertEquals("东湖大学", text(root, R.id.classNo));
        // The bind in open() must have succeeded, since this toast would show if the stored bind
        // info were rejected.
        assertFalse(ShadowToast.showedToast("您的绑定信息有误,请重新下载进行绑定"));
        root.findViewById(R.id.bindinfo_startplan).performClick();
        // nextActivity() pops the oldest queued start, so each of these checks relies on its click
        // starting exactly one activity and on open() having emptied the queue.
        assertEquals(RunListActivity.class.getName(), nextActivity().getComponent().getClassName());
        root.findViewById(R.id.title_text).performClick();
        assertEquals(AboutActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("绑定学校", profile.nameView.getText().toString());
        profile.nameView.performClick();
        assertEquals(SchoolActivity.class.getName(), nextActivity().getComponent().getClassName());

        root.findViewById(R.id.ip_number).performLongClick();
        assertEquals("http://school.example:8012/10594/DragonFlyServ/", ShadowToast.getTextOfLatestToast());
        TextView six = root.findViewById(R.id.tv_info_6);
        // The text is set first so the toast can be compared with a known value.
        six.setText("计算机科学2101班");
        six.performClick();
        assertEquals("计算机科学2101班", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The GPS listener count is read before the click, so the check counts only the one
        // listener the click adds, whatever earlier listeners remain.
        int listening = shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        root.findViewById(R.id.bindinfo_location).performClick();
        assertEquals(listening + 1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        root.findViewById(R.id.bindinfo_refresh).performClick();
        assertEquals("跑步计划已下载,您现在可以开始跑步啦", message(dialog("提示")));
        // The plan's value read back from the database shows the refresh stored the downloaded
        // plan, not only that it showed the dialog.
        assertEquals("2000", MainActivity.databaseHelper.getPlanMaleMiles());
        profile.phoneView.performClick();
        assertTrue(message(dialog("跑步成绩")).matches("本学期已锻炼\\d+次，有效\\d+次，有效里程[\\d.]+公里"));
        MainActivity.databaseHelper.saveServerUrl("http://127.0.0.1:9/", "2021001"); // no school server answers
        profile.phoneView.performClick();
        // The failing query reports back from background work, so the toast is polled instead of
        // read at once.
        waitUntil(() -> "查询失败，请确认连接到校园网内".equals(ShadowToast.getTextOfLatestToast()));
        root.findViewById(R.id.bindinfo_upgrade).performClick();
        assertTrue(message(dialog("软件更新")).contains("发现新版本:2.0 Code:2"));

        root.findViewById(R.id.bindinfo_stopplan).performClick();
        // Stopping the plan opens the 警告 dialog that leaveAndCheckCleared confirms.
        leaveAndCheckCleared(home);
    }

    @Test
    public void teacherProfileRows() throws Exception {
        Pedometer home = open("teacher");
        View root = ((BindInfoFragment2) home.fragments[2]).rootView;
        assertEquals("王老师", text(root, R.id.tv_binder_name));
        root.findViewById(R.id.tv_start_run).performClick();
        // started() skips the main screen's own service starts and returns the first one aimed at
        // OptimizedLocationService.
        assertEquals("com.example.hongqingting.START_LOCATION_UPDATES", started(OptimizedLocationService.class).getAction());
        root.findViewById(R.id.tv_stop_run).performClick();
        assertEquals("com.example.hongqingting.STOP_LOCATION", started(OptimizedLocationService.class).getAction());

        File sheetFile = new File(StoragePaths.uploadDir, "成绩表.xls");
        // Deleting any earlier export keeps the reads below from passing on a file left by another
        // run.
        sheetFile.delete();
        root.findViewById(R.id.tv_export).performClick();
        waitUntil(() -> "导出到手机存储中文件夹Record成功".equals(ShadowToast.getTextOfLatestToast()));
        // jxl's getCell takes column then row: row 0 is the header, with column 6 holding the
        // total, and 3 rows means the header plus two students.
        Sheet sheet = Workbook.getWorkbook(sheetFile).getSheet(0);
        assertEquals("学号", sheet.getCell(0, 0).getContents());
        assertEquals("总成绩", sheet.getCell(6, 0).getContents());
        assertEquals("2021001", sheet.getCell(0, 1).getContents());
        assertEquals("345", sheet.getCell(6, 1).getContents());
        assertEquals("2021002", sheet.getCell(0, 2).getContents());
        assertEquals(3, sheet.getRows());

        root.findViewById(R.id.tv_btn_unbind).performClick();
        leaveAndCheckCleared(home);
    }

    @Test
    public void aboutShowsVersionAgreementsAndNewerVersion() throws Exception {
        // open() is still called so the server is running and a student is bound before
        // AboutActivity is built.
        open("student");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("当前版本:1.0", ((TextView) about.findViewById(R.id.versiontext)).getText().toString());
        about.findViewById(R.id.about_userAgreement).performClick();
        Intent page = nextActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("用户协议", page.getStringExtra("extra_title"));
        assertEquals("http://vendor.example/app/yhxy.html", page.getStringExtra("extra_url"));
        about.findViewById(R.id.about_privacyPolicy).performClick();
        page = nextActivity();
        assertEquals("隐私政策", page.getStringExtra("extra_title"));
        assertEquals("http://vendor.example/app/yszc.html", page.getStringExtra("extra_url"));
        about.findViewById(R.id.checkupdate).performClick();
        assertTrue(message(dialog("软件更新")).contains("发现新版本:2.0 Code:2, \n版本说明:跑步轨迹更平滑"));
    }

    @Test
    public void updateDownloadOpensInstaller() throws Exception {
        open("student");
        // The device's MediaStore: the package lands in the stream the first Downloads row opens.
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // With the id counter at 0 the first insert gets row 1, whose stream is the apk buffer;
        // the second download below writes to row 2.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(app.getContentResolver()).registerOutputStream(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), apk);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, Pedometer.class);
        // A task topped by Pedometer makes the app look in the foreground; the second half empties
        // this list.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));

        new MultiActionClickListener(3, new UpdateChecker()).onClick(null, DialogInterface.BUTTON_POSITIVE);
        Intent started = started(UpdateService.class);
        assertEquals("https://update.example/android/app_latest_version.json", started.getStringExtra("host_url"));
        // Robolectric does not run started services, so the service is built from the captured
        // intent and given start id 1.
        Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        List<Intent> screens = new ArrayList<>();
        // Starts are collected on every poll because other activities may be started before the
        // installer; the wait ends once the last collected start is ACTION_VIEW.
        waitUntil(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                screens.add(i);
            }
            return !screens.isEmpty() && Intent.ACTION_VIEW.equals(screens.get(screens.size() - 1).getAction());
        });
        Intent install = screens.get(screens.size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded bytes form a zip whose first entry, version.txt, names versionCode=2, the
        // version the check offered.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(apk.toByteArray()));
        assertEquals("version.txt", zip.getNextEntry().getName());
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("versionCode=2"));

        // with no task of this app listed, the finished download still ends the update, without the installer
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        shadowOf(app.getContentResolver()).registerOutputStream(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("2").build(), new ByteArrayOutputStream());
        // Empties earlier stop records so the wait below only sees this run's stop; the loop body
        // is left empty on purpose.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(app).getNextStoppedService() != null);
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Everything started during this second run is checked, so any installer intent fails
            // the test.
            assertNotEquals(Intent.ACTION_VIEW, i.getAction());
        }
    }

    @Test
    public void locationServiceActionsAndJob() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // onStartJob returning false tells JobScheduler no work goes on after it returns; its
        // effect is the queued start of OptimizedLocationService read next.
        assertFalse(Robolectric.buildService(LocationJobService.class).create().get().onStartJob(null));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.example.hongqingting.START_LOCATION_UPDATES", start.getAction());
        ServiceController<OptimizedLocationService> controller =
                Robolectric.buildService(OptimizedLocationService.class, start).create().startCommand(0, 1);
        OptimizedLocationService service = controller.get();
        // Starting tracking schedules job 1001 back to LocationJobService.
        assertEquals(LocationJobService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(1001).getService().getClassName());
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Fixes are requested through a PendingIntent rather than a listener, so they come back as
        // service starts.
        assertFalse(shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals("正在记录跑步轨迹",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // An alarm is pending while tracking runs; the STOP action later must leave none.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // A fix comes back through the pending intent and goes out again as a broadcast.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.52);
        fix.setLongitude(114.36);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // Idling delivers the simulated fix through the pending intent, queuing a service start
        // with the LOCATION_UPDATE action.
        ShadowLooper.idleMainLooper();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("com.example.hongqingting.LOCATION_UPDATE", update.getAction());
        // Reusing the controller with start ids 2 and then 3 sends each intent to the same service
        // instance.
        controller.withIntent(update).startCommand(0, 2);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent out = sent.get(sent.size() - 1);
        assertEquals("location_in_background", out.getAction());
        assertEquals(app.getPackageName(), out.getPackage());
        // The latitude must match within 1e-9, so the broadcast carries the fix's coordinates
        // unchanged.
        assertEquals(30.52, ((Location) out.getParcelableExtra("location")).getLatitude(), 1e-9);

        controller.withIntent(new Intent(app, OptimizedLocationService.class)
                .setAction("com.example.hongqingting.STOP_LOCATION")).startCommand(0, 3);
        assertTrue(shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // STOP_LOCATION undoes everything the start set up: no pending intents for GPS, no alarm,
        // and the service stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void locationNoticeSetting() throws Exception {
        Pedometer home = open("student");
        View notice = ((BindInfoFragment) home.fragments[2]).rootView.findViewById(R.id.bindinfo_notice);
        notice.performClick();
        // The first click only opens the choice dialog; the status stays 0 until an item is
        // confirmed.
        assertEquals(0, MainActivity.databaseHelper.queryLocNoteStatus());
        choose(1);
        assertEquals(1, MainActivity.databaseHelper.queryLocNoteStatus());
        notice.performClick();
        choose(0);
        assertEquals(0, MainActivity.databaseHelper.queryLocNoteStatus());
        // Choosing item 0 is what starts LocationHelperService.
        Intent started = started(LocationHelperService.class);
        assertNotNull(started);

        // The helper binds the location service, which then tracks in the foreground.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        OptimizedLocationService location = Robolectric.buildService(OptimizedLocationService.class).create().get();
        // Robolectric answers bindService with the binder registered here, so the helper binds to
        // this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OptimizedLocationService.class), location.onBind(null));
        LocationHelperService helper = Robolectric.buildService(LocationHelperService.class, started).create().get();
        // Idling lets the bind callback run, after which the location service shows its foreground
        // notification.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(location).getLastForegroundNotification());

        notice.performClick();
        choose(1);
        // Choosing item 1 again makes the helper stop itself.
        assertTrue(shadowOf(helper).isStoppedBySelf());
    }

    /** Binds a student or the teacher T001 through the page's bridge, opens the main screen on its profile tab. */
    private Pedometer open(String who) throws Exception {
        TestSupport.server();
        // Clearing the static instance keeps a Pedometer from an earlier test from being reused.
        Pedometer.instance = null;
        Robolectric.buildActivity(MainActivity.class).create();
        // The fresh database is installed after MainActivity.create so it replaces whatever helper
        // MainActivity set up.
        TestSupport.freshDatabase();
        FragmentActivity page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        if (who.equals("student")) {
            TestSupport.bindStudent(page);
        } else {
            JavaScriptinterface bridge = new JavaScriptinterface(page);
            bridge.getschoolno();
            // The teacher bind builds finish()'s argument from check()'s reply, as bindStudent
            // does for a student.
            bridge.finish("teacher|" + bridge.check("10594,T001,teach+1,uuid-2") + ",10594,T001,uuid-2");
        }
        Pedometer home = Robolectric.buildActivity(Pedometer.class).setup().get();
        home.tabButtons[2].performClick();
        // The profile tab's start of UpdateService marks the end of opening; the loop below drops
        // every start still queued.
        waitUntil(() -> started(UpdateService.class) != null);
        while (nextActivity() != null || shadowOf(app).getNextStartedService() != null) {
            // drop what the start left
        }
        return home;
    }

    /** The clear-data warning's 确定: everything local goes and the app starts over. */
    private void leaveAndCheckCleared(Pedometer home) throws Exception {
        dialog("警告").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the clear-data work posted by the confirm button run before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivity.databaseHelper.queryBindInfo().isEmpty());
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    private void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem selects the choice, and the positive button below confirms it.
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next start of that service; starts of others (the main screen's own) are passed over. */
    private static Intent started(Class<?> service) {
        // Non-matching starts are consumed and lost; null comes back once the queue is empty.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        return null;
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static AlertDialog dialog(String title) throws Exception {
        // An older dialog stays the latest until a new one shows, so the title is matched as well.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets the main looper run while background tasks and the stand-in server work, up to 20 s. */
    private static void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; ; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            // Polls at i = 0 to 400 with 50 ms sleeps between: 401 checks over 20 s before "timed
            // out" fails.
            assertTrue("timed out", i < 400);
            Thread.sleep(50);
        }
    }
}
