/*
 * Runs a one-product purchase flow through a static billing client. The setup methods store the
 * key, payload and product id. initialize builds the client and a Handler, and messages 1, 2 and 3
 * posted to that Handler drive reconnection, the purchase flow and the purchase query. Messages 2
 * and 3 are re-posted every 50 ms until the connection callback sets ready. Incoming purchases
 * pass through handlePurchase, then processPurchase, and after a second client call reports code 0
 * they reach grantPurchase, which checks the signature and payload before calling
 * AppConstants.onLicenseGranted. All state is static and guarded by one shared ReentrantLock.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.j_2;
import com.android.billingclient.api.k_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.r_2;
import com.android.billingclient.api.s_2;
import com.android.billingclient.api.t_2;
import com.android.billingclient.api.u_2;
import com.android.billingclient.api.v_2;
import com.android.billingclient.api.w_2;
import com.android.billingclient.api.x_2;
import com.android.billingclient.api.y_2;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.utils.SignatureVerifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unused")
public abstract class BillingManager {
	
	private static final String TAG = AppConstants.TAG;
	/**
	 * initialize and message 1 block on this lock with lock(). The tryAcquireLock callers never
	 * wait and carry on even when another thread holds it, unlocking only if they got it.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	/**
	 * Set only by the connection callback when its result code is 0. Cleared by the disconnect
	 * callback and by endConnection. deferUntilReady gates messages 2 and 3 on it.
	 */
	private static boolean ready = false;
	/**
	 * Built in initialize. Every method that calls into it returns early while it is still null.
	 */
	private static b_2 client = null;
	
	private static String publicKey = "";
	/**
	 * No method reassigns this, so handlePurchase forwards every state-1 purchase and both queries
	 * ask for this type.
	 */
	private static String productType = "inapp";
	private static String hexDigits = "0123456789abcdef";
	/**
	 * Both setup methods assign sku and payload from the same argument. grantPurchase therefore
	 * succeeds when the purchase's first product id equals that argument; with "pro" passed in, a
	 * purchase listing "pro" first matches.
	 */
	private static String sku = "";
	private static String payload = "";
	private static ArrayList pendingPurchases = null;
	/**
	 * Cached by the querySkuDetails callback when an entry's c() equals sku. launchPurchaseFlow
	 * cannot proceed without it.
	 */
	private static s_2 skuDetails = null;
	/**
	 * Filled in by initialize as AppConstants.storageDir plus "/.pvid" when empty. It is then
	 * handed to validateLicense, which does not read it in this code.
	 */
	private static String pvidFile = "";
	
	/**
	 * Set by setupBillingWithActivity. launchPurchaseFlow returns null while it is null.
	 */
	public static Activity activity = null;
	private static Context context = null;
	
	private static Handler handler = null;

	/**
	 * Passes the stored publicKey plus both arguments to SignatureVerifier.verify. Any exception
	 * turns into false, so a bad key or malformed input reads as a failed check rather than
	 * propagating.
	 */
	private static boolean verifySignature(String base64EncodedPublicKey, String receipt)
       {
           try
           {
        	   return SignatureVerifier.verify(publicKey, base64EncodedPublicKey, receipt);
			} 
           catch (Exception e) 
           {
			}
           return false;
      }

      
      /**
       * These package-level accessors are how the anonymous callbacks below reach the private
       * statics and helpers.
       */
      static String getTag(){
    	  return TAG;
      }
      
      static ReentrantLock getLock(){
    	  return lock;
      }
      
      static Handler getHandler(){
    	  return handler;
      }
      
      static String getSku(){
    	  return sku;
      }
      static s_2 getSkuDetails(){
    	  return skuDetails;
      }
      
      static void setReady(boolean isReady){
    	  ready = isReady;
      }
      
      static void setSkuDetails(s_2 details){
    	  skuDetails = details;
      }
      
      static boolean checkReady(int msgCode){
    	  return deferUntilReady(msgCode);
      }
      
      static boolean handlePurchaseUpdate(Purchase purchase){
    	  return handlePurchase(purchase);
      }
      
      static boolean verifyPurchase(String skuId, String orderId, String packageName, String purchaseToken){
    	  return grantPurchase(skuId, orderId, packageName, purchaseToken);
      }
      
      static void refreshPurchases(){
    	  queryPurchases();
      }
      
  	private static boolean tryAcquireLock() {
  		return lock.tryLock();
  	}

  	private static void releaseLock(boolean acquired) {
  		if (acquired) {
  			lock.unlock();
  		}
  	}

  	/**
  	 * When not ready, replaces any pending copy of msgCode with one due in 50 ms and returns
  	 * false. The handler then retries, for example message 2 posted at 10 ms runs again at about
  	 * 60, 110 and 160 ms until ready turns true.
  	 */
  	private static boolean deferUntilReady(int msgCode) {
  		if (!ready) {
  			handler.removeMessages(msgCode);
  			handler.sendEmptyMessageDelayed(msgCode, 50L);
  			return false;
  		}
  		return true;
  	}

	/**
	 * Does nothing once ready is set or before initialize has built the client. This keeps
	 * repeated message-1 retries from starting a second connection.
	 */
	public static void connectClient() {
		if (client != null && !ready) {
			try {
				client.g(new h_2() {
					// Only result code 0 marks the client ready. Any other code leaves ready
					// false, so messages 2 and 3 keep deferring.
					public void a(j_2 setupResult) {
						try {
							if (setupResult.c() == 0) {
								ready = true;
								Log.i(getTag(), "onPSD...");
							}
						} catch (Exception e) {
						}
					}

					// On disconnect, clears ready and schedules message 1 in 50 ms. The handler
					// then calls connectClient again under the lock, which repeats until a setup
					// result of 0 arrives.
					public void b() {
						ready = false;
						handler.removeMessages(1);
						handler.sendEmptyMessageDelayed(1, 50L);
						Log.i(getTag(), "onPSE...");
					}
				});
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Holding the lock is not required here: if tryLock fails the body still runs, and only an
	 * acquired lock is released.
	 */
	public static void processPurchase(Purchase foundPurchase) {
		boolean acquired = tryAcquireLock();
		if (client == null) {
			releaseLock(acquired);
			return;
		}
		try {
			// Falls back to the configured sku when the purchase's c() list is null or empty;
			// otherwise its first element wins.
			String currentSku = sku;
			List list = foundPurchase.c();
			if (list != null && list.size() > 0) {
				currentSku = (String) list.get(0);
			}
			// The anonymous callback can only capture effectively final locals. currentSku is
			// reassigned above, so it is copied before capture.
			final String currentSku2 = currentSku;
			final String orderId = foundPurchase.a();
			final String packageName = foundPurchase.b();
			final String purchaseToken = foundPurchase.f();
			// Acts only when d() is 1 and g() is false. Other purchases pass through without any
			// client call.
			if (foundPurchase.d() == 1) {
				if (!foundPurchase.g()) {
					k_2 consumeParams = k_2
							.b().b(foundPurchase.e()).a();
					client.a(consumeParams,
							new l_2() {
								// verifyPurchase runs only when the callback reports code 0. The
								// log line records either outcome, and exceptions inside the
								// callback are swallowed.
								public void a(j_2 responseCode, String s) {
									try {
										if (responseCode.c() == 0) {
											verifyPurchase(currentSku2,
													orderId, packageName,
													purchaseToken);
										}
										Log.w(getTag(),
												responseCode.c() == 0 ? "onPCD..."
														: "onPCE...");
									} catch (Exception e) {
									}
								}
							});
				}
			}
		} catch (Exception e1) {
		}
		releaseLock(acquired);
	}

      /**
       * A null second argument returns AppConstants.handleLicenseFallback's result. Any other
       * value calls handleLicenseFailure and returns false; the file argument is not read.
       */
      private static boolean validateLicense(String file, String orderInfos) {
    	  if(orderInfos==null)
    		  return AppConstants.handleLicenseFallback();
    	  else{
    		  AppConstants.handleLicenseFailure();
    	  }
    	  return false;
      }
    
      /**
       * Returns false on every path, so the loops in the purchase callbacks never stop early and
       * every purchase in a list is handled. Only state 1 with type "inapp" reaches
       * processPurchase.
       */
      private static boolean handlePurchase(Purchase purchase){
	 		 try {
	    		  if (purchase.d() == 1) {
	    			  if(productType.equals("inapp")){
	    				  processPurchase(purchase);
	    			  }
	    		  } else if (purchase.d() == 2) {
	    		  }
			} catch (Exception e) {
			}
    	  return false;
      }
    
    private static String pendingMessage = "";
    static private byte[] encodedBlob = {120,8,33,32,37,114,124,116,110,40,51,40,45,125,104,126,101,123,114,117,72,119,118,119,116,111,119,108,61,50,23,60,3,0,81,82,72,76,64,71,95,117,64,76,13,20,13,14,82,66,88,29,3,1,5,7,3,14,13,1,9,7,4,15,119,112,118,121,126,117,116,105,124,122,123,121,120,127,111,96,89,114,113,114,39,36,60,34,58,46,60,7,52,59,36,3,10,6,67,90,71,68,6,0,9,11,81,10,89,91,15,94,22,75,68,17,19,70,69,17,74,76,74,26,79,27,24,24,-70,-75,-30,-27,-73,-80,-31,-75,-77,-21,-24,-79,-21,-74,-81,-96,-103,-78,-79,-78,-25,-28,-4,-30,-6,-18,-4,-57,-12,-5,-28,-66,-103,-126,-125,-115,-118,-117,-120,-119,-23,-17,-18,-31,-31,-114,-3,-2,-6,-28,-16,-28,-14,-106,-2,-15,-30,-105,-108,-107,-110,-109,-31,-46,-114,-117,-120,-123,-79,-121,-116,-122,-118,-114,-120,-122,-115,-87,-90,-67,-69,-71,-72,-105,-18,-95,-27,-106,-102,-117,-100,-98,-98,-97,-114,-97,-95,-87,-72,-105,-128,-127,-74,-115,-86,-115,-84,-87,-82,-127,-92,-82,-78,-93,-78,-75,-102,-58,-113,-127,-44,-56,-100,-49,-115,-114,-100,-80,95,108,123,77,107,84,68,86,94,83,97,111,108,75,99,35,60,97,125,65,35,123,94,37,99,94,113,96,126,77,124,113,103,119,117,86,68,16,125,93,125,19,101,76,74,109,101,91,91,25,93,88,97,122,0,119,83,84,8,76,112,14,18,4,40,48,29,46,47,49,63,47,6,63,36,25,42,124,59,9,25,49,31,104,19,51,50,46,29,44,42,111,48,41,12,49,2,47,39,13,80,77,81,55,92,69,19,28,59,29,21,24,10,75,60,21,24,5,90,91,51,66,35,27,23,76,22,14,-76,-12,-19,-17,-37,-24,-53,-41,-32,-72,-63,-5,-3,-36,-66,-40,-43,-5,-8,-32,-4,-45,-90,-60,-8,-3,-6,-13,-15,-16,-40,-45,-48,-53,-47,-61,-63,-19,-114,-49,-7,-16,-57,-103,-25,-36,-49,-24,-28,-6,-24,-38,-8,-114,-127,-26,-7,-50,-41,-43,-40,-23,-36,-17,-85,-74,-106,-122,-13,-110,-103,-86,-101,-115,-69,-66,-87,-124,-123,-100,-98,-126,-103,-5,-82,-102,-71,-83,-18,-100,-101,-81,-116,-82,-14,-117,-111,-88,-79,-77,-90,-74,-46,-82,-113,-103,-70,-36,-114,-84,-67,-86,-119,-118,-89,-76,-72,-35,-109,-102,-78,-82,-50,-64,-114,-53,-72,-116,123,84,56,77,93,95,102,43,87,100,100,99,76,100,60,125,93,93,123,127,120,94,77,121,93,114,123,106,126,95,107,117,112,122,21,89,75,99,73,81,79,125,80,66,30,5,70,90,70,122,126,4,69,110,64,76,105,126,122,126,77,105,73,121,104,109,21,22,13,40,40,113,96,60,21,38,25,45,29,59,96,60,105,56,22,49,24,22,26,27,28,27,56,57,24,29,40,24,9,80,76,32,7,0,2,40,32,37,86,3,90,9,37,60,65,20,79,67,7,60,16,25,74,47,26,71,43,44,-46,-31,-24,-44,-53,-73,-76,-50,-69,-48,-26,-52,-45,-32,-28,-32,-86,-15,-9,-44,-64,-46,-30,-13,-18,-2,-4,-43,-5,-40,-13,-51,-32,-47,-109,-112,-55,-107,-50,-105,-8,-101,-17,-33,-29,-58,-61,-59,-1,-2,-124,-10,-59,-38,-61,-60,-31,-2,-43,-62,-3,-28,-60,-23,-94,-5,-119,-84,-12,-113,-73,-21,-97,-84,-95,-67,-85,-97,-111,-94,-30,-75,-88,-89,-68,-29,-98,-102,-18,-117,-77,-81,-121,-19,-22,-18,-95,-120,-54,-43,-111,-95,-80,-111,-78,-78,-39,-98,-89,-115,-114,-98,-98,-104,-105,-124,-112,-94,-121,-80,-65,-56,-109,-112,-85,-107,-85,-118,83,48,76,72,54,126,103,49,76,77,125,125,120,77,75,78,79,124,75,93,85,39,116,97,97,96,40,106,71,87,124,85,122,79,108,119,22,114,22,67,4,121,99,80,86,25,69,73,99,125,92,83,120,90,99,76,77,109,72,74,114,75,101,117,22,32,8,52,113,37,61,125,57,58,121,103,44,4,21,61,5,63,13,62,48,5,60,100,3,60,50,17,21,103,60,37,34,19,0,89,1,10,33,37,2,46,70,36,87,0,58,28,6,29,39,8,26,61,51,63,73,55,18,28,11,47,30,57,-37,-11,-37,-75,-52,-31,-26,-75,-49,-33,-3,-1,-38,-9,-69,-59,-42,-32,-28,-55,-53,-8,-4,-39,-23,-83,-20,-31,-27,-52,-82,-20,-22,-47,-7,-30,-120,-14,-49,-24,-26,-30,-2,-100,-22,-63,-55,-22,-33,-121,-38,-37,-14,-123,-61,-13,-56,-119,-20,-14,-39,-33,-28,-53,-120,-128,-90,-111,-124,-14,-100,-90,-2,-95,-102,-101,-28,-9,-128,-88,-86,-112,-65,-68,-101,-97,-119,-70,-98,-83,-82,-96,-74,-11,-115,-28,-71,-89,-72,-95,-65,-114,-83,-112,-123,-77,-101,-96,-87,-105,-36,-122,-92,-112,-109,-124,-94,-105,-68,-110,-55,-78,-85,-82,-80,-65,-69,-122,113,70,77,55,111,41,83,72,124,50,90,110,88,74,94,127,89,33,39,65,117,64,115,100,71,116,99,94,46,123,84,45,101,23,105,116,84,22,116,85,26,97,71,109,101,73,119,74,80,121,107,97,6,108,30,118,124,121,82,15,122,7,116,112,9,18,25,52,47,18,52,62,24,127,8,35,21,58,1,123,96,4,6,52,33,100,0,123,31,17,5,54,48,26,49,41,12,18,52,15,55,63,29,55,63,59,29,58,14,8,23,47,23,53,53,4,35,1,62,54,28,43,58,76,55,42,23,5,-76,-28,-26,-21,-74,-48,-20,-76,-50,-45,-28,-66,-18,-69,-60,-35,-15,-56,-45,-15,-43,-71,-2,-29,-17,-81,-13,-45,-61,-16,-87,-92,-11,-16,-9,-12,-108,-107,-108,-12,-103,-57,-99,-47,-40,-58,-23,-26,-16,-61,-102,-124,-12,-99,-30,-47,-42,-4,-51,-117,-46,-39,-51,-10,-91,-109,-78,-89,-78,-14,-67,-119,-97,-80,-7,-91,-28,-83,-11,-106,-112,-99,-97,-122,-106,-113,-92,-112,-75,-79,-127,-18,-19,-65,-127,-78,-41,-80,-91,-116,-114,-94,-81,-35,-79,-127,-95,-71,-68,-37,-95,-90,-106,-102,-77,-120,-98,-81,-67,-128,-55,-72,-79,-75,-55,-100,-51,-55,51,64,99,100,113,69,80,86,101,103,92,82,99,86,70,66,90,94,89,101,66,87,80,83,120,119,79,40,107,49,92,73,127,76,24,84,66,69,98,75,88,123,67,95,100,108,74,111,127,67,73,7,1,119,126,110,11,21,86,79,13,93,11,108,51,37,52,17,126,53,110,29,33,32,32,15,32,60,23,33,3,23,4,0,28,46,17,50,9,50,52,63,7,20,9,40,52,50,61,14,35,51,33,55,38,60,30,16,8,60,2,2,35,27,31,34,79,30,1,25,84,30,8,33,45,60,4,26,-6,-59,-41,-52,-42,-47,-31,-58,-24,-4,-72,-26,-3,-4,-65,-36,-96,-28,-11,-8,-37,-1,-63,-34,-56,-11,-61,-7,-2,-20,-51,-7,-32,-8,-45,-62,-5,-56,-107,-107,-13,-26,-30,-60,-61,-60,-58,-50,-121,-3,-37,-56,-19,-124,-6,-64,-30,-17,-46,-117,-16,-41,-120,-124,-91,-15,-107,-12,-119,-96,-15,-87,-119,-6,-104,-2,-117,-73,-99,-71,-8,-80,-107,-119,-66,-69,-79,-97,-85,-93,-75,-71,-115,-23,-100,-77,-92,-93,-89,-116,-52,-79,-71,-118,-98,-85,-33,-102,-83,-95,-38,-75,-71,-71,-100,-125,-64,-128,-81,-61,-99,-94,-116,-85,-44,-122,-50,-87,52,110,74,104,86,119,100,64,65,33,122,88,57,66,99,53,64,66,75,38,88,122,123,123,114,106,47,124,122,113,76,42,78,107,100,15,116,73,108,21,119,68,29,99,94,109,98,69,107,98,126,101,127,66,103,95,80,81,86,19,113,91,77,123,1,54,2,9,108,14,114,16,17,15,42,122,14,34,34,35,106,96,61,127,1,14,19,6,34,98,22,43,112,9,100,53,20,81,15,57,20,60,82,81,2,60,53,6,88,29,60,13,39,32,41,63,18,71,25,4,72,16,42,63,73,13,15,43,-59,-45,-76,-75,-15,-27,-61,-55,-23,-71,-94,-89,-30,-71,-12,-7,-46,-53,-6,-45,-16,-49,-44,-39,-16,-50,-13,-84,-22,-45,-20,-41,-20,-8,-61,-51,-9,-52,-57,-43,-6,-103,-29,-32,-13,-64,-99,-31,-64,-38,-6,-12,-123,-35,-60,-32,-126,-51,-18,-56,-54,-6,-54,-20,-94,-83,-72,-109,-95,-15,-124,-86,-13,-126,-79,-124,-9,-76,-101,-89,-66,-80,-106,-93,-69,-72,-99,-127,-106,-19,-20,-113,-89,-23,-69,-106,-38,-47,-81,-127,-113,-107,-85,-66,-125,-40,-124,-68,-60,-89,-79,-126,-124,-70,-126,-96,-67,-114,-126,-60,-103,-100,-115,-113,-114,-104,-86,-41,103,68,121,99,112,124,87,119,61,108,112,57,65,68,61,62,126,121,87,121,120,99,44,82,108,77,54,111,114,85,78,41,103,17,117,81,22,118,86,87,76,98,26,82,92,121,85,99,111,92,5,94,28,71,67,76,93,123,122,64,120,89,119,15,59,24,9,9,33,8,13,51,118,119,21,38,98,99,96,97,126,23,31,20,119,6,7,29,13,27,13,29,127,21,24,5,78,79,76,77,74,58,11,70,71,96,73,72,77,13,1,5,22,28,5,47,18,27,20,29,23,88,67,88,93,31,20,14,-13,-21,-17,-83,-21,-17,-15,-31,-90,-29,-24,-22,-94,-8,-24,-2,-6,-12,-24,-48,-10,-26,-4,-71,-81,-83,-87,-85,-89,-86,-87,-91,-107,-101,-104,-109,-109,-108,-110,-99,-110,-103,-104,-123,-104,-98,-97,-99,-124,-125,-97,-39,-42,-37,-101,-45,-56,-33,-53,-50,-42,-35,-40,-35,-96,-95,-82,-75,-87,-78,-21,-89,-92,-89,-21,-28,-59,-18,-19,-18,-80,-66,-72,-75,-71,-94,-118,-67,-65,-8,-29,-8,-3,-17,-20,-20,-43,-45,-42,-42,-47,-34,-45,-36,-33,-36,-33,-36,-36,-37,-44,-43,-64,-53,-45,-36,-3,-42,-43,-42,-102,-113,-115,-112,-96,-117,-113,-107,33,56,33,34,111,114,113,116,120,48,38,39,110,109,110,99,102,124,101,99,57,113,122,123,124,118,124,54,124,113,112,51,76,13,78,65,82,82,77,22,4,75,92,92,71,12,1,38,19,18,19,68,88,93,80,90,100,79,75,81,29,4,29,30,43,54,53,48,52,124,106,107,36,43,60,60,39,124,99,43,60,61,54,60,50,55,37,61,40,116,58,55,50,113,41,51,8,7,15,66,75,108,69,68,73,11,28,28,7,49,29,30,28,4,24,20,18,4,42,12,78,74,64,39,28,27,15,8,-36,-9,-13,-20,-91,-68,-91,-90,-29,-2,-3,-8,-4,-76,-94,-93,-28,-27,-26,-66,-16,-7,-6,-13,-9,-1,-8,-24,-10,-19,-77,-1,-52,-49,-114,-49,-58,-45,-47,-52,-103,-123,-33,-103,-128,-51,-56,-34,-57,-63,-109,-100,-67,-106,-107,-106,-40,-42,-48,-35,-47,-54,-30,-60,-10,-14,-8,-97,-92,-93,-73,-80,-108,-65,-69,-92,-19,-12,-19,-18,-69,-90,-91,-96,-92,-20,-6,-5,-84,-83,-82,-10,-72,-79,-78,-69,-113,-121,-128,-112,-114,-107,-53,-121,-124,-121,-58,-102,-128,-116,-126,-104,-36,-124,-64,-33,-102,-109,-127,-107,-97,-101,-115,-103,-48,-122,-56,-52,58,45,96,105,117,118,108,106,38,102,96,124,106,35,100,109,113,63,103,117,101,127,115,109,62,46,41,121,111,119,48,40,20,18,18,24,19,18,28,18,18,19,26,28,29,25,20,21,0,3,28,7,7,4,4,3,10,20,80,89,82,16,90,79,38,48,55,41,36,35,36,39,40,37,60,38,59,96,46,35,62,112,91,45,93};
      
      
  	/**
  	 * A null context is ignored. Otherwise this takes the lock with a blocking lock(), so it waits
  	 * for any tryLock holder before rebuilding the client.
  	 */
  	public static void initialize(Context ctx) {
  		if (ctx == null) {
  			return;
  		}
  		lock.lock();
  		context = ctx;
  		// The default path is computed only once, so a later initialize keeps the first value.
  		if (pvidFile == null || pvidFile.length() == 0) {
  			pvidFile = AppConstants.storageDir + "/.pvid";
  		}

  		// Created once and reused across initialize calls. The no-argument Handler constructor
  		// binds to the calling thread's Looper, so the first call must come from a thread that has
  		// one.
  		if (handler == null) {
  			// 1: reconnect, 2: launch the purchase flow, 3: query existing purchases
  			handler = new Handler() {
  				public void handleMessage(Message msg) {
  					// While AppConstants.billingDisabled is true, every message is dropped to the
  					// default handling.
  					if (AppConstants.billingDisabled) {
  						super.handleMessage(msg);
  						return;
  					}
  					switch (msg.what) {
  					case 1:
  						// Message 1 blocks on the lock so a reconnect cannot overlap initialize's
  						// rebuild of the client.
  						lock.lock();
  						connectClient();
  						lock.unlock();
  						break;
  					case 2:
  						if (checkReady(2)) {
  							launchPurchaseFlow();
  						}
  						break;
  					case 3:
  						if (checkReady(3)) {
  							getSkuDetails();
  							refreshPurchases();
  						}
  						break;
  					}
  				}
  			};
  		}
  		// Passes false because this method already holds the lock. Ready is cleared before the new
  		// client is built.
  		BillingManager.endConnection(false);
  		try {
  			// If building the client throws, the exception is dropped and client keeps its
  			// previous value, on which connectClient is still called below.
  			client = b_2.d(ctx)
  					.c(r_2.c()
  							.b().a()).b()
  					.d(new v_2() {
  						public void a(j_2 billingResult, List purchases) {
  							try {
  								Log.i(getTag(), "onPR = " + billingResult.c());
  								// Result 0 with a list sends each purchase to
  								// handlePurchaseUpdate.
  								if (billingResult.c() == 0 && purchases != null) {
  									boolean processed = false;
  									for (int i = 0; i < purchases.size(); i++) {
  										processed = handlePurchaseUpdate(
  												(Purchase) purchases.get(i));
  										// The break is never taken because handlePurchase returns
  										// false.
  										if (processed) {
  											break;
  										}
  									}
  								} else if (billingResult.c() == 1) {
  								} else if (billingResult.c() == 7) {
  									String _sku = getSku();
  									String orderId = "";
  									String packageName = "";
  									String purchaseToken = "";
  									if (purchases != null && purchases.size()>0) {
  										List list = ((Purchase) purchases.get(0)).c();
  										if(list!=null && list.size()>0)
  											_sku = (String) list.get(0);
  										orderId = ((Purchase) purchases.get(0)).a();
  										packageName = ((Purchase) purchases.get(0)).b();
  										purchaseToken = ((Purchase) purchases.get(0)).f();
  									}
  									verifyPurchase(_sku, orderId, packageName,
  											purchaseToken);
  								}
  							} catch (Exception e) {
  							}
  						}
  					}).a();
  		} catch (Exception e1) {
  			;
  		}
  		// Starts the connection while still under the lock. Readiness arrives later through the
  		// callback, not before this returns.
  		connectClient();
  		lock.unlock();
  	}

	/**
	 * Returns null when no activity or client is set, when details are missing, or when the final
	 * call throws. Otherwise it returns the client's j_2 from the launch call.
	 */
	public static j_2 launchPurchaseFlow() {
		boolean acquired = tryAcquireLock();
		if (activity == null || client == null) {
			releaseLock(acquired);
			return null;
		}
		// Without cached details, it requests them with message code 2. When a matching entry
		// arrives, message 2 reruns this method.
		if (skuDetails == null) {
			lock.unlock();
			querySkuDetails(2);
			return null;
		}
		j_2 result = null;
		try {
			String offerToken = "";
			// For "inapp" the offer token comes from the first element of b(), or from a().a() if
			// that lookup throws. For "subs" it comes from the first element of e(). Any other
			// value keeps an empty token.
			if (skuDetails.d() == "inapp") {
				try {
					if (skuDetails.b() != null
							&& skuDetails.b().size() > 0)
						offerToken = ((s_2.b_2) skuDetails.b()
								.get(0)).a();
				} catch (Exception e) {
					if (skuDetails.a() != null)
						offerToken = skuDetails.a().a();
				}
			} else if (skuDetails.d() == "subs") {
				if (skuDetails.e() != null
						&& skuDetails.e().size() > 0)
					offerToken = ((s_2.e_2) skuDetails.e()
							.get(0)).a();
			}
			// The request always carries exactly one entry, built from the cached details and that
			// token.
			List productDetailsParamsList = new ArrayList();
			productDetailsParamsList
					.add(i_2.b_2
							.b().c(skuDetails)
							.b(offerToken).a());
			result = client
					.c(activity, i_2.b()
							.b(productDetailsParamsList).a());
		} catch (Exception e1) {
		}
		releaseLock(acquired);
		return result;
	}

	/**
	 * true makes this method take and release the lock itself. initialize passes false because it
	 * already holds it.
	 */
	public static void endConnection(boolean externalLock) {
		if (externalLock) {
			lock.lock();
		}
		try {
			if (client != null) {
				client.b();
			}
		} catch (Exception e) {
		}
		// Cleared even when closing the client throws, so message handlers defer until a fresh
		// connection reports success.
		ready = false;
		if (externalLock) {
			lock.unlock();
		}
	}

	/**
	 * Returns true only when verifySignature accepts the packageName and purchaseToken values and
	 * the stored payload equals skuId. A null skuId is treated as an empty string.
	 */
	private static boolean grantPurchase(String skuId, String orderId,
			String packageName, String purchaseToken) {
    	String developerPayload = skuId;
    	if(developerPayload==null)
    		developerPayload = "";
    	
    	// A failed signature check stops here before any license call is made.
    	if(!verifySignature(packageName, purchaseToken)) {
    		Log.i(TAG, "onPVE...");
    		return false;
    	}
    	
		boolean granted = false;
    	if(payload.equals(developerPayload)){
    		// The non-null packageName sends validateLicense down its handleLicenseFailure branch.
    		// Its result is discarded before onLicenseGranted runs.
    		validateLicense(pvidFile, packageName);
			AppConstants.onLicenseGranted();
			granted = true;
    	}
    	return granted;
	}
      
    /**
     * With isUDPBT false, returns true without storing anything. Null arguments leave the
     * previously stored values in place.
     */
    public static boolean setupBilling(String _hexDigits, String base64EncodedPublicKey, String _sig_payload, Context ctx, boolean isUDPBT)
      {
    	  if(isUDPBT==false)
    		  return true;
    	  if(_hexDigits!=null)
    		  hexDigits = _hexDigits;
    	  if(base64EncodedPublicKey!=null)
    		  publicKey = base64EncodedPublicKey;
    	  if(_sig_payload!=null){
    		  payload = _sig_payload;
    		  sku = _sig_payload;
    	  }
    	  
    	  // Reinitializes only when the context changes. The message post below relies on handler
    	  // having been created by some earlier initialize.
    	  if(context!=ctx)
    		  initialize(ctx);
    	  // A true fallback result ends setup. Otherwise message 3 is queued in 10 ms to query
    	  // purchases, and false is returned.
    	  if(validateLicense(pvidFile, null)==true)
    		  return true;
    	  handler.removeMessages(3);
    	  handler.sendEmptyMessageDelayed(3, 10);
    	  return false;
      }

      /**
       * Always reinitializes with the given context, unlike setupBilling, then stores the activity
       * before queuing message 2.
       */
      public static boolean setupBillingWithActivity(String _hexDigits, String base64EncodedPublicKey, String _sig_payload, Context ctx, Activity act, boolean isUDPBT){
    	  if(isUDPBT==false)
    		  return true;
    	  if(_hexDigits!=null)
    		  hexDigits = _hexDigits;
    	  if(base64EncodedPublicKey!=null)
    		  publicKey = base64EncodedPublicKey;
    	  if(_sig_payload!=null){
    		  payload = _sig_payload;
    		  sku = _sig_payload;
    	  }
    	  initialize(ctx);
    	  activity = act;
    	  // Message 2 runs launchPurchaseFlow after 10 ms, or defers in 50 ms steps until ready.
    	  handler.removeMessages(2);
    	  handler.sendEmptyMessageDelayed(2, 10);
    	  return true;
      }
      
      
	/**
	 * msgCode is the message to re-post once matching details arrive; launchPurchaseFlow passes 2.
	 */
	public static void querySkuDetails(int msgCode) {
		boolean acquired = tryAcquireLock();
		if (client == null) {
			releaseLock(acquired);
			return;
		}
		try {
			List productList = new ArrayList();
			// Asks for a single product: the stored sku with the stored productType.
			productList.add(w_2.b_2
					.a().b(sku)
					.c(productType).a());
			w_2 params = w_2.a()
					.b(productList).a();
			client.e(params,
					new t_2() {
						public void a(j_2 result, x_2 queryResult) {
							try {
								List list = queryResult.a();
								if(list!=null && list.size()>0)
									Log.i(getTag(), "onSQD...");
								else
									Log.i(getTag(), "onSQE...");
								if (result.c() == 0
										&& list != null) {
									for (int i = 0; i < list.size(); i++) {
										// Only an entry whose c() equals sku is cached. If several
										// match, removeMessages keeps at most one pending copy of
										// msgCode, and the last match wins.
										if (((s_2) list.get(i))
												.c() != null
												&& getSku().equals(
														((s_2) list.get(i))
																.c())) {
											setSkuDetails((s_2) list.get(i));
											// Posted with no delay because the details it needed
											// are now cached.
											getHandler()
													.removeMessages(
															msgCode);
											getHandler()
													.sendEmptyMessage(
															msgCode);
										}
									}
								}
							} catch (Exception e) {
							}
						}
					});
		} catch (Exception e) {
		}
		releaseLock(acquired);
	}
      
	/**
	 * Non-blocking like the others: the query is sent even if tryLock fails, and results arrive
	 * asynchronously after the lock is released.
	 */
	private static void queryPurchases() {
		boolean acquired = tryAcquireLock();
		if (client == null) {
			releaseLock(acquired);
			return;
		}
		try {
			client.f(
					y_2.b()
							.b(productType)
							.a(),
					new u_2() {
						public void a(j_2 billingResult, List purchases) {
							if (billingResult.c() == 0
									&& purchases != null) {
								Log.w(getTag(),
										purchases.size() > 0 ? "onPLR..."
												: "onPLE...");
								// Each returned purchase is handed on in order. Nothing is done
								// for non-zero codes or null lists beyond returning.
								if (purchases.size() > 0) {
									for (int i = 0; i < purchases.size(); i++) {
										if (handlePurchaseUpdate(
												(Purchase) purchases.get(i)))
											break;
									}
								}
							}
						}
					});
		} catch (Exception e) {
		}

		releaseLock(acquired);
	}
}
