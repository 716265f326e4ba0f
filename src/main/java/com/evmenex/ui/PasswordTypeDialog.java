/*
 * Lets the user choose no password, a fixed password or a dynamic password, with the radio buttons
 * preset from stored settings. The constructor derives passwordType from AppSettings, checks and
 * focuses the matching button, sizes the window, and fills in texts in setupViews. When a click
 * picks a type different from the current one, the new mode is written to
 * WaxPlayService.settingsStore, or PasswordDialog opens in mode 1, which saves a fixed password
 * itself. The dialog then closes, and for the no-password and dynamic choices the service and the
 * owning WaxPlayerSetting2 are updated here.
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

public class PasswordTypeDialog extends Dialog implements android.view.View.OnClickListener
{
	RadioButton noPasswordRadio=null;
	RadioButton fixedPasswordRadio=null;
	RadioButton dynamicPasswordRadio=null;
	/**
	 * 0 for none, 1 for fixed, 2 for dynamic; it is set once in the constructor and clicks do not
	 * change it.
	 */
	private int passwordType=0;
	private Context context=null;
	/**
	 * Only passed on to the PasswordDialog opened for a fixed password; the constructor replaces
	 * 1280 with its argument.
	 */
	private int screenWidth=1280;
	Window window=null;
	public PasswordTypeDialog(
			Context context, 
			int layout, 
			int style, 
			int screenWidth, 
			int screenHeight) 
	{
		super(context, style);
		window = getWindow();
		this.context=context;
		this.screenWidth=screenWidth;
		setContentView(layout);
  		// The dynamic flag wins over a stored password: with passwordDymc 1 and a non-empty
  		// password the type is 2.
  		if(AppSettings.passwordDymc!=0)
  		{
			passwordType=2;
		}
  		else if(AppSettings.password!=null&&AppSettings.password.length()>0)
  		{
  			passwordType=1;
  		}
		RadioButton rb1=(RadioButton)findViewById(R.id.passwdlist_no);
		RadioButton rb2=(RadioButton)findViewById(R.id.passwdlist_fixed);
		RadioButton rb3=(RadioButton)findViewById(R.id.passwdlist_dynamic);
		noPasswordRadio=rb1;
		fixedPasswordRadio=rb2;
		dynamicPasswordRadio=rb3;
		rb1.setFocusable(true);
		rb2.setFocusable(true);
		rb3.setFocusable(true);
		if (passwordType==2) 
		{
			rb1.setChecked(false);
			rb2.setChecked(false);
			rb3.setChecked(true);
			rb3.requestFocus();
		}
		else if(passwordType==1) 
		{
			rb1.setChecked(false);
			rb3.setChecked(false);
			rb2.setChecked(true);
			rb2.requestFocus();
		}
		else 
		{
			rb2.setChecked(false);
			rb3.setChecked(false);
			rb1.setChecked(true);
			rb1.requestFocus();
		}
		rb1.setOnClickListener(this);
		rb2.setOnClickListener(this);
		rb3.setOnClickListener(this);
		WindowManager.LayoutParams params = window.getAttributes();
		window.setWindowAnimations(R.style.About_dialog);
		params.alpha=(float) 0.8;
		// Width is 12 character cells kept 20 px inside the screen, e.g. charSize 40 gives 480;
		// height matches PasswordDialog at seven cells plus 15 px.
		params.width=UiMetrics.charSize*12;
	    if (params.width>screenWidth-20) 
	    {
	    	params.width=screenWidth-20;
		}
		params.height=UiMetrics.charSize*6+UiMetrics.charSize+15;
		params.gravity=Gravity.CENTER;
		window.setAttributes(params);
		this.setCanceledOnTouchOutside(true);
		setupViews();
	}
	
	private void setupViews() 
	{
		String dialogTitle=context.getString(R.string.passwd_dialog_title);
	    String passwordTypeRadio1=context.getString(R.string.set_passwd_type1);
	    String passwordTypeRadio2=context.getString(R.string.set_passwd_type2);
	    String passwordTypeRadio3=context.getString(R.string.set_passwd_type3);
		TextView tv = (TextView)findViewById(R.id.passwdlist_title_text);
		tv.setText(dialogTitle);
		noPasswordRadio.setText(passwordTypeRadio1);
		fixedPasswordRadio.setText(passwordTypeRadio2);
		dynamicPasswordRadio.setText(passwordTypeRadio3);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) 
    {
		return super.onKeyDown(keyCode, msg);
    }
	
	/**
	 * Closes only while the owning WaxPlayerSetting2 still holds passwdListDialog, and clears that
	 * field first so a second call does nothing; exceptions, such as a context of another type,
	 * are ignored.
	 */
	private void dismissDialog()
	{
		try
		{
			if (((WaxPlayerSetting2)context).passwdListDialog!=null) 
			{
				((WaxPlayerSetting2)context).passwdListDialog=null;
				this.cancel();
				this.dismiss();
			}
		}
		catch (Exception e) 
		{
		}
	}
	
	@Override  
	public void onClick(View v) 
	{
	  // Starts as the current type, so clicking the already chosen button leaves settings alone
	  // but still runs the update below for types 0 and 2.
	  int passwordTypeSetted=passwordType;
	  switch (v.getId())
	  {
		case R.id.passwdlist_no:
		{
				RadioButton rb1=(RadioButton)findViewById(R.id.passwdlist_no);
				RadioButton rb2=(RadioButton)findViewById(R.id.passwdlist_fixed);
				RadioButton rb3=(RadioButton)findViewById(R.id.passwdlist_dynamic);
				rb1.setChecked(true);
				rb2.setChecked(false);
				rb3.setChecked(false);
				if (passwordType!=0) 
				{
					// Clearing both the password and the dynamic flag gives the state the
					// constructor reads as type 0.
					WaxPlayService.settingsStore.setPassword("");
					WaxPlayService.settingsStore.setPasswordDynamic(0);
					passwordTypeSetted=0;
				}
		}
		break;
	 	case R.id.passwdlist_fixed:
		{
				RadioButton rb1=(RadioButton)findViewById(R.id.passwdlist_no);
				RadioButton rb2=(RadioButton)findViewById(R.id.passwdlist_fixed);
				RadioButton rb3=(RadioButton)findViewById(R.id.passwdlist_dynamic);
				rb1.setChecked(false);
				rb2.setChecked(true);
				rb3.setChecked(false);
				// The fixed choice writes nothing here; the new PasswordDialog is stored on the
				// owning screen, where its confirm and keyboard code look it up. If it is closed
				// without confirming, stored settings stay unchanged.
				if (passwordType!=1) 
				{
					((WaxPlayerSetting2)context).passcodeDialog=new PasswordDialog(
							context, 
							R.layout.waxplayer_passwd, 
							R.style.WaxDialog, 
							screenWidth, 
							WaxPlayer.screenHeight,
							1);
					((WaxPlayerSetting2)context).passcodeDialog.show();
					passwordTypeSetted=1;
				}
		}
		break;
	 	case R.id.passwdlist_dynamic:
		{
				RadioButton rb1=(RadioButton)findViewById(R.id.passwdlist_no);
				RadioButton rb2=(RadioButton)findViewById(R.id.passwdlist_fixed);
				RadioButton rb3=(RadioButton)findViewById(R.id.passwdlist_dynamic);
				rb1.setChecked(false);
				rb2.setChecked(false);
				rb3.setChecked(true);
				if (passwordType!=2) 
				{
					// Any fixed password is cleared so the dynamic flag alone decides the mode.
					WaxPlayService.settingsStore.setPassword("");
					WaxPlayService.settingsStore.setPasswordDynamic(1);
					passwordTypeSetted=2;
				}
		}
		break;
	   }
	   // Type 1 skips the block below because PasswordDialog updates the service and screen itself
	   // on confirm.
	   dismissDialog();
	   if(passwordTypeSetted==0||passwordTypeSetted==2)
	   {
		   if(WaxPlayService.serviceRunning)
		   {
	    	   String pass="";
	    	   WaxPlayService.stpw(AppSettings.passwordDymc, AppSettings.password);
	    	   // For none or dynamic the service is told no password is in use, with an empty
	    	   // pass; the settings screen is refreshed even when the service is stopped.
	    	   WaxPlayService.updatePasswordState(
	    			   context, 
	    			   WaxPlayService.deviceName, 
	    			   false, 
	    			   pass, 
	    			   WaxPlayer.primaryPort, 
	    			   WaxPlayer.secondaryPort
	    	   );
		   }
		   ((WaxPlayerSetting2)context).refreshSettings(false);
	   }
  }
}
