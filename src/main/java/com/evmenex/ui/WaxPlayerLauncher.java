/*
 * A full-screen launcher screen that shows the welcome text and device details read from
 * WaxPlayService: host address and port, name, code, MAC address, version and PIN. updateInfo
 * fills the views and re-arms a one-second message on refreshHandler, whose handler calls
 * updateInfo again, so the display refreshes every second until onDestroy removes the pending
 * message. Each tick also watches the hotspot config; when it turns on, dnsmasq and wlan0 are
 * reconfigured as root on a worker thread. Key handling adds hidden D-pad sequences, a long centre
 * or enter press that opens a rename dialog, and a long back or escape press that finishes the
 * screen.
 */
package com.evmenex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import app.dialog.BaseDialog;

import app.overlay.AppSettings;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

public class WaxPlayerLauncher extends Activity implements View.OnClickListener {
	private BaseDialog dialog = null;
	private RelativeLayout rootLayout = null;
	private LinearLayout headerPanel = null;
	private LinearLayout footerPanel = null;
	private ImageView editButton = null;
	private TextView messageText = null;
	private TextView hostText = null;
	private TextView nameText = null;
	private TextView codeText = null;
	private TextView addressText = null;
	private TextView versionText = null;
	private TextView timeText = null;
	private boolean longPressed = false;
	/**
	 * Starts at -1 so the first refresh tick always counts as a change, whether the hotspot reads
	 * as 0 or 1.
	 */
	private int hotspotState = -1;
	private long lastKeyTime = 0;
	/**
	 * Position reached in the hidden D-pad sequences; lastKeyTime resets it after a pause.
	 */
	private int keyIndex = 0;
	
	/**
	 * Waits for the process to exit, then closes its three streams and destroys it in the finally
	 * block, even if waitFor throws. The exit code is ignored and output is never read.
	 */
	private static void runCommand(String cmd) throws Exception {
		Process p = Runtime.getRuntime().exec(cmd);
		try {
			p.waitFor();
		} finally {
			p.getOutputStream().close();
			p.getInputStream().close();
			p.getErrorStream().close();
			p.destroy();
		}
	}

	private void dismissDialog()
	{
		if (dialog != null) { 
			dialog.cancel();
			dialog.dismiss();
			dialog = null;			
		}
	}
	
    /**
     * Only the first call, with onCreate true, sets the edit button background, and only for the
     * matching manufacturer string.
     */
    private void updateInfo(boolean onCreate) {    	
    	if (onCreate && WaxPlayService.man.equals("CPIC_ITDP")) {
			editButton.setBackgroundResource(AppConstants.launcherEditBackground);
    	} 
    	if (messageText != null) {    		
    		String noti_text = WaxPlayService.settings.getWelcome();
    		// Welcome text is rendered as HTML; a null or empty value falls back to the default
    		// notice.
    		if (noti_text != null && noti_text.length() > 0) {
    			Spanned html_span = Html.fromHtml(noti_text);
        		messageText.setText(html_span);
    		} else {
    			messageText.setText(this.getString(StringIds.defaultNotice));
    		}
    	}

    	String pwd =  WaxPlayService.settings.getBindDestIp();
    	String passWord = this.getString(StringIds.hostLabel);
    	if (pwd != null && pwd.length() > 0)
    	    passWord += pwd + ":" + WaxPlayService.port ;
    	if (hostText != null)
    	    hostText.setText(passWord);
    	
    	if (nameText != null)
    	    nameText.setText(this.getString(StringIds.nameLabel) + WaxPlayService.deviceName) ;
  	
    	if (codeText != null)
    	    codeText.setText(this.getString(StringIds.codeLabel) + WaxPlayService.deviceCode) ;
    	
        if (addressText != null) {
        	String mac_addr = WaxPlayService.macAvailable ? WaxPlayService.ha2(0, "") : "" ;
        	// This manufacturer only shows the last two bytes of the MAC address
        	if (WaxPlayService.man.equals("CPIC_ITDP") && mac_addr != null && mac_addr.length() == 17)
      		  mac_addr = "**:**:**:**:" + mac_addr.substring(12);
      	  addressText.setText(this.getString(StringIds.addressLabel) + mac_addr) ;
        }
        
    	if (versionText != null)
    		versionText.setText(this.getString(StringIds.versionLabel) + WaxPlayService.version) ;

    	if (this.timeText != null) {
    		// With the PIN disabled the label is shown with nothing after it.
    		if ((WaxPlayService.pinEnabled)) {
    			String pintxt = WaxPlayService.cd(AppSettings.password, 0);
    			timeText.setText(this.getString(StringIds.pinLabel) + pintxt );
    		} else {
    			timeText.setText(this.getString(StringIds.pinLabel) );
    		}
    	}
    	
		// Removing before re-sending keeps exactly one pending tick, even though updateInfo is
		// also called from onCreate, onConfigurationChanged and the rename dialog.
		refreshHandler.removeMessages(1);
		refreshHandler.sendEmptyMessageDelayed(1, 1000);

    }
    
