/*
 * Reads and writes the theme in the default shared preferences; saveThemeName stores the name and
 * config together, and getThemeName gives default when none has been saved.
 */
package com.welrerio.se.home3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The settings of the house: the theme in use and its config.
 */
public class SettingsActivity {
    private static final String KEY_THEME_NAME = "theme_name";
    private static final String KEY_THEME_CONFIG = "theme_config";

    public static String getThemeName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_THEME_NAME, "default");
    }

    public static void saveThemeName(Context context, String name, String config) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_THEME_NAME, name);
        editor.putString(KEY_THEME_CONFIG, config);
        // commit writes before returning, so a read right after sees the new name.
        editor.commit();
    }
}
