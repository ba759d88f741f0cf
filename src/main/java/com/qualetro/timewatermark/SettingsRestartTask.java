/*
 * Runnable that relaunches SettingsActivity by starting a new instance of it and then finishing
 * the current one.
 */
package com.qualetro.timewatermark;

import android.content.Intent;

class SettingsRestartTask implements Runnable {

    final SettingsActivity activity;

    SettingsRestartTask(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
        activity.finish();
    }

}
