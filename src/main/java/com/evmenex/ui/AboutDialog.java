/*
 * Builds a centred, translucent About window whose size comes from PlayerFragment.dialogTextUnit
 * and the given screen width, then fills it with version, vendor, device-name and MAC lines taken
 * from WaxPlayService and AppSettings. Vendor lines are blanked when hideVendorInfo is set, and
 * some lines are hidden for makers whose name starts with "JingGong". A hidden D-pad sequence
 * opens WaxPlayerPurchase when the service's purchase conditions hold.
 */
package com.evmenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evmenex.airplayer2.R;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.utils.AppSettings;

public class AboutDialog extends Dialog
{
	private TextView versionInfo = null;
	private TextView developer = null;
	private TextView feedback = null;
	private TextView website = null;
    private TextView macAddr = null;
    private TextView devName = null;
    private Context mContext = null;
    Window window = null;
    /**
     * Position reached in the hidden D-pad sequence; it is reset after a pause of more than 1000
     * ms or a wrong key.
     */
    private int konamic = 0;
    private long lastKeyTime = 0;
    
	public AboutDialog(Context context, int viewId, int style, int wid, int hei)
	{
		super(context, style);
		window = getWindow();
		android.view.WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		this.mContext = context;
		setContentView(viewId);
		lp.alpha  = 0.8f;
		// Width is 19·v+10 capped at wid-20, and height is 11·v+25, where v =
		// PlayerFragment.dialogTextUnit. For v = 40 that gives 770 by 465, or 770 by 345 after the
		// 3·v cut for JingGong makers.
		lp.width = PlayerFragment.dialogTextUnit*19+10;
		
		if(lp.width>wid-20)
		{
			lp.width = wid-20; 
		}
		
		lp.height = PlayerFragment.dialogTextUnit*10+10+PlayerFragment.dialogTextUnit+15;
		if(WaxPlayService.man.startsWith("JingGong"))
			lp.height -=PlayerFragment.dialogTextUnit*3;
		lp.gravity = Gravity.CENTER;
		window.setWindowAnimations(R.style.About_dialog);
		window.setAttributes(lp);
        setCanceledOnTouchOutside(true);
        // The views are looked up before fillValues writes into them.
        this.initView();        
        this.fillValues();
	}

	private String getDeviceInfo()
	{
		SenderUtils.DeviceInfo devInfo = WaxPlayService.deviceInfo;
		// Returns an empty string when the service has no device info yet.
		return devInfo!=null?devInfo.getAppVersion():"";
	}
	
    private void initView()
    {
    	((TextView)findViewById(R.id.about_title_text)).setText
    	(mContext.getString(R.string.about_dialog_title_P1)
    	+mContext.getString(R.string.app_name));
    	
    	
    	versionInfo = (TextView)findViewById(R.id.VersionInfo);
    	developer = (TextView)findViewById(R.id.Developer);
    	feedback = (TextView)findViewById(R.id.Feedback);
    	website = (TextView)findViewById(R.id.Website);
    	devName = (TextView)findViewById(R.id.DevName);
    	macAddr = (TextView)findViewById(R.id.MacAddr);
    }
    
    private void fillValues()
    {
    	String about_content = mContext.getString(R.string.about_dialog_versioninfo) +
    			this.getDeviceInfo();
		String sccode = WaxPlayService.scCode;
		// A non-empty code is appended in brackets after the version.
		if(sccode != null && sccode.length() > 0)
			about_content += " ["+WaxPlayService.scCode+"]";
    	String about_developer = mContext.getString(R.string.about_dialog_developer);
    	// With hideVendorInfo set, the developer, feedback and website lines show only their
    	// labels.
    	if(!WaxPlayService.hideVendorInfo)
    		about_developer += AppSettings.brandName;
    	String about_feedback = mContext.getString(R.string.about_dialog_feedback);
    	if(!WaxPlayService.hideVendorInfo)
    		about_feedback += AppSettings.getSupportEmail();
    	String about_website = mContext.getString(R.string.about_dialog_website);
    	if(!WaxPlayService.hideVendorInfo)
    		about_website += AppSettings.getServiceUrl();

    	String about_devname = mContext.getString(R.string.about_dialog_curdevname);
    	String rcvDevName = WaxPlayService.deviceName;
		if(rcvDevName != null && rcvDevName.length() > 0)
			about_devname += WaxPlayService.deviceName;
        String about_macaddr = mContext.getString(R.string.about_dialog_curmac);
        String macValue = null;
        if(WaxPlayService.macEnabled)
        	 macValue = WaxPlayService.ha2(0, "");
		// The MAC is shown only when it is enabled and not all zeros. A value starting with
		// ff:ff:ff:ff:ff: is replaced by WaxPlayService.ad. The label always appears, even when
		// hideVendorInfo withholds the value.
		if(macValue != null && !macValue.equals("00:00:00:00:00:00"))
		{
			if(macValue.toLowerCase().startsWith("ff:ff:ff:ff:ff:"))
				macValue = WaxPlayService.ad;
            if(!WaxPlayService.hideVendorInfo)
                about_macaddr += macValue;
		}
    	versionInfo.setText(about_content);
    	developer.setText(about_developer); 
    	feedback.setText(about_feedback);
		if(WaxPlayService.man.startsWith("JingGong"))
			feedback.setVisibility(View.GONE);
    	website.setText(about_website);
    	// The website line is always hidden, while the feedback line is hidden only for JingGong
    	// makers.
    	website.setVisibility(View.GONE);
    	devName.setText(about_devname);
    	macAddr.setText(about_macaddr);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP
			|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
			|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
			|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
	    {
			// hidden D-pad sequence that opens the purchase screen
			int[] konami = { KeyEvent.KEYCODE_DPAD_DOWN
					, KeyEvent.KEYCODE_DPAD_UP
					, KeyEvent.KEYCODE_DPAD_RIGHT
					, KeyEvent.KEYCODE_DPAD_LEFT
					};
			long curtime = System.currentTimeMillis();
			if(curtime-lastKeyTime>1000)
			{
				konamic = 0;
			}
			lastKeyTime = System.currentTimeMillis();
			// Down, Up, Right, Left, each within 1000 ms of the previous press, completes the
			// sequence; a wrong key resets the count and passes to the default handler.
			if(konamic < konami.length && keyCode==konami[konamic])
			{
				konamic++;
				if(konamic==konami.length)
				{
					try
					{
						// The purchase screen starts only when tfb and pgb are 0, MAC and purchase
						// are enabled, and the status code is not -22. Errors while starting it
						// are ignored, and the count resets in either case.
						if(WaxPlayService.tfb==0 && WaxPlayService.pgb==0 
							&& WaxPlayService.macEnabled 
							&& WaxPlayService.purchaseEnabled && WaxPlayService.getStatusCode()!=-22)
						{
							Intent keyIntent = new Intent(mContext, WaxPlayerPurchase.class);
							// FLAG_ACTIVITY_NEW_TASK lets the start work when mContext is not an
							// Activity.
							keyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	SenderUtils.startActivityCompat(mContext, keyIntent);	
						}
					}
					catch(Exception ex)
					{
					}
					konamic = 0;
				}
				return true;
			}
			else
			{
				konamic = 0;
			}
	    }
		return super.onKeyDown(keyCode, event);
	}

}
