/*
 * Runs on a background thread and keeps posting ToastRunnable to the main looper while its id is
 * still the current AppConstants.toastSeq and toastStyle stays at or above 100, so one long
 * message is shown as a chain of toasts. Each pass subtracts toastDuration from toastStyle under
 * toastLock.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Handler;
import android.view.View;

class ToastThread extends Thread {
	private final int id;
	private final Context context;
	private final String message; 
	private final View view;
	private final int gravity;
	private final int xOffset;
	private final int yOffset;

	ToastThread(int id, Context context, String message, View view, int gravity, int xOffset, int yOffset) {		
    	this.id = id;
    	this.context = context;
       	this.message = message; 
    	this.view = view;
    	this.gravity = gravity;
    	this.xOffset = xOffset;
    	this.yOffset = yOffset;
    }
	@Override 
    public void run()  
    {       
		while (true) {
			AppConstants.toastLock.lock();
			if (id == AppConstants.toastSeq && AppConstants.toastStyle >= 100) {
				try {
					new Handler(context.getMainLooper()).post(
			    			new ToastRunnable(this, id, context, message, view, gravity, xOffset, yOffset));
				} catch (Exception e) {		
				}	
				AppConstants.toastStyle -= AppConstants.toastDuration;
				AppConstants.toastLock.unlock();
				// Sleeps outside the lock, 100 ms short of one toast length. Example: toastStyle
				// 7000 and toastDuration 3500 give two posts, after which toastStyle is 0 and the
				// loop ends.
				AppConstants.sleep(AppConstants.toastDuration - 100);
			} else {
				AppConstants.toastLock.unlock();
				break;
			}
		}
    } 
};
