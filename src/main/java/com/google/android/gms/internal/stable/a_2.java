/*
 * Attaches suppressed to t through reflection on addSuppressed and ignores any failure.
 */
package com.google.android.gms.internal.stable;

public abstract class a_2 {
    public static void a(Throwable t, Throwable suppressed) {
        try {
            Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(t, suppressed);
        } catch (Exception ignored) {
        }
    }
}
