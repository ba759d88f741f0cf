/*
 * Tests both settings screens, the fragment-based SettingsActivityHoneycomb and the legacy
 * SettingsActivity, with shared helpers. find looks a preference up in whichever host holds it.
 * tap clicks it. edit drives its dialog. The tests cover stored defaults, summaries that follow
 * edits, list entry summaries, the developer and rate links, and the menu's preview, reset, up and
 * noMenu cases.
 */
package com.qualetro.timewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Both screen classes, so the link and menu tests run identical steps on each.
     */
    private static final Class<?>[] SCREENS = {SettingsActivityHoneycomb.class, SettingsActivity.class};

    private final Context app = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * A PreferenceActivity holds its preferences itself. Otherwise they live in the
     * PreferenceFragment in fragment_content, and the cast fails for any other host.
     */
    private static Preference find(Activity activity, String key) {
        if (activity instanceof PreferenceActivity) {
            return ((PreferenceActivity) activity).findPreference(key);
        }
        return ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragment_content)).findPreference(key);
    }

    /**
     * Fills the given format resource with the value, so the expected summaries do not depend on
     * the resource text.
     */
    private String summary(int format, Object value) {
        return app.getString(format, value);
    }

    /**
     * performClick needs the owning PreferenceScreen; the cast assumes the preference sits
     * directly in a screen, not inside a category.
     */
    private static void tap(Preference preference) {
        preference.performClick((PreferenceScreen) preference.getParent());
    }

    /** Edits a text or picks a list entry in the preference's dialog, as a user does. */
    private static void edit(Activity activity, String key, Object textOrIndex) {
        DialogPreference preference = (DialogPreference) find(activity, key);
        tap(preference);
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        // A String is typed into an EditTextPreference and confirmed with the positive button. An
        // Integer is the list position to click in a list preference's dialog.
        if (textOrIndex instanceof String) {
            ((EditTextPreference) preference).getEditText().setText((String) textOrIndex);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            shadowOf(dialog.getListView()).performItemClick((Integer) textOrIndex);
            dialog.dismiss(); // what the list's click posts to the dialog's window
        }
        // Runs whatever the clicks posted to the main looper, so the stored value and summary are
        // settled before the caller asserts.
        Host.idle(0);
    }

    @Test
    public void settingsShowStoredValuesWithUpArrowAndFollowEdits() throws Exception {
        SettingsActivityHoneycomb activity = Host.start(new Intent(app, SettingsActivityHoneycomb.class));
        // The up arrow comes from DISPLAY_HOME_AS_UP. menuPreviewsResetsClosesAndHidesWithNoMenu
        // checks that home then finishes the screen.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Nothing was stored beforehand, so these values come from opening the screen: a font
        // under external storage and the public Pictures directory.
        String font = new File(Environment.getExternalStorageDirectory(), "Fonts/watermark.ttf").getPath();
        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        assertEquals(font, prefs.getString("font", null));
        assertEquals(directory, prefs.getString("directory", null));
        assertEquals(summary(R.string.preference_summary_font, font), find(activity, "font").getSummary());
        assertEquals(summary(R.string.preference_summary_directory, directory), find(activity, "directory").getSummary());
        assertEquals(summary(R.string.preference_summary_format, "yyyy-MM-dd HH:mm"), find(activity, "format").getSummary());
        assertEquals("Time Watermark_v1.0(1)", find(activity, "app").getSummary());

        // Checks both the stored value and the summary, showing the summary follows an edit at
        // once.
        edit(activity, "format", "dd.MM.yyyy");
        assertEquals("dd.MM.yyyy", prefs.getString("format", null));
        assertEquals(summary(R.string.preference_summary_format, "dd.MM.yyyy"), find(activity, "format").getSummary());
    }

    @Test
    public void legacySettingsShowListEntries() throws Exception {
        // quality is stored as "90" before opening, so its summary shows that raw stored value.
        prefs.edit().putString("quality", "90").commit();
        SettingsActivity activity = Host.start(new Intent(app, SettingsActivity.class));
        String[] watermarks = app.getResources().getStringArray(R.array.preference_entries_watermark);
        String[] colors = app.getResources().getStringArray(R.array.preference_entries_color);
        String[] qualities = app.getResources().getStringArray(R.array.preference_entries_quality);
        // With nothing stored, watermark and color show entry 0, and the summary carries the entry
        // text.
        assertEquals(summary(R.string.preference_summary_watermark, watermarks[0]), find(activity, "watermark").getSummary());
        assertEquals(summary(R.string.preference_summary_color, colors[0]), find(activity, "color").getSummary());
        assertEquals(summary(R.string.preference_summary_quality, "90"), find(activity, "quality").getSummary());
        assertEquals(summary(R.string.preference_summary_format, "yyyy-MM-dd HH:mm"), find(activity, "format").getSummary());

        edit(activity, "watermark", 2);
        edit(activity, "color", 1);
        // After picking position 9, the quality summary shows the entry text qualities[9] instead
        // of the raw "90" shown at start.
        edit(activity, "quality", 9);
        assertEquals(summary(R.string.preference_summary_watermark, watermarks[2]), find(activity, "watermark").getSummary());
        assertEquals(summary(R.string.preference_summary_color, colors[1]), find(activity, "color").getSummary());
        assertEquals(summary(R.string.preference_summary_quality, qualities[9]), find(activity, "quality").getSummary());
    }

    @Test
    public void developerHintsThenMailsAndRateOpensStoreOrWeb() throws Exception {
        // A browser activity registered for https VIEW intents gives the rate link's web form
        // something to resolve to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        for (Class<?> screen : SCREENS) {
            Activity activity = Host.start(new Intent(app, screen));
            // The first tap only shows the feedback toast and starts nothing. The second tap sends
            // a mailto intent to my_email, with the app label and version as subject.
            tap(find(activity, "developer"));
            assertEquals(app.getString(R.string.toast_feedback), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            tap(find(activity, "developer"));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto", mail.getScheme());
            assertEquals(app.getString(R.string.my_email), mail.getData().getSchemeSpecificPart());
            assertEquals("Time Watermark_v1.0(1)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

            // With activity checking off, the market link is started without being resolved. Under
            // checkActivities(true) nothing handles market, so the next tap must start the https
            // page with the same id query instead.
            tap(find(activity, "rate"));
            assertEquals("market://details?id=com.qualetro.timewatermark",
                    shadowOf(activity).getNextStartedActivity().getDataString());
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            tap(find(activity, "rate"));
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals("https", store.getScheme());
            assertTrue(store.getDataString().endsWith("?id=com.qualetro.timewatermark"));
            // Checking is switched off again, so the next screen's first rate tap behaves the same
            // way.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void menuPreviewsResetsClosesAndHidesWithNoMenu() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = Host.start(new Intent(app, screen));
            Window window = activity.getWindow();
            assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_preview, 0));
            assertEquals(PreviewActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // stamp_latter is stored so the reset can be seen removing a value: getAll must then
            // be empty.
            prefs.edit().putBoolean("stamp_latter", true).commit();
            window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_reset, 0);
            // Reset asks for confirmation, and the dialog's positive button performs it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle(0);
            assertTrue(prefs.getAll().isEmpty());
            assertEquals(app.getString(R.string.toast_reset), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            // 400 ms after the reset the screen finishes and starts a new copy of its own class.
            Host.idle(400);
            assertTrue(activity.isFinishing());
            assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            activity = Host.start(new Intent(app, screen));
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());

            // With noMenu set there is no preview item to perform, so the call returns false and
            // nothing starts.
            activity = Host.start(new Intent(app, screen).putExtra("noMenu", true));
            assertFalse(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_preview, 0));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
