/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api, shrunk name b_2; the library is not
 * served, and there is no Play store here). It answers as a store where nothing has been bought: connecting succeeds,
 * a product asked for is found (one offer), a purchases query returns none, and a launched purchase flow shows nothing
 * and ends as cancelled by the user (response 1, no purchases). It never grants a purchase by itself and has no public
 * way to be given one: only a test in this package (under src/test) can fill its package-private list of owned
 * purchases. As in the library, answers come on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    /** Purchases a test in this package has supplied; empty otherwise. */
    static final List<Purchase> owned = new ArrayList<Purchase>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final v_2 purchasesUpdatedListener;

    private b_2(v_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** newBuilder */
    public static Builder d(Context context) {
        return new Builder();
    }

    public static class Builder {
        private v_2 listener;

        /** enablePendingPurchases */
        public Builder c(r_2 params) {
            return this;
        }

        /** enableAutoServiceReconnection */
        public Builder b() {
            return this;
        }

        /** setListener */
        public Builder d(v_2 listener) {
            this.listener = listener;
            return this;
        }

        /** build */
        public b_2 a() {
            return new b_2(listener);
        }
    }

    /** startConnection: setup finishes OK. */
    public void g(final h_2 listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.a(new j_2(OK));
            }
        });
    }

    /** endConnection: nothing is held open. */
    public void b() {
    }

    /** consumeAsync: OK for a purchase the store holds (it is then used up), else item not owned. */
    public void a(final k_2 params, final l_2 listener) {
        int code = ITEM_NOT_OWNED;
        synchronized (owned) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).e().equals(params.purchaseToken)) {
                    owned.remove(i);
                    code = OK;
                    break;
                }
            }
        }
        final int responseCode = code;
        mainHandler.post(new Runnable() {
            public void run() {
                listener.a(new j_2(responseCode), params.purchaseToken);
            }
        });
    }

    /** launchBillingFlow: no purchase screen here; the flow ends as cancelled by the user, with no purchases. */
    public j_2 c(Activity activity, i_2 params) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.a(new j_2(USER_CANCELED), null);
                }
            }
        });
        return new j_2(OK);
    }

    /** queryProductDetailsAsync: each product asked for is found, with one offer. */
    public void e(w_2 params, final t_2 listener) {
        final List<s_2> details = new ArrayList<s_2>();
        for (w_2.b_2 product : params.products) {
            details.add(new s_2(product.productId, product.productType));
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.a(new j_2(OK), new x_2(details));
            }
        });
    }

    /** queryPurchasesAsync: the purchases the store holds (none unless a test supplied one). */
    public void f(y_2 params, final u_2 listener) {
        final List<Purchase> purchases;
        synchronized (owned) {
            purchases = new ArrayList<Purchase>(owned);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.a(new j_2(OK), purchases);
            }
        });
    }
}
