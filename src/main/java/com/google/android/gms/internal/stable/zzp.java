/*
 * Records suppressed on t by delegating to a_2.a.
 */
package com.google.android.gms.internal.stable;

final class zzp extends zzl {
    @Override
    public final void zza(Throwable t, Throwable suppressed) {
        a_2.a(t, suppressed);
    }
}
