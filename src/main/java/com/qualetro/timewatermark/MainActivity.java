/*
 * Shows the welcome screen, or skips it once the user has dismissed it. onCreate checks the stored
 * "no_welcome" flag. When the flag is set, it opens the settings screen suited to the SDK level
 * and finishes. Otherwise it inflates the layout, and the first time the window gains focus the
 * content is revealed with a layout animation after 400 ms. The got-it button stores the flag and
 * finishes 400 ms later, so later launches go straight to settings.
 */
package com.qualetro.timewatermark;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;

import com.qualetro.lib.storage.PrefsHelper;
import com.qualetro.timewatermark.util.BuildInfo;

public class MainActivity extends Activity {
	private PrefsHelper prefs = null;
	
	/**
	 * Window focus can be gained many times, for example after a dialog or on return from another
	 * app; this flag keeps the reveal animation to a single post.
	 */
	private boolean focusHandled = false;
	
	final void showContent() {
		LinearLayout llContent = this.findViewById(R.id.ll_content);
		// The layout is made visible before the animation is attached; the animation then plays on
		// the next layout pass.
		llContent.setVisibility(View.VISIBLE);
		LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_anim);
		llContent.setLayoutAnimation(lac);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = new PrefsHelper(this, false);
		
		if (prefs.getBoolean("no_welcome")) {
			// Honeycomb and newer get the fragment-based settings activity, and older releases get
			// the PreferenceActivity version.
			startActivity(new Intent(this, BuildInfo.sdkInt >= Build.VERSION_CODES.HONEYCOMB ? SettingsActivityHoneycomb.class : SettingsActivity.class));
			finish();
			// Returning here keeps setContentView from running on an activity that is already
			// finishing.
			return;
		}
		
		this.setContentView(R.layout.activity_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	public void onMyClick(View v) {
		switch (v.getId()) {
		case R.id.bt_got_it:
			prefs.putBoolean("no_welcome", true);
			// The flag is written at once, but finishing is delayed by 400 ms on the main thread.
			new Handler().postDelayed(new FinishActivityRunnable(this), 400);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			// The intent attached to the item is what opens settings; super is still consulted, so
			// the menu framework can launch that intent when the item is not reported as handled.
			item.setIntent(new Intent(this, BuildInfo.sdkInt >= Build.VERSION_CODES.HONEYCOMB ? SettingsActivityHoneycomb.class : SettingsActivity.class));
			handled = super.onOptionsItemSelected(item);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !focusHandled) {
			focusHandled = true;
			new Handler().postDelayed(new ShowContentRunnable(this), 400);
		}
	}
}
