/*
 * Stand-in for Google Play Billing's PendingPurchasesParams (com.android.billingclient.api, shrunk name r_2; the
 * library is not served): r_2.c() is its builder, b() enables one-time products, a() builds.
 */
package com.android.billingclient.api;

public class r_2 {
    private r_2() {
    }

    /** newBuilder */
    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        /** enableOneTimeProducts */
        public Builder b() {
            return this;
        }

        /** build */
        public r_2 a() {
            return new r_2();
        }
    }
}
