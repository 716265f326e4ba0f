package com.evmenex.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.utils.AppSettings;
import com.evmenex.utils.SubtitleParser;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDNativeView;
import java.util.Timer;

public class PlayerFragment extends Fragment implements View.OnFocusChangeListener,
        View.OnTouchListener, View.OnClickListener
{    
    public static int  longTimeoutMs        = 60000;
    public static int  hideControlsDelayMs  = 15000;
    private static final Object syncLock  = new Object();  
    public static boolean    autoHideEnabled        = true;
    public static int        defaultNetworkQuality  = -1;
    public static boolean    USE_ADD_VIEW           = true; 
    public static boolean    autoHideEnabled2       = false;
    public static boolean    adaptiveFlag           = true;
    public static boolean    audioEnabled           = true;
    public static boolean    isAutoRotate           = true;
    public static boolean    autoSwitchEnabled      = false;
    public static boolean    forceSwitchEnabled     = false;
    public Handler           handler                = null;
    public long              createdAt              = System.currentTimeMillis();
    public int               instanceId             = 1;
    public String            mediaPath              = "";
    public String            audioInfo              = "";
    public String            deviceName             = "";
    public String            audioPath              = "";
    public String            albumName              = "";
    public String            userAgent              = "";
    private int              bufferPercent          = 0;
    public int               duration               = 0;
    private boolean          isPaused               = false;
    public int               busyState              = 0;
    private boolean          isBuffering            = false;
    public Object            webView                = null;
    public HDVideoView       hdVideoView            = null;
    public SDNativeView      sdNativeView           = null;
    private ImageView        logoView               = null;
    public LinearLayout      controlBar             = null;
    public RelativeLayout    overlayLayout          = null;
    private int              overlayColor           = Color.BLACK;    
    private TextView         borderTopView          = null;
    private TextView         borderBottomView       = null;
    private TextView         borderLeftView         = null;
    private TextView         borderRightView        = null;    
	private SubtitleParser    loadTask               = null;
	private Timer            globalTimer            = null;
    public int               playerType             = AppSettings.playerSwitch;
    private int              activePlayerType       = AppSettings.playerSwitch;
    public int               playState              = 0;
    public int               mediaType              = 0;
    public int               dpadLayout             = -1;
    public boolean           doodleEnabled          = false;    
    private BroadcastReceiver networkReceiver       = null;    
    private ImageView        animIcon               = null;
    private Drawable      networkIconWorse       = null;
    private Drawable      networkIconBad         = null;
    private Drawable      bufferIconDrawable     = null;
    private Drawable      loadIconDrawable       = null;
    private Drawable      castIconDrawable       = null;
    private Drawable      networkAnimBad         = null;

    private void loadWebPage(String url)
    {
        if(busyState != 0) return;
        if(webView == null) 
        {
            try {
            webView = new WebView(getActivity());
            WebSettings webSet = ((WebView)webView).getSettings();
            webSet.setDatabaseEnabled(true);
            webSet.setDomStorageEnabled(true);
            webSet.setJavaScriptEnabled(true);
            webSet.setJavaScriptCanOpenWindowsAutomatically(true);
            webSet.setUseWideViewPort(true);
            webSet.setLoadWithOverviewMode(true);
            webSet.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSet.setAllowFileAccess(false);
            if(Build.VERSION.SDK_INT >=11) webSet.setAllowContentAccess(false);
            if(Build.VERSION.SDK_INT >=16) 
            {
                webSet.setAllowFileAccessFromFileURLs(false);
                webSet.setAllowUniversalAccessFromFileURLs(false);
            }
            if(Build.VERSION.SDK_INT >=21) 
            {
                webSet.setMediaPlaybackRequiresUserGesture(false);  
                webSet.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            if(userAgent != null && userAgent.length() > 0) webSet.setUserAgentString(userAgent);            
            ((WebView)webView).setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        if(webView != null) ((WebView)webView).setVisibility(View.VISIBLE);    
                    }
                    catch (Throwable ignore) {}
                    handler.sendEmptyMessage(4);                    
                    // Cast platform shim for receiver pages
                    String clientpatch = "(function(){'use strict';this.cast=this.cast||{};this.cast.__platform__=this.cast.__platform__||{};this.cast.__platform__.queryPlatformValue=function(key){var platform_values={'port-for-web-server':'8008','max-video-resolution-vpx':'1920x1080'};if(key in platform_values)return platform_values[key];};if ('function'==typeof Promise){this.cast.__platform__.setTouchInputSupport=function(s){var p=new Promise(function(resolve, reject){resolve();});return p;};}else{this.cast.__platform__.setTouchInputSupport={};}}).call(window);";
                    postWebAction(view, clientpatch);
                }
                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if(playState == 2) 
                    {
                        playState = 3;
                        // 32 hours
                        duration  = 32*60*60*1000;
                    }            
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    markPaused();
                    postTextMessage(Integer.toHexString(3) + "-" + Integer.toHexString(1));
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if(Build.VERSION.SDK_INT >=21 && (url.toLowerCase().endsWith("cast_receiver.js") || url.toLowerCase().endsWith("cast_receiver_framework.js")))
                    {
                        String clientpatch = "(function(){'use strict';this.cast=this.cast||{};this.cast.__platform__=this.cast.__platform__||{};this.cast.__platform__.queryPlatformValue=function(key){var platform_values={'port-for-web-server':'8008','max-video-resolution-vpx':'1920x1080'};if(key in platform_values)return platform_values[key];};if ('function'==typeof Promise){this.cast.__platform__.setTouchInputSupport=function(s){var p=new Promise(function(resolve, reject){resolve();});return p;};}else{this.cast.__platform__.setTouchInputSupport={};}}).call(window);";
                        postWebAction(view, clientpatch);
                    }                
                    return super.shouldInterceptRequest(view, url);       
                }
            }); 
            ((WebView)webView).setWebChromeClient(new WebChromeClient(){
                @Override 
                public void onCloseWindow(WebView window) {
                }       
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    if(Build.VERSION.SDK_INT >=21)
                    {
                        for (String permission : request.getResources())
                        {
                            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(permission))
                            {
                                request.grant(new String[]{ PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
                                return;
                            }
                        }
                    }
                    super.onPermissionRequest(request);
                }
            }); 
            RelativeLayout.LayoutParams params01 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params01.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((WebView)webView).setLayoutParams(params01);
            ((WebView)webView).setVisibility(View.INVISIBLE);
            }
            catch (Throwable ignore) {}
        }
        try {
            ((WebView)webView).setFocusable(false); 
            ((WebView)webView).setFocusableInTouchMode(false); 
            if(USE_ADD_VIEW) 
            {
                if(overlayLayout.indexOfChild((WebView)webView) < 0) overlayLayout.addView((WebView)webView);                
            }
            else ((WebView)webView).setVisibility(View.VISIBLE); 
        }
        catch (Throwable ignore) {}
        overlayLayout .bringChildToFront((WebView)webView);
        bringControlsToFront();
        controlBar.setVisibility(View.GONE);
        
        try {        
           ((WebView)webView).requestFocus();
           if(Build.VERSION.SDK_INT < 21)
           {  
               String clientpatch = "(function(){'use strict';this.cast=this.cast||{};this.cast.__platform__=this.cast.__platform__||{};this.cast.__platform__.queryPlatformValue=function(key){var platform_values={'port-for-web-server':'8008','max-video-resolution-vpx':'1920x1080'};if(key in platform_values)return platform_values[key];};if ('function'==typeof Promise){this.cast.__platform__.setTouchInputSupport=function(s){var p=new Promise(function(resolve, reject){resolve();});return p;};}else{this.cast.__platform__.setTouchInputSupport={};}}).call(window);";
               checkWebViewSdk((WebView)webView, clientpatch);
           }
           ((WebView)webView).loadUrl(url);
	    }
        catch (Throwable ignore) {}
        
        playState = 2;            
    }

    private void setupMediaListeners()
    {
        releaseAllViews();
        setupHdVideoView();
        hdVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("_ADJNI_", "MPlayer[" + instanceId + "] Error0.......begin\n");
                if (playerType != 1 || playState == 0) return true;
                if(isClosing()) return true;
                
                if(autoSwitchEnabled && playState ==1 && globalTimer ==null)
                {
                    if(!forceSwitchEnabled)
                    {
                        playerType = 2;
                        applyPlayerType();
                    }
                    handler.sendEmptyMessage(9);
                    return true;
                }

                if (autoSwitchEnabled && ((mediaType == 1) || (mediaType == 2)))
                {
                    if(!forceSwitchEnabled)
                    {
                        playerType = 2;
                        applyPlayerType();
                    }
                    
                    handler.sendEmptyMessage(3);
                    handler.sendEmptyMessage(9);

                    return true;
                }

                handler.sendEmptyMessage(4);
                if (!isClosing()) {
                    markPaused();
                    postTextMessage(Integer.toHexString(what)
                            + "-" + Integer.toHexString(extra));
                }
                return true;
            }
        });
        
        hdVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("_ADJNI_", "MPlayer[" + instanceId + "] prepare0.......begin\n");
                if (playerType != 1 || playState == 0)
                    return;
                activePlayerType = 1;
                
                if(playState != 1) {
                    handler.sendEmptyMessage(4);
                    postSeekMessage(0, 0, -1);
                }
                else startPreparedPlayback();
               
                postArgsMessage(1, AppSettings.zoom);
            }
        });

        hdVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i("_ADJNI_", "MPlayer[" + instanceId + "] onCompletion0.......\n");
                if (playerType != 1 || playState == 0) return;
                if (isClosing()) return;
                
                handler.sendEmptyMessage(4);                    
                scheduleProgressUpdate(0);
            }
        });
        
        hdVideoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Log.i("_ADJNI_", "MPlayer["+instanceId+"] onSeekComplete0.......\n");				
				if(playerType != 1 || playState == 0) return ;
				handler.sendEmptyMessage(6);
				checkPlaybackReady(true);
			}
        });             	

        hdVideoView.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged (MediaPlayer mp, int width, int height) {
                Log.i("_ADJNI_", "MPlayer[" + instanceId + "] onVideoSizeChanged0: (" + width + "x" + height+")");
                if (playerType != 1 || playState == 0)
                    return;
            
                postVideoSize(width, height);
            }
        });
        
        hdVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate (MediaPlayer mp, int percent) {
                if (playerType != 1 || playState == 0)
                    return;
                sendSeekMessage(percent);
            }
        });
    }

    private void scheduleSeek(int arg1, int arg2)
    {
        isBuffering = true;
        bufferPercent = arg1;
        if(isPaused) isPaused = false;
        Message seekMsg = Message.obtain();
        seekMsg.arg1 = arg1;
        seekMsg.arg2 = arg2;
        seekMsg.what = 10;
        handler.removeMessages(10);
        if(arg2 == 0) handler.sendMessageDelayed(seekMsg, 1000L);
        else handler.sendMessage(seekMsg);
        WaxPlayService.notifySeek(mediaPath, arg1, arg2);
    }
    
    private void postStatusText(String status)
    {
        Message statusMsg = Message.obtain();
        statusMsg.obj  = status;
        statusMsg.what = 29;
        handler.sendMessage(statusMsg);
    }

    private void restorePlayerState(boolean restore)
    {
        if(doodleEnabled)
        {
            WaxPlayer player = WaxPlayService.currentPlayer;
            if(player != null && player.mediaHandle != null) player.restoreState(restore, false);
            adaptiveFlag = audioEnabled;
            doodleEnabled = false;
        }
    }
    
    private void registerNetworkReceiver()
    {
        if(busyState != 0) return;
        WaxPlayService.attachNativeView(this, overlayLayout, R.id.SDNativeView, USE_ADD_VIEW);
        bringControlsToFront();

        if(AppSettings.hwsCapable == 0) return;

        try
        {
            if(this.animIcon == null)
            {
                this.animIcon = (ImageView)getView().findViewById(R.id.hws_wlan_imageview);
                
                try
                {
                    this.networkIconWorse = getResources().getDrawable(R.drawable.hws_ic_network_worse_icon);
                    this.networkIconBad = getResources().getDrawable(R.drawable.hws_ic_network_bad_icon);
                    this.bufferIconDrawable = getResources().getDrawable(R.drawable.hws_ic_network_general_icon);  
                    this.loadIconDrawable   = getResources().getDrawable(R.drawable.hws_vector_anim_worse_show);
                    this.castIconDrawable   = getResources().getDrawable(R.drawable.hws_vector_anim_general_show);
                    this.networkAnimBad     = getResources().getDrawable(R.drawable.hws_vector_anim_bad_show);
                } 
                catch (Exception e) 
                {
                    ;
                }                
            }
            
            updateLoading(WaxPlayService.networkQualityWorst);
            this.animIcon.bringToFront();
            
	        if(this.networkReceiver == null)
	        {
	            this.networkReceiver = new BroadcastReceiver()
	            {
	                @Override 
	                public void onReceive(Context context, Intent intent)
	                {
	                    try
	                    {
	                        String action = intent.getAction();
	                        
	                        if("castplus.intent.action.finishplayactivity".equals(action))
	                        {
	                            handler.sendEmptyMessage(12);
	                        	return;
	                        }
                            if ("castplus.intent.action.networkquality".equals(action))
                            {
                                int networkQuality = intent.getIntExtra("networkquality", -1000);
                                if (networkQuality == WaxPlayService.networkQualityGood)
                                {                                	
                                    animIcon.setVisibility(android.view.View.GONE);
                                    showToastIcon();
                                } 
                                else if(networkQuality == WaxPlayService.networkQualityGeneral || networkQuality == WaxPlayService.networkQualityBad || networkQuality == WaxPlayService.networkQualityWorse || networkQuality == WaxPlayService.networkQualityWorst) {
                                    updateLoading(networkQuality);
                                }
                            }
	                    }
	                    catch (Exception localException)
	                    {
	                        ;
	                    }
	                }
	            };
	        }
	        
            IntentFilter filter = new IntentFilter();
            filter.addAction("castplus.intent.action.finishplayactivity");
            filter.addAction("castplus.intent.action.networkquality");
            if(Build.VERSION.SDK_INT >=26 && getContext().getApplicationInfo().targetSdkVersion >= 34) getContext().registerReceiver(this.networkReceiver, filter, Context.RECEIVER_EXPORTED);
            else getContext().registerReceiver(this.networkReceiver, filter);
        }
        catch (Exception localException1) 
        {
            ;
        }
    }    
    
    private int checkPlaybackReady(boolean wait)
    {
    	isBuffering = false;
    	if(WaxPlayService.currentPlayer == null || !WaxPlayService.currentPlayer.isActive || playState == 0 || isClosing()) return 0;
	    if(wait) SenderUtils.sleepMs(50);
    	return 1;
    }    
    
    private void postProgressUpdate(int arg1, int arg2)
    {
        Message progressMsg = Message.obtain();
        progressMsg.arg1 = (arg1 != 0)?0:arg1;
        progressMsg.what = 14;
        handler.removeMessages(11);
        handler.removeMessages(14);
        if(arg2 > 0 )
        {
            Message progressMsg0 = new Message();
            progressMsg0.copyFrom(progressMsg);
            progressMsg0.arg1 = 0;
            handler.sendMessage(progressMsg0);

            handler.sendMessageDelayed(progressMsg, arg2);
        }
        else handler.sendMessage(progressMsg);
    }
    
    private void postTitle(String title)
    {
        Message titleMsg = Message.obtain();
        titleMsg.obj  = title;
        titleMsg.what = 28;
        handler.removeMessages(28);
        handler.sendMessage(titleMsg);
    }
    
    private void setupSdNativeListeners()
    {
		if(busyState != 0) return;
	    if(isAutoRotate && sdNativeView != null)
	    {
	        sdNativeView.setOnPreparedListener(new SDNativeView.PreparedListener() {

	            @Override
	            public void onPrepared(int dpad, String subtitle)
	            {
					Log.i("_ADJNI_", "MPlayer[" + instanceId + "] prepare2.......begin\n");
                    if (playerType != 2 || playState == 0) return;
                    activePlayerType = 2;
                    if(playState != 3) 	  playState = 2;
                    SenderUtils.sleepMs(50);
                    postArgsMessage(1, AppSettings.zoom);
                    if(dpad >= 0) dpadLayout = dpad;                        
                    scheduleSubtitle(subtitle, 10);
                    handler.sendEmptyMessageDelayed(37, 1000);
                }
            });
        
	        sdNativeView.setOnCompletionListener(new SDNativeView.CompletionListener() {

	            @Override
	            public void onCompletion(int delay) {
					Log.i("_ADJNI_", "MPlayer[" + instanceId + "] onCompletion2.......\n");
                    if (playerType != 2 || playState == 0) return;
                    if (isClosing()) return;
                    
                    handler.sendEmptyMessage(4);                        
                    scheduleProgressUpdate(delay);
               }
            });

	        sdNativeView.setOnErrorListener(new SDNativeView.ErrorListener() {

	            @Override
	            public boolean onError2(int what) {
					Log.i("_ADJNI_", "MPlayer[" + instanceId + "] onError2.......\n");
                    if (playerType != 2 || playState == 0) return true;
                    if (isClosing()) return true;                        
                    
                    handler.sendEmptyMessage(4);
                    if (!isClosing()) {
                        markPaused();
                        postTextMessage(Integer.toHexString(2)
                                + "-" + Integer.toHexString(-what));
                    }
                    return true;
                }
            });
	    }    	
    }
        
    private void resumeAfterBuffer(int reason)
    {
        if(WaxPlayService.currentPlayer == null || !WaxPlayService.currentPlayer.isActive || isClosing() || playState == 0) return;
        if(reason > 0)
        {
            stopAndRelease();
        }
        
        if(globalTimer != null) 
        {
            playState = 3;
            handler.sendEmptyMessage(4);
            
            postSeekMessage(1, 0, -1);
        }
        else 
        {
            if (playState != 3) playState = 2;
            SenderUtils.sleepMs(50);
        }
    }
    
    private void postVideoSize(int arg1, int arg2)
    {
        Message videoSizeMsg = Message.obtain();
        videoSizeMsg.arg1 = arg1;
        videoSizeMsg.arg2 = arg2;
        videoSizeMsg.what = 16;
        
        handler.removeMessages(16);
        handler.sendMessage(videoSizeMsg);
        if(WaxPlayService.currentPlayer != null)
        {
            WaxPlayService.currentPlayer.handler.removeMessages(14);
            WaxPlayService.currentPlayer.handler.sendEmptyMessage(14);
        }
    }
    
    private void postSubtitle(String subtitle)
    {
        Message subtitleMsg = Message.obtain();
        subtitleMsg.obj  = subtitle;
        subtitleMsg.what = 18;
        handler.removeMessages(18);
        handler.sendMessage(subtitleMsg);
    }
    
    private void setOverlayVisible(boolean flag)
    {
        if(borderTopView == null || borderBottomView == null || borderLeftView == null || borderRightView == null) return;
        borderTopView.setBackgroundColor(overlayColor);
        borderBottomView.setBackgroundColor(overlayColor);
        borderLeftView.setBackgroundColor(overlayColor);
        borderRightView.setBackgroundColor(overlayColor);
        
        if(!flag)
        {
            borderTopView.setVisibility(View.GONE);
            borderBottomView.setVisibility(View.GONE);
            borderLeftView.setVisibility(View.GONE);
            borderRightView.setVisibility(View.GONE);
        }
        else
        {
            borderTopView.setVisibility(View.VISIBLE);
            borderBottomView.setVisibility(View.VISIBLE);
            borderLeftView.setVisibility(View.VISIBLE);
            borderRightView.setVisibility(View.VISIBLE);
            
            borderTopView.bringToFront();
            borderBottomView.bringToFront();
            borderLeftView.bringToFront();
            borderRightView.bringToFront();
        }        
    }
}
