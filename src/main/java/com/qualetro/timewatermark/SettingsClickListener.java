/*
 * Dialog button listener that calls resetSettings on its SettingsActivity, whichever button index
 * it receives.
 */
package com.qualetro.timewatermark;

import android.content.DialogInterface;

class SettingsClickListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    SettingsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetSettings();
    }

}
