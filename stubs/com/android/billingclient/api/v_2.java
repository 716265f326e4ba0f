/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api, shrunk name v_2; the
 * library is not served): a(result, purchases) reports how a purchase flow ended.
 */
package com.android.billingclient.api;

import java.util.List;

public interface v_2 {
    void a(j_2 billingResult, List<Purchase> purchases);
}
