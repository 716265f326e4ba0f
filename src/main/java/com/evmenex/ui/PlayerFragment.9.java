package com.evmenex.ui;

import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.utils.AppSettings;
import com.evmenex.utils.CountdownPromptDialog;
import com.evmenex.utils.PlayList;
import com.evmenex.utils.SubtitleParser;
import com.evmenex.video.GalleryView;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDVideoView;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayerFragment extends Fragment implements View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener{

    public  static int controlsMode = 0;
	public  static int adTimerDelay = 15000;
    public  static int longTimeoutMs = 60000;
    public  static int hideControlsDelayMs = 15000;
    public  static boolean retryEnabled = true;
    public  static int  surfaceHeight = 0;
    
	public  static boolean isControlsShown = true;
	public  static boolean autoHideEnabled2 = false;
	public static boolean forceSwitch = false;
	public static boolean adaptiveFlag = true;
	public static boolean isAutoRotate = true;
	public static boolean autoSwitchEnabled = false;
	
	public Handler handler = null;
	public boolean active = true;
	public int playerIndex = 1;
	public String mediaPath = "";
	public int pendingAction = 0;
	
	public String mediaUrl = null;
	public String altUrl = null;
	
    public String audioInfo = "";
    public String deviceName = "";
    
    public String audioPath = "";
    public String artistName = "";
    
	public String cookie = "";
	public String cookieValue = "";
	public String userAgent = "";

	public int bufferedPercent = 0;
	public boolean hlsMode = false;
	public int lastPosition = 0;
	public int duration = 0;
	public int position = 0;
	public int busyState = 0;

	private int videoWidth = 1;
	private int videoHeight = 1;
	private int bufferPercent = 0;
	private int lastSeek = 0;
	private float brightnessLevel = 0;
	private int errorCount2 = 0;
	private int bufferedPos = 0;
	private boolean isPaused = false;
	private int pendingSeeks = 0;
	private boolean finished = false;
	private boolean isControlsVisible = true;
	private boolean stopped = false;
	private boolean isBuffering = false;
	public int lastPauseTime = -1;
	private final Object playLock = new Object();
	private final Object lockC = new Object();
	private final Object lockD = new Object();

	public ViewGroup.LayoutParams imageLayoutParams = null;
	public HDVideoView hdVideoView = null;
	public SDVideoView sdVideoView = null;
	private int focusedId = -1;
	private boolean isTransitioning = false;
	private ImageView logoView = null;
	private TextView albumView = null;
	private TextView artistView = null;
	private ImageButton prevButton = null;
	private ImageButton scaleButton = null;
	public boolean hasSubtitle = false;
	public String castSessionId = null;
	private TextView borderBottomView = null;
	public boolean muted = false;
    public boolean isReleased = false;
    private View rootView = null;
    public CountdownPromptDialog  loadingTask = null;
    private SubtitleParser  brightnessSlider = null;
    private SubtitleParser  loadTask = null;
    private SubtitleParser  primaryTimeline = null;
	private int selectedIndex = -1;
    private Timer adTimer = null;
    private TimerTask adTimerTask = null;

    public  int playerType = AppSettings.playerSwitch;
    public  boolean hardwareDecode  = AppSettings.vitamioHwDecEnable;
	
	public int  playState  = 0; // 4 = paused
	public int  bufferCount = 0;
	public int  pendingVolume = 0;
	private boolean isReleased2 = false;
    public  int scaleMode = AppSettings.zoom;
    public  int mediaType = 0;
    public  int repeatMode = 1;

    private Timer hideTimer = null;
    
	public int seek(final int positionMs, String params){
	    if(playState == 0 || playState == 1 
	       || mediaType == 4 || mediaType == 5 
	       || mediaType == 6 || mediaType == 7 
	       || mediaType == 3)
	    {
	    	return 0;
	    }
	    
		Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Seek");
		
		if(isBuffering){
		    return  0;
		}
		
		if(Math.abs(positionMs - bufferPercent) < 15000){
			return 0;
		}

		pendingSeeks++;
		
	    scheduleSeek(positionMs, 0);

		new Thread() {
			public void run() {
			    int timeoutCounter = longTimeoutMs/2;
			    
			    while((playerType != 0) && timeoutCounter > 0 && playState != 0 && isBuffering){
		            SenderUtils.sleepMs(50);
		            timeoutCounter -= 50;
			    }
			    
				Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Seek Return");
		    	
                pendingSeeks--;
                handler.sendEmptyMessage(6);
			    checkPlaybackReady(false);
			};
		}.start();
		
		return 1;
	}
	
	public int setVolume(int vol, boolean save){
		try
        {
			if(isControlsShown)
			{
				if(WaxPlayer.service != null)
					WaxPlayService.setVolume(vol, save);
			}
			else
			{
				if(playState == 0 || playState == 1){
				    return 0;
				}
				
				if(vol < 0) vol = 0;
				if(vol > 100) vol = 100;
				
				if(playerType == 1 && hdVideoView != null){
					hdVideoView.setVolume(vol, vol);
				}else if(playerType == 2 && sdVideoView != null){
					sdVideoView.setVolume(vol, vol);
				}
			}
        }catch(Exception e){}
		return 1;
	}
	
	public int play(final String fileOrUrl, final String auxUrl, float brightness, int volume, int resumePos, final String cookieVal, final String userAgentVal)
	{
	    int retCode = 0;
        synchronized (playLock){
    		if(playState != 0 || fileOrUrl == null){
    			return retCode;
    		}
    		
            if(rootView == null){
                onPlaybackFinished(0);
                return -2;
            }
            
            if((mediaPath == null || !mediaPath.startsWith("127.0.0.")) && 
               ((WaxPlayService.type1Enabled == 0 && repeatMode == 1)
               || (WaxPlayService.type2Enabled == 0 && repeatMode == 2)
               || (WaxPlayService.type4Enabled == 0 && repeatMode == 4))
               ){
                return -1;
            }
            
            setMediaInfo(true, true, "", "", "", "", "");
            
            controlsMode++;
            deviceName = fileOrUrl;
            audioInfo = fileOrUrl;
    		mediaUrl = fileOrUrl;
    		altUrl = auxUrl;
    		cookieValue = cookieVal;
    		userAgent = userAgentVal;
    		bufferPercent = 0;
    		lastSeek = 0;
    		brightnessLevel = brightness;
    		lastPosition = resumePos;
    		duration = 0;
    		position = 0;
    		bufferedPos = 0;
    		videoWidth = 0;
    		videoHeight = 0;
    		focusedId = -1;
    		isTransitioning = false;
    		isBuffering = false;
    		lastPauseTime = -1;
    		errorCount2 = 0;
    		isPaused = true;
    		isReleased2 = false;
    		pendingVolume = 0;
    		bufferedPercent = 0;
    		castSessionId = null;
    		hasSubtitle = false;
    		// Parse the port number out of the URL's host part
    		if(mediaUrl != null && mediaUrl.length() > 10)
    		{
    		    if(mediaUrl.startsWith("http") && mediaUrl.lastIndexOf('.') > 0){
    		        try{
        		        int offset = 7;
        		        if(mediaUrl.startsWith("https://")){
        		        	offset = 8;
        		        }
        		        int pos = mediaUrl.substring(offset).indexOf("/");
        		        if(pos > 0){
        		            pos += offset;
        		            String url = mediaUrl.substring(offset, pos);
        		            int pos2 = url.indexOf(":");
        		            if(pos2 > 0){
        		                bufferedPercent = Integer.parseInt(mediaUrl.substring(offset+pos2+1, pos));
            		            Log.i("_ADJNI_","MPlayer["+ playerIndex +"] Found port: " + bufferedPercent);
        		            }
        		        }
    		        }catch(Exception e){
    		        }
    		    }
    		}
    		AppSettings.mpBufferDuration = WaxPlayService.settings.getMpBufferDuration();
            handler.sendEmptyMessage(35);
					
            WaxPlayer.setSessionState(mediaPath, repeatMode, 0);
            showStatus("", 10);
            handler.sendEmptyMessageDelayed(33, 10L);
            if(mediaType == 1 && cookieValue != null && cookieValue.length() > 0)
            {
            	postSubtitle(cookieValue);
            }
            
			if((repeatMode == 2 || repeatMode == 4) && WaxPlayService.pd4p != 0){
			    if(!retryEnabled){
			        return  -1;
			    }
			    
				if(cookieVal == null || cookieVal.length() == 0){
					cookieValue = fileOrUrl.substring(0, ((fileOrUrl.length() < 60)?fileOrUrl.length():60));
				}
				if(cookieValue != null && cookieValue.length() > 60){
				    cookieValue = cookieValue.substring(0,60)+"...";
				}
				Spanned ss = SenderUtils.getHtmlEntitySpanned(cookieValue);
				if(ss != null){
				    cookieValue = ss.toString();
				}
	            int timeout = 15000;

	            loadingTask = null;
	            postMessageWithText(repeatMode, cookieVal, 15);
	            // Wait for the prompt to be answered
	            while(timeout > 0 && (loadingTask == null || loadingTask.result == -1)){
	                SenderUtils.sleepMs(50);
	            	timeout -= 50;
	            }
	            if(loadingTask != null && loadingTask.result == 1)
	            {
        			WaxPlayService.pd4p = 0;
	            }
	            else
	            {
	            	if(!isSuspended() && busyState == 0)
	            	{
	            		markPaused();
	            		setHintText("");
	            	}
	                return  -1;
	            }
			}
			
            if(playerType == 0)
            {
                playerType = AppSettings.playerSwitch;
                hardwareDecode  = AppSettings.vitamioHwDecEnable;
            }
            if(mediaType == 0)
            {
                mediaType = WaxPlayService.getMediaType(mediaUrl);
            }
            if(WaxPlayService.man.equals("EXCEL_SG") && repeatMode != 1){
                playerType = 3;
            }
            if((mediaUrl.startsWith("http://"+WaxPlayService.localIp+":") || mediaUrl.startsWith("http://127.0.0.1:")) 
            	&& (bufferedPercent >= 55570 && bufferedPercent <= 55580))
            {
            	if(!mediaUrl.toLowerCase().endsWith(".m3u8"))
            		mediaUrl = mediaUrl + ".m3u8";
            	hlsMode = true;
            }
            
            final int hlsModBufDur;
            if(hlsMode){
            	playerType = 2;
            	hardwareDecode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && 
                                   WaxPlayerSetting.hwDecodeLevel >= 5) ? true : AppSettings.vitamioHwDecEnable;
            	if(WaxPlayService.man.equals("OCEANWING")){	
            		AppSettings.mpBufferDuration = 1;
            	}
                hlsModBufDur = 90000;
            }else{
                hlsModBufDur = 0;
            }
            if(playerType == 3)
            {
                if(mediaType == 1 || mediaType == 2)
                {
                    handler.sendEmptyMessage(23);
                    SenderUtils.sleepMs(100);
                    return 1;
                }
                else
                	playerType = 1;
            }
            if(mediaType == 9)
            {
        		String tmp = "";
        		int pos = mediaUrl.lastIndexOf(".");
        		if(pos < 0){
        		    return  1;
        		}
        		long size = 0;
        		try{ 
        			tmp = WaxPlayService.cacheDir + "/" + System.currentTimeMillis() + mediaUrl.substring(pos).toLowerCase();
        			size = SenderUtils.httpRequest(null, "GET", "", mediaUrl, "", null, null, "", 0, 0L, 1, tmp);
        			SenderUtils.chmod777(tmp);
        		}catch(Exception e){}
        		sendTextMessage((size > 0 && new File(tmp).exists()) ? tmp : "");
        		return 1;
            }
            if(mediaType == 3 && playerType == 2){
                playerType = 1;
            }
            
            try{
                if(repeatMode == 2 && mediaType == 2){
                    GalleryView.startIndex++;
                }
            }catch(Exception e){
            }
            
            pendingSeeks++;
            postSeekMessage(1, 0, -1);
            if(playerType == 2 && !autoSwitchEnabled){
            	playerType = 1;
            }

            if(mediaType == 4 || mediaType == 5 || mediaType == 6 || mediaType == 7){ 
                adaptiveFlag = AppSettings.cursorMode;
            	if(isAutoRotate){
            		playerType = 2;
            	}else{
                	mediaType = 1;
            	}
            }
            if(repeatMode == 1 && mediaType == 1 && auxUrl != null && auxUrl.startsWith("https://*:7001/tls-psk-video/")){
            	playerType = 2;
            	auxUrl.substring(29);
            }
            if(WaxPlayService.man.equals("OCEANWING")
            		&& playerType == 1 && autoSwitchEnabled && repeatMode == 2 
            		&& ((mediaType == 1 && mediaUrl.toLowerCase().indexOf("/mdeserver") > 0 && mediaUrl.toLowerCase().indexOf(".asf") > 0) 
            				|| (mediaType == 2 && mediaUrl.toLowerCase().indexOf(".wma") > 0))){
            	playerType = 2;
            }
            
            handler.sendEmptyMessage(9);
            final int hlsParam = (playerType == 2) ? 1 : 0;
            if(userAgent != null 
               && userAgent.length() > 0 
               && repeatMode == 1 
               && mediaType == 1 
               && playerType == 1
               && autoSwitchEnabled
               && !WaxPlayService.man.equals("OCEANWING")
               && (mediaUrl.toLowerCase().endsWith(".mp4") 
                    || mediaUrl.toLowerCase().indexOf(".mp4?") > 0
                   ||
                   mediaUrl.toLowerCase().endsWith(".mov")
                    || mediaUrl.toLowerCase().indexOf(".mov?") > 0)){
                try{
                    audioInfo = IjkMediaPlayer.native_startHttpProxy(mediaUrl, userAgent, WaxPlayService.localIp, WaxPlayService.ssp, WaxPlayService.proxyConfig);
                    if(audioInfo != null && audioInfo.length() > 0){
                        Log.i("_ADJNI_","MPlayer["+ playerIndex +"]...added proxy");
                    }
                }catch(Throwable e){}
            }

            int timeout = longTimeoutMs/2;
            while(busyState != 1 && playerType != 0 && playState == 0 && timeout > 0){
                SenderUtils.sleepMs(50);
                timeout -= 50;
            }
			
    		if(!hlsMode){
    		    retCode = runPlaybackLoop(hlsParam, hlsModBufDur, false);
    		    if(!hlsMode && retCode != 1 && bufferCount < longTimeoutMs/3){
    		    	retCode = -403;
    	        }
    		}
    		else
    		{
    			new Thread() {
    				public void run() {
    	                runPlaybackLoop(hlsParam, hlsModBufDur, true);
    				};
    			}.start();
    			
    			while(timeout > 0 && playState != 0 && playState != 3){
    		        SenderUtils.sleepMs(50);
    		        timeout -= 50;
	            }
    			retCode = ((playState != 0) ? 1 : 0);
    		}
    		Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Play Return " + retCode + ", counter = " + surfaceHeight);
        }
		return retCode;
	}
	
	public int setMuted(boolean mute){
	    if(playState == 0 || playState == 1){
	    	return 0;
	    }
	    
	    if(muted == mute){
	    	return 1;
	    }
    	muted = mute;
        postSeekMessage(1, 0, -1);
    	
		if(mediaType == 3 || mediaType == 4 || mediaType == 5 || mediaType == 6 || mediaType == 7){
			return 0;
		}
		float volume = muted?0:1;
		try{
			if(playerType == 1 && hdVideoView != null){
				hdVideoView.setVolume(volume, volume);
			}else if(playerType == 2 && sdVideoView != null){
				sdVideoView.setVolume(volume, volume);
			}
			WaxPlayService.notifyMuted(mediaPath, mute);
		}catch(Exception e){
			return 0;
		}
		return 1;
	}
	
	public int stop(boolean notify, int mode){
		synchronized(lockC){
            Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Stopping, counter = " + surfaceHeight);
            int timeout = 0;
			WaxPlayService.onStopping();
        	handler.sendEmptyMessage(4);
        	handler.sendEmptyMessage(6);
        	handler.sendEmptyMessage(22);
        	postProgressUpdate(mode, -1);
        	if(mode == 1){
        		SenderUtils.sleepMs(100);
        	}
            
            synchronized (lockD)
            {
                if(playState != 0)
                {
                   	if((mediaType == 1 || mediaType == 2) && duration > 30000 && duration < 230400000){
                   		if(position > 30000 && position < duration - 30000){
                   			PlayList.pls(mediaUrl, position, duration);
                   		}
                   		else if(position > 0){
                   			PlayList.pls(mediaUrl, -1, duration);
                   		}
                   	}
                    stopped = false;
                    isControlsVisible = true;
                    if(playState == 1){
                        isControlsVisible = false;
                    }
                    playState = 0;
                    new Thread(){
                        public void run() {
                            stopPlayback(isControlsVisible);
                        };
                    }.start();
                    
					timeout = (playerType == 2) ? (hideControlsDelayMs * 2) : hideControlsDelayMs;
                    
                    while(!stopped && timeout > 0){ 
                        SenderUtils.sleepMs(50);
                        timeout -= 50;
                    }
					if(!stopped && notify){
                        handler.sendEmptyMessage(20);
					}
                    
					cancelGlobalTimer();
					cancelProgressTimer();
                    cancelIdleTimer();
                    cancelMouseTimer();
                    if(primaryTimeline != null)
                    {
                    	primaryTimeline.clear();
                    }
                    if(brightnessSlider != null)
                    {
                    	brightnessSlider.clear();
                    }
                    primaryTimeline = null;
                    loadTask = null;
                    brightnessSlider = null;
                    selectedIndex = -1;
                    playerType = 0;
                    
                    timeout = 5000;
        	        while(pendingSeeks > 0 && timeout > 0){
        		        SenderUtils.sleepMs(50);
        		        timeout -= 50;
        	        }
                }
            }
            
		    scheduleAutoHide(true);
				        
			if(notify){ 
			    onPlaybackFinished(0);
			}
			
			WaxPlayService.notifyStopped(mediaPath, mediaType, repeatMode, 
					          this.position, WaxPlayer.getSessionState(mediaPath, repeatMode), 
					          (WaxPlayService.playQueue != null && WaxPlayService.playQueue.size > 0) ? WaxPlayService.playQueue.size - 1 : 0);			
			
			Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Stop Return");
		}
		return 1;
	}
	
	public int pause2(boolean posBroadcast, int factor, int seekPos){
        synchronized(lockD)
        {
            if(playState != 0 && playState != 1
                    && mediaType != 4 && mediaType != 5
                    && mediaType != 6 && mediaType != 7
                    && mediaType != 3)
            {
                if(playState == 4){
                    return 1;
                }
                
                if(factor < lastPauseTime)
                {
                	return 0;
                }
                
                lastPauseTime = factor;
                int ret = pausePlayback();
                Log.i("_ADJNI_","MPlayer["+ playerIndex +"].......Pause = " + ret);
                if(ret == 1){
                    playState = 4;
                    
                    if(posBroadcast){
                        postSeekMessage(0, 1, seekPos);
                    }
                    
                    WaxPlayService.notifyPaused(mediaPath);
                }
                
                return ret;
            }
        }
        return 0;
	}
	
    public void startAdTimer(){
        adTimer = new Timer(true);
        String str = "adMob Timer state error!";
        try
        {
        	adTimerTask = new TimerTask(){
	            @Override
	            public void run() {
	            	try{
	            		if(PlayerFragment.this != null && active){
	            			getActivity().runOnUiThread(new Runnable() {
	            				@Override
	            				public void run() {
									resetAdState(true, false, false);
	            				}
	            			});
	            		}
	            	}catch(Throwable e){
	            	}
	            }
	        };
	        adTimer.schedule(adTimerTask, adTimerDelay);
	        return;
        }catch(IllegalArgumentException e){
            str = "init adMob Timer error!";
        }catch (IllegalStateException e){
        }
        
        Log.i("_ADJNI_",str);
    }
    	
	public void setScaleMode(int src, int mode)
	{
	    if(scaleMode == mode && src == 0){
	        return;
	    }
	    if(playState == 0 || playState == 1 || mediaType == 2){
	        return;
	    }
	    
	    if(src == 1 && (mediaType == 3 || mediaType == 4 
	                    || mediaType == 5 || mediaType == 6 || mediaType == 7)
	                && forceSwitch && mediaType == 4){
	        mode = 1;
	    }
	    if(mode != 3){
	        WaxPlayService.settings.setZoom(mode);
	    }
	    
	    scaleMode = mode;
	    try{
	    	if(scaleMode == 1){
	    		if(playerType == 1 && hdVideoView != null && src != 1){
	    			hdVideoView.updateVideoLayout(2, 0.0F);
	    		}else if(playerType == 2 && sdVideoView != null){
	    			sdVideoView.updateVideoLayout(2, 0.0F);
	    		}
	    	}
	    	else if(scaleMode == 2){
	    		if(playerType == 1 && hdVideoView != null){
	    			hdVideoView.updateVideoLayout(1, 0.0F);
	    		}else if(playerType == 2 && sdVideoView != null){
	    			sdVideoView.updateVideoLayout(1, 0.0F);
	    		}
	    	}
	    	else if(scaleMode == 3){
	    		if(playerType == 1 && hdVideoView != null){
	    			hdVideoView.updateVideoLayout(3, 0.0F);
	    		}else if(playerType == 2 && sdVideoView != null){
	    			sdVideoView.updateVideoLayout(3, 0.0F);
	    		}
	    	}
	    }catch(Exception e){
	    }
	}
}
