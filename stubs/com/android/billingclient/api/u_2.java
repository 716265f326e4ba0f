/*
 * Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient.api, shrunk name u_2; the
 * library is not served): a(result, purchases) answers a purchases query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface u_2 {
    void a(j_2 billingResult, List<Purchase> purchases);
}
