/*
 * Tests the launcher activity. On first launch the welcome content appears 400 ms after focus,
 * with a layout animation, and only once. got-it stores no_welcome and finishes 400 ms later. A
 * returning launch goes to settings without a layout. The options menu opens settings.
 */
package com.qualetro.timewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starting from the package's launch intent also checks that the manifest makes MainActivity
     * the launcher.
     */
    private static MainActivity launch() throws Exception {
        return Host.start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.qualetro.timewatermark"));
    }

    @Test
    public void welcomeShowsContentOnceAfterFocusAndGotItClosesLater() throws Exception {
        MainActivity activity = launch();
        ViewGroup content = activity.findViewById(R.id.ll_content);
        // Waiting 399 ms, then 1 ms, pins the delay to exactly 400 ms: the content is still
        // invisible one tick before and visible at 400.
        Host.idle(399);
        assertEquals(View.INVISIBLE, content.getVisibility());
        Host.idle(1);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertNotNull(content.getLayoutAnimation());

        // Hiding the content and regaining focus shows the reveal happens only once; a second
        // focus gain does not bring it back.
        content.setVisibility(View.INVISIBLE);
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        Host.idle(400);
        assertEquals(View.INVISIBLE, content.getVisibility());

        activity.findViewById(R.id.bt_got_it).performClick();
        // The flag is already stored at the click, before the 400 ms delay that ends in finishing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("no_welcome", false));
        Host.idle(399);
        assertFalse(activity.isFinishing());
        Host.idle(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningLaunchOpensSettingsWithoutLayout() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("no_welcome", true).commit();
        MainActivity activity = launch();
        assertTrue(activity.isFinishing());
        // A null ll_content shows that no layout was set on this path.
        assertNull(activity.findViewById(R.id.ll_content));
        assertEquals(SettingsActivityHoneycomb.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuSettingsOpensSettings() throws Exception {
        MainActivity activity = launch();
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_settings, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivityHoneycomb.class.getName(), started.getComponent().getClassName());
    }
}
