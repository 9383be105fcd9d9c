package cn.lorreno.babypic.ultils;

import android.content.Context;
import android.content.SharedPreferences;

/** Small settings (login name and token, flags, the history background) in the app's one preferences file. */
public class PreferencesHelper {
	private static final String PREFERENCES_NAME = "appinfo";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** false when unset */
	public static boolean getBoolean(Context context, String key) {
		return get(context).getBoolean(key, false);
	}

	/** null when unset */
	public static String getString(Context context, String key) {
		return get(context).getString(key, null);
	}

	public static void set(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	public static void set(Context context, String key, boolean value) {
		get(context).edit().putBoolean(key, value).commit();
	}
}
