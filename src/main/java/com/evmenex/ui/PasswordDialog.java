/*
 * Shows a small centered dialog where the user enters or edits a password, then stores it in one
 * of two ways chosen by passwordMode. The constructor sizes the window from UiMetrics.charSize and
 * calls setupViews, which registers this object as click and focus listener on the input field and
 * the confirm button. Focus changes and clicks on the field toggle the soft keyboard after a 200
 * ms delay through setSoftInputVisible. Confirm detaches the dialog from the owning
 * WaxPlayerSetting2, closes it, and writes the password to settingsStore. When the service is
 * running, it also pushes the new state to WaxPlayService, then refreshes the settings screens.
 */
package com.evmenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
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

public class PasswordDialog extends Dialog implements android.view.View.OnClickListener, View.OnFocusChangeListener
{
	private EditText passwordInput=null;
	private Button confirmButton=null;
	private Context context=null;
	/**
	 * maxLength caps what the field accepts, while fixedMaxLength is the stricter limit checked on
	 * confirm in mode 1, so 7 to 32 characters can be typed but are then rejected.
	 */
	private static int maxLength=32;
	private static int fixedMaxLength=6;
	Window window=null;
	/**
	 * Records whether the keyboard was last shown, so a click on the field flips it.
	 */
	private boolean softInputShown = false;
	/**
	 * 1 saves a fixed password through setPassword, 2 saves through setLockPassword, and any other
	 * value stores nothing on confirm.
	 */
	private int passwordMode=1;
	public PasswordDialog(
			Context context, 
			int layout, 
			int style, 
			int screenWidth, 
			int screenHeight, 
			int passwordMode) 
	{
		super(context, style);
		window = getWindow();
		window.getAttributes().gravity = Gravity.CENTER;
		this.context=context;
		this.passwordMode=passwordMode;
		setContentView(layout);
		WindowManager.LayoutParams params = window.getAttributes();
		params.alpha=(float) 0.8;
		// Width is 18 character cells plus 10 px, kept 20 px inside the screen: charSize 40 gives
		// 730, but on a 640-wide screen it becomes 620.
		params.width=UiMetrics.charSize*18+10;
	    if (params.width>screenWidth-20) 
	    {
	    	params.width=screenWidth-20;
		}
		// Height is seven character cells plus 15 px and is not clamped; screenHeight is not used.
		params.height=UiMetrics.charSize*6+UiMetrics.charSize+15;
		params.gravity=Gravity.CENTER;
		window.setWindowAnimations(R.style.About_dialog);
		window.setAttributes(params);
		this.setCanceledOnTouchOutside(true);
		// setupViews runs last because it looks up views in the content view set above.
		setupViews();
	}

