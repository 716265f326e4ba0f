/*
 * Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient.api, shrunk name l_2; the
 * library is not served): a(result, purchaseToken).
 */
package com.android.billingclient.api;

public interface l_2 {
    void a(j_2 billingResult, String purchaseToken);
}
