/*
 * Shows a centered, slightly transparent dialog with a title, a text field and an OK button for
 * entering a code, with its size worked out from PlayerFragment.dialogTextUnit. Focus changes and
 * taps on the field each schedule updateSoftInput 200 ms later, which shows or hides the soft
 * keyboard only while the hosting screen still holds its dialog reference. OK either hands a
 * well-formed 10-character code to the activator or stores the text and checks it, then clears the
 * host's dialog field and closes the dialog. A format error instead keeps the dialog open with
 * focus back on the field.
 */
package app.res;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.PlayerFragment;
import com.evmenex.ui.WaxPlayer;
import com.evmenex.ui.WaxPlayerSetting;
import com.evmenex.ui.WaxPlayerSetting2;

/**
 * Dialog for entering a code. It sizes itself from PlayerFragment.dialogTextUnit and closes after OK
 * unless the code fails the format check.
 */
public class ActivationDialog extends Dialog implements OnClickListener, OnFocusChangeListener
{
	private Context context = null;
	private EditText input = null;
	private Button okButton = null;
	private boolean inputShown = false;

	public ActivationDialog(Context context, int viewLayout, int style, int width, int height)
	{
		super(context, style);
	    // The window field's initializer runs right after the super call, before this line, so
	    // this assignment is not overwritten by it.
	    window = getWindow();
	    WindowManager.LayoutParams wl = window.getAttributes();
	    wl.gravity = Gravity.CENTER;
	    this.context  = context;
		this.setContentView(viewLayout);

		wl = window.getAttributes();
		wl.alpha = 0.8f;
		
		{
			int padding = 15;
			// Width is 15 px per dialogTextUnit plus 10, capped at 20 below the given width. For
			// example, dialogTextUnit 20 gives 310, or 280 when width is 300.
			int w = PlayerFragment.dialogTextUnit*padding+10;
			wl.width = w;
			if(wl.width > width - 20) wl.width = width - 20; 	
		}
		
		{
			int padding = 6;
			// Height is 7 px per dialogTextUnit plus 15, so dialogTextUnit 20 gives 155.
			wl.height = PlayerFragment.dialogTextUnit+15+PlayerFragment.dialogTextUnit*padding;
		}
		wl.gravity = Gravity.CENTER;

		window.setWindowAnimations(StyleRes.dialogAnimation);  
		
		// The edited width, height, alpha and gravity are applied to the window here.
		window.setAttributes(wl);

		// Touching outside the dialog cancels it without running the OK logic.
		this.setCanceledOnTouchOutside(true);
		
		initViews();
		
	}

	private void initViews()
	{
		TextView textView = (TextView) this.findViewById(AppConstants.titleText);
		textView.setText(context.getString(StringIds.activationTitle));
		okButton = (Button)this.findViewById(AppConstants.okButton);
		okButton.setText(StringIds.ok);
		okButton.setOnClickListener(this);
		input = (EditText) findViewById(AppConstants.codeInput);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setOnClickListener(this);
		input.setOnFocusChangeListener(this);
		// On key-down, up, down, back and escape move focus from the field to OK and are consumed,
		// so back does not close the dialog from the field; all other keys reach the field.
		input.setOnKeyListener(new View.OnKeyListener() 
		{
            public boolean onKey(View v,int keyCode,KeyEvent event) 
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                	if(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                	{
                		okButton.requestFocus();
                		return true;
                	}
                }
                return false;
            }			
		});
		// Giving the field focus at start fires onFocusChange, which brings up the keyboard.
		input.requestFocus();
	}
	
	private void updateSoftInput(Context context, EditText input, boolean show)
	{
		try{
			// Each host is asked for its own field: the home screen's activeDialog, the settings
			// list's idleDialog.
			if(context != null && (context instanceof WaxPlayerSetting ? ((WaxPlayerSetting)context).activeDialog != null : ((WaxPlayerSetting2)context).idleDialog != null))
			{
				if(show)
				{
					inputShown = true;
					ActivationDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);	
				}else
				{
					inputShown = false;
					ActivationDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0); 				
				}
			}
		}catch (Exception e) {
		}
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if(v.getId() == AppConstants.codeInput)
		{
			// hasFocus is captured when focus changes; the Handler posts to the current thread's
			// looper.
			new Handler().postDelayed(new Runnable() 
            {
				@Override
				public void run()
				{
					updateSoftInput(context, input, hasFocus);
				}
            }, 200) ; 
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view.getId() == AppConstants.okButton)
		{
			String s = input.getText().toString();
			// Empty input skips all checks, so OK just closes the dialog.
			if(s != null && s.length()>0)
			{
				 // The activation path is taken only in activation mode while the activator
				 // reports state 0; otherwise the text goes through the code check.
				 if (WaxPlayService.activationMode && WaxPlayService.activator.getState() == 0)
				 {
					// The code must be exactly 10 characters and pass isValidCode; returning here
					// skips the close below.
					if(s.length()!= 10 || !AppConstants.isValidCode(s))
					{
						WaxPlayer.playService.showMessage(5, true, "ACTIVATION FORMAT ERROR!", 0);
						input.requestFocus();
						return;
					}
	        		WaxPlayService.activator.activate(s);
	        		try
	        		{
	        			// If the context is not a WaxPlayerSetting, the cast throws and is
	        			// ignored.
	        			if(((WaxPlayerSetting)context).activeDialog != null)
	        				((WaxPlayerSetting)context).activeDialog = null;
	        		}catch(Exception e)
	        		{
	        		}		        		
				 }else
				 {
					 WaxPlayService.sr(s);
					 // A result of 1 shows the accepted message and 0 the rejected one; any other
					 // value shows no message.
					 int r = WaxPlayService.checkCode();
					 if(r == 1)
					 {
						WaxPlayService.showMessage(8, false,  context.getString(StringIds.codeAccepted));
					 }else
					 {
						 if(r == 0) WaxPlayService.showMessage(8, false,  context.getString(StringIds.codeRejected));
					 } 
					 try
					 {
						 if(((WaxPlayerSetting2)context).idleDialog != null)
							((WaxPlayerSetting2)context).idleDialog = null;
					 }catch(Exception e)
					 {
					 }						 
				 } 
			}
			// This runs for empty input and after both paths.
			try{
				this.cancel();
				this.dismiss();
			}catch(Exception e)
			{
			}
		}else if(view.getId() == AppConstants.codeInput)
		{
			new Handler().postDelayed(new Runnable() 
            {
				@Override
				public void run()
				{
					// Each tap on the field flips the keyboard from its last recorded state.
					updateSoftInput(context, input, !inputShown);
				}
            }, 200) ; 
		}
	}
	Window window = null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
}
