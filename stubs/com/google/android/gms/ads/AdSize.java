/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads; the SDK is not served): only the size the player
 * asks for.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
