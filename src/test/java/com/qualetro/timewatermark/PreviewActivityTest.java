/*
 * Follows the preview flow. PreviewActivity writes sample.jpg to its external files dir and
 * requests a stamp with forPreview set. The stamping activity saves sample_1.jpg into the external
 * cache. The preview then shows that 640-pixel-wide result in a matrix-scaled, zoomable view, and
 * empties the cache when destroyed.
 */
package com.qualetro.timewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void previewStampsSampleIntoCacheShowsItZoomableAndClearsCacheOnLeave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PreviewActivity> controller = Host.launch(
                new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class));
        PreviewActivity preview = controller.get();
        // The request only appears after work off the main thread. The loop therefore alternates
        // 50 ms real sleeps with looper runs, for at most 100 rounds.
        for (int i = 0; i < 100 && shadowOf(preview).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(50);
            Host.idle(0);
        }
        Intent request = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertTrue(new File(preview.getExternalFilesDir(null), "sample.jpg").isFile());
        assertTrue(request.getBooleanExtra("forPreview", false));

        Activity stamp = Host.start(request);
        Host.waitUntilFinishing(stamp);
        String picPath = shadowOf(stamp).getResultIntent().getStringExtra("picPath");
        assertEquals(new File(preview.getExternalCacheDir(), "sample_1.jpg").getPath(), picPath);
        // Delivering the stamp activity's result code and intent here runs the preview's
        // onActivityResult, which loads the picture into photo_view.
        shadowOf(preview).receiveResult(request, shadowOf(stamp).getResultCode(), shadowOf(stamp).getResultIntent());

        ImageView photoView = preview.findViewById(R.id.photo_view);
        assertEquals(640, photoView.getDrawable().getIntrinsicWidth());
        assertEquals(ImageView.ScaleType.MATRIX, photoView.getScaleType());
        controller.pause().stop().destroy();
        assertEquals(0, preview.getExternalCacheDir().list().length);
    }
}
