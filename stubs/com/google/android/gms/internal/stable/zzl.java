/*
 * Stand-in for Google Play services' internal zzl: the strategy that adds a suppressed exception to
 * another, which zzp implements.
 */
package com.google.android.gms.internal.stable;

abstract class zzl {
    public abstract void zza(Throwable t, Throwable suppressed);
}
