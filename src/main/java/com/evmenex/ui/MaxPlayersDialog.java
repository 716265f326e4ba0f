/*
 * Shows a dialog with three radio buttons for the maximum player count: 1, 2 or 4. The button
 * matching WaxPlayer.maxPlayerCount is preselected. A click stores the chosen count through
 * WaxPlayService.appSettings and always closes the dialog through the owning WaxPlayerSetting2
 * activity. Only when a different count was picked does it copy the stored value back into
 * WaxPlayer.maxPlayerCount, refresh the activity, push the limit to the running service when info
 * sync is on, and schedule a job. The context is cast to WaxPlayerSetting2 both for closing and
 * for refreshing.
 */
package com.evmenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evmenex.airplayer2.R;
import com.evmenex.airplaydmr.WaxPlayService;

public class MaxPlayersDialog extends Dialog implements android.view.View.OnClickListener
{
	Window window = null;
    RadioButton fourButton = null;
    RadioButton twoButton = null;
    RadioButton oneButton = null;
	private Context context = null;
	/**
	 * Becomes true once a click picks a count other than the opening one and is never cleared; it
	 * gates all follow-up work in onClick.
	 */
	private boolean changed = false;	
	/**
	 * Snapshot of WaxPlayer.maxPlayerCount taken at construction; clicks compare against this
	 * snapshot, not against the live value.
	 */
	private int maxPlayers = 0;

	public MaxPlayersDialog(Context context, int layout, int style, int width, int margin) 
	{
		super(context, style);
		window = getWindow();		
        this.context = context;         
        setContentView(layout);
		this.maxPlayers = WaxPlayer.maxPlayerCount;
		
        fourButton = (RadioButton) findViewById(R.id.multicount_Four);
        twoButton = (RadioButton) findViewById(R.id.multicount_Two);
        oneButton = (RadioButton) findViewById(R.id.multicount_One);
        
        fourButton.setFocusable(true);
        twoButton.setFocusable(true);
        oneButton.setFocusable(true);
        
        // All three buttons start unchecked, so a stored count other than 1, 2 or 4 leaves nothing
        // selected and nothing focused.
        fourButton.setChecked(false);
        twoButton.setChecked(false);
        oneButton.setChecked(false);
        if(maxPlayers==1)
        {
        	oneButton.setChecked(true);
        	oneButton.requestFocus();
        }
        else if(maxPlayers==2)
        {
        	twoButton.setChecked(true);
        	twoButton.requestFocus();
        }
        else if(maxPlayers==4)
        {
        	fourButton.setChecked(true);
        	fourButton.requestFocus();
        }             

        fourButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        oneButton.setOnClickListener(this);

    	// Size is in units of PlayerFragment.dialogTextUnit: width is 13 units capped at the given
    	// width minus 20, and height is 7 units plus 15. For example, 40 units with width 480
    	// gives 520 capped to 460 wide and 295 high.
    	WindowManager.LayoutParams wl = window.getAttributes();
    	wl.alpha = 0.8f;
    	wl.width = PlayerFragment.dialogTextUnit * 13;
    	if(wl.width>width-20)
    		wl.width = width -20;
    	wl.height = PlayerFragment.dialogTextUnit*6+PlayerFragment.dialogTextUnit+15;    	
    	wl.gravity = Gravity.CENTER;          	
		window.setWindowAnimations(R.style.About_dialog);
		window.setAttributes(wl);
        setCanceledOnTouchOutside(true);		
        setLabels();
	}

	private void setLabels()
	{
    	String contentStr = context.getString(R.string.set_max_players_content);
 		TextView textView = (TextView) findViewById(R.id.multicount_title_text);
 		textView.setText(contentStr);
 		fourButton.setText("4");
 		twoButton.setText("2");
 		oneButton.setText("1");
	}

    private void closeDialog()
    {
	    try
	    {
		    WaxPlayerSetting2 activity = (WaxPlayerSetting2) context;
		    if(activity.multicountDialog!=null)
		    {
		    	activity.multicountDialog=null;
		    	cancel();
		    	dismiss();    	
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
			case R.id.multicount_One:
				// Clicking the count that is already active leaves changed false, so the dialog
				// just closes and nothing is saved.
				if (maxPlayers == 1) 
					break;
				changed = true;					
				fourButton.setChecked(false);
				twoButton.setChecked(false);
				oneButton.setChecked(true);
				setEnv(1);
				break;				
				
            case R.id.multicount_Two:                        	
            	if (maxPlayers == 2) 
            		break;
            	changed = true;					
				fourButton.setChecked(false);
				twoButton.setChecked(true);
				oneButton.setChecked(false);
				setEnv(2);
				break;
				
            case R.id.multicount_Four:                        	
            	if (maxPlayers == 4) 
            		break;
            	changed = true;					
				fourButton.setChecked(true);
				twoButton.setChecked(false);
				oneButton.setChecked(false);
				setEnv(4);
				break;

			default:
				;
				break;
		}
	    // Runs on every click, including a repeat of the current count, and before any settings
	    // refresh.
	    closeDialog();
		if(changed)
		{
            // Reads the count back from appSettings instead of using the clicked value, so the
            // WaxPlayer copy mirrors what was stored.
            WaxPlayer.maxPlayerCount = WaxPlayService.appSettings.getMaxPlayers();		           
        	((WaxPlayerSetting2)context).refreshSettings(false);
        	// Push the new player limit to the running service
        	if(WaxPlayService.infoSyncEnabled)
        	{
        		WaxPlayService service = WaxPlayer.playService;
        		if(service!=null)
        		{
        			// The second argument is 0 when infoFlagEnabled is off, otherwise 1 or 257
        			// depending on infoFlagBasic. The sixth and seventh arguments carry the
        			// service mode and the new player count.
        			service.gie(WaxPlayService.infoId, WaxPlayService.infoFlagEnabled ? (WaxPlayService.infoFlagBasic ? 1 : 257) : 0,
        					WaxPlayService.infoSwitchOn ? 1 : 0, WaxPlayService.infoLower, WaxPlayService.infoUpper,
        					WaxPlayService.appSettings.getServiceMode(), WaxPlayer.maxPlayerCount, WaxPlayService.infoExtra,
        					WaxPlayService.infoLevel, WaxPlayService.infoHint, WaxPlayService.infoBase,
        					WaxPlayService.infoLimit, WaxPlayService.infoTail);
        		}
        	}
		    WaxPlayService.scheduleJob(1, 1);
		}
    }
	
	/**
	 * Writes only the stored setting; the in-memory WaxPlayer copy is updated later in onClick.
	 */
	private void setEnv(int maxCount)
	{
		WaxPlayService.appSettings.setMaxPlayers(maxCount);
	}
	
	/**
	 * Key handling is left to Dialog's default, so leaving with Back saves nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        return super.onKeyDown(keyCode, event);  
	} 

}
