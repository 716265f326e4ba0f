/*
 * Shows a timed overlay view and, in mode 2, cycles downloaded images inside it. start2 stores the
 * settings. It then either downloads the images on a worker thread or schedules the updater right
 * away on the main looper. The updater re-posts itself until the duration has passed. It then
 * removes the view and reports the tag and the elapsed time through WaxPlayService.ppad.
 */
package com.evmenex.airplaydmr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evmenex.droidsender.delegate.AppConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SlideshowView extends RelativeLayout {
	
	/**
	 * Holds the cached package check: -1 until the first constructor runs, then 1 or 0, shared by
	 * every instance.
	 */
	private static int flashInstalled=-1;
	
	private Context context=null;
	public RelativeLayout view=null;
	private Handler handler=null;
	
	private long startTime=0;
	private long lastChangeTime=0;
	private int duration=0;
	private int interval=0;
	private int remaining=0;
	private boolean running=false;
	private boolean paused=false;
	private String tag=null;
	private String imageUrls=null;
	private int imageIndex=0;
	private ArrayList<Bitmap> bitmaps=new ArrayList<Bitmap>();
	private int mode=0;
	
	// Polled every 10 ms: removes the view once its duration is over and cycles the images in mode 2.
	private Runnable updater = new Runnable() {
		public void run(){
			if (!paused && remaining!=0 && WaxPlayService.currentPlayer!=null &&
					WaxPlayService.currentPlayer.isRunning && !WaxPlayService.currentPlayer.isLocked("*",-1) && !WaxPlayService.currentPlayer.isStopping()) {
				remaining=0;
			}
			
			if(running) {
				long nowTime=System.currentTimeMillis();
				int elapsed=(int)(nowTime-startTime);
				int intervalElapsed=(int)(nowTime-lastChangeTime);
				int left=duration-elapsed;
				// This is the last tick, because the method returns without re-posting. Removal
				// errors are swallowed, so the tag is still reported.
				if (left<=0) {
					try	{
						// Modes 3 and 4 are removed from the player's overlay layout, and only
						// while that player is live. Every other mode is removed through the
						// window manager.
						if (mode==3||mode==4) {
							if (WaxPlayService.currentPlayer!=null && WaxPlayService.currentPlayer.isRunning && !WaxPlayService.currentPlayer.isLocked("*",-1) && !WaxPlayService.currentPlayer.isStopping())
								WaxPlayService.currentPlayer.mainLayout.removeView(view);
						} else {
							WaxPlayService.windowManager.removeView(view);
						}
					} catch (Exception e){
					}  
					if (tag!=null) {
						WaxPlayService.ppad(tag, elapsed);
					}
					return;
				} else if (mode==2)
				{
					int bitmapsSize=bitmaps.size();
					if (interval>0 && bitmapsSize>1 && intervalElapsed>=interval) {
						ImageView imageView=(ImageView)SlideshowView.this.findViewById(AppConstants.slideshowImageId);
						// The modulo wraps the index, so with 3 bitmaps the indices 0,1,2,3,4 show
						// images 0,1,2,0,1.
						imageView.setImageBitmap(bitmaps.get(imageIndex++ % bitmapsSize));
						lastChangeTime=System.currentTimeMillis();
					}
				}
			}
			handler.postDelayed(updater, 10);
		}
	};
	
	public SlideshowView(Context context) {
		super(context);
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	
		view=this;
		this.context=context;
		
		if (flashInstalled==-1)
		{
			if (AppConstants.isPackageInstalled(this.context, "com.adobe.flashplayer"))
				flashInstalled=1;
			else 
				flashInstalled=0;
		}
	}
	
	private void loadImages(String imageUrls) {
		// URLs are separated by single spaces, and each piece is fetched as its own image.
		String[] imageUrlArray=imageUrls.split(" ");
		
		if(imageUrlArray==null || imageUrlArray.length<1) return;
		
		new Thread(){
			public void run(){
				int i=0;
				InputStream inputStream=null;
				// Downloads run one after another on this thread, and each connect and each read
				// can wait up to 7 s.
				for (i=0;i<imageUrlArray.length;i++) {
					try {
						String imageUrl=imageUrlArray[i];
						URL url = new URL(imageUrl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(7000);
						conn.setReadTimeout(7000);
						conn.setDoInput(true);
						conn.connect();
						inputStream=conn.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						inputStream=null;
						// An image that cannot be decoded is dropped, which leaves the list
						// shorter than the URL count.
						if (bitmap!=null)
							bitmaps.add(bitmap);
					} catch (OutOfMemoryError e) {
						// Any failure ends the whole loop, so the remaining URLs are never
						// fetched.
						break;
					} catch (MalformedURLException e) {
						break;
					} catch (IOException e) {
						break;
					} catch (Exception e) {
						break;
					} finally {
						if(inputStream!=null)
							try { 
								inputStream.close(); 
							} catch (IOException e) {}
					}
				}
				// The updater starts once the downloads finish, even if some images failed, so the
				// view is still removed when its duration is over.
				handler.postDelayed(updater, 10);
		}}.start();
	}
	
	public void start2(String tag,int mode,int remainingCount,int reserved,int duration,int interval,String imageUrls)
	{
		// The handler is bound to the main looper, so the updater and its view changes run on the
		// UI thread even when posted from the loader thread.
		handler=new Handler(this.context.getMainLooper());
		this.tag=tag;
		this.mode=mode;
		remaining=remainingCount;
		int remaining=this.remaining;
		this.duration=duration;
		this.interval=interval;
		this.imageUrls=imageUrls;
		startTime=System.currentTimeMillis();
		lastChangeTime=startTime;
		running=true;
		if(this.mode==2) {
			loadImages(this.imageUrls);
		} else {
			// Mode 3 needs the checked package; without it this call schedules nothing.
			if(this.mode==3 && flashInstalled==0)
				return;
			handler.postDelayed(updater, 10);
		}
	}
}
