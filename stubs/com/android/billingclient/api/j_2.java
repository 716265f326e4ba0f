/*
 * Stand-in for Google Play Billing's BillingResult (com.android.billingclient.api, shrunk name j_2; the library is not
 * served). c() is the response code: 0 OK, 1 user cancelled, 7 item already owned, 8 item not owned.
 */
package com.android.billingclient.api;

public class j_2 {
    private final int responseCode;

    public j_2(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code. */
    public int c() {
        return responseCode;
    }
}
