/*
 * Reads and writes boolean and string values in one SharedPreferences instance. Each put opens a
 * fresh editor for its single key and passes it to save. save applies or commits according to the
 * async flag set at construction. Reads always go to that same prefs object.
 */
package com.qualetro.lib.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 读写偏好设置
 */
public class PrefsHelper {
	private final SharedPreferences prefs;
	
	/**
	 * With async, a put is applied in the background; otherwise it is committed at once, so it can
	 * be read straight after.
	 */
	private final boolean async;
	
	public PrefsHelper(Context context, boolean async) {
		this(context, PreferenceManager.getDefaultSharedPreferences(context), async);
	}
	
	/**
	 * The context is not kept; every read and write goes to the given prefs.
	 */
	public PrefsHelper(Context context, SharedPreferences prefs, boolean async) {
		this.prefs = prefs;
		this.async = async;
	}
	
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public String getString(String key) {
		return getString(key, null);
	}
	
	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}
	
	public boolean contains(String key) {
		return prefs.contains(key);
	}
	
	public void putBoolean(String key, boolean value) {
		save(prefs.edit().putBoolean(key, value));
	}
	
	public void putString(String key, String value) {
		save(prefs.edit().putString(key, value));
	}
	
	private void save(SharedPreferences.Editor editor) {
		if (async) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
