/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads; the SDK is not served): an empty request made
 * by new AdRequest.Builder().build().
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
