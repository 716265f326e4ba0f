/*
 * Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads; the SDK is not served): there is no ad
 * service to set up, so both calls do nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }

    public static void setAppVolume(float volume) {
    }
}
