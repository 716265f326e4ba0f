/*
 * Drives an in-app upgrade purchase through a Play billing client and clears WaxPlayService's
 * restricted mode once a signed purchase for the expected product is verified. initialize builds
 * the client with a purchase listener and connects. isEntitled and requestPurchase post messages
 * to a shared handler, which waits for billingReady and then queries owned purchases or launches
 * the purchase flow, fetching product details first if purchaseRecord is empty. Purchases pass
 * through processPurchase and handlePurchase, and grantPurchase checks the signature before
 * lifting the restriction. All state is static and shared, and one ReentrantLock guards client
 * setup and the calls made through the client.
 */
package com.evmenex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;
import com.android.billingclient.api.r;
import com.android.billingclient.api.s;
import com.android.billingclient.api.t;
import com.evmenex.airplaydmr.WaxPlayService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class PurchaseManager {
    private static final ReentrantLock lock = new ReentrantLock();
    private static boolean billingReady = false;
    private static b_2 billingClient = null;
    /**
     * Sent as the product type when querying details and owned purchases; processPurchase hands
     * purchases on only while this equals "inapp".
     */
    private static String productType = "inapp";
    /**
     * Both IDs get the same suffix in initialize and stay equal; productId is what gets queried
     * and productIdWithEdition is what grantPurchase accepts.
     */
    private static String productId = "32da946075fdc58e_inapp_airpinlite_upgrade_airpin";
    private static String productIdWithEdition = "32da946075fdc58e_inapp_airpinlite_upgrade_airpin";
    /**
     * Guards the suffix, so repeated initialize calls don't keep appending it, which would give an
     * ID ending in "propro".
     */
    private static boolean initialized = false;
    /**
     * Product details found by querySkuDetails; launchBillingFlow needs them and fetches them
     * first when this is null.
     */
    private static r purchaseRecord = null;
    private static String pvidPath = "";

    public static Activity activity = null;

    private static Context appContext = null;

    private static Handler handler = null;

    /**
     * Can run many times: each call replaces appContext and the billing client, while the ID
     * suffix, pvidPath and handler are set up only once. The lock is held for the whole setup.
     */
    public static void initialize(final Context context) {
        if (context == null) return;
        lock.lock();

        if (!initialized) {
            // For example, with a matching package name both IDs end in "pro"; otherwise they end
            // in "std".
            if (context.getPackageName().equals("com.evmenex.airplayer2")) {
                productId += "pro";
                productIdWithEdition += "pro";
            } else {
                productId += "std";
                productIdWithEdition += "std";
            }
            initialized = true;
        }

        appContext = context;

        if (PurchaseManager.pvidPath == null || PurchaseManager.pvidPath.length() == 0) {
            PurchaseManager.pvidPath = WaxPlayService.ssp + "/.pvid";
        }
        // The no-argument Handler binds to the calling thread's Looper, so the first initialize
        // must run on a thread that has one.
        if (handler == null) {
            // 1: reconnect, 2: launch the billing flow, 3: query owned purchases
            handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    // Once the service has stopped, messages are dropped, which also ends any
                    // retry chain.
                    if (WaxPlayService.serviceStopped) {
                        super.handleMessage(message);
                        return;
                    }
                    switch (message.what) {
                    case 1: {
                        // startConnection does not take the lock itself, so this case takes it.
                        lock.lock();
                        startConnection();
                        lock.unlock();
                        break;
                    }
                    case 2: {
                        // Messages 2 and 3 wait for billingReady by re-posting themselves every 50
                        // ms.
                        if (checkReadyOrRetry(2)) {
                            launchBillingFlow();
                        }
                        break;
                    }
                    case 3: {
                        if (checkReadyOrRetry(3)) {
                            PurchaseManager.queryPurchases();
                        }
                        break;
                    }
                    }
                }
            };
        }

        // Drops any previous client and clears billingReady; the argument is false because this
        // method already holds the lock.
        endConnection(false);
        try {
            final b_2.a_2 builder = b_2.a(context);
            builder.b();
            builder.a(new p() {
                @Override
                public void a(final f billingResult, final List<n> list) {
                    try {
                        Log.i("_ADJNI_", "onPR = " + billingResult.b());
                        if (billingResult.b() == 0 && list != null) {
                            for (n purchase : list) {
                                if (processPurchase(purchase)) break;
                            }
                        } else if (billingResult.b() == 1) {

                        } else if (billingResult.b() == 7) {
                            final String productId2 = PurchaseManager.productId;
                            String orderId = "";
                            String pid = productId2;
                            String receipt = "";
                            String sign = "";
                            if (list != null && list.size() > 0) {
                                List<String> skuList = list.get(0).f();
                                if (skuList != null && skuList.size() > 0) pid = skuList.get(0);
                                orderId = list.get(0).a();
                                receipt = list.get(0).b();
                                sign = list.get(0).e();
                            }
                            grantPurchase(pid, orderId, receipt, sign);
                        }
                    } catch (final Exception ex) {
                    }
                }
            });
            // If building throws, billingClient keeps its previous value.
            billingClient = builder.a();
        } catch (final Exception ex) {
        }
        // Goes ahead because endConnection has just cleared billingReady.
        startConnection();

        lock.unlock();
    }

    private static void unlockIf(boolean flag) {
        if (flag) lock.unlock();
    }

    private static boolean tryAcquireLock() {
        return lock.tryLock();
    }

    /**
     * Returns true once connected; otherwise it replaces any pending msgId with one posted 50 ms
     * later, so only one retry is queued per message.
     */
    private static boolean checkReadyOrRetry(int msgId) {
        if (!billingReady) {
            handler.removeMessages(msgId);
            handler.sendEmptyMessageDelayed(msgId, 50l);
            return false;
        }
        return true;
    }

    /**
     * Always true outside restricted mode. Otherwise the local license check decides. On false, an
     * owned-purchases query is posted for 10 ms later, so a purchase found there can lift the
     * restriction through grantPurchase, but this call still returns false.
     */
    public static boolean isEntitled(final String productId, final Context context) {
        if (!WaxPlayService.restrictMode) return true;

        // This compares references, so a different Context instance rebuilds the client.
        if (appContext != context) initialize(context);

        boolean isPurchased = checkLicenseState(PurchaseManager.pvidPath, null);
        if (isPurchased) return true;
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, 10l);
        return false;
    }

    /**
     * Always returns true; the purchase flow itself runs later on the handler through message 2,
     * using the Activity stored here.
     */
    public static boolean requestPurchase(final String productId, final Context context, final Activity activity) {
        if (!WaxPlayService.restrictMode) return true;
        initialize(context);
        PurchaseManager.activity = activity;
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 10l);
        return true;
    }

    /**
     * A null volPath asks WaxPlayService for the current license state; any other value calls
     * checkPurchased and returns false, which grantPurchase ignores.
     */
    private static boolean checkLicenseState(String certPath, String volPath) {
        if (volPath == null) {
            return WaxPlayService.checkLicenseState();
        }
        WaxPlayService.checkPurchased();
        return false;
    }

    /**
     * Uses tryLock, so it runs even when another thread holds the lock, and it releases only a
     * lock it actually took.
     */
    public static void handlePurchase(final n purchaseRecord) {
        boolean locked = false;
        locked = tryAcquireLock();
        if (billingClient == null) {
            unlockIf(locked);
            return;
        }
        try {
            final String product = PurchaseManager.productId;
            // These values are copied into finals because the callback runs later. The first entry
            // of f() replaces productId as the product name.
            List<String> skuList = purchaseRecord.f();
            String productCurrent = product;
            if (skuList != null && skuList.size() > 0) productCurrent = skuList.get(0);
            final String productName = productCurrent;
            final String orderId = purchaseRecord.a();
            final String receipt = purchaseRecord.b();
            final String signature = purchaseRecord.e();
            // The record is consumed only when c() is 1 and g() is false, and the grant happens
            // only after the consume callback reports b() 0. The parameter shadows the
            // purchaseRecord field.
            if (purchaseRecord.c() == 1 && !purchaseRecord.g()) {
                final g.a_2 consumeParams = g.b();
                consumeParams.a(purchaseRecord.d());
                final g params = consumeParams.a();
                billingClient.a(params, new h() {
                    @Override
                    public void a(final f billingResult, final String s) {
                        try {
                            if (billingResult.b() == 0) {
                                grantPurchase(productName, orderId, receipt, signature);
                            }
                            Log.w("_ADJNI_", billingResult.b() == 0 ? "onPCD..." : "onPCE...");
                        } catch (final Exception ex) {
                        }
                    }
                });
            }
        } catch (final Exception ex) {
        }
        unlockIf(locked);
    }

    /**
     * Picks one of two public keys by package name and checks sign against receipt; any exception,
     * such as a null appContext or a key that fails to decode, yields false.
     */
    private static boolean verifyReceipt(String receipt, String sign) {
        try {
            final String key = appContext.getPackageName().equals("com.evmenex.airplayer2") ? "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuY9n8YdvAu/pGq22rmFBqs+b45XSPS2GkV3O5/yZaGbUgMGMRZVAxHX42buB7oZ1z8vsHfSmQIfsYDSCt47efUagugk8twbzIr2bOaVSFcgG63x/uL8QxFX1X67i0em6A01rqY4h04DlnXGMuo8VXzclB3Np3JRnX/IbhaOFivI45Z7n0hIOV9WjY/KQCwqB4Z8jZcUJjT4umGkkinZ3KYs9aFz0cSgifzj1BRA3qjxcIQsd/WX7PVCXN3dU1y92DZFykKiHLvneOVHkCwrpsTTDSmSevT7hTiQbhiMVt4bMzBMbLzwZe0e2dfKozB0R9OMMRdkR/7J0gBjgAyLuvQIDAQAB" : "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvGwi8NqWyABlmKOVgPte1SIQSFJu77yEufhb2G1ej9Yqz7enV0hCpKOCbcmLZ4tWTJJ3Pz/OLjlkEBf6KB//N6a2bM1PE3RhhWXJQNHdv305wuGiDz7t1Jp/yED7ip8mbiQV/1f2SiL6ORLVX/6vUhNwXzdKL6foub4WJPNAvVXkMFxLnmlhzQ3IWFVtCj98TJzO5RBIvSwUDqb0U2yLmzV/6zdqfIp4Oa/2wVQYTUzjyy/z7AysKzNvGoxFydRVzliEOOKgVRUwVR9ATDRPIDIxy11sNkRUDwbr+DKM5Irov0qbOW6wewTcnl4hiAm54ctaU/88K5bLA1aQaGJ6UwIDAQAB";
            return SignatureVerifier.verify(key, receipt, sign);
        } catch (final Exception ex) {
        }
        return false;
    }

    /**
     * Requires a valid signature and a product name equal to productIdWithEdition; a null name
     * counts as empty and never matches. On success it calls checkPurchased through
     * checkLicenseState, runs rar if the service was restricted, turns restricted mode off,
     * reloads settings and rechecks.
     */
    private static boolean grantPurchase(final String productName, final String orderId, final String receipt, final String sign) {
        String productNameNotNull = productName == null ? "" : productName;
        if (!verifyReceipt(receipt, sign)) {
            Log.i("_ADJNI_", "onPVE...");
            return false;
        }
        if (productIdWithEdition.equals(productNameNotNull)) {
            PurchaseManager.checkLicenseState(PurchaseManager.pvidPath, receipt);
            if (WaxPlayService.restrictMode && WaxPlayService.restricted) {
                WaxPlayService.rar();
            }
            WaxPlayService.restrictMode = false;
            WaxPlayService.loadSettings(appContext);
            WaxPlayService.recheck(1, 1);
            return true;
        }
        return false;
    }

    /**
     * Requests details for productId only. For the matching entry it stores purchaseRecord and
     * posts msgId at once, so with msgId 2 launchBillingFlow runs again now that the details
     * exist.
     */
    public static void querySkuDetails(final int msgId) {
        boolean locked = false;
        locked = tryAcquireLock();
        if (billingClient == null) {
            unlockIf(locked);
            return;
        }
        try {
            final List<String> skuList = new ArrayList<String>();
            skuList.add(productId);
            final s.a_2 builder = s.c();
            builder.a(skuList);
            builder.a(productType);
            final s params = builder.a();
            billingClient.a(params, new t() {
                @Override
                public void a(final f billingResult, final List<r> productDetailsList) {
                    try {
                        Log.i("_ADJNI_", (productDetailsList != null && productDetailsList.size() > 0) ? "onSQD..." : "onSQE...");
                        // A non-zero b() or a null list leaves purchaseRecord unchanged and posts
                        // nothing.
                        if (billingResult.b() != 0 || productDetailsList == null) return;
                        for (r productDetails : productDetailsList) {
                            if (productDetails.a() != null && productId.equals(productDetails.a())) {
                                purchaseRecord = productDetails;
                                handler.removeMessages(msgId);
                                handler.sendEmptyMessage(msgId);
                            }
                        }
                    } catch (final Exception ex) {
                    }
                }
            });
        } catch (final Exception ex) {
        }
        unlockIf(locked);
    }

    /**
     * The flag says whether to take the lock here; callers that already hold it pass false.
     * billingReady is cleared even if ending the client throws.
     */
    public static void endConnection(boolean locked) {
        if (locked) lock.lock();
        try {
            if (billingClient != null) {
                billingClient.a();
            }
        } catch (final Exception ex) {
        }
        billingReady = false;
        if (locked) lock.unlock();
    }

    /**
     * Only records whose c() is 1 reach handlePurchase. This always returns false, so the callers'
     * loops visit every element.
     */
    private static boolean processPurchase(n purchase) {
        try {
            if (purchase.c() == 1) {

                if (productType.equals("inapp")) {
                    handlePurchase(purchase);
                }

            } else {
                purchase.c();
            }
        } catch (final Exception ex) {
        }
        return false;
    }

    /**
     * Does nothing without a client or when already connected. A b() of 0 sets billingReady; the
     * no-argument callback clears it and posts message 1 after 50 ms, so the handler reconnects
     * under the lock.
     */
    public static void startConnection() {
        if (billingClient == null) return;
        if (billingReady) return;
        try {
            billingClient.a(new d_2() {
                @Override
                public void a(final f billingResult) {
                    try {
                        if (billingResult.b() == 0) {
                            billingReady = true;
                            Log.i("_ADJNI_", "onPSD...");
                        }
                    } catch (final Exception ex) {
                    }
                }

                @Override
                public void a() {
                    billingReady = false;
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 50l);
                    Log.i("_ADJNI_", "onPSE...");
                }
            });
        } catch (final Exception ex) {
        }
    }

    /**
     * Returns null when no Activity or client is set, when details still have to be fetched, or
     * when launching throws; otherwise it returns the client's result.
     */
    public static f launchBillingFlow() {
        f result = null;
        boolean locked = false;
        locked = tryAcquireLock();
        if (PurchaseManager.activity == null || billingClient == null) {
            unlockIf(locked);
            return result;
        }

        // Without details, querySkuDetails(2) fetches them and re-posts message 2, which calls
        // this method again.
        if (purchaseRecord == null) {
            lock.unlock();
            querySkuDetails(2);
            return result;
        }

        try {
            final e.a_2 builder = e.j();
            builder.a(purchaseRecord);
            final e flowParams = builder.a();
            result = billingClient.a(PurchaseManager.activity, flowParams);
        } catch (final Exception ex) {
            result = null;
        }
        unlockIf(locked);
        return result;
    }

    /**
     * Asks for owned purchases of productType; when b() is 0 and the list is non-empty, each
     * purchase goes through processPurchase, which can grant the upgrade.
     */
    private static void queryPurchases() {
        boolean locked = false;
        locked = tryAcquireLock();
        if (billingClient == null) {
            unlockIf(locked);
            return;
        }
        try {
            q.a_2 builder = q.b();
            builder.a(productType);
            final q params = builder.a();
            billingClient.a(params, new o() {
                @Override
                public void a(final f billingResult, final List<n> purchaseList) {
                    if (billingResult.b() != 0 || purchaseList == null) {
                        return;
                    }
                    Log.w("_ADJNI_", (purchaseList != null && purchaseList.size() > 0) ? "onPLR..." : "onPLE...");

                    if (purchaseList != null && purchaseList.size() > 0) {
                        for (n purchase : purchaseList) {
                            if (processPurchase(purchase)) break;
                        }
                    }
                }
            });
        } catch (final Exception ex) {
        }
        unlockIf(locked);
    }
}
