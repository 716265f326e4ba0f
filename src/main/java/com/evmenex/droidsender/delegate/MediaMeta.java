/*
 * Caches thumbnails, video frames and metadata text per file, in three maps keyed by lower-cased
 * path, each guarded by its own static lock. A request method puts a shared placeholder under a
 * new key and returns it at once. For some item types it then starts a worker thread that decodes
 * the real image and swaps it in only if the placeholder is still there. Workers share a counter
 * that limits how many run at once, and after storing they post message 24579 to the Handler set
 * for that item kind so the screen can redraw. Static helpers turn GBK bytes into text with HTML
 * entities decoded.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class MediaMeta {
	/**
	 * The locks are static, so every MediaMeta instance shares them even though each instance has
	 * its own maps.
	 */
	public static final Object thumbLock=new Object();
	public static final Object metaLock=new Object();
	public static final Object frameLock=new Object();
	/**
	 * Values are Bitmaps; an entry identical by reference to defaultThumb (or defaultFrame) means
	 * the load is pending or produced nothing.
	 */
	public TreeMap thumbnails=new TreeMap();
	public TreeMap frames=new TreeMap();
	public TreeMap metas=new TreeMap();
	private Bitmap defaultThumb=null;
	private Bitmap defaultFrame=null;
    private MetaEntry emptyMeta=null;
	final int bufferSize=1024*32;
	/**
	 * Used as the target for both sides when the sample size is computed.
	 */
	final int thumbWidth=96;
	final int thumbHeight=96;
	private int lastStatus=0;
	public Context context;
	private int waitTimeout=10000;
	/**
	 * Milliseconds the requesting thread sleeps before it starts each worker thread.
	 */
	private int pollDelay=30;
	/**
	 * Changed only inside the synchronized acquireTask and releaseTask, so all workers see one
	 * consistent count.
	 */
	private int activeTasks=0;
	private int maxActive=60;
    /**
     * Each Handler gets message 24579 when a result is stored; a null Handler means no notice is
     * sent.
     */
    private Handler metaHandler=null;
	private Handler thumbHandler=null;
	private Handler frameHandler=null;
	public MediaMeta(Context _context)
	{
		this.context=_context;
        this.gtu(null);
	}
	/**
	 * The test is '>' rather than '>=', so with maxActive 60 the count can reach 61 before callers
	 * are refused and left spinning.
	 */
	private synchronized boolean acquireTask()
	{
		if(activeTasks>maxActive)
			return false;
		activeTasks+=1;
		return true;
	}
	/**
	 * Must run exactly once for every successful acquireTask, on every exit path, or the count
	 * stays high and later workers spin forever.
	 */
	private synchronized void releaseTask()
	{
		activeTasks-=1;
	}
	/**
	 * Runs loadFrame for one item under the throttle; any Throwable is swallowed so releaseTask is
	 * always reached.
	 */
	private class MetaFrameTask implements Runnable{
		private int kind;
		private String url;
		private String dir;
		private String name;
		private String path;
		public MetaFrameTask(int _kind, String _url, String _dir, String _name, String _path)
		{
			this.kind=_kind;
			this.url=_url;
			this.dir=_dir;
			this.name=_name;
			this.path=_path;
		}
		
		@Override
		public void run(){
			// throttle the number of concurrent loaders
			while(!acquireTask())
			{
				// Polls every 10 ms until a slot frees.
				AppConstants.sleep(10);
			}
			try{
                MediaMeta.this.loadFrame(this.kind, this.url, this.dir, this.name, this.path);
			}
			catch(Throwable e)
			{
				
			}	
			releaseTask();
		}
	}
	/**
	 * Reads one image over a URL (kind 1) or through CifsBrowser (kind 2), decodes it near
	 * thumbnail size and stores it under key.
	 */
	private class BitmapLoadTask implements Runnable{
		private int kind;
		private String url;
        private String altUrl;
		private String dir;
		private String name;
		private String key;
		public BitmapLoadTask(int _kind, String _url, String _altUrl, String _dir, String _name, String _key)
		{
			this.kind=_kind;
			this.url=_url;
            this.altUrl=_altUrl;
			this.dir=_dir;
			this.name=_name;
			this.key=_key;
		}
		
		@Override
		public void run(){
			// throttle the number of concurrent loaders
			while(!acquireTask())
			{
				AppConstants.sleep(10);
			}
			boolean isAddThumb=false;
			Bitmap bitmap=null;
			URL myUrl;
			URLConnection conn;
			InputStream is=null;
			BitmapFactory.Options options=null;
			try{
				if(this.kind==1)
				{
					// A non-empty altUrl replaces url for both passes.
					if(null!=this.altUrl&&this.altUrl.length()>0){
						this.url=this.altUrl;
					}
					// The first pass reads only the bounds; outWidth and outHeight are preset to
					// -1 so a header that can't be read fails the <=0 check.
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.outHeight=-1;
					options.outWidth=-1;
					myUrl = new URL(this.url);
					conn = myUrl.openConnection();
					conn.setConnectTimeout(7000);
					conn.setReadTimeout(7000);
					is = conn.getInputStream();
					if(null!=is)
					{
						BitmapFactory.decodeStream(is, null, options);
						is.close();
						int width=options.outWidth;
						int height=options.outHeight;
						options.inJustDecodeBounds = false;
						options.inSampleSize=1;
						options.inPreferredConfig = Bitmap.Config.RGB_565;
				        if(width<=0||height<=0)
				        {
				        	// Early returns release the slot themselves because the release at the
				        	// end isn't reached; the placeholder stays in the map, so later
				        	// requests for this key don't start another load.
				        	releaseTask();
				        	return;
				        }
				        // The longer side is divided by 96: 400x300 gives wh>1 and 400/96=4;
				        // 150x200 gives 200/96=2; a longer side under 192 gives 1.
				        float wh=(float)width/(float)height;
				        if(wh<=1)
				        	options.inSampleSize=height/thumbWidth;
				        else
				        	options.inSampleSize=width/thumbWidth;
				        if(options.inSampleSize<=1)
				        	options.inSampleSize=1;
					}
					else
					{
						releaseTask();
						return;
					}
					// A second connection is opened because the bounds pass consumed and closed
					// the first stream.
					myUrl = new URL(url);
					conn = myUrl.openConnection();
					conn.setConnectTimeout(7000);
					conn.setReadTimeout(7000);
					is = conn.getInputStream();
					if(null!=is)
					{
						bitmap = BitmapFactory.decodeStream(is, null, options);
						is.close();
					}
					else
					{
						releaseTask();
						return;
					}
				}
				else if(this.kind==2)
				{
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.outHeight=-1;
					options.outWidth=-1;
					// The file at dir+name is opened twice for the same reason.
					is=CifsBrowser.openStreamAt(this.dir+this.name);
					if(null!=is)
					{
						BitmapFactory.decodeStream(is, null, options);
						is.close();
						int width=options.outWidth;
						int height=options.outHeight;
						options.inJustDecodeBounds = false;
						options.inSampleSize=1;
						options.inPreferredConfig = Bitmap.Config.RGB_565;
				        if(width<=0||height<=0)
				        {
				        	releaseTask();
				        	return;
				        }
				        float wh=(float)width/(float)height;
				        if(wh<=1)
				        	options.inSampleSize=height/thumbWidth;
				        else
				        	options.inSampleSize=width/thumbWidth;
				        if(options.inSampleSize<=1)
				        	options.inSampleSize=1;
						is=CifsBrowser.openStreamAt(this.dir+this.name);
						if(null!=is)
						{
							bitmap = BitmapFactory.decodeStream(is, null, options);
							is.close();
						}
					}
				}
			}
			catch (OutOfMemoryError oom) {}
			catch (MalformedURLException ex) {} 
			catch (IOException ex) {}
			catch (Exception ex) {}
			catch (Throwable ex) {}
			finally{if(null!=is)try {is.close();
			} catch (IOException e) {}}
			// The bitmap is stored only if the placeholder is still there; if another thread
			// already replaced it, the handler is still notified. A null bitmap leaves the
			// placeholder and sends no message.
			synchronized(MediaMeta.thumbLock)
			{
				if(thumbnails.get(key.toLowerCase())==defaultThumb)
				{
					if(bitmap!=null)
					{
						thumbnails.put(key.toLowerCase(), bitmap);
						isAddThumb=true;
					}
				}
				else
					isAddThumb=true;
			}
			if(isAddThumb)
			{
				if(this.kind==1&&null!=thumbHandler)
				{
					thumbHandler.removeMessages(24579);
					thumbHandler.sendEmptyMessage(24579);
				}
				else if(this.kind==2&&null!=frameHandler)
				{
					frameHandler.removeMessages(24579);
					frameHandler.sendEmptyMessage(24579);
				}
			}
			releaseTask();
		}
	}
	/**
	 * Grabs one video frame with MediaMetadataRetriever, from a local path (kind 3) or a URL (kind
	 * 1), and stores it in frames under path.
	 */
	private void loadFrame(int kind, String url, String dir, String name, String path){
		InputStream is=null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		Bitmap bitmap=null;
	    try{
	    	if(kind==3)
	    	{
	    		if(null!=path)
	    		{
		    		mmr.setDataSource(path);
		    		String strduration=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		    		// If the duration is missing or not a number, an exception is thrown and
		    		// caught below, leaving bitmap null. For 100000 ms the frame time is
		    		// 100000*1000*31/160 = 19,375,000 µs, about 19.4% into the clip, taken at the
		    		// nearest sync frame.
		    		long duration=Long.parseLong(strduration);
		    		// duration is in ms, the frame time in us
					bitmap=mmr.getFrameAtTime(duration*1000*31/160, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
	    		}
	    	}
	    	else if(kind==1)
	    	{
	    		if(null!=url)
	    		{
		    		mmr.setDataSource(url);
		    		String strduration=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		    		long duration=Long.parseLong(strduration);
					bitmap=mmr.getFrameAtTime(duration*1000*31/160, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
	    		}
	    	}
	    	else if(kind==2)
	    	{
				is=CifsBrowser.openStreamAt(dir+name);
				if(null!=is)
				{
					is.close();
					is=null;
				}
	    	}
	    } catch (IllegalArgumentException e) {}
	    catch (RuntimeException e) {}
	    catch (MalformedURLException ex) {}
	    catch (IOException ex) {
		}
	    catch (Exception ex) {
	    }
	    catch (Throwable ex) {
	    }  finally{		
			try
			{
				if(null!=is)
					is.close();
			}
			catch (IOException ex){}
			try
			{
				// Released in finally so the retriever is freed even when extraction throws.
				mmr.release();
			}
			catch(Throwable e){}
		}	
		boolean isAddFrame=false;
		synchronized(MediaMeta.frameLock)
		{
			// Uses the same placeholder-swap rule as thumbnails, with defaultFrame.
			if(frames.get(path.toLowerCase())==defaultFrame)
			{
				if(bitmap!=null)
				{
					frames.put(path.toLowerCase(), bitmap);
					isAddFrame=true;
				}
			}
			else
			{
				isAddFrame=true;
			}
		}
		if(isAddFrame)
		{
			// Kind 3 notifies metaHandler, kind 1 notifies thumbHandler and kind 2 notifies
			// frameHandler.
			if(kind==3&&null!=metaHandler)
			{
				metaHandler.removeMessages(24579);
				metaHandler.sendEmptyMessage(24579);
			}
			else if(kind==1&&null!=thumbHandler)
			{
				thumbHandler.removeMessages(24579);
				thumbHandler.sendEmptyMessage(24579);
			}
			else if(kind==2&&null!=frameHandler)
			{
				frameHandler.removeMessages(24579);
				frameHandler.sendEmptyMessage(24579);
			}
		}
	}
	/**
	 * Returns the cover of the cached entry, or null if there is no entry or no cover; the lookup
	 * ignores case.
	 */
	public Bitmap getMetaBitmap(String key)
	{
		MetaEntry me=null;
		synchronized(MediaMeta.metaLock)
		{
			me=(MetaEntry)this.metas.get(key.toLowerCase());
		}
		if(null!=me)
		{
			if(null!=me.bitmap)
				return me.bitmap;
		}
		return null;
	}
	/**
	 * Falls back from title to altTitle to name, skipping null and empty values; returns null only
	 * when the key is absent.
	 */
	public String getMetaText(String key)
	{
		MetaEntry me=null;
		synchronized(MediaMeta.metaLock)
		{
			me=(MetaEntry)this.metas.get(key.toLowerCase());
		}
		if(null==me)
			return null;
		if(null!=me.title&&me.title.length()>0)
			return me.title;
		if(null!=me.altTitle&&me.altTitle.length()>0)
			return me.altTitle;
		if(null!=me.name&&me.name.length()>0)
			return me.name;
		return "";
	}
	/**
	 * The first call for a path stores the shared emptyMeta and returns ""; later calls go through
	 * getMetaText, which also gives "" for emptyMeta because all its text fields are empty.
	 */
	public String requestMeta(AppConstants.FileItem item)
	{
		if(null==this.emptyMeta)
			this.emptyMeta=new MetaEntry(0, "", "", "", (Bitmap)null);
		boolean isAddMeta=false;
		synchronized(MediaMeta.metaLock)
		{
			if(this.metas.get(item.path.toLowerCase())==null)
			{
				this.metas.put(item.path.toLowerCase(), this.emptyMeta);
				isAddMeta=true;
			}
		}
		if(isAddMeta)
			return "";
		return getMetaText(item.path);
	}
	/**
	 * May return the placeholder, a decoded bitmap or null.
	 */
	public Bitmap getThumbnail(String key)
	{
		synchronized(MediaMeta.thumbLock)
		{
			return (Bitmap)this.thumbnails.get(key.toLowerCase());
		}
	}
	public Bitmap requestThumbnail(AppConstants.FileItem item)
	{
		// The placeholder is decoded once and the same instance is reused, which the reference
		// comparisons rely on.
		if(null==this.defaultThumb)
			this.defaultThumb=BitmapFactory.decodeResource(context.getResources(), FileIcons.imageIconId);
		Bitmap bitmap=defaultThumb;
		boolean isAddThumb=false;
		synchronized(MediaMeta.thumbLock)
		{
			if(this.thumbnails.get(item.path.toLowerCase())==null)
			{
				this.thumbnails.put(item.path.toLowerCase(), bitmap);
				isAddThumb=true;
			}
		}
		if(isAddThumb)
		{
			// Type 3 is built on the caller's thread; if another thread stored a real bitmap
			// meanwhile, that bitmap is returned instead.
			if(item.type==3)
			{
				try{
					bitmap=AppConstants.createThumbnail(item.path, thumbWidth, thumbHeight);
					synchronized(MediaMeta.thumbLock)
					{
						if(thumbnails.get(item.path.toLowerCase())==defaultThumb)
						{
							if(bitmap!=null)
								thumbnails.put(item.path.toLowerCase(), bitmap);
						}
						else
							bitmap=(Bitmap)thumbnails.get(item.path.toLowerCase());
					}
				}
				catch(Throwable e){}
			}
			else if(item.type==1&&AppConstants.useNetworkThumbs)
			{
				String url=null;
				// A url is resolved only for type 1, and a share path only for type 2.
				if(item.type==1)
					url=DlnaDelegate.pickReachableUrl(item.tag);
				String who=null;
				if(item.type==2)
					who=CifsBrowser.currentShare.resolvedPath;
				Thread thread=new Thread(new BitmapLoadTask(item.type, url, item.altUrl, who, item.name, item.path));
				// Spaces out worker starts by blocking the caller 30 ms.
				AppConstants.sleep(this.pollDelay);
				thread.start();
			}
			else if(item.type==2&&AppConstants.useNetworkThumbs)
			{
				String who=null;
				String url=null;
				if(item.type==2)
					who=CifsBrowser.currentShare.resolvedPath;
				Thread thread=new Thread(new BitmapLoadTask(item.type, url, item.altUrl, who, item.name, item.path));
				AppConstants.sleep(this.pollDelay);
				thread.start();
			}
			// A new key returns the placeholder, or for type 3 the built thumbnail when there is
			// one; types without a loader keep the placeholder.
			return bitmap;
		}
		return (Bitmap)thumbnails.get(item.path.toLowerCase());
	}
	public Bitmap getFrame(String key)
	{
		synchronized(MediaMeta.frameLock)
		{
			return (Bitmap)this.frames.get(key.toLowerCase());
		}
	}
	/**
	 * Uses the audio icon as placeholder; a worker is started for type 3, and for type 1 when
	 * network thumbs are on.
	 */
	public Bitmap requestFrame(AppConstants.FileItem item)
	{
		if(null==this.defaultFrame)
			this.defaultFrame=BitmapFactory.decodeResource(context.getResources(), FileIcons.audioIconId);
		Bitmap bitmap=defaultFrame;
		boolean isAddFrame=false;
		synchronized(MediaMeta.frameLock)
		{
			if(this.frames.get(item.path.toLowerCase())==null)
			{
				this.frames.put(item.path.toLowerCase(), bitmap);
				isAddFrame=true;
			}
		}
		if(isAddFrame)
		{
			if(item.type==3||(item.type==1&&AppConstants.useNetworkThumbs))
			{
				String url=null;
				if(item.type==1)
					url=DlnaDelegate.pickReachableUrl(item.tag);
				String who=null;
				if(item.type==2)
					who=CifsBrowser.currentShare.resolvedPath;
				Thread thread=new Thread(new MetaFrameTask(item.type, url, who, item.name, item.path));
				AppConstants.sleep(this.pollDelay);
				thread.start();
			}
			return bitmap;
		}
		return (Bitmap)frames.get(item.path.toLowerCase());
	}

	/**
	 * Decodes the bytes as GBK and then unescapes entities; null input or an unsupported charset
	 * gives "".
	 */
	public static String gtu(byte[] _data)
	{
		if(null==_data)
			return "";
		String strtext="";
		try {
			strtext = unescapeHtml(new String(_data,"GBK"));
		} catch (UnsupportedEncodingException e) {
			strtext="";
		}
        return strtext;
	}
	/**
	 * Pattern.quote makes each entity match literally, and the replacements contain no '$' or '\',
	 * so replaceAll inserts them verbatim. A null argument throws NullPointerException at indexOf.
	 */
	public static String unescapeHtml(String _strdata)
	{
        // The two arrays are paired by index; "&amp;" comes after the other entities, so
        // "&amp;lt;" becomes "&lt;" and is not decoded twice.
        String html[]= {"&lt;", "&quot;", "&gt;", "&nbsp;", "&amp;"};
        String text[]= {"<",     "\"",     ">",     " ",     "&"};
        for(int i=0;i<html.length&&i<html.length;i++)
        if(_strdata.indexOf(html[i])>=0)
        {
        	// The indexOf check avoids a regex pass when the entity is absent.
        	_strdata=_strdata.replaceAll(Pattern.quote(html[i]), text[i]);
        }
        return _strdata;
	}	
	public static native ArrayList<String> ge();
	private native Object pat(String text, int mode);
	/**
	 * May be called at any time; passing null stops notices for that kind.
	 */
	public void setFrameHandler(Handler _frameHandler){
		this.frameHandler=_frameHandler;
	}
	public void setThumbHandler(Handler _thumbHandler){
		this.thumbHandler=_thumbHandler;
	}
	public void setMetaHandler(Handler _metaHandler){
		this.metaHandler=_metaHandler;
	}
	/**
	 * One cached metadata record of a file: its title, an alternative title, a name and a cover.
	 */
	private static class MetaEntry{
		String title;
		String altTitle;
		String name;
		Bitmap bitmap;
		MetaEntry(int kind, String title, String altTitle, String name, Bitmap bitmap){
			this.title=title;
			this.altTitle=altTitle;
			this.name=name;
			this.bitmap=bitmap;
		}
	}
}
