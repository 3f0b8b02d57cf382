/*
 * Shared Robolectric setup for the app tests. Each test gets a fresh PushApiServer and a cleared
 * foreground flag, and the server is closed after the test. The static helpers drive MainActivity
 * and services through Robolectric's loopers. launch builds the activity and waits for its WebView
 * to load. runService runs an IntentService's queued work. waitFor polls the main looper until a
 * condition holds or 30 seconds pass.
 */
package com.cysalio.raqmo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import example.service.PushApiServer;

/** Runs the push API stand-in for each test, and launches MainActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so the static helpers and test lambdas can reach it. It is replaced in every setUp,
     * and a test may close it and assign a new one mid-test.
     */
    static PushApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new PushApiServer(443);
        // mIsForeground is a static field, since it is set with a null target, so it outlives any
        // one activity. Clearing it stops one test's foreground state from reaching the next test.
        Field foreground = MainActivity.class.getDeclaredField("mIsForeground");
        foreground.setAccessible(true);
        foreground.setBoolean(null, false);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Launches MainActivity and waits until its WebView loads a page. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> loadedUrl(controller.get()) != null);
        shadowOf(controller.get()).getNextStartedActivity(); // the camera permission request
        return controller;
    }

    /** Runs an IntentService for one intent, as the device would, and lets its work land. */
    static void runService(Class<? extends IntentService> service, Intent intent) {
        IntentService started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        // Starting the service only queues the intent. Idling the service's own worker looper runs
        // onHandleIntent. Idling the main looper then delivers what that work posted or broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run, in a bounded loop, until the condition holds. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // Checked before each idle, so a condition that never holds fails the test after about
            // 30 seconds instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads, such as requests to the server, time to
                // finish between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Plays the splash's fade to its end, as drawing frames would (Robolectric draws none). */
    static void fadeSplash(MainActivity activity) {
        Animation fade = activity.findViewById(R.id.splashScreen).getAnimation();
        fade.getTransformation(0, new Transformation());
        // Sampling at time 0 starts the animation, and sampling at its duration ends it. Ending it
        // fires its end listener, which is what hides the splash.
        fade.getTransformation(fade.getDuration(), new Transformation());
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
