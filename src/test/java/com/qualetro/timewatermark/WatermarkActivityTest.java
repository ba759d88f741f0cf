/*
 * Drives the stamping activity with gallery-style edit intents on generated pictures. It checks
 * the result code, the copy's path and format, the stamp colour and the toast. It also covers the
 * storage permission request, the stamp-later detour through settings and a wrong launch. picture,
 * savedCopy, head and stamped create the inputs and read back the results.
 */
package com.qualetro.timewatermark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WatermarkActivityTest {

    /**
     * In the orange strip, red is 255 and blue is 0. So a dark stamp pixel shows as red below 128,
     * and a white one as blue above 200.
     */
    private static final int NAVY = 0xff1f3a5f;

    private static final int ORANGE = 0xffff9800;

    private final Context app = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A navy picture with an orange strip along its bottom, where the date goes. */
    private static File picture(String name, int width, int height) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(NAVY);
        Canvas strip = new Canvas(bitmap);
        // The clip keeps drawColor to the bottom 50 rows; stamped reads only the last 45, all
        // inside the strip.
        strip.clipRect(0, height - 50, width, height);
        strip.drawColor(ORANGE);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The extension picks PNG or JPEG, so both output formats can be tested.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Hands the picture to the app as a gallery's "Edit with" does. */
    private static Activity editWith(File picture, boolean granted) throws Exception {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        return Host.start(new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(picture), "image/*"));
    }

    private static String savedCopy(Activity activity) throws Exception {
        // Requires result code 1, as a successful stamp sets (failures give 0), before reading
        // picPath.
        Host.waitUntilFinishing(activity);
        assertEquals(1, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("picPath");
    }

    private static byte[] head(String path) throws Exception {
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(path)) {
            // The first two bytes tell JPEG (FF D8) from PNG (89 'P').
            in.read(head);
        }
        return head;
    }

    /** Counts the white, or else the dark, pixels at the right end of the orange strip. */
    private static int stamped(String path, boolean white) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int count = 0;
        // Scans the right half over the last 45 rows: for 800x600 that is x 400 to 799 and y 555
        // to 599.
        for (int x = bitmap.getWidth() / 2; x < bitmap.getWidth(); x++) {
            for (int y = bitmap.getHeight() - 45; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (white ? Color.blue(pixel) > 200 : Color.red(pixel) < 128) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void editWithStampsDateInDominantColourBesideOriginalOnFreshInstall() throws Exception {
        File picture = picture("photo.jpg", 800, 600);
        Activity activity = editWith(picture, true);
        String copy = savedCopy(activity);
        assertEquals(app.getString(R.string.progress_finished), ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString());
        // With no photo_1.jpg present, the copy gets number 1 beside the original.
        assertEquals(new File(picture.getParent(), "photo_1.jpg").getPath(), copy);
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, head(copy));
        // The original keeps zero dark pixels in its strip, while the copy must have more than 50.
        assertEquals(0, stamped(picture.getPath(), false));
        assertTrue(stamped(copy, false) > 50);
        assertEquals(app.getString(R.string.toast_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooSmallOrUnreadablePictureFails() throws Exception {
        // A 160-pixel-wide picture and an empty file both end with result 0 and the failure toast.
        File small = picture("small.jpg", 160, 300);
        File unreadable = new File(small.getParent(), "text.jpg");
        new FileOutputStream(unreadable).close();
        for (File picture : new File[]{small, unreadable}) {
            Activity activity = editWith(picture, true);
            Host.waitUntilFinishing(activity);
            assertEquals(0, shadowOf(activity).getResultCode());
            assertEquals(app.getString(R.string.toast_failed), ShadowToast.getTextOfLatestToast());
        }
        // Only the two inputs remain, so failed runs leave no copy.
        assertEquals(2, small.getParentFile().list().length);
    }

    @Test
    public void customDirectoryWhiteAndPngSettingsAreFollowed() throws Exception {
        File directory = app.getExternalFilesDir("out");
        // color "1" gives a white stamp, counted as blue above 200. A png input gives png output
        // in the custom directory.
        prefs.edit().putBoolean("use_custom_dir", true).putString("directory", directory.getPath())
                .putString("color", "1").commit();
        String copy = savedCopy(editWith(picture("photo.png", 800, 600), true));
        assertEquals(new File(directory, "photo_1.png").getPath(), copy);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P'}, head(copy));
        assertTrue(stamped(copy, true) > 50);
    }

    @Test
    public void stampLaterOpensSettingsWithoutMenuAndStampsWhenTheyClose() throws Exception {
        // The activity first opens settings for a result, with noMenu set. It neither stamps nor
        // finishes during 700 ms of real and looper time.
        prefs.edit().putBoolean("stamp_latter", true).commit();
        Activity activity = editWith(picture("photo.jpg", 800, 600), true);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivityHoneycomb.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("noMenu", false));
        Thread.sleep(700);
        Host.idle(700);
        assertFalse(activity.isFinishing());

        // Even a cancelled settings result starts the stamp.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(new File(savedCopy(activity)).isFile());
    }

    @Test
    public void stampLaterAsksForStoragePermissionWhenSettingsClose() throws Exception {
        prefs.edit().putBoolean("stamp_latter", true).commit();
        Activity activity = editWith(picture("photo.jpg", 800, 600), false);
        // Without permission, closing settings triggers the storage request, and stamping follows
        // the grant.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(savedCopy(activity)).isFile());
    }

    @Test
    public void storagePermissionIsAskedAndStampingWaitsForTheGrant() throws Exception {
        Activity activity = editWith(picture("photo.jpg", 800, 600), false);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial leaves the activity open and idle; a later grant still stamps.
        activity.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        Thread.sleep(700);
        Host.idle(700);
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(savedCopy(activity)).isFile());
    }

    @Test
    public void wrongLaunchShowsErrorAndHideCloses() throws Exception {
        // ACTION_VIEW is refused: the activity finishes at once with the error toast and sets no
        // result intent.
        Activity activity = Host.start(new Intent(Intent.ACTION_VIEW).setClass(app, WatermarkActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getResultIntent());

        activity = editWith(picture("photo.jpg", 800, 600), false);
        // bt_hide closes the activity while it waits for the permission.
        activity.findViewById(R.id.bt_hide).performClick();
        assertTrue(activity.isFinishing());
    }
}
