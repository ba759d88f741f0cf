/*
 * Watermarks one image for WatermarkActivity off the UI thread. It loads the bitmap from the given
 * Uri, stamps it with date text read from EXIF, picks an output path and saves it as a file.
 * Before each stage it pauses for 200 ms, and between stages it publishes a progress string shown
 * in the activity's progressText. The saved path, or null on any failure, goes to showResult,
 * which shows a toast, sets the activity result and finishes the activity. Settings are read from
 * activity.prefs and activity.forPreview, so both must be ready before execute.
 */
package com.qualetro.timewatermark;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;

import com.qualetro.toast.ToastHelper;
import com.qualetro.lib.uri.UriPathHelper;
import com.qualetro.timewatermark.util.WatermarkUtils;

import java.io.File;

class WatermarkTask extends AsyncTask<Uri, String, String> {

    final WatermarkActivity activity;

    WatermarkTask(WatermarkActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.progressText.setText(activity.getString(R.string.progress_loading));
    }

    @Override
    protected String doInBackground(Uri... params) {
        return watermarkImage(params);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        showProgress(values);
    }

    /**
     * 将水印应用到图像上
     * @param uri URI for loading image.
     * @return 保存的图像路径
     */
    protected String watermarkImage(Uri... uri) {
        SystemClock.sleep(200);

        Bitmap originBmp = WatermarkUtils.loadBitmapFromUri(activity, uri[0]);
        if (originBmp == null) {
            // A failed full-size load ends the task unless the size preference is on; only then is
            // a scaled-down bitmap tried as a second attempt.
            if (!activity.prefs.getBoolean("size")) {  // 若非有效原大小，则取缩放大小
                return null;
            }
            originBmp = WatermarkUtils.loadScaledBitmap(activity, uri[0]);
            if (originBmp == null) {
                return null;
            }
        }

        publishProgress(activity.getString(R.string.progress_watermarking));
        SystemClock.sleep(200);

        String filePath = UriPathHelper.getPathFromUri(activity, uri[0]);
        // The text comes from the file's EXIF date using the format and watermark preferences; the
        // font argument is the font path only when use_custom_font is set, and the last flag is
        // true when color is "0".
        Bitmap watermarkedBmp = WatermarkUtils.addWatermark(originBmp,
                WatermarkUtils.getExifDate(filePath,
                        activity.prefs.getString("format"),
                        activity.prefs.getString("watermark")),
                activity.prefs.getBoolean("use_custom_font") ? activity.prefs.getString("font")
                        : null,
                "0".equals(activity.prefs.getString("color")));

        // addWatermark may hand back the same bitmap it was given; the source is recycled only
        // when a different one came back, so the result is never freed here.
        if (originBmp != watermarkedBmp) {
            originBmp.recycle();
        }

        if (watermarkedBmp == null) {
            return null;
        }

        publishProgress(activity.getString(R.string.progress_outputting));
        SystemClock.sleep(200);

        // 确定图像输出路径与文件名
        filePath = activity.forPreview ?
                new File(activity.getExternalCacheDir(), new File(filePath).getName()).getPath()
                : activity.prefs.getBoolean("use_custom_dir") ?
                    new File(new File(activity.prefs.getString("directory", "")),
                            new File(filePath).getName()).getPath()
                    : filePath;
        // 当前路径（原始路径或自定义路径）下的文件重名？尝试另取名
        String tryFilePath = WatermarkUtils.getUniqueFileName(filePath);
        // A null from getUniqueFileName means no free name was found in the chosen directory, so
        // the output falls back to the public Pictures directory, named after the current
        // millisecond time plus .jpg.
        if (tryFilePath != null) {
            filePath = tryFilePath;
        } else {
            // 取不到可用文件名？取默认路径
            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            filePath = new File(dir, System.currentTimeMillis() + ".jpg").getPath();
        }

        // 保存文件
        boolean ok = WatermarkUtils.saveBitmap(watermarkedBmp, filePath,
                activity.prefs.getString("quality"));
        // The bitmap is recycled whether or not saving succeeded, because it is not used after
        // this point.
        watermarkedBmp.recycle();
        if (!ok) {
            return null;
        }

        return filePath;
    }

    protected void showResult(String result) {
        // Calls AsyncTask's own onPostExecute rather than the override, because this method is
        // itself reached from that override.
        super.onPostExecute(result);

        activity.progressText.setText(activity.getString(R.string.progress_finished));
        if (result != null) {
            ToastHelper.show(activity, R.string.toast_succeed);

            Intent intent = new Intent();
            intent.putExtra("picPath", result);
            // Result code 1 with the picPath extra carries the saved file back to the caller; code
            // 0 below signals failure with no data.
            activity.setResult(1, intent);
        } else {
            ToastHelper.show(activity, R.string.toast_failed);

            activity.setResult(0);
        }

        // The activity finishes in both outcomes, so the caller gets a result either way.
        activity.finish();
    }

    protected void showProgress(String... progress) {
        super.onProgressUpdate(progress);

        // Only the first published string is displayed.
        activity.progressText.setText(progress[0]);
    }

}
