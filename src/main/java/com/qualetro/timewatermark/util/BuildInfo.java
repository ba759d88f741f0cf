/*
 * Exposes the device's SDK_INT as a static constant, read once when the class loads.
 */
package com.qualetro.timewatermark.util;

import android.os.Build;

public class BuildInfo {

    public static final int sdkInt = Build.VERSION.SDK_INT;

}
