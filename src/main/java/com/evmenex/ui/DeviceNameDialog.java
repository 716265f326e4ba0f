/*
 * Lets the user type a device name in a dialog owned by a WaxPlayerSetting2 activity. On confirm
 * it either saves the text as the nickname or, if the text matches one of a set of keywords, turns
 * on the matching setting in the activity's settingsStore instead. A keyword whose setting is
 * already on falls through and is saved as an ordinary name. Clicks and focus changes on the text
 * field toggle the soft keyboard after a 200 ms delay. Closing clears the activity's nameDialog
 * reference, and toggleSoftKeyboard checks that reference before doing anything.
 */
package com.evmenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmenex.airplayer2.R;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.utils.AppSettings;

public class DeviceNameDialog extends Dialog implements android.view.View.OnClickListener,android.view.View.OnFocusChangeListener
{
	Window window = null;
	private EditText nameInput = null;
	private Button   confirmButton = null;
	private Context  context = null;
	/**
	 * Records the last state requested through toggleSoftKeyboard, not whether the keyboard is
	 * really visible; a click on the field shows or hides based on this flag.
	 */
	private boolean  keyboardShown = false;
	public DeviceNameDialog(Context context, int layout, int style, int width, int margin) 
	{			
		super(context, style);
		window = getWindow();	
		window.getAttributes().gravity = Gravity.CENTER;		
        this.context = context;         
        setContentView(layout);        
       
    	// Size is in units of PlayerFragment.dialogTextUnit: width is 18 units plus 10, capped at
    	// the given width minus 20, and height is 7 units plus 15. For example, 30 units with
    	// width 480 gives 550 capped to 460 wide and 225 high.
    	WindowManager.LayoutParams wl = window.getAttributes();
    	wl.alpha = 0.8f;
    	wl.width = PlayerFragment.dialogTextUnit * 18 + 10;
    	if(wl.width>width-20)
    		wl.width = width -20;    	
    	wl.height = PlayerFragment.dialogTextUnit*6+PlayerFragment.dialogTextUnit+15;    	
    	wl.gravity = Gravity.CENTER;          	
		window.setWindowAnimations(R.style.About_dialog);
		window.setAttributes(wl);
        setCanceledOnTouchOutside(true);		
       	initViews();
	}

