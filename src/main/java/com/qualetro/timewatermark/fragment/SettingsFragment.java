/*
 * Preference screen that inflates the preferences XML and keeps the summaries of format, font and
 * directory matching their values. On creation, it writes defaults for font (Fonts/watermark.ttf
 * under external storage) and directory (the public Pictures directory) if they are absent, then
 * fills each summary from the stored value. Afterwards onPreferenceChange refreshes a summary from
 * the incoming value. Clicks on developer and rate either send a feedback email or open the app
 * store.
 */
package com.qualetro.timewatermark.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.qualetro.lib.storage.PrefsHelper;
import com.qualetro.toast.ToastHelper;
import com.qualetro.timewatermark.R;
import com.qualetro.timewatermark.util.WatermarkUtils;

import java.io.File;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Counts taps on the developer entry for this fragment instance; it only ever goes from 0 to
     * 1.
     */
    private int developerClicks = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // The helper wraps the same SharedPreferences the preference screen uses, so defaults
        // written here are the values the screen shows.
        PrefsHelper prefs = new PrefsHelper(getActivity(), getPreferenceManager().getSharedPreferences(), false);

        findPreference("format").setOnPreferenceChangeListener(this);
        findPreference("format").setSummary(getString(R.string.preference_summary_format,
                prefs.getString("format", "")));

        // 自定义字体路径
        findPreference("font").setOnPreferenceChangeListener(this);
        // Seeding the default before building the summary makes the first-run summary show the
        // default path rather than an empty string.
        if (!prefs.contains("font")) {
            String filePath = new File(Environment.getExternalStorageDirectory(),
                    "Fonts/watermark.ttf").getPath();
            prefs.putString("font", filePath);
        }
        findPreference("font").setSummary(getString(R.string.preference_summary_font,
                prefs.getString("font", "")));

        // 自定义目录路径
        findPreference("directory").setOnPreferenceChangeListener(this);
        if (!prefs.contains("directory")) {
            String filePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getPath();
            prefs.putString("directory", filePath);
        }
        findPreference("directory").setSummary(getString(R.string.preference_summary_directory,
                prefs.getString("directory", "")));

        findPreference("app").setSummary(WatermarkUtils.getAppNameWithVersion(getActivity()));
        findPreference("developer").setOnPreferenceClickListener(this);
        findPreference("rate").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The summary is built from newValue because the stored value has not been updated yet
        // when this callback runs; keys other than these three are left untouched.
        switch (preference.getKey()) {
            case "format":
                preference.setSummary(getString(R.string.preference_summary_format, newValue));
                break;
            case "font":
                preference.setSummary(getString(R.string.preference_summary_font, newValue));
                break;
            case "directory":
                preference.setSummary(getString(R.string.preference_summary_directory, newValue));
                break;
            default:
                break;
        }
        // Returning true lets every change be saved.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "developer":
                // The first tap only shows a feedback hint toast and bumps the counter; any later
                // tap sends the feedback email. For example, tap 1 shows the toast and tap 2 sends
                // the email.
                if (developerClicks > 0) {
                    WatermarkUtils.sendFeedbackEmail(getActivity());
                } else {
                    developerClicks++;
                    ToastHelper.show(getActivity(), R.string.toast_feedback, true);
                }
                break;
            case "rate":
                WatermarkUtils.openAppStore(getActivity(), false);
                break;
            default:
                break;
        }
        // Returning true reports the click as handled.
        return true;
    }

}
