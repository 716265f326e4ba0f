/*
 * Offers four radio-button choices for screen orientation: landscape, portrait, automatic and
 * keep. The choice matching the value passed in is preselected and focused. A click checks the
 * chosen button and stores its value through WaxPlayService.appSettings.setOrientationLandscape,
 * but only if it differs from the opening value. It then closes the dialog by clearing the owning
 * WaxPlayerSetting2's orientationDialog reference. The activity is asked to refresh when
 * AppSettings.orientationLandscape no longer equals the opening value.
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
import com.evmenex.utils.AppSettings;

public class OrientationDialog extends Dialog implements android.view.View.OnClickListener
{
	Window window = null;
    RadioButton landscapeButton = null;
    RadioButton portraitButton = null;
    RadioButton autoButton = null;
    RadioButton keepButton = null;
	private Context context = null;
	// 1 = landscape, 0 = portrait, 3 = automatic, negative = keep current
	private int orientation = 1;
	public OrientationDialog(Context context, int layout, int style, int orientation, int width, int margin) 
	{			
		super(context, style);
		window = getWindow();		
        this.context = context;         
        setContentView(layout);
		this.orientation = orientation;
		
        landscapeButton = (RadioButton) findViewById(R.id.landscapemode);
        portraitButton = (RadioButton) findViewById(R.id.portraitmode);
        autoButton = (RadioButton) findViewById(R.id.aotumaticmode);    
        keepButton = (RadioButton) findViewById(R.id.keepmode);           

		landscapeButton.setFocusable(true);
		portraitButton.setFocusable(true);
		autoButton.setFocusable(true);
		keepButton.setFocusable(true);
		
        // Any value other than 3, 1 or 0 selects keep, so both 2 and -1 end in the final else
        // branch.
        if(orientation == 3)
        {
    		landscapeButton.setChecked(false);
    		portraitButton.setChecked(false);
    		keepButton.setChecked(false);
    		autoButton.setChecked(true); 
    		autoButton.requestFocus();
        }        
        else if(orientation == 1)
        {
            portraitButton.setChecked(false);
            autoButton.setChecked(false); 
            keepButton.setChecked(false);
             
        	landscapeButton.setChecked(true); 
        	landscapeButton.requestFocus();
        }
        else 
        {
        	landscapeButton.setChecked(false);
        	if(orientation == 0)
        	{
            	autoButton.setChecked(false);
            	keepButton.setChecked(false);            	     	
        		portraitButton.setChecked(true);              
        		portraitButton.requestFocus();
        	}	
        	else
        	{
        		portraitButton.setChecked(false);
        		autoButton.setChecked(false);  
        		keepButton.setChecked(true);
        		keepButton.requestFocus();
        	}         	
        }
        
        landscapeButton.setOnClickListener(this);
        portraitButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        keepButton.setOnClickListener(this);
        
    	// Size is in units of PlayerFragment.dialogTextUnit: width is 12 units capped at the given
    	// width minus 20, and height is 9 units plus 15. For example, 40 units with width 800
    	// gives 480 wide and 375 high.
    	WindowManager.LayoutParams wl = window.getAttributes();
    	wl.alpha = 0.8f;
    	wl.width = (int) (PlayerFragment.dialogTextUnit*12);
    	if(wl.width>width-20)
    		wl.width = width -20;
    	wl.height = PlayerFragment.dialogTextUnit*8+PlayerFragment.dialogTextUnit+15;    	
    	wl.gravity = Gravity.CENTER;          	
		window.setWindowAnimations(R.style.About_dialog);
		window.setAttributes(wl);
        setCanceledOnTouchOutside(true);		
        setLabels();
	}

	private void setLabels()
	{
    	String contentStr = context.getString(R.string.orientation_dialog_title);
    	String landscape = context.getString(R.string.orientation_dialog_landscape); 	
    	String portrait = context.getString(R.string.orientation_dialog_portrait); 
    	String automatic = context.getString(R.string.orientation_dialog_auto); 
    	String keep = context.getString(R.string.orientation_dialog_keep); 
 		TextView textView = (TextView) findViewById(R.id.orientation_title_text);
 		textView.setText(contentStr);
 		landscapeButton.setText(landscape);
 		portraitButton.setText(portrait);
 		autoButton.setText(automatic);
 		keepButton.setText(keep);
	}

    private void closeDialog()
    {
	    try
	    {
		    WaxPlayerSetting2 activity = (WaxPlayerSetting2) context;
		    if(activity.orientationDialog!=null)
		    {
		    	activity.orientationDialog=null;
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
            case R.id.landscapemode:                        	
    			// Each case sets all four buttons explicitly so that exactly one stays checked.
    			portraitButton.setChecked(false);
    			landscapeButton.setChecked(true);
    			autoButton.setChecked(false);
    			keepButton.setChecked(false);
    			// Writes only when the choice differs from the opening value; picking the current
    			// mode again stores nothing.
    			if(orientation!=1)
    				WaxPlayService.appSettings.setOrientationLandscape(1);
    			break;
			
            case R.id.portraitmode:                        	
    			portraitButton.setChecked(true);
    			landscapeButton.setChecked(false);
    			autoButton.setChecked(false);
    			keepButton.setChecked(false);
    			if(orientation!=0)
    				WaxPlayService.appSettings.setOrientationLandscape(0);
    			break;
    			
            case R.id.aotumaticmode:                        	
    			portraitButton.setChecked(false);
    			landscapeButton.setChecked(false);
    			autoButton.setChecked(true);
    			keepButton.setChecked(false);
    			if(orientation!=3)
    				WaxPlayService.appSettings.setOrientationLandscape(3);
    			break;
    			
            case R.id.keepmode:                        	
    			portraitButton.setChecked(false);
    			landscapeButton.setChecked(false);
    			autoButton.setChecked(false);
    			keepButton.setChecked(true);    			
    			// Keep is stored as -1, and only if the opening value was non-negative; any
    			// negative opening value already counts as keep.
    			if(orientation>=0)
    				WaxPlayService.appSettings.setOrientationLandscape(-1);
    			break;

			default:
				;
				break;
		}
 
	    // Runs for every click. The refresh check then compares the opening value with the static
	    // AppSettings.orientationLandscape as it stands after the click.
	    closeDialog();
		if(orientation!=AppSettings.orientationLandscape)
        	((WaxPlayerSetting2)context).refreshSettings(false);		 
    }
	
	
	/**
	 * Leaving with Back uses Dialog's default handling and stores nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        return super.onKeyDown(keyCode, event);  
	} 

}
