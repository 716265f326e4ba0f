/*
 * Stand-in for Google Play Billing's ConsumeParams (com.android.billingclient.api, shrunk name k_2; the library is not
 * served): k_2.b() is its builder, b(token) sets the purchase token, a() builds.
 */
package com.android.billingclient.api;

public class k_2 {
    final String purchaseToken;

    private k_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** newBuilder */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        /** setPurchaseToken */
        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** build */
        public k_2 a() {
            return new k_2(purchaseToken);
        }
    }
}
