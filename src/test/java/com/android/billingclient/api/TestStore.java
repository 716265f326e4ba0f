package com.android.billingclient.api;

import android.os.Looper;
import app.dialog.BillingManager;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test-only: puts a purchase into the billing stand-in's store, which has no public way to hold one. */
public class TestStore {
    /**
     * Makes the store hold a purchase of product, signed with a key made here; returns that public key (base64), which
     * BillingManager takes as an argument.
     */
    public static String supplySignedPurchase(String product) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String json = "{\"orderId\":\"GPA.1\",\"productIds\":[\"" + product + "\"],\"purchaseState\":0,"
                + "\"purchaseToken\":\"t1\",\"acknowledged\":false}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        synchronized (b_2.owned) {
            b_2.owned.add(new Purchase(json, Base64.getEncoder().encodeToString(signer.sign())));
        }
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * Starts unpaid (restricted mode, no licence), then the store holds a purchase and BillingManager verifies it, as
     * the settings list's billing start does: the grant lifts restricted mode.
     */
    public static void buyUnlock() throws Exception {
        WaxPlayService.streaming = true;
        AppConstants.licenseGranted = false;
        BillingManager.setupBilling(null, supplySignedPurchase("unlock"), "unlock", RuntimeEnvironment.getApplication(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
