package com.example.hongqingting;

import androidx.fragment.app.FragmentActivity;

import app.data.StudentDatabase;

import com.example.hongqingting.util.JavaScriptinterface;

import org.robolectric.RuntimeEnvironment;

import stubserver.SchoolServer;

/** Shared test setup: the stand-in server (started once per run) and the app's database. */
public final class TestSupport {
    private static SchoolServer server;

    private TestSupport() {
    }

    /**
     * Synchronized so two callers cannot each start a server.
     */
    public static synchronized SchoolServer server() throws Exception {
        if (server == null) {
            server = new SchoolServer().start();
        }
        return server;
    }

    /** A fresh database for this test, where MainActivity keeps it. */
    public static StudentDatabase freshDatabase() {
        // MainActivity.databaseHelper is static, so this instance replaces whichever one the app
        // created.
        MainActivity.databaseHelper = new StudentDatabase(RuntimeEnvironment.getApplication());
        return MainActivity.databaseHelper;
    }

    /** Binds the seed's student 2021001 through the page's bridge calls, as xuexiaobangding.html does. */
    public static void bindStudent(FragmentActivity activity) throws Exception {
        server();
        JavaScriptinterface bridge = new JavaScriptinterface(activity);
        // getschoolno is called before check, the order the page uses.
        bridge.getschoolno();
        String reply = bridge.check("10594,2021001,123456,uuid-1");
        // The finish string is role, then check's reply, then school, student number and uuid.
        bridge.finish("student|" + reply + ",10594,2021001,uuid-1");
    }
}
