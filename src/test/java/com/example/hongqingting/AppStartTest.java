/*
 * Starts the launcher activity on an empty database with the school server from TestSupport, then
 * lets its delayed routing run. It builds whichever screen the launcher started and prints that
 * screen's visible text to standard output. The test asserts that the route was the login screen.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the launcher as the device would, with the stand-in server running, and prints the screen
 * it reaches and what that screen shows (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherRoutesToLoginOnEmptyDatabase() throws Exception {
        TestSupport.server();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling 1.5 s of looper time lets the launcher's posted routing run. If routing were
        // delayed longer, no activity would be started yet, and reading the component below would
        // throw.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // Any target other than the login screen is built as Pedometer, so the screen can still be
        // printed before the final assertion reports the wrong route.
        Class<? extends Activity> target = next.getComponent().getClassName().equals(LoginActivity.class.getName())
                ? LoginActivity.class : Pedometer.class;
        Activity screen = Robolectric.buildActivity(target, next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with its
     * whole subtree. Each text view prints its text, or its hint in brackets when the text is
     * empty, so an empty input field shows what it asks for.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
