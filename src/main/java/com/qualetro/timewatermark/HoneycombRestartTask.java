/*
 * Runnable that relaunches SettingsActivityHoneycomb by starting a fresh instance of it and then
 * finishing the current one.
 */
package com.qualetro.timewatermark;

import android.content.Intent;

class HoneycombRestartTask implements Runnable {

    final SettingsActivityHoneycomb activity;

    HoneycombRestartTask(SettingsActivityHoneycomb activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startActivity(new Intent(activity, SettingsActivityHoneycomb.class));
        activity.finish();
    }

}
