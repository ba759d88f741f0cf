/*
 * Ensures a sample JPEG exists in the activity's app-specific external files directory, working
 * off the UI thread and copying it from the bundled raw resource the first time. Back on the UI
 * thread, it opens WatermarkActivity in edit mode on that file with a forPreview extra and waits
 * for a result. The path returned from the background step is the only data passed between the two
 * stages.
 */
package com.qualetro.timewatermark;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.qualetro.timewatermark.util.WatermarkUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Create sample image if needed and show preview.
 */
class SampleLoadTask extends AsyncTask<String, Void, String> {

    final PreviewActivity activity;

    SampleLoadTask(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        return createSampleFile(params);
    }

    /**
     * Create sample image file.
     * @return Path of sample image.
     */
    protected String createSampleFile(String... params) {
        File sampleFile = new File(activity.getExternalFilesDir(null), "sample.jpg");
        // The copy happens only when the file is missing, so later runs reuse the existing sample.
        if (!sampleFile.exists()) {
            InputStream inputStream = activity.getResources().openRawResource(R.raw.sample);
            WatermarkUtils.copyStreamToFile(inputStream, sampleFile);
        }
        return sampleFile.getPath();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result == null) {
            return;
        }

        Intent intent = new Intent(activity, WatermarkActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.setData(Uri.fromFile(new File(result)));
        intent.putExtra("forPreview", true);
        // Request code 0, so the outcome is delivered to PreviewActivity's onActivityResult.
        activity.startActivityForResult(intent, 0);
    }

}
