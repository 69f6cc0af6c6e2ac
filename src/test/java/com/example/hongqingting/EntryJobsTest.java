/*
 * Tests the entry flow. The launcher routes to Pedometer once a school is bound. Login and the
 * register form are checked against the local database, and school binding and unified sign-in go
 * through the page bridge. Pedometer's tabs and its double-back exit are covered too. setUp clears
 * the database and the static activity instances before each test and marks SchoolActivity as
 * initialized. Results surface as toasts, started intents, finishing flags and database rows, read
 * through small helpers that first drain the main looper where a toast is expected.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.example.hongqingting.util.JavaScriptinterface;

import app.run.LocationScreenReceiver;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The entry jobs: start routing once bound, login, register, school binding, tabs and exit. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {

    @Before
    public void setUp() {
        // Each test starts on an empty database. The static instance fields outlive a test, so
        // they are cleared to keep an activity from an earlier test from being taken as live.
        TestSupport.freshDatabase();
        MainActivity.instance = null;
        Pedometer.instance = null;
        SchoolActivity.instance = null;
        SchoolActivity.initialized = true;
    }

    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, which the failed-login check relies on.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String toast() {
        // Idling first shows any toast posted to the main looper before the latest one is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void launcherRoutesToMainScreenOnceASchoolIsBound() throws Exception {
        TestSupport.bindStudent(Robolectric.buildActivity(SchoolActivity.class).setup().get());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(Pedometer.class.getName(), nextStarted(main));
        // The launcher finishes itself after routing, so it does not stay on the back stack.
        assertTrue(main.isFinishing());
    }

    private static void login(LoginActivity login, String name, String pwd) {
        login.usernameInput.setText(name);
        login.passwordInput.setText(pwd);
        login.loginButton.performClick();
    }

    @Test
    public void loginChecksFieldsAndTheLocalAccount() {
        // Seeds a local account; login is checked against it without the server.
        MainActivity.databaseHelper.register("13812345678", "abc123", "1班", "一中", "1.75", "65.5", "0");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An empty name, an empty password and a wrong password each give their own toast and
        // start nothing. Only the correct pair starts Pedometer, finishes login and sets the
        // user's status to 1.
        login(login, "", "abc123");
        assertEquals(login.getString(R.string.username_empty), toast());
        login(login, "13812345678", "");
        assertEquals(login.getString(R.string.password_empty), toast());
        login(login, "13812345678", "wrong1");
        assertEquals("用户名或密码错误,请重新输入", toast());
        assertEquals(null, nextStarted(login));

        login(login, "13812345678", "abc123");
        assertEquals(Pedometer.class.getName(), nextStarted(login));
        assertTrue(login.isFinishing());
        assertEquals("1", value("select status from users where username = ?", "13812345678"));
    }

    /** Fills the register form in field order (fields past the values stay empty) and taps register. */
    private static String register(RegisterActivity page, String... values) {
        // Values go in the order the form checks them: phone, password, repeated password, class,
        // school, height, then weight, as the cases below show.
        EditText[] fields = {page.nameInput, page.confirmPasswordInput, page.studentNoInput, page.classInput,
                page.schoolInput, page.passwordInput, page.idInput};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(i < values.length ? values[i] : "");
        }
        page.findViewById(R.id.goto_register).performClick();
        return toast();
    }

    @Test
    public void registerFieldRulesEachGiveTheirMessage() {
        RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String phone = "13812345678";
        // Each case fills fields up to the first bad one and expects that field's message, so the
        // values before it must pass. A phone starting 128 fails the phone format, abc fails the
        // password rule, 3.75 fails the height range and 6 fails the weight range.
        Object[][] cases = {
                {R.string.name, new String[]{""}},
                {R.string.name_err, new String[]{"12812345678"}},
                {R.string.pass, new String[]{phone, ""}},
                {R.string.pass_er, new String[]{phone, "abc"}},
                {R.string.pass_not_same, new String[]{phone, "abc123", "abc124"}},
                {R.string.schoolNo, new String[]{phone, "abc123", "abc123", ""}},
                {R.string.password, new String[]{phone, "abc123", "abc123", "1班", ""}},
                {R.string.id, new String[]{phone, "abc123", "abc123", "1班", "一中", ""}},
                {R.string.bmi_er, new String[]{phone, "abc123", "abc123", "1班", "一中", "3.75"}},
                {R.string.genderHint, new String[]{phone, "abc123", "abc123", "1班", "一中", "1.75", ""}},
                {R.string.genderHint_er, new String[]{phone, "abc123", "abc123", "1班", "一中", "1.75", "6"}},
        };
        for (Object[] c : cases) {
            String[] values = (String[]) c[1];
            assertEquals(String.join("/", values), page.getString((Integer) c[0]), register(page, values));
        }
        // No case registers: the page stays open and no user row exists for the phone.
        assertFalse(page.isFinishing());
        assertEquals("0", value("select count(*) from users where username = ?", phone));
    }

    @Test
    public void registerThenLoginWithTheNewAccount() {
        RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Valid values finish the page, and the new account then logs in at once.
        register(page, "15912345678", "pass66", "pass66", "2班", "二中", "1.68", "55.5");
        assertTrue(page.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(login, "15912345678", "pass66");
        assertEquals(Pedometer.class.getName(), nextStarted(login));
    }

    @Test
    public void schoolBindingThroughThePageBridgeEntersTheApp() throws Exception {
        TestSupport.server();
        SchoolActivity school = Robolectric.buildActivity(SchoolActivity.class).setup().get();
        WebView web = school.webView;
        JavaScriptinterface bridge = (JavaScriptinterface) shadowOf(web).getJavascriptInterface("android");

        // getschoolno returns HTML option tags for the page's school select, including schools
        // 10594 and 10488.
        String options = bridge.getschoolno();
        assertTrue(options, options.contains("<option value='10594'>"));
        assertTrue(options, options.contains("<option value='10488'>"));

        // check answers failed for a bad password and binds nothing. On success it returns a reply
        // containing a colon, which the page hands back to finish with the role prefixed.
        assertEquals("failed", bridge.check("10594,2021001,badpwd,uuid-9"));
        assertEquals("", MainActivity.databaseHelper.getSchoolNo());

        String reply = bridge.check("10594,2021001,123456,uuid-9");
        assertTrue(reply, reply.contains(":"));
        // a binding the school refuses keeps the page
        bridge.finish("student|" + reply + ",10594,2021009,uuid-9");
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "myapp://main"));
        bridge.finish("student|" + reply + ",10594,2021001,uuid-9");
        assertEquals("10594", MainActivity.databaseHelper.getSchoolNo());
        assertEquals("2021001", MainActivity.databaseHelper.getStudentNo());
        // The uid stored locally is the one the server issued for school 10594 and student
        // 2021001.
        assertEquals(TestSupport.server().uids.get("10594/2021001"), MainActivity.databaseHelper.getUid());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "myapp://main"));
        assertEquals(Pedometer.class.getName(), nextStarted(school));
        assertTrue(school.isFinishing());

        // the unified sign-in: the sign-in service vouches for the account, the binding keeps the school's address
        assertEquals("账号或密码错,请检查您的输后入重试.", bridge.ssocheck("10594,student,2021001,badpwd"));
        // ssocheck returns the account's name and gender on success, and ssofinish binds with it.
        // The base URL still comes from the school's own address.
        String sso = bridge.ssocheck("10594,student,2021001,123456");
        assertEquals("姓名:张三,性别:男", sso);
        bridge.ssofinish("student|" + sso + ",10594,2021001,uuid-8");
        assertEquals("2021001", MainActivity.databaseHelper.getStudentNo());
        assertEquals("http://school.example:8012/10594/DragonFlyServ/", MainActivity.databaseHelper.getBaseUrl());
        assertEquals(TestSupport.server().uids.get("10594/2021001"), MainActivity.databaseHelper.getUid());
        // A teacher binding replaces the stored number with T001, while the base URL stays the
        // same.
        bridge.ssofinish("teacher|" + bridge.ssocheck("10594,teacher,T001,teach+1") + ",10594,T001,uuid-7");
        assertEquals("T001", MainActivity.databaseHelper.getStudentNo());
        assertEquals("http://school.example:8012/10594/DragonFlyServ/", MainActivity.databaseHelper.getBaseUrl());
    }

    @Test
    public void pedometerTabsShowEachFragmentAndBackTwiceExits() throws Exception {
        TestSupport.bindStudent(Robolectric.buildActivity(SchoolActivity.class).setup().get());
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        ActivityController<Pedometer> screen = Robolectric.buildActivity(Pedometer.class, shadowOf(splash).getNextStartedActivity()).setup();
        Pedometer main = screen.get();
        // Tabs are visited 1, 2, then 0, with a recreate before 0. Each visit asserts that only
        // the tapped tab's fragment is added and not hidden, and only its button is selected.
        for (int tab : new int[]{1, 2, 0}) {
            if (tab == 0) {
                // recreated, as after a rotation: the tabs work on the fragments on screen, and
                // only the new run view's screen and location receivers are left
                main = screen.recreate().get();
                assertEquals(2, shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                        .filter(r -> r.broadcastReceiver instanceof LocationScreenReceiver).count());
            }
            main.tabButtons[tab].performClick();
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < 3; i++) {
                Fragment fragment = main.fragments[i];
                assertEquals("tab " + tab + " fragment " + i, i == tab, fragment.isAdded() && !fragment.isHidden());
                assertEquals(i == tab, main.tabButtons[i].isSelected());
            }
        }

        // Robolectric's clock starts near 0, where a device's first press is long after it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A SecurityManager that throws on checkExit turns System.exit into an exception. The
        // finally block restores the previous manager whatever happens. The first back press must
        // only show the prompt, and the second reaches exit, whose message the catch keeps.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        String exit = null;
        try {
            main.dispatchKeyEvent(back);
            assertEquals("再按一次退出", toast());
            assertFalse(main.isFinishing());
            main.dispatchKeyEvent(back);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(before);
        }
        // The message proves that System.exit was called, and isFinishing shows that the activity
        // was finished as well.
        assertEquals("exit", exit);
        assertTrue(main.isFinishing());
    }

    /** Turns the app's System.exit into an exception, so the test JVM lives on. */
    @DoNotInstrument
    private static final class NoExit extends SecurityManager {
        /**
         * Both permission checks are left empty so that everything else the test does is allowed
         * under this manager. Only exit is refused.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit");
        }
    }

    /**
     * Runs a one-argument query and returns the first column of the first row, or null when there
     * are no rows. The cursor is closed even if reading throws.
     */
    private static String value(String sql, String arg) {
        android.database.Cursor cursor = MainActivity.databaseHelper.getReadableDatabase().rawQuery(sql, new String[]{arg});
        try {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
