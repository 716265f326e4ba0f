/*
 * Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api, shrunk name h_2; the
 * library is not served): a(result) when setup finishes, b() when the service is disconnected.
 */
package com.android.billingclient.api;

public interface h_2 {
    void a(j_2 billingResult);

    void b();
}
