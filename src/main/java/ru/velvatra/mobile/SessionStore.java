/*
 * Stores the session cookie string under one key in the activity's private preferences. load
 * returns null when none is kept, and save and clear write synchronously with commit.
 */
package ru.velvatra.mobile;

import android.content.SharedPreferences;

/**
 * Keeps the whole "velvatra_session=…" cookie across restarts, in the activity's private
 * preferences.
 */
final class SessionStore {
	private static final String KEY = "session";
	private final SharedPreferences preferences;

	SessionStore(MainActivity activity) {
		preferences = activity.getPreferences(MainActivity.MODE_PRIVATE);
	}

	String load() {
		return preferences.getString(KEY, null);
	}

	void save(String cookie) {
		preferences.edit().putString(KEY, cookie).commit();
	}

	void clear() {
		preferences.edit().remove(KEY).commit();
	}
}
