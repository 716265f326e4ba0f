/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads; the SDK is not served): the callbacks the
 * player overrides, empty by default. The AdView stand-in only ever calls onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
