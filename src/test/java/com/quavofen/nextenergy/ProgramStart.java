package com.quavofen.nextenergy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;
import standin.gateway.GatewayStandIn;

/**
 * The README's start command, not a test of its own (its name keeps it out of the test run):
 * starts the stand-ins on this machine, boots the app from the manifest's launcher under
 * Robolectric, follows the screens it opens and prints the activity it reached and the texts it shows.
 *
 *     mvn -q test -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIns standIns = StandIns.startAll();
        GatewayStandIn gateway = new GatewayStandIn("0011aabb-ccdd-4000-8000-000000000001", "Living room", "cube-password").start();
        System.out.println("stand-ins: cloud " + standIns.cloud.officialUrl() + ", Cognito " + standIns.cognito.endpoint()
                + ", gateway announced to UDP " + GatewayStandIn.DISCOVERY_PORT);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass fails early if the launcher class is not an Activity; setup takes the
            // activity through create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            print(activity);
            // Three steps bound a chain of screens that keep starting each other; the loop ends
            // sooner when nothing is started within the wait.
            for (int step = 0; step < 3; step++) {
                Intent next = waitForNextActivity(activity);
                if (next == null) {
                    break;
                }
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                print(activity);
            }
            System.out.println("reached: " + activity.getClass().getName());
        } finally {
            gateway.stop();
            standIns.stopAll();
        }
    }

    /**
     * Runs pending main-thread work, then takes the next intent from the activity's started queue.
     * Between checks it idles the main looper for another 100 ms, and it returns null once 5000 ms
     * of uptime have passed.
     */
    private static Intent waitForNextActivity(Activity from) {
        long end = SystemClock.uptimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(from).getNextStartedActivity();
            // An intent with no component names no class to build, so it is dropped and the next
            // pass polls the queue again.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            if (SystemClock.uptimeMillis() > end) {
                return null;
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("activity: " + activity.getClass().getName() + "\n  texts: " + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view ends the walk for its whole subtree, so children of a gone or invisible
        // parent never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are joined with " | " after the first one, e.g. two labels print as "Sign in |
            // Sign up".
            texts.append(texts.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
