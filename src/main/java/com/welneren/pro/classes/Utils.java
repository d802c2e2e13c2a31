package com.welneren.pro.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.welneren.pro.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Theme, language and tint chosen in the settings, and small shared helpers.
 */
public class Utils {

    public static final String THEME_KEY = "theme";
    public static final String LANGUAGE_KEY = "language";

    /** Shared by the music player so that playback keeps the CPU awake. */
    public static PowerManager.WakeLock mWakeLock;

    /** Position of the chosen theme in settings_arr_themes_values: 0 light, 1 dark, else the app theme. */
    private static int themeIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] values = context.getResources().getStringArray(R.array.settings_arr_themes_values);
        return Arrays.asList(values).indexOf(prefs.getString(THEME_KEY, ""));
    }

    public static void SetTheme(Activity activity) {
        int index = themeIndex(activity);
        activity.setTheme(index == 0 ? R.style.HoloLightTheme : index == 1 ? R.style.HoloDarkTheme : R.style.AppTheme);
    }

    public static void SetDialogTheme(Activity activity) {
        int index = themeIndex(activity);
        activity.setTheme(index == 0 ? R.style.HoloLightDialog : index == 1 ? R.style.HoloDarkDialog : R.style.DialogTheme);
    }

    public static void SetDefaultLanguage(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_KEY, "");
        if (language.length() == 0 || language.equals("default"))
            return;
        Configuration config = context.getResources().getConfiguration();
        config.locale = new Locale(language);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void ApplyTint(Activity activity) {
        ApplyTint(activity, String.format("#%06X", 0xFFFFFF & activity.getResources().getColor(R.color.apptheme_color)));
    }

    /** Colours the status bar where the platform allows it. */
    public static void ApplyTint(Activity activity, String hexColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().setStatusBarColor(Color.parseColor(hexColor));
    }

    /** The bytes of one chunk; the listener adds them up. */
    public static Integer TotalDownloaded(int read, long total) {
        return read;
    }
}
