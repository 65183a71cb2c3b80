/*
 * Stores a dark-mode flag in private SharedPreferences and applies it app-wide through
 * AppCompatDelegate's default night mode. A missing flag reads as false, so the app starts in
 * light mode. setDarkMode both saves and applies the choice, so the saved flag and the active mode
 * stay in step.
 */
package com.pribenia.clc.helpers;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public class ThemeHelper {
    private static final String PREFS = "theme_prefs";
    private static final String KEY_DARK = "is_dark_mode";

    public static void applyTheme(Context context) {
        boolean dark = isDarkMode(context);
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static boolean isDarkMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DARK, false);
    }

    public static void setDarkMode(Context context, boolean dark) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DARK, dark).apply();
        // Changing the default night mode can recreate running AppCompat activities.
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
