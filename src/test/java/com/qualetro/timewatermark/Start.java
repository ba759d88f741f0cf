package com.qualetro.timewatermark;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app under Robolectric, the host that stands in for a phone: with no -Dpicture, the
 * manifest's launcher activity; with -Dpicture=FILE, that file as a gallery's "Edit with" hands
 * it in. Prints what the screen shows, the toast and the saved copy.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String picture = System.getProperty("picture");
        Intent intent;
        if (picture == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_EDIT)
                    .setDataAndType(Uri.fromFile(new File(picture).getAbsoluteFile()), "image/*");
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(info.name), intent).setup();
        controller.windowFocusChanged(true);
        Activity activity = controller.get();
        // The welcome shows 400 ms after focus; stamping ends when the activity finishes.
        for (int i = 0; i < 5 || picture != null && !activity.isFinishing() && i < 600; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        print(activity.getWindow().getDecorView());
        if (picture != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("result " + shadowOf(activity).getResultCode() + ", saved copy: "
                    + (result == null ? null : result.getStringExtra("picPath")));
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
