/*
 * Launches activities by resolving an intent through the package manager, so the manifest's intent
 * filters pick the class. It then runs the activity through setup and gives it window focus. idle
 * and waitUntilFinishing advance the paused main looper, so that posted delays and results from
 * background work are delivered.
 */
package com.qualetro.timewatermark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app's activities as Android does, through the manifest, under Robolectric.
 */
final class Host {

    private Host() {
    }

    /** Resolves the intent through the manifest, then creates, starts and focuses the activity. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        // Writing the resolved component back makes getIntent return an explicit intent that names
        // the activity itself.
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity((Class<T>) Class.forName(info.name), intent)
                .setup().windowFocusChanged(true);
    }

    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        return Host.<T>launch(intent).get();
    }

    /** Runs the main looper for the given time. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background work and the main looper run until the activity finishes, 30 s at most. */
    static void waitUntilFinishing(Activity activity) throws InterruptedException {
        // Each round sleeps 100 ms of real time for background threads, then advances the looper
        // by 100 ms. After 300 rounds (about 30 s) it returns silently, and the caller's
        // assertions decide the outcome.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            idle(100);
        }
    }
}
