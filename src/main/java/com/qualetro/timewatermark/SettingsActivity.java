/*
 * Pre-Honeycomb settings screen built from the preferences XML. onCreate registers itself as the
 * change listener for six preferences and fills each summary from its stored value. It first seeds
 * the font and directory defaults when they are absent. onPreferenceChange rebuilds a summary from
 * the incoming value. Reset asks for confirmation in a dialog, then clears the default shared
 * preferences and posts SettingsRestartTask after 400 ms. The developer item shows a toast on the
 * first tap and sends feedback on later taps; the rate item opens the app store.
 */
package com.qualetro.timewatermark;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.qualetro.lib.storage.PrefsHelper;
import com.qualetro.toast.ToastHelper;
import com.qualetro.timewatermark.util.WatermarkUtils;

import java.io.File;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Counts taps on the developer item. It stops at 1 after the first tap, so every later tap in
	 * the same activity instance sends email.
	 */
	private int developerTapCount = 0;
	
	private void showResetDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.reset_desc)
				.setPositiveButton(R.string.dia_bt_reset, new SettingsClickListener(this))
				.setNegativeButton(R.string.dia_bt_cancel, null)
				.create().show();
	}
	
	final void resetSettings() {
		// commit writes synchronously, so the values are gone before the delayed restart task
		// runs.
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
		ToastHelper.show(this, R.string.toast_reset);
		new Handler().postDelayed(new SettingsRestartTask(this), 400);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// Wraps the preference manager's own SharedPreferences, the same store the preference
		// screen reads and writes.
		PrefsHelper prefs = new PrefsHelper(this, this.getPreferenceManager().getSharedPreferences(), false);
		
		findPreference("watermark").setOnPreferenceChangeListener(this);
		findPreference("watermark").setSummary(getString(R.string.preference_summary_watermark,
						getResources().getStringArray(R.array.preference_entries_watermark)[Integer.parseInt(prefs.getString("watermark", "0"))]));
		findPreference("color").setOnPreferenceChangeListener(this);
		findPreference("color").setSummary(getString(R.string.preference_summary_color,
				getResources().getStringArray(R.array.preference_entries_color)[Integer.parseInt(prefs.getString("color", "0"))]));
		findPreference("format").setOnPreferenceChangeListener(this);
		findPreference("format").setSummary(getString(R.string.preference_summary_format,
				prefs.getString("format", "yyyy-MM-dd HH:mm")));
		findPreference("font").setOnPreferenceChangeListener(this);
		// Seeds the default font path under external storage only when no value exists, so a
		// user's choice is kept. It is stored before the summary below reads it.
		if (!prefs.contains("font")) {
			prefs.putString("font", new File(Environment.getExternalStorageDirectory(), "Fonts/watermark.ttf").getPath());
		}
		findPreference("font").setSummary(getString(R.string.preference_summary_font,
				prefs.getString("font", "")));
		findPreference("quality").setOnPreferenceChangeListener(this);
		findPreference("quality").setSummary(getString(R.string.preference_summary_quality,
				getResources().getStringArray(R.array.preference_entries_quality)[10 - Integer.parseInt(prefs.getString("quality", "100")) / 10]));
		findPreference("directory").setOnPreferenceChangeListener(this);
		if (!prefs.contains("directory")) {
			// Defaults to the public Pictures directory, stored only when absent and before the
			// summary reads it.
			prefs.putString("directory", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
		}
		findPreference("directory").setSummary(getString(R.string.preference_summary_directory,
				prefs.getString("directory", "")));
		findPreference("app").setSummary(WatermarkUtils.getAppNameWithVersion(this));
		findPreference("developer").setOnPreferenceClickListener(this);
		findPreference("rate").setOnPreferenceClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// WatermarkActivity passes noMenu when it opens settings before stamping, which hides the
		// preview and reset menu.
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
		// The action bar's home/up item simply closes the screen.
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
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		switch (preference.getKey()) {
		case "watermark":
			preference.setSummary(getString(R.string.preference_summary_watermark,
					getResources().getStringArray(R.array.preference_entries_watermark)[Integer.parseInt(newValue.toString())]));
			break;
		case "color":
			preference.setSummary(getString(R.string.preference_summary_color,
					getResources().getStringArray(R.array.preference_entries_color)[Integer.parseInt(newValue.toString())]));
			break;
		case "format":
			preference.setSummary(getString(R.string.preference_summary_format, newValue));
			break;
		case "font":
			preference.setSummary(getString(R.string.preference_summary_font, newValue));
			break;
		case "quality":
			preference.setSummary(getString(R.string.preference_summary_quality, 
					getResources().getStringArray(R.array.preference_entries_quality)[10 - Integer.parseInt(newValue.toString()) / 10]));
			break;
		case "directory":
			preference.setSummary(getString(R.string.preference_summary_directory, newValue));
			break;
		}
		
		// Returning true accepts the change so the new value is persisted.
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		switch (preference.getKey()) {
		case "developer":
			// The first tap only shows a hint toast and bumps the counter; feedback is sent from
			// the second tap on.
			if (developerTapCount > 0) {
				WatermarkUtils.sendFeedbackEmail(this);
			} else {
				developerTapCount++;
				ToastHelper.show(this, R.string.toast_feedback, true);
			}
			break;
		case "rate":
			WatermarkUtils.openAppStore(this, false);
			break;
		}
		
		// Returning true reports every click on these items as handled.
		return true;
	}
}
