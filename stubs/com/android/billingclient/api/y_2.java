/*
 * Stand-in for Google Play Billing's QueryPurchasesParams (com.android.billingclient.api, shrunk name y_2; the library
 * is not served): y_2.b() is its builder, b(type) sets the product type, a() builds.
 */
package com.android.billingclient.api;

public class y_2 {
    final String productType;

    private y_2(String productType) {
        this.productType = productType;
    }

    /** newBuilder */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        /** setProductType */
        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        /** build */
        public y_2 a() {
            return new y_2(productType);
        }
    }
}
