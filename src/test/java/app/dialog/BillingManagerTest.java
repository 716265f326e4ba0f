package app.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;
import com.evmenex.droidsender.delegate.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BillingManagerTest {
    private static final String PRODUCT = "unlock";

    /** The billing row's path: connect, find the product, launch; the stand-in ends the flow cancelled, nothing granted. */
    @Test
    public void purchaseFlowEndsUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppConstants.licenseGranted = false;
        assertTrue(BillingManager.setupBillingWithActivity(null, "key", PRODUCT, activity, activity, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "onPR = 1".equals(l.msg)));
        assertFalse(AppConstants.licenseGranted);
    }

    /**
     * A purchase the test supplies, signed with the test's own key (BillingManager takes the key as an argument), is
     * found by the purchases query, consumed, verified and granted.
     */
    @Test
    public void signedPurchaseSuppliedByTheTestIsGranted() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String json = "{\"orderId\":\"GPA.1\",\"productIds\":[\"" + PRODUCT + "\"],\"purchaseState\":0,"
                + "\"purchaseToken\":\"t1\",\"acknowledged\":false}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        b_2.supplyOwnedPurchase(new Purchase(json, Base64.getEncoder().encodeToString(signer.sign())));
        AppConstants.licenseGranted = false;
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        assertFalse(BillingManager.setupBilling(null, publicKey, PRODUCT, RuntimeEnvironment.getApplication(), true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppConstants.licenseGranted);
    }
}
