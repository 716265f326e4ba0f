/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient.api; the library is not served). As in the
 * library it is made from the purchase's JSON and the store's signature over that JSON; the getters are the shrunk
 * names BillingManager calls. The billing stand-in never makes one itself: only a test supplies one.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** The order id. */
    public String a() {
        return json.optString("orderId");
    }

    /** The signed JSON. */
    public String b() {
        return originalJson;
    }

    /** The product ids ("productIds", or the single "productId"). */
    public List<String> c() {
        List<String> products = new ArrayList<String>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    /** The state: 1 purchased, 2 pending (JSON purchaseState 4). */
    public int d() {
        return json.optInt("purchaseState", 1) != 4 ? 1 : 2;
    }

    /** The purchase token, which consuming names. */
    public String e() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    /** The signature over b(). */
    public String f() {
        return signature;
    }

    /** Whether the purchase was acknowledged. */
    public boolean g() {
        return json.optBoolean("acknowledged", true);
    }
}
