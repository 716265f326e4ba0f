/*
 * Stand-in for Google Play Billing's QueryProductDetailsResult (com.android.billingclient.api, shrunk name x_2; the
 * library is not served): a() is the list of product details found.
 */
package com.android.billingclient.api;

import java.util.List;

public class x_2 {
    private final List<s_2> productDetails;

    x_2(List<s_2> productDetails) {
        this.productDetails = productDetails;
    }

    /** The product details found. */
    public List<s_2> a() {
        return productDetails;
    }
}
