/*
 * Checks the three outcomes of UriPathHelper. A file uri returns its path. A newly inserted
 * MediaStore image returns a path to the file that holds the 123 bytes written through the
 * resolver. An unknown MediaStore id, or a scheme that is neither file nor content, returns null.
 */
package com.qualetro.lib.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class UriPathHelperTest {

    @Test
    public void pathComesFromFileUriOrMediaStoreDataElseNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("/sdcard/DCIM/a.jpg", UriPathHelper.getPathFromUri(context, Uri.parse("file:///sdcard/DCIM/a.jpg")));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "b.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri media = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = context.getContentResolver().openOutputStream(media)) {
            out.write(new byte[123]);
        }
        // Comparing the file length proves the data column names the very file the resolver's
        // stream wrote, not just some path.
        assertEquals(123, new File(UriPathHelper.getPathFromUri(context, media)).length());

        // Id 99 was never inserted, so the query has no row and moveToFirst fails.
        assertNull(UriPathHelper.getPathFromUri(context, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
        assertNull(UriPathHelper.getPathFromUri(context, Uri.parse("https://example.com/c.jpg")));
    }
}