    /**
     * Created without an explicit Looper, so it runs on the thread that builds the activity, the
     * UI thread, where touching the views is allowed.
     */
    private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				updateInfo(false);
				if (WaxPlayer.hotspotManager != null && 
					WaxPlayService.hotspotSubnet.length() > 0) {
					int newState = 0;
					if (AppConstants.getHotspotConfig(WaxPlayerLauncher.this) != null) {
						newState = 1;
					}
					int savedState = WaxPlayerLauncher.this.hotspotState;
					if (newState != savedState) {
						// Hotspot came up: restart dnsmasq and set the interface address for its subnet
						if (newState == 1) {
							new Thread() {
							@Override
							public void run() {
							// Waits seven seconds on a worker thread before reconfiguring,
							// and this path runs only when the state has just changed to 1.
							AppConstants.sleep(7000);
							// Exit codes are not checked, so a failing command does not stop the
							// next one; only an exec or wait exception ends the sequence, and it
							// is swallowed.
							try {
								String hexServiecEnableStr = "su root dnsmasq "
										+ "--no-resolv "
										+ "--no-poll "
										+ "--dhcp-authoritative "
										+ "--dhcp-option-force=43,ANDROID_METERED "
										+ "--pid-file " + "--dhcp-option=3 "
										+ "--dhcp-option=6 "
										+ "--dhcp-range="
										+ WaxPlayService.hotspotSubnet + "2,"
										+ WaxPlayService.hotspotSubnet + "254,1h";
								String ifconfig_string = "su root ifconfig wlan0 "
										+ WaxPlayService.hotspotSubnet
										+ "1 netmask 255.255.255.0";
								// The running dnsmasq is killed first so the new instance can
								// bind; the three commands are run one after another and each
								// is waited on.
								runCommand(
												"su root busybox killall dnsmasq");
								runCommand(
										hexServiecEnableStr);
								runCommand(ifconfig_string);
								Log.i("_ADJNI_", "Update hostap configuration for " 
							+ WaxPlayService.hotspotSubnet);
							} catch (Exception e) {
							}
							}
							}.start();
						}
						// A change to 0 is recorded without running anything, so turning the
						// hotspot off and on again triggers another reconfiguration.
						WaxPlayerLauncher.this.hotspotState = newState;
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == AppConstants.launcherEditId) {
			showInputDialog();
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes at once instead of waiting for the next tick.
        updateInfo(false);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("_ADJNI_", "MPlayerDesk onCreate called");

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	// Every view looked up below is dereferenced immediately, so the launcher layout must
    	// contain all of these ids.
    	this.setContentView(AppConstants.launcherLayout);
    	rootLayout = (RelativeLayout)this.findViewById(AppConstants.launcherRootId);
    	rootLayout.setBackgroundResource(
    			AppConstants.launcherBackground
    			);
    	editButton = (ImageView)this.findViewById(AppConstants.launcherEditId);
    	editButton.setOnClickListener(this);
    	headerPanel = (LinearLayout)this.findViewById(AppConstants.launcherHeaderId);
    	footerPanel = (LinearLayout)this.findViewById(AppConstants.launcherFooterId);
    	messageText = (TextView)this.findViewById(AppConstants.launcherMessageId);
    	// Black shadow with no offset: radius 13 for the welcome text, 6 for the detail lines.
    	messageText.setShadowLayer(13, 0, 0, 0xff000000);
    	hostText = (TextView)this.findViewById(AppConstants.launcherHostId); 
    	hostText.setShadowLayer(6, 0, 0, 0xff000000);
    	nameText = (TextView)this.findViewById(AppConstants.launcherNameId);
    	nameText.setShadowLayer(6, 0, 0, 0xff000000);
    	codeText = (TextView)this.findViewById(AppConstants.launcherCodeId);     
    	codeText.setShadowLayer(6, 0, 0, 0xff000000);
    	addressText = (TextView)this.findViewById(AppConstants.launcherAddressId);
    	addressText.setShadowLayer(6, 0, 0, 0xff000000);
    	versionText = (TextView)this.findViewById(AppConstants.launcherVersionId);
    	versionText.setShadowLayer(6, 0, 0, 0xff000000);
    	timeText = (TextView)this.findViewById(AppConstants.launcherTimeId);
    	timeText.setShadowLayer(6, 0, 0, 0xff000000);

        // This first call starts the one-second refresh loop.
        updateInfo(true);
	}
    
	@Override
	protected void onDestroy() {
		Log.i("_ADJNI_", "MPlayerDesk onDestroy called");
		// Stops the refresh loop so no tick touches the destroyed views; a reconfiguration thread
		// that has already started keeps running.
		refreshHandler.removeMessages(1);
		
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event)  {
		// Hidden D-pad sequences: the first opens system settings, the second exits
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN 
		|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// One index is shared by both patterns and checked against info first, so a key
			// matching either pattern at the current position advances it. Both start with DOWN.
			// For example, DOWN, LEFT, RIGHT, LEFT opens settings, because LEFT at position 3
			// matches info.
			int[] info = {KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent.KEYCODE_DPAD_LEFT};
			int[] polygram = {KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent.KEYCODE_DPAD_UP};
			
			long now = System.currentTimeMillis();
			// A gap of more than 1000 ms between arrow presses restarts the sequence.
			if (now - lastKeyTime > 1000) {
				keyIndex = 0;
			}
			lastKeyTime = now;
			
			if (keyIndex < 4 && keyCode == info[keyIndex]) {
				keyIndex++;
				if (keyIndex == 4) {
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));  
					keyIndex = 0;
				}
				return true;
			} else if (keyIndex < 4 && keyCode == polygram[keyIndex]) {
				keyIndex++;
				if (keyIndex == 4) {
					// Clears every launcher flag before exiting, unlike the long back press, which
					// can keep bit 2.
					WaxPlayService.launcherFlags = 0;
					finish();
			        overridePendingTransition(0, android.R.anim.fade_out);	  
				}
				return true;
			} else {
				// A non-matching arrow resets progress and is not counted as a new start, even if
				// it is DOWN; it falls through to default handling.
				keyIndex = 0;
			}			
		}

		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || 
			keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			int repeat_num = 0;
			
			// The first event of a press has repeat count 0. It clears longPressed and starts
			// tracking; later auto-repeats carry their own count.
			if (event.getRepeatCount() == 0) {
				longPressed = false;
				repeat_num = 1;

				event.startTracking();

			} else {
				repeat_num = event.getRepeatCount();			
			}
			
			// Fires once per press, on the third auto-repeat. Centre and enter open the rename
			// dialog; back and escape are only marked here and finish on key up.
			if (!longPressed && repeat_num > 2) {
				longPressed = true;
				if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
					showInputDialog();
				}
				return true;					
			}

		} 
		return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, final KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			// A short back or escape press is consumed without effect, so only a long press leaves
			// the screen.
			if (longPressed) {
				// Bit 2 of launcherFlags is kept when set; otherwise the flags are cleared before
				// finishing.
				if ((WaxPlayService.launcherFlags & 2) == 0) {
					WaxPlayService.launcherFlags = 0;
				}
				finish();

		        overridePendingTransition(0, android.R.anim.fade_out);
			}
			return true;
		}					
		
		return super.onKeyUp(keyCode, event);
	}    
    
    /**
     * Any open dialog is dismissed first, so only one dialog is held at a time.
     */
    private void showInputDialog() {
		dismissDialog();
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dialogView = inflater.inflate(
				LayoutIds.renameDialog, null);

		BaseDialog.Builder builder = new BaseDialog.Builder(this,
			AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8F, 
			AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor,
			AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
			AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
				.setTitle(this.getString(StringIds.renameTitle))
				.setView(dialogView)
				.setPositiveButton(
					this.getString(StringIds.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							EditText editText = (EditText) dialogView
								.findViewById(ViewIds.nameEdit);
							String contents = editText.getText()
								.toString().trim();
							// Whitespace-only input is ignored and the dialog is left open;
							// longPressed is cleared either way.
							if (!contents.equals("")) {
								WaxPlayService.settings.setNickname(contents);
								WaxPlayService.settings.setNicknameRmpf(1);
								WaxPlayService.notifySettingsChanged(1, 1);
								updateInfo(false);
								dismissDialog();
							}
							longPressed = false;
						}
					});

		dialog = builder.create(false);
		final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		EditText editText = (EditText)dialogView.findViewById(ViewIds.nameEdit);
        editText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					// These keys move focus to the OK button instead of leaving the field or
					// closing the dialog.
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP 
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN 
					|| keyCode == KeyEvent.KEYCODE_BACK
					|| keyCode == KeyEvent.KEYCODE_ESCAPE
						) {
						button.requestFocus();
						return true;
					}
				}
				return false;
			}
		});
		dialog.show();

		// Focus and the soft keyboard are requested only after show; any failure here is
		// swallowed.
		try {
		    EditText etext = (EditText)dialogView.findViewById(ViewIds.nameEdit);
		    etext.requestFocus();
		    InputMethodManager inputManger = (InputMethodManager)etext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManger.showSoftInput(etext, 0);
		} catch (Exception emm) {
		}
	}

	/**
	 * Only logs; the refresh loop keeps running while paused, since only onDestroy removes it.
	 */
	@Override
	protected void onPause() {
		Log.i("_ADJNI_", "MPlayerDesk onPause called");
				
		super.onPause();
	}
	@Override
	protected void onResume() {
		Log.i("_ADJNI_", "MPlayerDesk onResume called");
		
		super.onResume();
	}

}
