/*
 * Builds and shows one long toast on the main thread for a ToastThread, holding toastLock while it
 * replaces AppConstants.toast.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

class ToastRunnable implements Runnable {  
	private final int id;
	private final Context context;
	private final String message; 
	private final View view;
	private final int gravity;
	private final int xOffset;
	private final int yOffset;
	final ToastThread owner;
    
	ToastRunnable(ToastThread owner, int id, Context context, String message, View view, int gravity, int xOffset, int yOffset) {
		this.owner = owner;
    	this.id = id;
    	this.context = context;
       	this.message = message; 
    	this.view = view;
    	this.gravity = gravity;
    	this.xOffset = xOffset;
    	this.yOffset = yOffset; 
    }  
  
    public void run()  
    {  
		AppConstants.toastLock.lock();
		try {	
			// A newer request has changed toastSeq since this was posted, so nothing is shown. The
			// lock is released here because the return skips the final unlock.
			if (this.id != AppConstants.toastSeq) {
				AppConstants.toastLock.unlock();
				return;
				
			}
			AppConstants.toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			
			// A custom view also applies the gravity and offsets. Failures there are ignored, and
			// the toast is still shown.
			if (null != this.view) {
				try {
					AppConstants.toast.setGravity(this.gravity, this.xOffset, this.yOffset);
					AppConstants.toast.setView(this.view);
				} catch (Exception e) {
				}
			}
			
			AppConstants.toast.show();
		} catch (Exception e) {
		}
		AppConstants.toastLock.unlock();
    }  
};
