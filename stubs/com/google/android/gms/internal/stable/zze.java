/*
 * Stand-in for Google Play services' internal zze (the Gservices settings reader), with only the
 * member that zzg uses: zza.zza reads one value by name from a settings content provider.
 */
package com.google.android.gms.internal.stable;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class zze {

    public static class zza {

        /**
         * Queries uri for the row whose "name" is k and returns its "value", or null when the
         * provider is missing, the row is absent or the query fails.
         */
        public static String zza(ContentResolver contentResolver, Uri uri, String k) {
            Cursor c = null;
            try {
                c = contentResolver.query(uri, new String[]{"value"}, "name=?", new String[]{k}, null);
                if (c != null && c.moveToFirst()) {
                    return c.getString(0);
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }
    }
}
