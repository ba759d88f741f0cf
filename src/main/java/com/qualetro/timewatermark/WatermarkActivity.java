/*
 * Stamps an image that arrives through an ACTION_EDIT intent; any other action shows an error
 * toast and finishes. initViews applies the XML defaults, opens the preference store and reads the
 * forPreview extra. If stamp_latter is set and this is not a preview, settings open first with
 * request code 0, and stamping continues in onActivityResult. Otherwise stamping starts at once.
 * On Marshmallow and newer, storage write permission is requested first when missing, and
 * onRequestPermissionsResult starts WatermarkTask on the intent's data URI once it is granted.
 */
package com.qualetro.timewatermark;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.qualetro.lib.storage.PrefsHelper;
import com.qualetro.toast.ToastHelper;
import com.qualetro.timewatermark.util.BuildInfo;

public class WatermarkActivity extends Activity {
	TextView progressText;
	
	PrefsHelper prefs = null;
	
	/**
	 * When true, the settings detour is skipped even if stamp_latter is set.
	 */
	boolean forPreview = false;
	
	private void initViews() {
		// With readAgain false, XML defaults are applied only if they were never applied before.
		// This must run before stamp_latter is read, so that its default counts.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		prefs = new PrefsHelper(this, PreferenceManager.getDefaultSharedPreferences(this), false);
		
		progressText = this.findViewById(R.id.tv_progress);
		
		forPreview = this.getIntent().getBooleanExtra("forPreview", false);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the settings screen. The result code and the data are ignored, and
		// stamping starts whenever settings close, once storage write access is granted.
		if (requestCode == 0) {
			if (BuildInfo.sdkInt >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			} else {
				new WatermarkTask(this).execute(this.getIntent().getData());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_work);
		
		// The intent must carry ACTION_EDIT; nothing else is initialised when it does not.
		if (!Intent.ACTION_EDIT.equals(this.getIntent().getAction())) {
			ToastHelper.show(this, R.string.toast_error);
			finish();
			return;
		}
		
		initViews();
		
		if (prefs.getBoolean("stamp_latter", false) && !forPreview) {
			// noMenu hides the preview and reset items on the settings screen opened here.
			Intent intent = new Intent(this, BuildInfo.sdkInt >= Build.VERSION_CODES.HONEYCOMB ? SettingsActivityHoneycomb.class : SettingsActivity.class);
			intent.putExtra("noMenu", true);
			// Request code 0 is what onActivityResult matches to continue stamping.
			startActivityForResult(intent, 0);
		} else {
			// Below Marshmallow, permissions are granted at install time, so the task starts
			// directly.
			if (BuildInfo.sdkInt >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Request code 0 is matched in onRequestPermissionsResult. A denial starts
					// nothing, and the activity stays open.
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
				} else {
					new WatermarkTask(this).execute(this.getIntent().getData());
				}
			} else {
				new WatermarkTask(this).execute(this.getIntent().getData());
			}
		}
	}
	
	public void onMyClick(View v) {
		switch (v.getId()) {
		// The hide button just finishes this activity.
		case R.id.bt_hide:
			this.finish();
			break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An interrupted request delivers empty results
		if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new WatermarkTask(this).execute(this.getIntent().getData());
		}
	}
}
