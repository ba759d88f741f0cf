/*
 * Holds the device SDK level and two fixed tables of four fully opaque ARGB colors.
 */
package com.qualetro.palette;

import android.os.Build;

class ColorPalette {
	public static final int sdkInt = Build.VERSION.SDK_INT;
	
	public static final int[] warmPalette = {0xffcc7832, 0xff629755, 0xff6897bb, 0xff808080};
	public static final int[] coolPalette = {0xff660e7a, 0xff008000, 0xff000080, 0xff808080};
}
