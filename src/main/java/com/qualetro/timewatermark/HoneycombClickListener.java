/*
 * Dialog button listener that calls resetSettings on its SettingsActivityHoneycomb, whichever
 * button index it receives.
 */
package com.qualetro.timewatermark;

import android.content.DialogInterface;

class HoneycombClickListener implements DialogInterface.OnClickListener {

    final SettingsActivityHoneycomb activity;

    HoneycombClickListener(SettingsActivityHoneycomb activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetSettings();
    }

}
