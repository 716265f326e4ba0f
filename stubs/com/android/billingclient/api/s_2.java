/*
 * Stand-in for Google Play Billing's ProductDetails (com.android.billingclient.api, shrunk name s_2; the library is not
 * served): c() product id, d() product type ("inapp" or "subs"), a() the one-time offer and b() the list of one-time
 * offers (s_2.b_2), e() the subscription offers (s_2.e_2); each offer's a() is its offer token.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class s_2 {
    private final String productId;
    private final String productType;
    private final List<b_2> oneTimeOffers = new ArrayList<b_2>();
    private final List<e_2> subscriptionOffers = new ArrayList<e_2>();

    /** One offer of the kind the type names, its token the product id. */
    s_2(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        if ("subs".equals(productType)) {
            subscriptionOffers.add(new e_2(productId));
        } else {
            oneTimeOffers.add(new b_2(productId));
        }
    }

    /** The one-time purchase offer, or null. */
    public b_2 a() {
        return oneTimeOffers.isEmpty() ? null : oneTimeOffers.get(0);
    }

    /** The one-time purchase offers. */
    public List<b_2> b() {
        return oneTimeOffers;
    }

    /** The product id. */
    public String c() {
        return productId;
    }

    /** The product type. */
    public String d() {
        return productType;
    }

    /** The subscription offers, or null for a one-time product. */
    public List<e_2> e() {
        return "subs".equals(productType) ? subscriptionOffers : null;
    }

    /** A one-time purchase offer. */
    public static class b_2 {
        private final String offerToken;

        b_2(String offerToken) {
            this.offerToken = offerToken;
        }

        /** The offer token. */
        public String a() {
            return offerToken;
        }
    }

    /** A subscription offer. */
    public static class e_2 {
        private final String offerToken;

        e_2(String offerToken) {
            this.offerToken = offerToken;
        }

        /** The offer token. */
        public String a() {
            return offerToken;
        }
    }
}
