/*
 * Keeps one static Toast and reuses it, so a new message replaces the text and duration of the one
 * on screen instead of queueing another toast.
 */
package com.qualetro.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * 复用同一个 Toast 实例弹出消息
 */
public class ToastHelper {
	private static Toast toast = null;
	
	/**
	 * @param resourceId 在 values/strings.xml 中定义的字符串资源 ID
	 */
	public static void show(Context context, int resourceId) {
		// The resource overload defaults to the short duration.
		show(context, context.getString(resourceId), false);
	}
	
	public static void show(Context context, int resourceId, boolean isLongDuration) {
		show(context, context.getString(resourceId), isLongDuration);
	}
	
	/**
	 * 弹出临时消息
	 */
	public static void show(Context context, String text, boolean isLongDuration) {
		// A null text is ignored without showing anything.
		if (text == null) {
			return;
		}
		
		if (toast == null) {
			// The application context is used so the static toast does not hold on to the calling
			// activity.
			toast = Toast.makeText(context.getApplicationContext(), text, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		} else {
			toast.setDuration(isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			toast.setText(text);
		}
		toast.show();
	}
}
