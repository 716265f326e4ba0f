package com.evmenex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmenex.airplaydmr.WaxPlayService;

/**
 * The resume store: the last position and the duration saved for a media URL. It was native code
 * in the app's library, which is not part of this build; this Java body keeps the same calls and
 * stores each entry in the app's SharedPreferences (the service's context). Without a running
 * service nothing is stored and nothing is found.
 */
public class PlayList {
    private static final String PREFS_NAME = "com.evmenex.airplaydmr";
    private static final String KEY_PREFIX = "PLAYLIST_";

    private static SharedPreferences prefs() {
        Context context = WaxPlayService.instance;
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns {position, duration} saved for the URL, or null when there is none.
     */
    public static int[] plg(String str) {
        SharedPreferences prefs = prefs();
        if (prefs == null || str == null) {
            return null;
        }
        String value = prefs.getString(KEY_PREFIX + str, null);
        if (value == null) {
            return null;
        }
        try {
            int sep = value.indexOf(',');
            return new int[] { Integer.parseInt(value.substring(0, sep)), Integer.parseInt(value.substring(sep + 1)) };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves position i and duration i2 for the URL; returns 0, or -1 when nothing could be saved.
     */
    public static int pls(String str, int i, int i2) {
        SharedPreferences prefs = prefs();
        if (prefs == null || str == null) {
            return -1;
        }
        prefs.edit().putString(KEY_PREFIX + str, i + "," + i2).commit();
        return 0;
    }
}
