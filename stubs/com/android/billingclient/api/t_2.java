/*
 * Stand-in for Google Play Billing's ProductDetailsResponseListener (com.android.billingclient.api, shrunk name t_2;
 * the library is not served): a(result, queryProductDetailsResult).
 */
package com.android.billingclient.api;

public interface t_2 {
    void a(j_2 billingResult, x_2 queryResult);
}
