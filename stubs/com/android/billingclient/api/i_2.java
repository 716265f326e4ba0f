/*
 * Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient.api, shrunk name i_2; the library is
 * not served): i_2.b() is its builder, b(list) sets the products to buy, a() builds. i_2.b_2 is its
 * ProductDetailsParams: i_2.b_2.b() is that builder, c(details) the product details, b(token) the offer token, a()
 * builds.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class i_2 {
    final List<b_2> products;

    private i_2(List<b_2> products) {
        this.products = products;
    }

    /** newBuilder */
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private List<b_2> products = new ArrayList<b_2>();

        /** setProductDetailsParamsList */
        public Builder b(List<b_2> products) {
            this.products = products;
            return this;
        }

        /** build */
        public i_2 a() {
            return new i_2(products);
        }
    }

    /** One product of the flow with its offer. */
    public static class b_2 {
        final s_2 productDetails;
        final String offerToken;

        private b_2(s_2 productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        /** newBuilder */
        public static Builder b() {
            return new Builder();
        }

        public static class Builder {
            private s_2 productDetails;
            private String offerToken;

            /** setProductDetails */
            public Builder c(s_2 productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /** setOfferToken */
            public Builder b(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /** build */
            public b_2 a() {
                return new b_2(productDetails, offerToken);
            }
        }
    }
}
