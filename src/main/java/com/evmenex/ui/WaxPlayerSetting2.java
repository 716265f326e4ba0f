/*
 * Runs the receiver's settings screen, a scrolling list of rows that either flip a switch or open
 * an option dialog. bindViews wires every row to onClick and applies visibility and locked styling
 * from the static flags in AppSettings and WaxPlayService, and refreshViews then fills the value
 * labels from that same shared state. onClick dispatches on the tapped row's id: it either flips a
 * setting and saves it through settings, or opens a dialog, and most dialog rows are refused while
 * WaxPlayService.streaming is set. onResume registers the activity with WaxPlayService and starts
 * a 1500 ms timer that posts message 1 to messageHandler, which polls device state, device name
 * and streaming and either refreshes labels or relaunches the screen. onPause reverses all of
 * this: it dismisses any open dialog, finishes the activity, unregisters it and cancels the timer.
 */
package com.evmenex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.SenderActivity;
import com.evmenex.droidsender.SenderApplication;
import com.evmenex.droidsender.delegate.SwitchButton;
import com.evmenex.droidsender.delegate.AppConstants;

import com.evmenex.airplayer2.R;
import app.res.ActivationDialog;

import java.util.Timer;
import java.util.TimerTask;

import app.dialog.BaseDialog;
import app.dialog.BillingManager;

import player.DimenRes;
import app.player.InfoDialog;
import app.player.SeekBarDialog;
import app.player.RadioDialog;
import app.player.HelpDialog;
import app.player.ModeChoiceDialog;
import app.player.CommandInputDialog;
import app.player.ModeDialog;
import app.player.PasswordDialog;
import app.player.SourceDialog;
import app.player.DialController;
import player.AmrDialog;

import app.overlay.AppSettings;

public class WaxPlayerSetting2 extends Activity implements View.OnClickListener {
	/**
	 * Last known device name, static so it outlives a restart through refreshViews(true);
	 * bindViews sets it only when deviceState is non-negative, and the poll handler updates it.
	 */
	private static String deviceName="";
	/**
	 * Last polled device state, starting at -1 and static so a relaunched instance keeps it. A
	 * value of 0 shows as idle and a positive value as playing; negatives hide the status row, and
	 * -22 adds the busy suffix to the update label.
	 */
	private static int deviceState=-1;
	/**
	 * Streaming flag as last seen by this screen; the poll handler compares it with
	 * WaxPlayService.streaming and relaunches the screen when they differ, because the locked row
	 * styling is applied only in bindViews.
	 */
	private static boolean serviceRunning=false;
	/**
	 * Static click counter, so it keeps counting across instances; in this class only the upgrade
	 * row click increments it.
	 */
	static int clickCount=0;
	/**
	 * Starts true and onCreate only ever sets it true, so bindViews keeps the orientation row and
	 * refreshViews fills scaleLabel.
	 */
	private boolean portraitMode=true;
	/**
	 * Set before every deliberate finish() so onPause does not call finish() a second time;
	 * onCreate resets it to false once the views are built.
	 */
	boolean finishing=false;  
	/**
	 * Same object as WaxPlayService.settings, created on demand in onCreate; every toggle in
	 * onClick saves through it.
	 */
	public  AppSettings         settings    = null;
	private ScrollView          scrollView  = null;
	private boolean             syncEnabled = false;
	/**
	 * Main-thread handler created in onCreate; it stays null when onCreate exits early, and
	 * onResume uses that to skip setup.
	 */
	private Handler             messageHandler = null;
	/**
	 * Daemon timer created by startPolling and cancelled by stopPolling, so a non-null value means
	 * polling is active.
	 */
	private Timer				pollTimer=null;
	private TimerTask			pollTask=null;
	public  CommandInputDialog  optionDialog  = null;
	public  HelpDialog          infoDialog    = null;
	public  InfoDialog          upgradeDialog = null;
	public  Dialog              dialog    	  = null;
	public  SourceDialog        reservedDialog= null;
	public  PasswordDialog      modeDialog    = null;
	public  ModeChoiceDialog    receiverDialog= null;
	public  DialController      bitrateDialogA= null;
	public  DialController      bitrateDialogB= null;
	public  RadioDialog         senderDialog  = null;
	public  SeekBarDialog       deviceDialog  = null;		
	public  ActivationDialog	idleDialog	  = null;
	public  AmrDialog			amrDialog	  = null;
	public  ModeDialog			qualityDialog = null;
	public  BaseDialog          confirmDialog = null;
	
    private RelativeLayout      rowPrimaryToggle  = null;        
    private RelativeLayout      rowSecondaryToggle= null; 
    private RelativeLayout      rowAmrPicker      = null;
    private RelativeLayout      rowDevicePicker   = null;
	private RelativeLayout 		rowDlnaToggle	  = null;
	private RelativeLayout 		rowHwCast		  = null;
	private RelativeLayout 		rowCcDialToggle	  = null;   
	private RelativeLayout 		rowCastMode		  = null;    
    private RelativeLayout      rowSenderEntry    = null; 
    private RelativeLayout      rowCommandOption  = null;    
    private RelativeLayout      rowReceiverMode   = null;    
    private RelativeLayout      rowAutoBoot       = null; 
    private RelativeLayout      rowControlToggle  = null;
    private RelativeLayout		rowSourceOption	  = null;
    private RelativeLayout		rowPasswordOption = null;
	private RelativeLayout		rowBitrateOption  = null;
	private RelativeLayout		rowMuxOption	  = null;
	private RelativeLayout 		rowOrientationOption = null;
	private RelativeLayout 		rowAutoResume	  = null;
	private RelativeLayout 		rowDoodleView	  = null;
	private RelativeLayout 		rowPersistCover	  = null;
    private RelativeLayout      rowScanOption  	  = null;
    private RelativeLayout      rowUpgrade        = null;
    private RelativeLayout 	    rowStatus		  = null;
    private RelativeLayout 		rowBilling	      = null;
    private RelativeLayout 		rowBenefit	      = null;
    private TextView      		amrLabel   		  = null;
    private TextView      		latencyLabel   	  = null;
    private TextView      		modeLabel   	  = null;
    private TextView      		devicesLabel  	  = null;
    private TextView      		hostLabel  		  = null;
    private TextView      		countLabel  	  = null;
    private TextView      		passwordLabel     = null;
    private TextView      		pinLabel          = null;
    private TextView      		qualityLabel      = null;
    private TextView      		orientationLabel  = null;
    private TextView      		scaleLabel  	  = null;
    private TextView      		updateLabel   	  = null;
    private TextView      		versionLabel   	  = null;
    private TextView      		statusLabel   	  = null;
    private TextView      		deviceLabel   	  = null;
    private ImageView       	iconView     	  = null;
    private SwitchButton        switchPrimary     = null;					
    private SwitchButton        switchSecondary   = null;		
    private SwitchButton        switchDlna        = null;
    private SwitchButton        switchCcDial      = null;
    private SwitchButton        switchHwCast      = null;
    private SwitchButton        switchAutoBoot    = null;
    private SwitchButton        switchControl     = null;
    private SwitchButton        switchAutoResume  = null;
    private SwitchButton        switchDoodleView  = null;
    private SwitchButton        switchPersistCover= null;
    
    
    /**
     * Static accessors that read this instance's views and handler, or the shared statics, from
     * the anonymous timer, handler and runnable classes.
     */
    static ImageView getIconView(WaxPlayerSetting2 activity) { return activity.iconView; }
    static ScrollView getScrollView(WaxPlayerSetting2 activity) { return activity.scrollView; }
	static TextView getDeviceLabel(WaxPlayerSetting2 activity) { return activity.deviceLabel; }
	static TextView getStatusLabel(WaxPlayerSetting2 activity) { return activity.statusLabel; }
	static Handler getMessageHandler(WaxPlayerSetting2 activity) { return activity.messageHandler;}
	static String  getDeviceName() { return deviceName; }
	static int  getDeviceState() { return deviceState; }
	static boolean isServiceRunning() { return serviceRunning;}
	static void setDeviceName(String name) { deviceName = name; }
	static void setDeviceState(int state) { deviceState = state;}
	static void setServiceRunning(boolean running) { serviceRunning = running;}
	
