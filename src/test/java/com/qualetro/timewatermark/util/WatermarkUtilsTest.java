/*
 * Tests WatermarkUtils on small generated JPEGs. It covers the choice between EXIF and file time,
 * both EXIF date patterns, an unusable format, copy numbering, font handling, overly wide text in
 * addWatermark, and stream closing in the scaled load.
 */
package com.qualetro.timewatermark.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WatermarkUtilsTest {

    private static final String FORMAT = "yyyy-MM-dd HH:mm";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File jpeg(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A fixed modification time makes the file-date fallback predictable.
        file.setLastModified(1500000000000L);
        return file;
    }

    @Test
    public void watermarkSettingPicksExifOrFileDate() throws Exception {
        String fileDate = new SimpleDateFormat(FORMAT, Locale.US).format(1500000000000L);
        File withExif = jpeg("exif.jpg");
        ExifInterface exif = new ExifInterface(withExif.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        exif.saveAttributes();
        // saveAttributes rewrites the file and resets its modification time, so the time is set
        // again.
        withExif.setLastModified(1500000000000L);
        // Settings "0" and "1" take the EXIF time, cut to minutes by FORMAT; "2" takes the
        // modification time. Without EXIF, "0" falls back to the file date and "1" gives null.
        assertEquals("2020-01-02 03:04", WatermarkUtils.getExifDate(withExif.getPath(), FORMAT, "0"));
        assertEquals("2020-01-02 03:04", WatermarkUtils.getExifDate(withExif.getPath(), FORMAT, "1"));
        assertEquals(fileDate, WatermarkUtils.getExifDate(withExif.getPath(), FORMAT, "2"));

        String plain = jpeg("plain.jpg").getPath();
        assertEquals(fileDate, WatermarkUtils.getExifDate(plain, FORMAT, "0"));
        assertNull(WatermarkUtils.getExifDate(plain, FORMAT, "1"));
    }

    @Test
    public void datesParseBothExifPatternsAndBadFormatIsPrintedAsText() throws Exception {
        // The colon and the ISO T patterns must give the same millis; text that cannot be parsed
        // gives -1.
        assertEquals(WatermarkUtils.parseExifDate("2020:01:02 03:04:05"), WatermarkUtils.parseExifDate("2020-01-02T03:04:05"));
        assertEquals(-1, WatermarkUtils.parseExifDate("yesterday"));
        // A format that cannot serve as a pattern is returned as the text itself.
        assertEquals("Photo", WatermarkUtils.formatDate(0, "Photo"));
    }

    @Test
    public void copyNameTakesTheFirstFreeNumber() throws Exception {
        File photo = jpeg("photo.jpg");
        // photo_1.jpg already exists, so the first free number is 2, in the same folder.
        folder.newFile("photo_1.jpg");
        assertEquals(new File(folder.getRoot(), "photo_2.jpg").getPath(), WatermarkUtils.getUniqueFileName(photo.getPath()));
    }

    @Test
    public void customFontChangesTheStampAndNoDateLeavesThePicture() throws Exception {
        File font = new File(folder.getRoot(), "watermark.ttf");
        // Copies a bundled font out of the test resources so addWatermark gets a real file path.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Bold.ttf")) {
            Files.copy(in, font.toPath());
        }
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A null font path gives the default-typeface stamp. It must differ from the blank input
        // and from the custom-font result.
        Bitmap plain = WatermarkUtils.addWatermark(bitmap, "2026-12-15", null, false);
        assertFalse(plain.sameAs(WatermarkUtils.addWatermark(bitmap, "2026-12-15", font.getPath(), false)));
        assertFalse(plain.sameAs(bitmap));
        // With no date the same bitmap object comes back.
        assertSame(bitmap, WatermarkUtils.addWatermark(bitmap, null, font.getPath(), false));
    }

    @Test
    public void fontFolderWithoutFontsAndDateWiderThanPictureStillStamp() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Bitmap plain = WatermarkUtils.addWatermark(bitmap, "2026-12-15", null, false);
        // A folder holding no fonts gives exactly the default-typeface result.
        assertTrue(plain.sameAs(WatermarkUtils.addWatermark(bitmap, "2026-12-15", folder.newFolder("fonts").getPath(), false)));
        String wide = "Wednesday, 30 September 2026, 12:00:00 in the afternoon";
        // Text far wider than 400 pixels must still mark the picture.
        assertFalse(bitmap.sameAs(WatermarkUtils.addWatermark(bitmap, wide, null, true)));
    }

    @Test
    public void scaledLoadClosesBothStreams() throws Exception {
        byte[] bytes = Files.readAllBytes(jpeg("photo.jpg").toPath());
        AtomicInteger closed = new AtomicInteger();
        Uri uri = Uri.parse("content://media/photo.jpg");
        // Every stream the resolver opens for the uri counts its close. The count of 2 shows two
        // streams were opened and each one was closed.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(bytes) {
                    @Override
                    public void close() {
                        closed.incrementAndGet();
                    }
                });
        // The 200-pixel picture comes back at its full width.
        assertEquals(200, WatermarkUtils.loadScaledBitmap(RuntimeEnvironment.getApplication(), uri).getWidth());
        assertEquals(2, closed.get());
    }
}