	/**
	* 处理控件初始化、数据设置等
	*/
	private void setupViews()
	{
		TextView tv = (TextView)findViewById(R.id.passwd_title_text);
		tv.setText(context.getString(R.string.passwd_dialog_title));
		Button btnConfirm=(Button)findViewById(R.id.PasswdConfirm);
		confirmButton=btnConfirm;
		btnConfirm.setText(R.string.alertdlg_confirm);
		btnConfirm.setOnClickListener(this);
		EditText etPassword=(EditText)findViewById(R.id.PasswdInput);
		passwordInput=etPassword;
		etPassword.setInputType(129);  
		// Longer input is cut at maxLength characters rather than rejected.
		InputFilter[] inputFilters = new InputFilter[] {new InputFilter.LengthFilter(maxLength) };
		etPassword.setFilters(inputFilters);
		etPassword.setOnClickListener(this);
		etPassword.setOnFocusChangeListener(this);
		// Up, down, back and escape on key-down move focus to the confirm button and are consumed,
		// so back pressed inside the field does not close the dialog; other keys keep their
		// default handling.
		etPassword.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if (event.getAction()==KeyEvent.ACTION_DOWN&&
					(keyCode==KeyEvent.KEYCODE_DPAD_UP||
					keyCode==KeyEvent.KEYCODE_DPAD_DOWN||
					keyCode==KeyEvent.KEYCODE_BACK||
					keyCode==KeyEvent.KEYCODE_ESCAPE)) 
				{
					confirmButton.requestFocus();
					return true;
				}
				return false;
			}
		});
		etPassword.requestFocus();
	    // The stored password is shown only when it is non-empty and WaxPlayService.cryptoReady is
	    // set, after passing through cd with 0; otherwise the field stays empty.
	    if ((AppSettings.password.length()>0)) 
	    {
	    	if(WaxPlayService.cryptoReady) 
	    	{
		    	String showPassword=WaxPlayService.cd(AppSettings.password, 0);
		    	etPassword.setText(showPassword);
	    	}
		}
	}
	
	/**
	 * Acts only while the owning WaxPlayerSetting2 still holds passcodeDialog, so a delayed call
	 * arriving after confirm cleared it does nothing; a context of another type makes the cast
	 * throw, and the empty catch swallows it.
	 */
	private void setSoftInputVisible(Context context, EditText editText, boolean visible)
	{
		try
		{
		    if (context!=null&&(((WaxPlayerSetting2)context).passcodeDialog!=null)) 
		    {
				if (visible) 
				{
					softInputShown=true;
					Window wd=this.getWindow();
					wd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0);
				} 
				else 
				{
					softInputShown=false;
					Window wd=this.getWindow();
					wd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		}
		catch (Exception e) 
		{
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) 
    {
		return super.onKeyDown(keyCode, msg);
    }
	
	@Override  
    public void onClick(View v) 
    {
    	// password starts as the stored value and is null at the end when nothing should be saved;
    	// a non-null value at the end triggers the settings refresh.
    	String password="", userPassword="";
		switch (v.getId())
		{
			case R.id.PasswdInput:
			{
				// After 200 ms the keyboard toggles against softInputShown, so repeated taps show
				// and hide it in turn.
				new Handler().postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						setSoftInputVisible(context, passwordInput, !softInputShown);
					}
				},200);
			}
			break;
			case R.id.PasswdConfirm:
	    	{
	    		password=AppSettings.password;
	    		userPassword=passwordInput.getText().toString();
				try
				{
				    // The dialog closes before any value is checked, so an over-long entry cannot
				    // be corrected in place and only the toast follows.
				    if (context!=null&&(((WaxPlayerSetting2)context).passcodeDialog!=null)) 
				    {
						((WaxPlayerSetting2)context).passcodeDialog=null;
						this.cancel();
						this.dismiss();
					}
				}
				catch (Exception e) 
				{}
				// In mode 2 an empty field stores an empty lock password; forcing password to ""
				// lets the refresh below run.
				if (passwordMode==2) 
				{
					if (userPassword!=null&&(userPassword.length()>0))
					{
						((WaxPlayerSetting2)context).settingsStore.setLockPassword(userPassword);
					}
					else 
					{
						((WaxPlayerSetting2)context).settingsStore.setLockPassword("");
					}
					password="";
				}
				if (passwordMode==1) 
				{
					// In mode 1, 1 to 6 characters go through cd with 1, or leave password null
					// if cryptoReady is false. Empty input becomes "" and clears the password. Seven
					// or more leave password null, so "1234567" only shows the
					// set_passwd_toast_wrong toast.
					password=null;
					if ((userPassword!=null)&&(userPassword.length()>0)&&(userPassword.length()<=fixedMaxLength)) 
					{
						password=userPassword;
						if (!WaxPlayService.cryptoReady) 
						{
							password=null;
						}
						else
						{
							password=WaxPlayService.cd(password, 1);
						}
					} 
					if ((userPassword!=null)&&(userPassword.length()>fixedMaxLength)) 
					{
						WaxPlayService.showToast(
								8,
								false,
								context.getString(R.string.set_passwd_toast_wrong));
					}
					else if (((userPassword==null)||(userPassword!=null)&&(userPassword.length()==0))) 
					{
						password="";
					}
					// Saving a fixed password also resets the dynamic flag to 0, so fixed and
					// dynamic modes exclude each other.
					if (password!=null) 
					{
						((WaxPlayerSetting2)context).settingsStore.setPasswordDynamic(0);
						((WaxPlayerSetting2)context).settingsStore.setPassword(password);
					    String toastMsg=context.getString(R.string.set_passwd_toast_saved);
					    // Only a running service is updated; updatePasswordState gets use true
					    // when the saved value is non-empty, with pass holding cd of it with 0
					    // when cryptoReady is set, otherwise empty.
					    if (WaxPlayService.serviceRunning) 
					    {
							WaxPlayService.stpw(AppSettings.passwordDymc, AppSettings.password);
							String pass="";
							boolean use=false;
					    	if (password!=null&&(password.length()>0)) 
					    	{
					    		use=true;
					    	}
							if(use) 
							{
						    	if(WaxPlayService.cryptoReady)
						    	{
									pass=WaxPlayService.cd(password, 0);
								}
							}
					    	WaxPlayService.updatePasswordState(
					    			context, 
					    			WaxPlayService.deviceName,
					    			use,
					    			pass,
					    			WaxPlayer.primaryPort, 
					    			WaxPlayer.secondaryPort
					    	);
						}
					}
				}
				// Refreshes the owning screen and, if WaxPlayService.settingActivity is set, calls
				// requestUpdate on it; exceptions there, such as a failed cast to
				// WaxPlayerSetting, are ignored.
				if (password!=null) 
				{
					((WaxPlayerSetting2)context).refreshSettings(false);
					try
					{
						if (WaxPlayService.settingActivity!=null) 
						{
							((WaxPlayerSetting)WaxPlayService.settingActivity).requestUpdate();
						}
					} 
					catch (Exception e) 
					{
					}
				}
	    	}
    		break;
		default:
			{
			}
			break;
		}
    }

    @Override
    public void onFocusChange(View v, final boolean hasFocus) 
    {
		// Gaining focus shows the keyboard and losing focus hides it, again after 200 ms; hasFocus
		// is final so the Runnable can read it.
		if(v.getId()==R.id.PasswdInput) 
		{
			new Handler().postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					setSoftInputVisible(context, passwordInput, hasFocus);
				}
			},200);
		}
	}
}
