/*
 * Runs the app once and prints what it shows. With no picture property it opens the launcher
 * activity. With one, it sends an edit intent for that file with storage granted, and waits up to
 * 30 s for the activity to finish. It then prints every shown text on screen, plus the toast,
 * result code and saved copy path for a picture.
 */
package com.qualetro.timewatermark;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app under Robolectric, the host that stands in for a phone: with no -Dpicture, the
 * manifest's launcher activity; with -Dpicture=FILE, that file as a gallery's "Edit with" hands
 * it in. Prints what the screen shows, the toast and the saved copy.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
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
        Activity activity = Host.start(intent);
        // The welcome shows 400 ms after focus; stamping ends when the activity finishes.
        if (picture == null) {
            // 500 ms leaves 100 ms after the 400 ms reveal.
            Host.idle(500);
        } else {
            Host.waitUntilFinishing(activity);
        }
        print(activity.getWindow().getDecorView());
        if (picture != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            Intent result = shadowOf(activity).getResultIntent();
            // A missing result intent prints null instead of throwing.
            System.out.println("result " + shadowOf(activity).getResultCode() + ", saved copy: "
                    + (result == null ? null : result.getStringExtra("picPath")));
        }
    }

    /**
     * Walks the view tree depth first. isShown also checks ancestors, so text inside a hidden
     * group is skipped, though its children are still visited.
     */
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
