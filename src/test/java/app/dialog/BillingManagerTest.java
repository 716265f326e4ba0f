package app.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.TestStore;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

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
     * found by the purchases query, consumed, verified and granted: restricted mode is lifted.
     */
    @Test
    public void signedPurchaseSuppliedByTheTestIsGranted() throws Exception {
        String publicKey = TestStore.supplySignedPurchase(PRODUCT);
        AppConstants.licenseGranted = false;
        WaxPlayService.streaming = true;
        assertFalse(BillingManager.setupBilling(null, publicKey, PRODUCT, RuntimeEnvironment.getApplication(), true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppConstants.licenseGranted);
        assertFalse(WaxPlayService.streaming);
    }
}