    /**
     * Posts the scroll so it runs after the pending layout pass, when fullScroll can see the final
     * content height; it scrolls to the bottom and then moves focus to the given row.
     */
    private void scrollIntoView(final View view) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                getScrollView(WaxPlayerSetting2.this).fullScroll(View.FOCUS_DOWN);
                view.requestFocus();
            }
        });
    }
	
    /**
     * Returns true and shows the locked-setting prompt when a stream is active, so a caller can
     * bail out with a single `if`; it returns false otherwise.
     */
    private boolean showBusyIfStreaming() {
        if (WaxPlayService.streaming) {
            WaxPlayService.showMessage(8,
                false, getString(R.string.setting_locked_prompt));
            return true;
        }
        return false;
    }
	
	/**
	 * Cancels the polling timer and clears the field, which lets a later startPolling create a
	 * fresh timer, since a cancelled Timer cannot be scheduled again.
	 */
	private void stopPolling() { 
		if (pollTimer != null) { 
			if (pollTimer != null) { 
				pollTimer.cancel(); 
				pollTimer = null; 
			} 
		}
	}
	
    /**
     * Builds a new help dialog each time, sized to the scroll view's current width and scaled by
     * WaxPlayService.dialogScale, and keeps it in infoDialog so onPause can dismiss it.
     */
    private void showScanDialog() {
        infoDialog = new HelpDialog(this,
                R.layout.scan_popup,
                AppConstants.dialogTheme,
                scrollView.getWidth(),
                WaxPlayService.dialogScale);
        infoDialog.show();
    }
	
    /**
     * Must run after setContentView, because it looks up every row, label and switch by id and
     * registers this activity as the click listener for all rows. It then derives visibility and
     * disabled styling from the service and settings flags and loads the initial device name.
     */
    private void bindViews() {
        scrollView  	  = (ScrollView)findViewById(R.id.wax_setting_scroll_bar);
        rowPrimaryToggle  = (RelativeLayout)findViewById(R.id.wax_setting_cbx_row);       
        rowSecondaryToggle= (RelativeLayout)findViewById(R.id.wax_setting_cbx_row3);
        rowAmrPicker      = (RelativeLayout)findViewById(R.id.wax_setting_amr_row); 
        rowDevicePicker   = (RelativeLayout)findViewById(R.id.wax_setting_speaker_row);         
        rowDlnaToggle     = (RelativeLayout)findViewById(R.id.wax_setting_cbx_row10);
        rowCcDialToggle   = (RelativeLayout)findViewById(R.id.wax_setting_cbx_row13);
        rowHwCast      	  = (RelativeLayout)findViewById(R.id.wax_setting_cbx_row15);
        rowCastMode       = (RelativeLayout)findViewById(R.id.wax_setting_mir_row); 
        rowSenderEntry    = (RelativeLayout)findViewById(R.id.wax_setting_sender_row);
        rowCommandOption  = (RelativeLayout)findViewById(R.id.wax_setting_option_row2); 
        rowReceiverMode   = (RelativeLayout)findViewById(R.id.wax_setting_cbx_row8); 
        rowAutoBoot       = (RelativeLayout)findViewById(R.id.wax_setting_opt_row);     
        rowControlToggle  = (RelativeLayout)findViewById(R.id.wax_setting_cbx_row9); 
        rowSourceOption   = (RelativeLayout)findViewById(R.id.wax_setting_option_row6);
		rowPasswordOption = (RelativeLayout)findViewById(R.id.wax_setting_option_row4);
		rowBitrateOption  = (RelativeLayout)findViewById(R.id.wax_setting_option_row7);
		rowMuxOption      = (RelativeLayout)findViewById(R.id.wax_setting_mux_row);
		rowOrientationOption = (RelativeLayout)findViewById(R.id.wax_setting_option_row3);
		rowAutoResume     = (RelativeLayout)findViewById(R.id.wax_setting_cbx_row11);		
		rowDoodleView     = (RelativeLayout)findViewById(R.id.wax_setting_cbx_row14);	
		rowPersistCover   = (RelativeLayout)findViewById(R.id.wax_setting_cbx_row16);	
		rowScanOption     = (RelativeLayout)findViewById(R.id.wax_setting_idx_row);
		rowUpgrade        = (RelativeLayout)findViewById(R.id.wax_setting_upd_row);     
		rowStatus    	  = (RelativeLayout)findViewById(R.id.wax_setting_status_row);
		rowBilling 	      = (RelativeLayout)findViewById(R.id.wax_setting_ver_row);
		rowBenefit	      = (RelativeLayout)findViewById(R.id.wax_setting_benefit_row);
		rowPrimaryToggle.setOnClickListener(this);
		rowSecondaryToggle.setOnClickListener(this);
		rowAmrPicker.setOnClickListener(this);
		rowDevicePicker.setOnClickListener(this);
        rowDlnaToggle.setOnClickListener(this);
        rowHwCast.setOnClickListener(this);
        rowCcDialToggle.setOnClickListener(this);
		rowCastMode.setOnClickListener(this);
		rowSenderEntry.setOnClickListener(this);
		rowCommandOption.setOnClickListener(this);
		rowReceiverMode.setOnClickListener(this);
		rowAutoBoot.setOnClickListener(this);
		rowControlToggle.setOnClickListener(this);
		rowSourceOption.setOnClickListener(this);
		rowPasswordOption.setOnClickListener(this);
		rowBitrateOption.setOnClickListener(this);
		rowMuxOption.setOnClickListener(this);
		rowOrientationOption.setOnClickListener(this);
		rowAutoResume.setOnClickListener(this);
		rowDoodleView.setOnClickListener(this);
		rowPersistCover.setOnClickListener(this);
		rowScanOption.setOnClickListener(this);
		rowUpgrade.setOnClickListener(this);
		rowStatus.setOnClickListener(this);		
		rowBilling.setOnClickListener(this);
		rowBenefit.setOnClickListener(this);
		amrLabel = (TextView) findViewById(R.id.wax_setting_video_amrtxt);
		latencyLabel = (TextView) findViewById(R.id.wax_setting_status_latencytxt);
		modeLabel = (TextView) findViewById(R.id.wax_setting_audio_modetxt);
		devicesLabel = (TextView) findViewById(R.id.wax_setting_audio_devicestxt);
		hostLabel = (TextView) findViewById(R.id.wax_setting_disptxt);
		countLabel = (TextView) findViewById(R.id.wax_setting_usertxt);
		passwordLabel = (TextView) findViewById(R.id.wax_setting_pwdtxt);
		pinLabel = (TextView) findViewById(R.id.wax_setting_pintxt);
		qualityLabel = (TextView) findViewById(R.id.wax_setting_media_qualitytxt);
		orientationLabel = (TextView) findViewById(R.id.wax_setting_status_displaytxt);
		scaleLabel = (TextView) findViewById(R.id.wax_setting_media_displaytxt);
		updateLabel = (TextView) findViewById(R.id.wax_setting_upd_versiontxt);
		versionLabel = (TextView) findViewById(R.id.wax_setting_swt_versiontxt);
		statusLabel = (TextView) findViewById(R.id.wax_setting_status_txt);
		deviceLabel = (TextView) findViewById(R.id.wax_setting_status_play_device);
		iconView 	= (ImageView) findViewById(R.id.wax_setting_status_bsd);
		switchPrimary     = (SwitchButton) findViewById(R.id.cbx_airplay);
		switchSecondary   = (SwitchButton) findViewById(R.id.cbx_osd);
		switchDlna        = (SwitchButton) findViewById(R.id.cbx_dlna);
		switchHwCast      = (SwitchButton) findViewById(R.id.cbx_hwcast);
		switchCcDial      = (SwitchButton) findViewById(R.id.cbx_adcast);
		switchAutoBoot    = (SwitchButton) findViewById(R.id.cbx_autoboot);
		switchControl     = (SwitchButton) findViewById(R.id.cbx_control); 
		switchAutoResume  = (SwitchButton) findViewById(R.id.cbx_autoplay); 
		switchDoodleView  = (SwitchButton) findViewById(R.id.cbx_opencover); 
		switchPersistCover= (SwitchButton) findViewById(R.id.cbx_persistcover); 
		// Switch states are taken from the saved integers, with any non-zero value shown as on.
		switchPrimary.setChecked(AppSettings.airplay!=0?true:false);
		switchSecondary.setChecked(AppSettings.airplay2!=0?true:false);
		switchDlna.setChecked(AppSettings.dlnaEnabled!=0?true:false);
		switchHwCast.setChecked(AppSettings.hwsMirror!=0?true:false);
		switchCcDial.setChecked(AppSettings.ccDial!=0?true:false);
		switchAutoBoot.setChecked(AppSettings.autoBoot!=0?true:false);
		switchControl.setChecked(AppSettings.controlled!=0?true:false);
		switchAutoResume.setChecked(AppSettings.autoResume!=0?true:false);
		switchDoodleView.setChecked(AppSettings.doodleView!=0?true:false);
		switchPersistCover.setChecked(AppSettings.persistCover!=0?true:false); 
        // The secondary toggle row is hidden unconditionally, and nothing later in this method
        // makes it visible again.
        rowSecondaryToggle.setVisibility(View.GONE);
        // The audio group and its rows are hidden when hideAirplay is set or when the manufacturer
        // string starts with this prefix.
        if(WaxPlayService.hideAirplay||WaxPlayService.man.startsWith("JingGong")){
        	final LinearLayout audioGroup=(LinearLayout) findViewById(R.id.wax_setting_audio);
			audioGroup.setVisibility(View.GONE);
        	rowPrimaryToggle.setVisibility(View.GONE);
        	rowSecondaryToggle.setVisibility(View.GONE);
        	rowAmrPicker.setVisibility(View.GONE);
        	rowDevicePicker.setVisibility(View.GONE);
        }
        // Cast mode row visibility is narrowed by three separate checks below; any one of them
        // hides it, and none of them shows it again.
        if(!WaxPlayService.castModeSupported){
        	rowCastMode.setVisibility(View.GONE);
        }
        if (!WaxPlayService.senderEnabled||
            WaxPlayService.hideCast){
			rowSenderEntry.setVisibility(View.GONE);
        }
        // A zero or negative dlnaMirror setting also hides the cast mode row.
        if (WaxPlayService.hideCast||
            AppSettings.dlnaMirror<=0) {
			rowCastMode.setVisibility(View.GONE);
        }
        // The cast group is hidden for hideCast or for the same manufacturer prefix, but the
        // hardware-cast branch below can make the group and its row visible again.
        if(WaxPlayService.hideCast||WaxPlayService.man.startsWith("JingGong")){
       	 	final LinearLayout castGroup=(LinearLayout) findViewById(R.id.wax_setting_cws);
       	 	castGroup.setVisibility(View.GONE);
	        rowDlnaToggle.setVisibility(View.GONE);
	        rowHwCast.setVisibility(View.GONE);
			rowCastMode.setVisibility(View.GONE);
        }
        // The dial toggle row is always hidden, even though its click branch in onClick is still
        // wired.
        rowCcDialToggle.setVisibility(View.GONE);
        // When hardware cast is supported, this branch sets the prompt texts and forces the cast
        // group and hardware-cast row visible, which overrides the hiding done above for hideCast.
        if (AppSettings.hwsSupported==0) {
			rowHwCast.setVisibility(View.GONE);
		} else {
			TextView tv = (TextView) findViewById(R.id.wax_setting_cms_prompt);
			tv.setText(AppConstants.getLocalizedString("SET_HWCAST_PROMPT"));
			tv = (TextView) findViewById(R.id.wax_setting_cms_cbtxt);
			tv.setText(AppConstants.getLocalizedString("SET_HWCAST_CONTENT"));
			final LinearLayout cws=(LinearLayout) findViewById(R.id.wax_setting_cws);
			cws.setVisibility(View.VISIBLE);
			rowHwCast.setVisibility(View.VISIBLE);
		}
		if (!WaxPlayService.receiverModeSupported) {
			rowReceiverMode.setVisibility(View.GONE);
		}
	    // While streaming, the rows that showBusyIfStreaming refuses get the disabled background;
	    // because this runs only at bind time, a change in streaming state requires a full
	    // relaunch.
	    if (WaxPlayService.streaming) {
			rowAmrPicker.setBackgroundResource(R.drawable.setting_title_disable_selector);
			rowDevicePicker.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowCastMode.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowSenderEntry.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowCommandOption.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowSourceOption.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowPasswordOption.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowBitrateOption.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowMuxOption.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowControlToggle.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowAutoResume.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowDoodleView.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	rowPersistCover.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    }else{
	    	// Outside streaming the billing row is hidden, so it can only be reached while a
	    	// stream is active.
	    	rowBilling.setVisibility(View.GONE); 
	    }
	    // The benefit row appears only for a positive benefitLevel.
	    if(AppConstants.benefitLevel>0){
	    	rowBenefit.setVisibility(View.VISIBLE); 
	    }else{
	    	rowBenefit.setVisibility(View.GONE); 
	    }
	    // API level 16 is the lowest level at which the mux row is offered; on older devices it is
	    // hidden.
	    if (Build.VERSION.SDK_INT<16) {
	    	rowMuxOption.setVisibility(View.GONE); 
	    }else{
	        if (WaxPlayService.streaming){
	        	rowMuxOption.setBackgroundResource(R.drawable.setting_title_disable_selector);
	        }
        }
	    // The orientation row keeps its own visibility test; while streaming it only gets the
	    // disabled style.
	    if (!portraitMode){ 
	    	rowOrientationOption.setVisibility(View.GONE); 
	    }else{
	    	 if (WaxPlayService.streaming){
	    		 rowOrientationOption.setBackgroundResource(R.drawable.setting_title_disable_selector);
	    	 }
	    }
        // Manufacturer-prefixed devices additionally lose autoboot, bitrate, mux, auto-resume and
        // persist-cover rows below.
        if(WaxPlayService.upgradeDisabled)rowUpgrade.setVisibility(View.GONE); 
	    if(WaxPlayService.man.startsWith("JingGong")){
	    	rowAutoBoot.setVisibility(View.GONE);
	    	rowBitrateOption.setVisibility(View.GONE);
	    	rowMuxOption.setVisibility(View.GONE);
	    	rowAutoResume.setVisibility(View.GONE);
	    	rowPersistCover.setVisibility(View.GONE);
	    }
	    // Device state is queried only when device status support is enabled; otherwise the last
	    // static value is kept.
	    if (WaxPlayService.deviceStatusEnabled) {
	    	deviceState = WaxPlayService.queryDeviceState();
	    }
	    // A non-negative state means the device is present, so its name is fetched; otherwise the
	    // previous static name stays in use.
	    if (deviceState >= 0) {
	    	deviceName = WaxPlayService.ik();
	    }
	    deviceLabel.setText(getString(R.string.status_device_prefix)+deviceName);
		// The update label's pixel text size is published to DimenRes.settingTextSize for use by
		// other views.
		DimenRes.settingTextSize = (int)updateLabel.getTextSize();
	}

	/**
	 * Starts polling only if no timer exists, so repeated onResume calls do not stack timers. For
	 * example, startPolling(0, 1500) fires at once and then every 1.5 s.
	 */
	private void startPolling(int first, int interval) { 
		if (pollTimer == null) { 
			// The true argument makes the timer thread a daemon, so it never keeps the process
			// alive by itself.
			pollTimer = new Timer(true); 
			try { 
				pollTask = new TimerTask() { 
					@Override
					public void run() { 
						// Removing any pending message 1 before sending a new one keeps at most
						// one poll queued when the main thread is slow.
						getMessageHandler(WaxPlayerSetting2.this).removeMessages(1); 
						getMessageHandler(WaxPlayerSetting2.this).sendEmptyMessage(1); 
					} 
				}; 
				// Timer.schedule throws IllegalArgumentException for a negative delay or
				// non-positive period and IllegalStateException on a cancelled timer; both are
				// swallowed, which leaves pollTimer set without a scheduled task.
				pollTimer.schedule(pollTask, first, interval); 
			} catch (IllegalArgumentException ex) { } 
			catch (IllegalStateException ex) { }
		} 
	}
	
	/**
	 * Single dispatcher for every settings row, matched on view id; each branch ends with return.
	 * Five toggle branches save a setting and then restart services with restartServices(1, 1).
	 * The other toggles only save, and the dialog rows open a new dialog kept in a field so
	 * onPause can dismiss it.
	 */
	@Override
	public void onClick(View v) {
        if (v.getId() == R.id.wax_setting_cbx_row) {
        	getString(R.string.airplay_toggle_title);
        	getString(R.string.airplay_toggle_content);
    		// Enabling the primary toggle also turns the airTune setting on, and disabling it
    		// turns airTune off, so the two settings move together.
    		if(AppSettings.airplay==0){
				switchPrimary.setChecked(true);
				settings.setAirplay(1);
				settings.setAirTune(1);
				if ((AppSettings.airTune & 1) == 0) {
					settings.setAirTune(1);
				}
    		}else{
    			switchPrimary.setChecked(false);
    			settings.setAirplay(0);
    			settings.setAirTune(0);
    		}
    		WaxPlayService.restartServices(1,1);
    		return;
        }        
        if (v.getId() == R.id.wax_setting_cbx_row3) {
        	getString(R.string.airplay_toggle_title);
        	getString(R.string.airplay_toggle_content);
    		// The secondary toggle flips only airplay2, even though its row is always hidden by
    		// bindViews.
    		if(AppSettings.airplay2==0){
				switchSecondary.setChecked(true);
				settings.setAirplay2(1);
    		}else{
    			switchSecondary.setChecked(false);
    			settings.setAirplay2(0);
    		}
    		WaxPlayService.restartServices(1,1);
    		return;
        }        
        if (v.getId() == R.id.wax_setting_amr_row) {
            if (showBusyIfStreaming()) return;
            amrDialog = new AmrDialog(this,
                R.layout.dialog_amr,
                AppConstants.dialogTheme,
                WaxPlayService.amr,
                scrollView.getWidth(),
                WaxPlayService.dialogScale);
            amrDialog.show();
         	return;
         }        
        if (v.getId() == R.id.wax_setting_speaker_row) {
            if (showBusyIfStreaming()) return;
            deviceDialog = new SeekBarDialog(this,
                R.layout.dialog_seekbar,
                AppConstants.dialogTheme,
                scrollView.getWidth(),
                WaxPlayService.dialogScale);  
            deviceDialog.show();
         	return;
         }        
        if (v.getId() == R.id.wax_setting_cbx_row10) {	
        	getString(R.string.dlna_toggle_title);
        	getString(R.string.dlna_toggle_content);
    		// DLNA enable flips between 1 and 0 and restarts services so the change takes effect.
    		if(AppSettings.dlnaEnabled==0){
				switchDlna.setChecked(true);
				settings.setDlnaEnabled(1);
    		}else{
    			switchDlna.setChecked(false);
    			settings.setDlnaEnabled(0);
    		}
			WaxPlayService.restartServices(1,1);
    		return;
        }         
        if (v.getId() == R.id.wax_setting_cbx_row13) {	
    		// Unlike the other toggles, the dial setting is stored as 3 when enabled rather than
    		// 1.
    		if(AppSettings.ccDial == 0){
				switchCcDial.setChecked(true);
				settings.setCcDial(3);
    		}else{
    			switchCcDial.setChecked(false);
    			settings.setCcDial(0);
    		}
			WaxPlayService.restartServices(1,1);
    		return;
        }         
        if (v.getId() == R.id.wax_setting_cbx_row15) {	
    		// The hardware-cast mirror setting is flipped and services are restarted, just as for
    		// DLNA.
    		if(AppSettings.hwsMirror==0){
				switchHwCast.setChecked(true);
				settings.setHwsMirror(1);
    		}else{
    			switchHwCast.setChecked(false);
    			settings.setHwsMirror(0);
    		}
			WaxPlayService.restartServices(1,1);
    		return;
        }         
        // The cast mode dialog receives the current cursorMode as its initial choice.
        if (v.getId() == R.id.wax_setting_mir_row) {
            if (showBusyIfStreaming()) return;
            senderDialog = new RadioDialog(this,
                R.layout.dialog_room,
                AppConstants.dialogTheme, 
                AppSettings.cursorMode,
                scrollView.getWidth(),
                WaxPlayService.dialogScale);  
            senderDialog.show();
         	return;
         }             
        if (v.getId() == R.id.wax_setting_sender_row) {
        	if (showBusyIfStreaming()) return;
        	// When a mirror session is active, the sender is opened anyway after a warning
        	// message; the warning is skipped while the app is exiting.
        	if(!AppConstants.exiting){
        		if(WaxPlayService.isMirroring())
        			WaxPlayService.showMessage(8,false,getString(R.string.sender_casting_prompt)); 
        	}
            // Launching the sender in a new task and finishing this screen hands control over
            // completely; finishing is set first so onPause does not finish again.
            final Intent intent = new Intent(WaxPlayerSetting2.this, SenderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppConstants.startActivitySafely(WaxPlayerSetting2.this, intent);
            finishing = true;
            finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }         
    	// The command option dialog is refused while streaming, like most dialog rows.
    	if (v.getId() == R.id.wax_setting_option_row2) {
            if (showBusyIfStreaming()) return;
        	optionDialog = new CommandInputDialog(this,
                    R.layout.dialog_command,
                    AppConstants.dialogTheme,  
                    scrollView.getWidth(),
                    WaxPlayService.dialogScale); 	
    		optionDialog.show(); 
    		return;
    	}        
        // The receiver mode dialog is not locked during streaming, so it opens at any time.
        if (v.getId() == R.id.wax_setting_cbx_row8) {
            receiverDialog = new ModeChoiceDialog(this,
                    R.layout.dialog_mode_choice,
                    AppConstants.dialogTheme,  
                    scrollView.getWidth(),
                    WaxPlayService.dialogScale);
            receiverDialog.show();
        	return;
        }        
    	// Autoboot is saved only; no service restart is needed, and it is not locked while
    	// streaming.
    	if (v.getId() == R.id.wax_setting_opt_row) {
        	getString(R.string.autoboot_toggle_title);
        	getString(R.string.autoboot_toggle_content);
    		if(AppSettings.autoBoot==0){
				switchAutoBoot.setChecked(true);
				settings.setAutoBoot(1);
    		}else{
    			switchAutoBoot.setChecked(false);
    			settings.setAutoBoot(0);
    		}
    		return;
        }         
    	// The control toggle is locked while streaming and is saved without restarting services.
    	if (v.getId() == R.id.wax_setting_cbx_row9) {
            if (showBusyIfStreaming()) return;
        	getString(R.string.control_toggle_title);
        	getString(R.string.control_toggle_content);
    		if(AppSettings.controlled==0){
				switchControl.setChecked(true);
				settings.setControlled(1);
    		}else{
    			switchControl.setChecked(false);
    			settings.setControlled(0);
    		}
    		return;
        }              
        // The source dialog is stored in reservedDialog so onPause can close it.
        if (v.getId() == R.id.wax_setting_option_row6) {
            if (showBusyIfStreaming()) return;
            reservedDialog = new SourceDialog(this,
                R.layout.dialog_source,
                AppConstants.dialogTheme, 
                scrollView.getWidth(),
                WaxPlayService.dialogScale);  
        	reservedDialog.show(); 
    		return;
    	}        
        // The password dialog gets an extra mode argument of 2 and is stored in modeDialog.
        if (v.getId() == R.id.wax_setting_option_row4) {
            if (showBusyIfStreaming()) return;
            modeDialog = new PasswordDialog(this,
                R.layout.dialog_pwd,
                AppConstants.dialogTheme, 
                scrollView.getWidth(),
                WaxPlayService.dialogScale, 2);
        	modeDialog.show(); 
    		return;
    	}         
        // Bitrate and mux rows share one dialog class and layout and differ only in the trailing
        // mode argument, 1 here and 2 for mux; each is kept in its own field.
        if (v.getId() == R.id.wax_setting_option_row7) {
            if (showBusyIfStreaming()) return;
            bitrateDialogA = new DialController(this,
                R.layout.dialog_bitrate,  
                AppConstants.dialogTheme, 
                AppSettings.playerSwitch, 
                AppSettings.vitamioHwdecEnable,
                true, 
                2,
                scrollView.getWidth(),
                WaxPlayService.dialogScale, 1, null);
            bitrateDialogA.show();
    		return;
    	}        
    	// The mux variant of DialController uses mode 2 and is held in bitrateDialogB.
    	if (v.getId() == R.id.wax_setting_mux_row) {
            if (showBusyIfStreaming()) return;
            bitrateDialogB = new DialController(this,
                R.layout.dialog_bitrate,  
                AppConstants.dialogTheme,
                AppSettings.playerSwitch, 
                AppSettings.vitamioHwdecEnable,
                true, 
                2,
                scrollView.getWidth(),
                WaxPlayService.dialogScale, 2, null);
            bitrateDialogB.show();
    		return;
    	}        
    	// The orientation row opens a ModeDialog seeded with the current landscapeOrientation
    	// value.
    	if (v.getId() == R.id.wax_setting_option_row3) {
            if (showBusyIfStreaming()) return;
            qualityDialog = new ModeDialog(this,
                R.layout.dialog_mode,
                AppConstants.dialogTheme, 
                AppSettings.landscapeOrientation,
                scrollView.getWidth(),
                WaxPlayService.dialogScale);
            qualityDialog.show();
    		return;
    	}       
        // Auto-resume is locked during streaming and is saved without restarting services.
        if (v.getId() == R.id.wax_setting_cbx_row11){
            if (showBusyIfStreaming()) return;
        	getString(R.string.autoplay_toggle_title);
        	getString(R.string.autoplay_toggle_content);
    		if(AppSettings.autoResume==0){
				switchAutoResume.setChecked(true);
				settings.setAutoResume(1);
    		}else{
    			switchAutoResume.setChecked(false);
    			settings.setAutoResume(0);
    		}
    		return;
        }  
        // The doodle view toggle is locked during streaming and saved without restarting services.
        if (v.getId() == R.id.wax_setting_cbx_row14) {
            if (showBusyIfStreaming()) return;
    		if(AppSettings.doodleView==0){
				switchDoodleView.setChecked(true);
				settings.setDoodleView(1);
    		}else{
    			switchDoodleView.setChecked(false);
    			settings.setDoodleView(0);
    		}
    		return;
        }  
        // Persist cover follows the same locked, save-only pattern as the two toggles above.
        if (v.getId() == R.id.wax_setting_cbx_row16) {
            if (showBusyIfStreaming()) return;
        	getString(R.string.persistcover_toggle_title);
        	getString(R.string.persistcover_toggle_content);
    		if(AppSettings.persistCover==0){
				switchPersistCover.setChecked(true);
				settings.setPersistCover(1);
    		}else{
    			switchPersistCover.setChecked(false);
    			settings.setPersistCover(0);
    		}
    		return;
        }         
        // The scan row is never locked and simply opens the help dialog.
        if (v.getId() == R.id.wax_setting_idx_row) {
        	showScanDialog();
        	return;
        }         
    	// Each tap on the upgrade row counts a click and copies upgradeAvailable into
    	// upgradePending. It then asks checkUpgrade to act, and only a false result shows the
    	// upgrade info popup.
    	if (v.getId() == R.id.wax_setting_upd_row) {
    		clickCount++;
    		if(WaxPlayService.deviceStatusEnabled)WaxPlayService.ia("");
    		WaxPlayService.upgradePending=WaxPlayService.upgradeAvailable;
    		if(!WaxPlayService.checkUpgrade(this, 1, WaxPlayService.upgradeChannel)){
                upgradeDialog = new InfoDialog(this, 
                        R.layout.upgrade_popup,
                        AppConstants.dialogTheme, 
                        scrollView.getWidth(),
                        WaxPlayService.dialogScale);
                upgradeDialog.show(); 
    		}
			return;
    	}         
    	// The activation dialog opens only when deviceState is exactly 0, the idle state; any
    	// other state makes the tap do nothing.
    	if (v.getId() == R.id.wax_setting_status_row) {
    		if(deviceState>=0&&deviceState<=0){
	            idleDialog = new ActivationDialog(this, AppConstants.idleLayout,
	            		AppConstants.dialogTheme,
	            		scrollView.getWidth(),
	            		WaxPlayService.dialogScale);
	            idleDialog.show(); 
    		}
			return;
    	}     
    	// Billing setup picks one of two key strings based on the running package name. If setup
    	// returns false, three store intents are tried in turn and each runs only while ret is
    	// still false.
    	if (v.getId() == R.id.wax_setting_ver_row) {
    		WaxPlayService.showMessage(8,false,"Loading In-App Billing Module...");
            boolean ret = BillingManager.setupBillingWithActivity(WaxPlayService.ad, 
            		getPackageName().equals("com.evmenex.airplayer2")?
            		"YOUR_BASE64_PUBLIC_KEY_1":"YOUR_BASE64_PUBLIC_KEY_2",
                    WaxPlayService.billingProducts, this, this, WaxPlayService.streaming);
            // Fall back to the store page when in-app billing cannot be started
            if(!ret){
				try{
					Intent mainintent = new Intent(Intent.ACTION_VIEW);
					mainintent.setData(Uri.parse("market://details?id=com.evmenex.airplaydmr2"));
					ret = (AppConstants.startActivitySafely(this, mainintent)>=0);			
				}catch(Exception ee){};
            }
            // Second attempt: the web store URL pinned to the store app's package, which fails if
            // that app is not installed.
            if(!ret){
				try{
					Intent mainintent = new Intent(Intent.ACTION_VIEW);
					mainintent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evmenex.airplaydmr2"));
					mainintent.setPackage("com.android.vending");
					ret = (AppConstants.startActivitySafely(this, mainintent)>=0);			
				}catch(Exception ee){};
            }
            // Third attempt: the same web URL with no package set, so any app that handles it,
            // such as a browser, can open it.
            if(!ret){
				try{
					Intent mainintent = new Intent(Intent.ACTION_VIEW);
					mainintent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evmenex.airplaydmr2"));
					ret = (AppConstants.startActivitySafely(this, mainintent)>=0);			
				}catch(Exception ee){};
            }
            // Only when all four attempts fail is the unavailable message shown.
            if(!ret){
            	WaxPlayService.showMessage(8,false,getString(R.string.billing_unavailable));
            }
			return;
    	}    
    	// The benefit dialog is built only while confirmDialog is null, so repeated taps while it
    	// exists do nothing. Closing it by the OK button or by a key clears the field, allowing a
    	// fresh one next time.
    	if (v.getId() == R.id.wax_setting_benefit_row) {
    		if(confirmDialog==null){
            	// The OK handler cancels, dismisses and clears confirmDialog; the null check
            	// guards against a dialog that was already closed by the key listener or by
            	// onPause.
            	final DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
	                    if (confirmDialog != null) {
	                        confirmDialog.cancel();
	                        confirmDialog.dismiss();
	                        confirmDialog = null;
	                    }
					}
            	};
            	// The builder receives theme, layout, a 0.8f width factor and colors from
            	// AppConstants; create(true) produces the dialog instance assigned to
            	// confirmDialog.
            	confirmDialog = new BaseDialog.Builder(this,
                        AppConstants.dialogTheme,
                        AppConstants.dialogLayout,
                        0.8f,
                        AppConstants.dialogBackground,
                        AppConstants.dialogTitleColor,
                        AppConstants.dialogMessageColor,
                        AppConstants.dialogButtonColor,
                        AppConstants.dialogButtonFocusColor,
                        AppConstants.dialogButtonBackground,
                        AppConstants.dialogButtonFocusBackground,
                        AppConstants.dialogDivider,R.id.message).setTitle(getString(R.string.benefit_title)).
                setMessage(getString(R.string.benefit_message)).
                setPositiveButton(getString(R.string.dialog_ok),listener1).
                setOnKeyListener(new DialogInterface.OnKeyListener() {
        			@Override
					public boolean onKey(
								final DialogInterface dialog, final int keyCode, final KeyEvent event) {
	                    // Back and key code 111, which is KEYCODE_ESCAPE, close the dialog on
	                    // key-down only, so the matching key-up finds the field already null.
	                    switch (keyCode) {
		                    case KeyEvent.KEYCODE_BACK:
		                    case 111: {
		                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		                            if (confirmDialog != null) {
		                                confirmDialog.cancel();
		                                confirmDialog.dismiss();
		                                confirmDialog = null;
		                                break;
		                            }
		                            break;
		                        }
		                        break;
		                    }
                    }
                    // Returning false leaves the key unconsumed, so the dialog's default key
                    // handling still runs after this cleanup.
                    return false;
				}
                }).create(true);
    		}
			return;
    	} 
		
	}

	/**
	 * Configuration changes are handled in place; refreshViews recomputes the landscape side
	 * margins and relabels the rows without recreating the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshViews(false);
	}
	
	/**
	 * Builds the screen unless the app is exiting. It records the current streaming flag and
	 * attaches the shared settings, then creates the poll handler before any view exists, and
	 * finally inflates the layout and runs bindViews and refreshViews in that order.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.i("_ADJNI_", "Settings2 onCreate called");
    	// During app exit the activity finishes immediately; messageHandler stays null, so
    	// onResume skips registration and polling.
    	if(AppConstants.exiting){ 
    		finishing = true;
    		finish(); 
    		return; 
    	}
    	// Snapshot of streaming taken before binding, so the first poll relaunches the screen only
    	// when the state changes afterwards.
    	serviceRunning=WaxPlayService.streaming?true:false;
    	// Creates the shared AppSettings lazily, so this screen and the service use the same
    	// instance.
    	if (WaxPlayService.settings == null) WaxPlayService.settings = new AppSettings(this);
    	settings = WaxPlayService.settings;
		// Runs on the main thread, so it may touch views. Messages are ignored once the app is
		// exiting or once onPause has cleared WaxPlayService.settingActivity.
		messageHandler = new Handler() { 
			@Override
			public void handleMessage(Message msg) { 
		    	if(AppConstants.exiting||WaxPlayService.settingActivity==null) { super.handleMessage(msg); return;} 
				// Message 1 is the only message acted on; it is posted by the polling TimerTask.
				if (msg.what == 1) {
					if (WaxPlayService.deviceStatusEnabled) {
						int status = WaxPlayService.queryDeviceState();
						// A changed non-negative state refreshes the labels in place when the
						// status views exist, and otherwise relaunches the screen to rebuild them.
						if (status >= 0 && getDeviceState() != status) {
							setDeviceState(status);
							if (getStatusLabel(WaxPlayerSetting2.this) != null
									&& getDeviceLabel(WaxPlayerSetting2.this) != null
									&& getIconView(WaxPlayerSetting2.this) != null) {
								// For example, a change from 0 to 1 switches the status text to
								// playing and the icon to the play drawable.
								refreshViews(false);
							} else {
								refreshViews(true);
							}
						} else if (status < 0 && getDeviceState() != status) {
							setDeviceState(status);
							// Among negative states, a change to -11 or -22 triggers a refresh;
							// other negative codes are stored without redrawing.
							if (getDeviceState() == -11 ||
								getDeviceState() == -22) {
								refreshViews(false);
							}
						}
						// While the device is present, its name is re-read on each poll, and a
						// differing name is stored and redrawn.
						if (getDeviceState() >= 0) {
							String newName = WaxPlayService.ik();
							if (!newName.equals(getDeviceName())) {
								setDeviceName(newName);
								refreshViews(false);
							}
						}
					}
					// The local variable shadows the static field, holding the last recorded
					// streaming value for comparison.
					boolean serviceRunning = isServiceRunning();
					boolean streaming = WaxPlayService.streaming;
					// A start or stop of streaming relaunches the activity, because the locked row
					// backgrounds and billing row visibility are set only in bindViews.
					if (serviceRunning != streaming) {
						setServiceRunning(streaming);
						refreshViews(true);
					}
				}
			}
		};
    	// Either portrait orientation or a zero landscapeOrientation setting keeps portraitMode
    	// true.
    	if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT||
    	   AppSettings.landscapeOrientation==0)portraitMode=true;
		// The translucent theme is applied just before setContentView when
		// AppConstants.translucentWindow is set.
		if (AppConstants.translucentWindow)
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.wax_player_setting);	
        setTitle(R.string.setting_title);
        // Views must be bound before refreshViews, which reads the labels and the scroll view's
        // layout params.
        bindViews();
        refreshViews(false);
		// Cleared last, so a deliberate finish requested earlier in the process is not carried
		// into this instance.
		finishing = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
 
	/**
	 * Back and Escape (key code 111) both finish the screen with a fade-out and consume the key;
	 * all other keys fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case 111:
				finishing = true;
				finish();
				overridePendingTransition(0, android.R.anim.fade_out);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leaving the foreground tears the screen down entirely: every dialog field is cancelled,
	 * dismissed and nulled so no window outlives the activity. The activity then finishes, is
	 * unregistered from the service and stops polling.
	 */
	@Override
	protected void onPause() {
    	Log.i("_ADJNI_", "Settings2 onPause called");
		// Each dialog is handled the same way: cancel, then dismiss, then null the field, so a
		// later onClick builds a new dialog.
		if (optionDialog != null) {
			optionDialog.cancel();
			optionDialog.dismiss();
			optionDialog = null;
		}
		if (infoDialog != null) {
			infoDialog.cancel();
			infoDialog.dismiss();
			infoDialog = null;
		}
		if (upgradeDialog != null) {
			upgradeDialog.cancel();
			upgradeDialog.dismiss();
			upgradeDialog = null;
		}
		if (dialog != null) {
        	dialog.cancel();
        	dialog.dismiss();
        	dialog = null;
        }
		if (reservedDialog != null) {
        	reservedDialog.cancel();
        	reservedDialog.dismiss();
        	reservedDialog = null;
        }
		if (modeDialog != null) {
        	modeDialog.cancel();
        	modeDialog.dismiss();
        	modeDialog = null;
        }
		if (receiverDialog != null) {
        	receiverDialog.cancel();
        	receiverDialog.dismiss();
        	receiverDialog = null;
        }
		if (bitrateDialogA != null) {
        	bitrateDialogA.cancel();
        	bitrateDialogA.dismiss();
        	bitrateDialogA = null;
        }
		if (bitrateDialogB != null) {
        	bitrateDialogB.cancel();
        	bitrateDialogB.dismiss();
        	bitrateDialogB = null;
        }		
		if (senderDialog != null) {
        	senderDialog.cancel();
        	senderDialog.dismiss();
        	senderDialog = null;
        }
		if (deviceDialog != null) {
        	deviceDialog.cancel();
        	deviceDialog.dismiss();
        	deviceDialog = null;
        }
		if (idleDialog != null) {
        	idleDialog.cancel();
        	idleDialog.dismiss();
        	idleDialog = null;
        }
        if (amrDialog != null) {
            amrDialog.cancel();
            amrDialog.dismiss();
            amrDialog = null;
        }
		if (qualityDialog != null) {
        	qualityDialog.cancel();
        	qualityDialog.dismiss();
        	qualityDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.cancel();
            confirmDialog.dismiss();
            confirmDialog = null;
        }
		// If no deliberate finish is already under way, one is started here, so a paused settings
		// screen never resumes.
		if (!finishing) {
			finishing = true;
			finish();
		}
		// Clearing the service's reference makes any poll message still in the queue a no-op in
		// the handler.
		WaxPlayService.settingActivity = null;
		// The timer is stopped before super.onPause, so no new poll messages are posted after this
		// point.
		stopPolling();
		super.onPause();
	}

	/**
	 * Registers this activity with the service, re-attaches billing when BillingManager already
	 * holds an activity, starts polling immediately at a 1500 ms period and redraws the labels.
	 */
	@Override
	protected void onResume() 
	{
    	Log.i("_ADJNI_", "Settings2 onResume called");
		super.onResume();
		// A null handler means onCreate returned early during exit, so nothing is registered or
		// started.
		if(messageHandler==null) return;
		WaxPlayService.settingActivity = this;
	    // Billing is re-initialized with the same package-dependent key choice as the billing row
	    // uses.
	    if (BillingManager.activity!=null) {
            BillingManager.setupBilling(WaxPlayService.ad, 
            		getPackageName().equals("com.evmenex.airplayer2")?
            		"YOUR_BASE64_PUBLIC_KEY_1":"YOUR_BASE64_PUBLIC_KEY_2",
            		WaxPlayService.billingProducts, this, WaxPlayService.streaming);
	    }
		// Zero initial delay makes the first poll run straight away on resume.
		startPolling(0, 1500);
    	refreshViews(false);
	}
    /**
     * With restart true, finishes this instance and starts a new one, so bindViews reruns against
     * current flags. With false, updates margins and labels in place. All exceptions are
     * swallowed, so a failing label leaves the rest of the screen unchanged.
     */
    public void refreshViews(boolean restart) {
    	try{
	    	// The relaunch intent carries no flags and starts the same activity class again;
	    	// finishing is set first so the pause path does not finish twice.
	    	if(restart){
                finishing = true;
                finish();
                final Intent intent = new Intent(this, WaxPlayerSetting2.class);
                AppConstants.startActivitySafely(this, intent);
	            return;
	    	}
	    	try{
		    	// In landscape each side gets a quarter of the width-height difference; for
		    	// example 1920 by 1080 gives 840/4 = 210 px per side, while portrait resets the
		    	// margins to 0.
		    	int margin=0;
		    	if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		    		margin=Math.abs(WaxPlayService.screenWidth-WaxPlayService.screenHeight)/4;
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
				lp.setMargins(margin, 0, margin, 0);
				scrollView.setLayoutParams(lp);
			}catch(Exception ee){};
	    	try{
		    	// Latency is shown as 50 ms per buffer step plus a 100 ms base; for example
		    	// airTuneBuffer 4 displays "300 ms".
		    	if(latencyLabel!=null)latencyLabel.setText((50*AppSettings.airTuneBuffer+100)+" ms");	
		    	// A saved non-zero mirror resolution overrides the service's amr value before
		    	// labelling; values outside 1 to 5 leave the label unchanged.
		    	if(AppSettings.airMirrorResolution!=0)WaxPlayService.amr=AppSettings.airMirrorResolution;
		    	if(amrLabel!=null&&WaxPlayService.amr==1)amrLabel.setText(R.string.amr_mode_1);	
		    	else if(amrLabel!=null&&WaxPlayService.amr==2)amrLabel.setText(R.string.amr_mode_2);		    	
		    	else if(amrLabel!=null&&WaxPlayService.amr==3)amrLabel.setText(R.string.amr_mode_3);		    	
		    	else if(amrLabel!=null&&WaxPlayService.amr==4)amrLabel.setText(R.string.amr_mode_4);		    	
		    	else if(amrLabel!=null&&WaxPlayService.amr==5)amrLabel.setText(R.string.amr_mode_5);		    	
		    	// The device count is the sum of the sender's service list and device list; a
		    	// total of 0 clears the label instead of showing a count.
		    	if(devicesLabel!=null&&WaxPlayService.senderEnabled){
		    		int cnt = SenderApplication.getInstance().getServiceList().size()
		    				+SenderApplication.getInstance().getDeviceList().size();
		    		if (cnt > 0)
		    			devicesLabel.setText(getString(R.string.sender_devices_prefix)+cnt);	
		    		else 
		    			devicesLabel.setText("");
		    	}
		    	
		    	// The cast mode label shows off or on from cursorMode, and only when cast mode is
		    	// supported.
		    	if(modeLabel!=null&&WaxPlayService.castModeSupported){
		    		if(!AppSettings.cursorMode)modeLabel.setText(R.string.cast_mode_off);	
		    		else modeLabel.setText(R.string.cast_mode_on);
		    	}
		    	if(hostLabel!=null)hostLabel.setText((AppSettings.nickname));	
		    	if(countLabel!=null)countLabel.setText(""+WaxPlayService.windowCount);	
				// With a dynamic password the label is always masked; with a static one it is
				// masked only if the password is non-empty and is blank otherwise.
				if(passwordLabel!=null){
					if(AppSettings.dynamicPassword == 0) {
						if(AppSettings.password != null &&
						   AppSettings.password.length() > 0) {
							passwordLabel.setText("********");
						}
						else {
							passwordLabel.setText("");
						}
					}
					else {
						passwordLabel.setText("********");
					}
		    	}
		    	// The passcode label follows the same masking rule: masked for a non-empty
		    	// passcode, blank for null or empty.
		    	if(pinLabel!=null){
					String pd=settings.getSetPasscode();
					if(pd!=null&&pd.length()>0){
						pinLabel.setText("********");
					}
					else {
						pinLabel.setText("");
					}
		    	}
		    	// The player label maps playerSwitch 1 and 3 directly, and splits 2 by the
		    	// hardware-decode flag; any other value leaves the label empty.
		    	if(qualityLabel!=null){
		    		String q="";
		    		if (AppSettings.playerSwitch==1) 
		    			q+=getString(R.string.player_mode_1);
		    		else if (AppSettings.playerSwitch==2 && !AppSettings.vitamioHwdecEnable) 
		    			q+=getString(R.string.player_mode_2);
		    		else if (AppSettings.playerSwitch==2 && AppSettings.vitamioHwdecEnable) 
		    			q+=getString(R.string.player_mode_2_system);
		    		else if (AppSettings.playerSwitch==3) 
		    			q+=getString(R.string.player_mode_3);
		    		qualityLabel.setText((q));
		    	}
		    	// The decode label is filled only on API level 16 and above, and only for
		    	// mirrorHwDecode values 1 or 0; otherwise it is empty.
		    	if(orientationLabel!=null){
		    		String q="";
		    		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN){
			    		if(AppSettings.mirrorHwDecode==1)q+=getString(R.string.decode_hardware);
			    		else if(AppSettings.mirrorHwDecode==0)q+=getString(R.string.decode_software);
		    		}
		    		orientationLabel.setText((q));
		    	}
		    	// Negative landscapeOrientation reads as unset, 3 and 1 have their own texts, and
		    	// every other value, including 0 and 2, shows the default.
		    	if(scaleLabel!=null&&portraitMode){
		    		if(AppSettings.landscapeOrientation<0) scaleLabel.setText(R.string.orientation_unset);
		    		else if(AppSettings.landscapeOrientation==3) scaleLabel.setText(R.string.orientation_mode_3);
		    		else if(AppSettings.landscapeOrientation==1) scaleLabel.setText(R.string.orientation_mode_1);
		    		else scaleLabel.setText(R.string.orientation_default);
		    	}
		    	// The version label shows the plain upgrade text unless an upgrade with its info
		    	// object is available, in which case it shows the localized title plus the
		    	// shortened version name.
		    	if(versionLabel!=null&&!WaxPlayService.upgradeDisabled){
					getString(R.string.version_info);
					AppSettings.getWebsiteUrl();
					getString(R.string.website_tip);
					String verupg=getString(R.string.version_upgrade);
					if(WaxPlayService.upgradeAvailable&&WaxPlayService.upgradeInfo!=null){
						// Shows at most the first 5 characters of the version name.
						verupg = AppConstants.getLocalizedString("DLG_UPG_TITLE")+WaxPlayService.upgradeInfo.getVersionName().substring(0, Math.min(5, WaxPlayService.upgradeInfo.getVersionName().length()));
						// With an upgrade pending, the list is scrolled to the bottom and focus is
						// moved to the upgrade row.
						scrollIntoView(rowUpgrade);
					}
			    	versionLabel.setText((verupg));
		    	}
		    	// The update label gets the busy suffix only in state -22 when not streaming and
		    	// both pgb and tfb are 0.
		    	if(updateLabel!=null&&!WaxPlayService.upgradeDisabled){
	            	String webinfo=getString(R.string.update_info);
	            	if (deviceState==-22&&
	                	!WaxPlayService.streaming&&WaxPlayService.pgb==0&&WaxPlayService.tfb==0) {
	            		webinfo=getString(R.string.update_info)+getString(R.string.update_busy_suffix);
	            	}
			    	updateLabel.setText((webinfo));
		    	}
		    	// The status row is visible only for a non-negative device state, with state 0
		    	// shown as idle and any positive state shown as playing.
		    	if(deviceState>=0){
			    	rowStatus.setVisibility(View.VISIBLE); 
			    	if(deviceLabel!=null)deviceLabel.setText(getString(R.string.status_device_prefix)+deviceName);
			    	if(deviceState==0){
				    	if(statusLabel!=null)statusLabel.setText(R.string.status_idle);
				    	if(iconView!=null)iconView.setImageResource(R.drawable.setting_idle_icon);
			    	}
			    	else{
				    	if(statusLabel!=null)statusLabel.setText(R.string.status_playing);
				    	if(iconView!=null)iconView.setImageResource(R.drawable.setting_play_icon);
			    	}
		    	}else{
			    	rowStatus.setVisibility(View.GONE); 
		    	}
	    	}catch(Exception ee){};
    	}catch(Exception e){
    	};
    }
}
