package com.google.android.gms.internal.stable;

import android.content.ContentResolver;
import android.net.Uri;

public final class zzg extends zze.zza {

    private static final Uri CONTENT_URI = Uri.parse("content://com.google.settings/partner");

    public static int getInt(ContentResolver contentResolver, String k, int v) {
        String s = getString(contentResolver, k);
        if (s != null) {
            try {
                // A stored value that is not a decimal int falls through to the default v.
                return Integer.parseInt(s);
            } catch (NumberFormatException ignored) {
            }
        }
        // Returns the default v passed in for a missing or unparseable value.
        return v;
    }

    private static String getString(ContentResolver contentResolver, String k) {
        return zze.zza.zza(contentResolver, CONTENT_URI, k);
    }

    /**
     * Returns the stored string for k, or v only when nothing is stored.
     */
    public static String zza(ContentResolver contentResolver, String k, String v) {
        String s = getString(contentResolver, k);
        if (s == null) return v;
        return s;
    }
}
