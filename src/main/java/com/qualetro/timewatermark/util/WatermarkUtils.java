/*
 * Static helpers for a photo-watermarking app: decoding images from content URIs, drawing
 * multi-line text into the bottom-right corner of a bitmap copy, and building date strings from
 * EXIF tags or file modification times. addWatermark calls resolveFontPath, computeTextSize,
 * limitLines and findDominantColor in turn. getExifDate can fall back to formatFileDate, and both
 * format through formatDate. loadScaledBitmap sizes its decode with calcSampleSize, and
 * clearExternalCache delegates to the recursive clearDirectory. No mutable state is shared: the
 * only fields are constants, so the methods can be called in any order.
 */
package com.qualetro.timewatermark.util;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Log;

import com.qualetro.timewatermark.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WatermarkUtils {
    /**
     * Decodes the image at full size with no sampling, unlike loadScaledBitmap. A null URI, any
     * exception and OutOfMemoryError all give null.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri contentUri) {
        Bitmap bitmap = null;
        if (contentUri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(
                        context.getContentResolver(), contentUri);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Text height is one twentieth of the shorter side, so 1080x1920 gives 54. A shorter side of
     * 160 or less returns -1, which addWatermark treats as too small and answers with null.
     */
    private static float computeTextSize(int bitmapWidth, int bitmapHeight) {
        int size = Math.min(bitmapWidth, bitmapHeight);
        if (size <= 160) {
            return -1;
        }
        return size / 20f;
    }

    /**
     * Only limitLines' pre-Gingerbread branch sizes its array from this constant rather than from
     * its limit argument; the one call passes this value as the limit, so the two agree.
     */
    private static final int MAX_LINES = 5;

    /**
     * Null input, a picture too small for text, or a failed allocation give null. Empty text
     * returns the input bitmap itself, not a copy. In every other case the input is drawn onto a
     * new ARGB_8888 bitmap and left unchanged.
     */
    public static Bitmap addWatermark(Bitmap bitmap, String text, String typefacePath, boolean showDominantColor) {
        if (bitmap == null) {
            return null;
        }
        if (TextUtils.isEmpty(text)) {
            return bitmap;
        }

        // A font list or folder is resolved by random choice, so the same argument can give a
        // different font on each call.
        typefacePath = resolveFontPath(typefacePath);
        float textSize = computeTextSize(bitmap.getWidth(), bitmap.getHeight());
        if (textSize <= 0) {
            return null;
        }
        Bitmap watermarkImage = null;
        try {
            watermarkImage = Bitmap.createBitmap(
                    bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (watermarkImage == null) {
            return null;
        }

        Canvas canvas = new Canvas(watermarkImage);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        // A null path, or a name that resolveFontPath could not find, falls back to the default
        // typeface.
        if (typefacePath != null && (new File(typefacePath)).exists()) {
            textPaint.setTypeface(Typeface.createFromFile(typefacePath));
        } else {
            textPaint.setTypeface(Typeface.DEFAULT);
        }
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);

        // String.split drops trailing empty strings, so text made only of line breaks gives zero
        // lines.
        String[] lines = text.split("\n");
        // Only the first MAX_LINES lines are drawn.
        lines = limitLines(lines, MAX_LINES);
        Rect[] textBounds = new Rect[lines.length];

        Rect longestTextBounds = null;
        String longestStr = "";
        for (int i = 0; i < textBounds.length; i++) {
            textBounds[i] = new Rect();
            textPaint.getTextBounds(lines[i], 0, lines[i].length(), textBounds[i]);
            // "Longest" is by character count, not measured width. With ">=", ties go to the later
            // line. The height of this line's bounds is the padding unit for the rest of the
            // layout.
            if (lines[i].length() >= longestStr.length()) { // Not ">"
                longestStr = lines[i];
                longestTextBounds = textBounds[i];
            }
        }

        // Text of line breaks alone has no line, so no block to sample.
        if (showDominantColor && longestTextBounds != null) {
            // Samples the bottom-right block the text will cover. With textSize 54, two lines, a
            // longest width of 500 and a height of 40, the block is 580 wide and 108 + 240 = 348
            // tall. A block wider than the picture is cut to the picture's width.
            Bitmap dominantBitmap = Bitmap.createBitmap(bitmap,
                    Math.max(0, bitmap.getWidth() - longestTextBounds.width() - longestTextBounds.height() * 2),
                    (int) (bitmap.getHeight() - textBounds.length * textSize
                            - longestTextBounds.height() * (textBounds.length + 1) * 2),
                    Math.min(bitmap.getWidth(), longestTextBounds.width() + longestTextBounds.height() * 2),
                    (int) (textBounds.length * textSize
                            + longestTextBounds.height() * (textBounds.length + 1) * 2));
            // A result of 0 means the sampled block gave no swatch.
            int dominantColor = findDominantColor(dominantBitmap);
            dominantBitmap.recycle();

            // Without a sampled color the text is white with a slightly wider shadow than in the
            // unsampled case: textSize / 28 against / 32, so about 1.93 against 1.69 px at
            // textSize 54.
            if (dominantColor != 0) {
                textPaint.setColor(dominantColor);
            } else {
                textPaint.setColor(Color.WHITE);
                textPaint.setShadowLayer(textSize / 28f, 0, 0, 0x80000000);
            }
        } else {
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(textSize / 32f, 0, 0, 0x80000000);
        }

        // With zero lines this loop does not run, so the null longestTextBounds is never read.
        for (int i = 0; i < lines.length; i++) {
            // Each line ends one line-height (h) from the right edge. The baseline steps up by
            // textSize + h per line above the last. With height 1920, textSize 54, h 40 and two
            // lines, baselines are 1920 - 188 + 54 = 1786 and 1920 - 94 + 54 = 1880.
            canvas.drawText(lines[i],
                    bitmap.getWidth() - textBounds[i].width() - longestTextBounds.height(),
                    bitmap.getHeight() - (textSize + longestTextBounds.height()) * (lines.length - i) + textSize,
                    textPaint);
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return watermarkImage;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String[] limitLines(String[] lines, int limit) {
        // Arrays shorter than the limit, and null, are returned as they are. At exactly the limit
        // a copy of the same length is made.
        if (lines == null || lines.length < limit) {
            return lines;
        }
        // Arrays.copyOf needs API 9, which is why the manual copy below remains for older SDK
        // levels.
        if (BuildInfo.sdkInt >= Build.VERSION_CODES.GINGERBREAD) {
            return Arrays.copyOf(lines, limit);
        }
        String[] lines2 = new String[MAX_LINES];
        for (int i = 0; i < MAX_LINES; i++) {
            lines2[i] = lines[i];
        }
        return lines2;
    }

    // Picks the color of the swatch with the largest population.
    private static int findDominantColor(Bitmap dominantBitmap) {
        int color = 0;
        if (dominantBitmap != null) {
            Palette palette = Palette.from(dominantBitmap).generate();
            Palette.Swatch swatch;
            // Swatches are checked in the order vibrant, light vibrant, dark vibrant, muted, light
            // muted, dark muted. The strict ">" keeps the earlier swatch on equal population. A
            // null bitmap or no swatches leaves 0.
            int population = 0;
            if ((swatch = palette.getVibrantSwatch()) != null) {
                color = swatch.getRgb();
                population = swatch.getPopulation();
                Log.d("TEMPLATE", "V C: " + Integer.toHexString(color) + " P: " + population);
            }
            if ((swatch = palette.getLightVibrantSwatch()) != null && swatch.getPopulation() > population) {
                color = swatch.getRgb();
                population = swatch.getPopulation();
                Log.d("TEMPLATE", "VL C: " + Integer.toHexString(color) + " P: " + population);
            }
            if ((swatch = palette.getDarkVibrantSwatch()) != null && swatch.getPopulation() > population) {
                color = swatch.getRgb();
                population = swatch.getPopulation();
                Log.d("TEMPLATE", "VD C: " + Integer.toHexString(color) + " P: " + population);
            }
            if ((swatch = palette.getMutedSwatch()) != null && swatch.getPopulation() > population) {
                color = swatch.getRgb();
                population = swatch.getPopulation();
                Log.d("TEMPLATE", "M C: " + Integer.toHexString(color) + " P: " + population);
            }
            if ((swatch = palette.getLightMutedSwatch()) != null && swatch.getPopulation() > population) {
                color = swatch.getRgb();
                population = swatch.getPopulation();
                Log.d("TEMPLATE", "ML C: " + Integer.toHexString(color) + " P: " + population);
            }
            if ((swatch = palette.getDarkMutedSwatch()) != null && swatch.getPopulation() > population) {
                color = swatch.getRgb();
                population = swatch.getPopulation();
                Log.d("TEMPLATE", "MD C: " + Integer.toHexString(color) + " P: " + population);
            }
        }
        return color;
    }

    /**
     * A negative time gives null. A pattern that SimpleDateFormat rejects is tried again wrapped
     * in single quotes, which makes the whole pattern literal text. A pattern that still fails
     * gives null.
     */
    public static String formatDate(long dateMs, String formatStr) {
        String date = null;
        if (dateMs >= 0) {
            try {
                date = new SimpleDateFormat(formatStr, Locale.US).format(dateMs);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                try { // Ex: 'yyyy-MM-dd'
                    date = new SimpleDateFormat("'" + formatStr + "'", Locale.US).format(dateMs);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return date;
    }

    /**
     * A "_n" suffix goes before the last dot, counting from 1 until no file exists at that path,
     * so a suffix is added even when the original path is free. For example "/sd/a.jpg" becomes
     * "/sd/a_1.jpg", or "/sd/a_2.jpg" if that exists. A path with no dot gets the suffix at the
     * end.
     */
    public static String getUniqueFileName(String filePath) {
        if (filePath == null) {
            return null;
        } else if (filePath.length() == 0) {
            return "";
        }

        int splitIndex = filePath.lastIndexOf('.');
        if (splitIndex < 0) {
            splitIndex = filePath.length();
        }
        int i = 0;
        String newPath;
        do {
            newPath = filePath.substring(0, splitIndex) + "_" + (++i) + filePath.substring(splitIndex);
        } while ((new File(newPath)).exists());
        return newPath;
    }

    /**
     * Null when the path is null or the file does not exist. Otherwise the file's last-modified
     * time is formatted.
     */
    public static String formatFileDate(String photoPath, String formatStr) {
        String date = null;
        if (photoPath != null) {
            File photoFile = new File(photoPath);
            if (photoFile.exists()) {
                date = formatDate(photoFile.lastModified(), formatStr);
            }
        }
        return date;
    }

    public static String getExifDate(String photoPath, String formatStr, String type) {
        if (photoPath == null) {
            return null;
        }

        // A type that is null or not a number parses as 0, the default mode.
        int typeInt = 0;
        try {
            typeInt = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Mode 2 skips EXIF. Mode 0 tries EXIF and then the file date. Any other number uses EXIF
        // only and gives null without it.
        if (typeInt == 2) { // File last modified date.
            return formatFileDate(photoPath, formatStr);
        }

        try {
            ExifInterface exif = new ExifInterface(photoPath);
            String exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (exifDate != null) {
                long dateMs = parseExifDate(exifDate);
                if (dateMs >= 0) {
                    return formatDate(dateMs, formatStr);
                } else {
                    // An EXIF date that neither known format parses is returned as raw text rather
                    // than dropped.
                    return exifDate;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (typeInt != 0) {
            return null;
        }

        // File last modified date.
        return formatFileDate(photoPath, formatStr);
    }

    private static String resolveFontPath(String fontPath) {
        if (fontPath == null) {
            return null;
        }

        // One entry of a semicolon-separated list is picked. Math.random() - 0.01 can be slightly
        // negative, and the int cast truncates toward zero. With three entries the index runs from
        // (int) -0.03 = 0 up to (int) 2.967 = 2.
        if (fontPath.contains(";")) {
            String[] fontPaths = fontPath.split(";");
            fontPath = fontPaths[(int) (fontPaths.length * (Math.random() - 0.01))];
        }

        File destDirOrFile = new File(fontPath);
        if (destDirOrFile.isFile()) {
            return fontPath;
        }
        // Only names ending in lowercase ".ttf" or ".otf" count, and one is chosen with the same
        // random formula.
        if (destDirOrFile.isDirectory()) {
            List<File> fonts = new ArrayList<>();
            for (File file : destDirOrFile.listFiles()) {
                if (file.getName().endsWith(".ttf") || file.getName().endsWith(".otf")) {
                    fonts.add(file);
                }
            }
            // A folder with no fonts in it gives null, the default typeface.
            return fonts.isEmpty() ? null : fonts.get((int) (fonts.size() * (Math.random() - 0.01))).getPath();
        }
        // A path with a slash is returned even if it does not exist; addWatermark then falls back
        // to the default typeface.
        if (fontPath.contains("/")) {
            return fontPath;
        }

        // A bare name is looked up in the system font folder, then in a Fonts folder on external
        // storage. If neither has it, the name is returned unchanged.
        destDirOrFile = new File("/system/fonts/" + fontPath);
        if (destDirOrFile.exists()) {
            return destDirOrFile.getPath();
        }
        destDirOrFile = new File(Environment.getExternalStorageDirectory(), "Fonts/" + fontPath);
        if (destDirOrFile.exists()) {
            return destDirOrFile.getPath();
        }

        return fontPath;
    }

    /**
     * Opens a mail composer addressed to the app's feedback address, with the name and version as
     * subject. With no mail app the exception is logged and nothing else happens.
     */
    public static void sendFeedbackEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", context.getString(R.string.my_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getAppNameWithVersion(context));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openAppStore(Context context, boolean isWeb) {
        String uriStr = isWeb ? "https://play.google.com/store/apps/details?id=%s"
                : "market://details?id=%s";
        uriStr = String.format(uriStr, context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uriStr));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) { // Fail to use market:// protocol.
            e.printStackTrace();
            if (!isWeb) {
                openAppStore(context, true);
            }
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String filePath, String quality) {
        if (bitmap == null || filePath == null) {
            return false;
        }

        // Quality comes as text. Unparsable or out-of-range values become 100.
        int qualityInt = 100;
        try {
            qualityInt = Integer.parseInt(quality);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (qualityInt < 0 || qualityInt > 100) { // Just in case.
            qualityInt = 100;
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(filePath);
            // A path ending in lowercase ".png" is written as PNG, and any other path as JPEG. PNG
            // is lossless, so quality has no effect there.
            bitmap.compress(filePath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    qualityInt, stream);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Deletes the directory's contents but not the directory itself. Subfolders are emptied first
     * because File.delete fails on a non-empty directory. "&=" does not short-circuit, so every
     * entry is still tried after a failure; the result is true only if all deletions succeed, and
     * an empty directory gives true.
     */
    public static boolean clearDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        boolean success = true;
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                success &= clearDirectory(file);
            }
            success &= file.delete();
        }
        return success;
    }

    /**
     * Copies in 1 KB chunks and overwrites destFile. Both streams are closed on every path, so the
     * caller must not reuse inputStream afterwards.
     */
    public static boolean copyStreamToFile(InputStream inputStream, File destFile) {
        if (inputStream == null || destFile == null) {
            return false;
        }

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Empties the app's external cache folder but keeps the folder itself. False when external
     * storage gives no cache directory.
     */
    public static boolean clearExternalCache(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null && externalCacheDir.exists()) {
            return clearDirectory(externalCacheDir);
        }
        return false;
    }

    /**
     * Tried in order: the EXIF colon-separated form first, then an ISO-style form with a literal
     * T.
     */
    private static final String[] FORMAT_STRS = {"yyyy:MM:dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"};

    /**
     * Tries each pattern, in the default time zone, until one gives a non-negative time. For
     * example "2016:05:01 10:20:30" matches the first pattern. If none matches, -1 comes back,
     * which getExifDate reads as unparsable.
     */
    public static long parseExifDate(String exifDateStr) {
        long dateMs = -1;
        int i = 0;
        do {
            try {
                dateMs = (new SimpleDateFormat(FORMAT_STRS[i], Locale.US)).parse(exifDateStr).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } while (++i < FORMAT_STRS.length && dateMs < 0);
        return dateMs;
    }

    public static Bitmap loadScaledBitmap(Context context, Uri uri) {
        InputStream stream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions. The stream is consumed by it, so the second
            // pass opens the URI again.
            options.inJustDecodeBounds = true;
            stream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            options.inSampleSize = WatermarkUtils
                    .calcSampleSize(new int[]{4096, 4096},
                            options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;

            stream = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Overwrites the caller's array in place, so callers pass a fresh one. Integer division, then
     * plus one. For example 6000x4000 gives max(1, 0) + 1 = 2 and decodes at 3000x2000, while
     * 3000x2000 gives 0 + 1 = 1 and keeps full size.
     */
    private static int calcSampleSize(int[] maxGlSize, int bitmapWidth, int bitmapHeight) {
        // Just in case.
        maxGlSize[0] = maxGlSize[0] > 0 ? maxGlSize[0] : 4096;
        maxGlSize[1] = maxGlSize[1] > 0 ? maxGlSize[1] : 4096;
        int sampleSize = bitmapWidth / maxGlSize[0];
        if (bitmapHeight / maxGlSize[1] > sampleSize) {
            sampleSize = bitmapHeight / maxGlSize[1];
        }
        ++sampleSize; // Keep each side below the maximum size.
        return sampleSize;
    }

    /**
     * Builds "name_vVERSION(code)", so "App", "1.2" and 12 give "App_v1.2(12)". If the package
     * lookup fails the result is "App_v(0)".
     */
    public static String getAppNameWithVersion(Context context) {
        String appName = context.getString(R.string.app_name);

        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.format(Locale.US, "%1$s_v%2$s(%3$d)", appName, versionName, versionCode);
    }

    /**
     * Gives "v" plus the version name, or an empty string if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = "v" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