    private void initViews()
    {
    	String title = context.getString(R.string.device_name_dialog_title); 	 
 		TextView textView = (TextView) findViewById(R.id.name_title_text);
 		textView.setText(title);
 		confirmButton = (Button) findViewById(R.id.DeviceNameConfirm);
 		confirmButton.setText(R.string.alertdlg_confirm);
 		confirmButton.setOnClickListener(this);
 		nameInput = (EditText) findViewById(R.id.DeviceNameInput);     		 		
 		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
 		nameInput.setOnClickListener(this);	
 		nameInput.setOnFocusChangeListener(this);
 		// Up, Down, Back and Escape inside the field are consumed and only move focus to the
 		// confirm button. So Back does not close the dialog from the field, and the field's loss
 		// of focus leads onFocusChange to hide the keyboard.
 		nameInput.setOnKeyListener(new View.OnKeyListener()
 		{            
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
            	// Only ACTION_DOWN is intercepted; the matching ACTION_UP returns false and gets
            	// default handling.
            	if(event.getAction() == KeyEvent.ACTION_DOWN) {
	        		if(keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_DPAD_DOWN 
	        		|| keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_ESCAPE)
	        		{
	        			confirmButton.requestFocus();
	        			return true;
	        		}
	        	}
	        	return false;
	    	} 		    
 		});
       	// Gives the field initial focus so typing can start at once; any focus change this causes
       	// goes through onFocusChange.
       	nameInput.requestFocus();
    }
    
    private void toggleSoftKeyboard(Context ctx, EditText editText, boolean showSoftKeyboard) 
    {
    	try
    	{
	    	// Does nothing if the context is null or the activity no longer holds nameDialog, so a
	    	// delayed toggle arriving after confirm is ignored. Any exception, including a failed
	    	// cast, is swallowed.
	    	if(ctx==null)
	    		return;
	        WaxPlayerSetting2 activity = (WaxPlayerSetting2) ctx;	    	
	    	if(activity.nameDialog==null)
	    		return;
	        if (showSoftKeyboard) 
	        {
	        	    keyboardShown = true;
	        	    // Showing calls showSoftInput on the field, while hiding uses the field's
	        	    // window token; both also set the window's soft-input state to match.
	        	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);	        		
				    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.showSoftInput(editText, 0);	        		
	        } 
	        else 
	        {
	        	    keyboardShown = false;
	        		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	        		InputMethodManager inputMgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	        		inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	        }
    	}
	    catch(Exception e)
	    {
	    }
    }

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
            case R.id.DeviceNameConfirm:                        	
				// savedNickname starts as the current AppSettings.nickname, so an empty entry
				// keeps the current name, and the comparison near the end then treats it as
				// unchanged.
				String nickname = nameInput.getText().toString();
				String savedNickname = AppSettings.nickname;
				boolean changedName = true;
				if (nickname != null && nickname.length() > 0) 
				{
					// Entries longer than 128 characters are saved as their first 128 characters,
					// e.g. a 200-character entry keeps characters 0 to 127. The keyword checks
					// below use the full, untrimmed text.
					if(nickname.length()>128)
						savedNickname = nickname.subSequence(0, 128).toString();
					else
						savedNickname = nickname;
				}
				
			    // The dialog closes before keyword or save handling, and clearing nameDialog turns
			    // any pending keyboard toggle into a no-op.
			    try
			    {
				    WaxPlayerSetting2 activity = (WaxPlayerSetting2) context;
				    if(activity.nameDialog!=null)
				    {
				    	activity.nameDialog=null;
				    	cancel();
				    	dismiss();    	
				    }
			    }
			    catch(Exception e)
			    {
			    }
				// Hidden commands typed as the device name enable extra settings;
				// a command whose setting is already on is taken as a plain name
				if(nickname!=null && nickname.compareTo("wanthwaccl") == 0)
				{
					// setVideoHwAccel(true) is paired with setMirrorLibInit(0), and this branch
					// sets reloadPending rather than scheduling a job.
					if(!((WaxPlayerSetting2)context).settingsStore.getVideoHwAccel())
					{
						((WaxPlayerSetting2)context).settingsStore.setVideoHwAccel(true);
						((WaxPlayerSetting2)context).settingsStore.setMirrorLibInit(0);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
						WaxPlayService.reloadPending = true;
						changedName = false;
					}
				}
				else if(nickname!=null && nickname.compareTo("wantatv4") == 0)
				{
    				// Both AppleTV-version keywords write only when the stored version differs, so
    				// typing the current one is saved as a name.
    				if(((WaxPlayerSetting2)context).settingsStore.getAtvVersion()!=4)
    				{
    					((WaxPlayerSetting2)context).settingsStore.setAtvVersion(4);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));	
    					WaxPlayService.scheduleJob(1, 1);
						changedName = false;
    				}				
				}
				else if(nickname!=null && nickname.compareTo("wantatv3") == 0)
				{
    				if(((WaxPlayerSetting2)context).settingsStore.getAtvVersion()!=3)
    				{
    					((WaxPlayerSetting2)context).settingsStore.setAtvVersion(3);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));	
    					WaxPlayService.scheduleJob(1, 1);
						changedName = false;
    				}				
				}				
				else if(nickname!=null && nickname.startsWith("wantdebug"))
				{	
					// The level is the text after the 9-character prefix. "wantdebug" alone gives
					// 2 and "wantdebug5" gives 5, while "wantdebugx" keeps 2 because the parse
					// failure is swallowed.
					if(((WaxPlayerSetting2)context).settingsStore.getDebugHelp()==0)
					{
						int helpL = 2;
						try
						{
						    String lvl = nickname.substring(9);
						    if(lvl!=null && lvl.length()>0)
						    	helpL = Integer.parseInt(lvl);
						}catch(Exception e)
						{
						}
						((WaxPlayerSetting2)context).settingsStore.setDebugHelp(helpL);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
						WaxPlayService.reloadPending = true;
						changedName = false;
					}				
				}				
				else if(nickname!=null && nickname.startsWith("wantdypw"))
				{	
					// Any text after the prefix is ignored; the setting is always set to 1.
					if(((WaxPlayerSetting2)context).settingsStore.getPasswordDymc()==0)
					{
						((WaxPlayerSetting2)context).settingsStore.setPasswordDymc(1);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));	
	    				WaxPlayService.scheduleJob(1, 1);
						changedName = false;
					}	
				}
				else if(nickname!=null && nickname.compareTo("wantcc") == 0)
				{	
					// Enabled by setting ccDial to 3, and only from 0; any other existing value
					// lets the keyword be saved as a name.
					if(((WaxPlayerSetting2)context).settingsStore.ccDial==0)
					{
						((WaxPlayerSetting2)context).settingsStore.setCcDial(3);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
	    				WaxPlayService.scheduleJob(1, 1);
						changedName = false;
					}	
				}
				else if(nickname!=null && nickname.compareTo("wanthws") == 0)
				{	
					if(((WaxPlayerSetting2)context).settingsStore.hwsMirror==0)
					{
						((WaxPlayerSetting2)context).settingsStore.setHwsMirror(1);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
	    				WaxPlayService.scheduleJob(1, 1);
						changedName = false;
					}	
				}
				else if(nickname!=null && nickname.compareTo("wantaa") == 0)
				{	
					// airTune is treated as bit flags: this sets the bit with value 2 and keeps
					// the others, e.g. 1 becomes 3. If that bit is already set, the keyword is
					// saved as a name.
					if((((WaxPlayerSetting2)context).settingsStore.airTune & 2)==0)
					{
						((WaxPlayerSetting2)context).settingsStore.setAirTune(((WaxPlayerSetting2)context).settingsStore.airTune | 2);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
	    				WaxPlayService.scheduleJob(1, 1);
						changedName = false;
					}	
				}
				else if(nickname!=null && nickname.compareTo("wantairplay2") == 0)
				{	
					if(((WaxPlayerSetting2)context).settingsStore.airPlay2==0)
					{
						((WaxPlayerSetting2)context).settingsStore.setAirPlay2(1);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
	    				WaxPlayService.scheduleJob(1, 1);
						changedName = false;
					}	
				}		
				else if(nickname!=null && nickname.compareTo("wantmirror") == 0)
				{	
					// Triggers whenever airMirror is anything but 3, so it also overwrites other
					// nonzero values.
					if(((WaxPlayerSetting2)context).settingsStore.airMirror!=3)
					{
						((WaxPlayerSetting2)context).settingsStore.setAirMirror(3);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
	    				WaxPlayService.scheduleJob(1, 1);
						changedName = false;
					}	
				}
				else if(nickname!=null && nickname.compareTo("wantaudiobg") == 0)
				{	
					// This branch neither schedules a job nor sets reloadPending.
					if(!((WaxPlayerSetting2)context).settingsStore.audioBgMode)
					{
						((WaxPlayerSetting2)context).settingsStore.setAudioBgMode(true);
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
						changedName = false;
					}	
				}				
				else if(nickname!=null && nickname.startsWith("servuri$"))
				{	
					((WaxPlayerSetting2)context).settingsStore.setCustServUri(nickname.substring(8));
					WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
					changedName = false;
					WaxPlayService.reloadPending = true;
				}	
				else if(nickname!=null && nickname.compareTo("wantn1") == 0)
				{	
					// Changes only the static WaxPlayer fields, raising the player count to 4, and
					// writes nothing to settingsStore.
					if(!WaxPlayer.multiPlayerUnlocked)
					{
						WaxPlayer.multiPlayerUnlocked = true;
						WaxPlayer.maxPlayerCount = 4;
						WaxPlayService.showMessage(2,false,context.getString(R.string.set_hidden_setting_enabled));
	    				WaxPlayService.scheduleJob(1, 1);
						changedName = false;
					}	
				}				
				
				// Saves only when no keyword changed a setting and the text differs from the
				// current nickname; setNicknameRmpf(1) goes with every save.
				if(changedName && savedNickname.length()>0)
				{
    				if(savedNickname.compareTo(AppSettings.nickname)!=0)
    				{
    					((WaxPlayerSetting2)context).settingsStore.setNickname(savedNickname);
    					((WaxPlayerSetting2)context).settingsStore.setNicknameRmpf(1);
    					WaxPlayService.showMessage(2,false,context.getString(R.string.set_name_toast_saved));
    					WaxPlayService.scheduleJob(1, 1);			    		
    		        	((WaxPlayerSetting2)context).refreshSettings(false);
    				}				
				}				
                break;			
				
            case R.id.DeviceNameInput:   
                // The Handler posts to the calling thread's looper; the 200 ms delay postpones the
                // keyboard toggle.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()         	
                {	
				    @Override
				    public void run() 
				    {
				    	// keyboardShown is read when the runnable runs rather than at click time,
				    	// so each click flips whatever state was last requested.
				    	toggleSoftKeyboard(context,nameInput,!keyboardShown);
				    }					
                }, 200);	                     	                                      				
				break;

			default:
				;
				break;
		}
   }	

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		switch (v.getId()) 
		{			
            case R.id.DeviceNameInput:   
                // Shows the keyboard 200 ms after the field gains focus and hides it 200 ms after
                // the field loses focus.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()         	
                {	
				    @Override
				    public void run() 
				    {
				    	toggleSoftKeyboard(context,nameInput,hasFocus);
				    }
                }, 200);	                     	                                      				
				break;

			default:
				;
				break;
		}
		
	}	
	
	/**
	 * Keys outside the field get Dialog's default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        return super.onKeyDown(keyCode, event);  
	} 

}
