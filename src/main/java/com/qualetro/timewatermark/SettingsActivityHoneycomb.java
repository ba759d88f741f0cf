/*
 * Settings screen for Honeycomb and newer. It hosts SettingsFragment in the fragment_content
 * container and turns on the action bar's up arrow, which finishes the activity. The options menu
 * matches SettingsActivity: noMenu hides it, preview opens PreviewActivity and reset asks for
 * confirmation. On confirmation, resetSettings clears the default shared preferences, shows a
 * toast and posts HoneycombRestartTask after 400 ms. Its dialog has only a reset button, so it is
 * dismissed by back or an outside tap.
 */
package com.qualetro.timewatermark;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.qualetro.toast.ToastHelper;
import com.qualetro.timewatermark.fragment.SettingsFragment;

/**
 * PreferenceFragment was added in Android 3.0 (API level 11). 
 * If you'd like to support earlier versions with your PreferenceActivity, 
 *     you must implement the entire activity by extending the abstract PreferenceActivity 
 *     instead of simply using any of the subclasses illustrated here.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivityHoneycomb extends Activity {
	private void initFragment() {
		ActionBar actionBar = this.getActionBar();
		// getActionBar returns null when the theme has no action bar, so the up arrow is enabled
		// only when one exists.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// replace, rather than add, keeps a single settings fragment in the container.
		ft.replace(R.id.fragment_content, new SettingsFragment());
		ft.commit();
	}
	
	private void showResetDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.reset_desc)
				.setPositiveButton(R.string.dia_bt_reset, new HoneycombClickListener(this))
				.create().show();
	}
	
	final void resetSettings() {
		// commit writes synchronously, so the preferences are empty before the delayed restart
		// task runs.
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
		ToastHelper.show(this, R.string.toast_reset);
		new Handler().postDelayed(new HoneycombRestartTask(this), 400);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_settings);
	    initFragment();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set by WatermarkActivity when settings are opened before stamping, so the preview and
		// reset items are not offered there.
		if (this.getIntent().getBooleanExtra("noMenu", false)) {
			return super.onCreateOptionsMenu(menu);
		}
		this.getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.menu_preview:
			item.setIntent(new Intent(this, PreviewActivity.class));
			handled = super.onOptionsItemSelected(item);
			break;
		case R.id.menu_reset:
			showResetDialog();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
}
