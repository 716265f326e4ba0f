/*
 * Stand-in for Google Play Billing's QueryProductDetailsParams (com.android.billingclient.api, shrunk name w_2; the
 * library is not served): w_2.a() is its builder, b(list) sets the products, a() builds. w_2.b_2 is its Product:
 * w_2.b_2.a() is that builder, b(id) the product id, c(type) the product type, a() builds.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class w_2 {
    final List<b_2> products;

    private w_2(List<b_2> products) {
        this.products = products;
    }

    /** newBuilder */
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<b_2> products = new ArrayList<b_2>();

        /** setProductList */
        public Builder b(List<b_2> products) {
            this.products = products;
            return this;
        }

        /** build */
        public w_2 a() {
            return new w_2(products);
        }
    }

    /** A product asked for. */
    public static class b_2 {
        final String productId;
        final String productType;

        private b_2(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        /** newBuilder */
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private String productId;
            private String productType;

            /** setProductId */
            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            /** setProductType */
            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            /** build */
            public b_2 a() {
                return new b_2(productId, productType);
            }
        }
    }
}
