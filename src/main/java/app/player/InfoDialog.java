/*
 * Shows a centred info dialog listing a model line, a version and several labelled detail lines,
 * all read from static WaxPlayService and AppSettings values. The dialog size derives from
 * PlayerFragment.dialogTextUnit. The constructor lays out the window, then initView caches the
 * text views and fillInfo writes them. While the dialog is open, onKeyDown watches arrow keys for
 * a fixed four-key sequence. That sequence can call WaxPlayService.openHiddenSettings when several
 * service flags allow it.
 */
package app.player;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.overlay.AppSettings;
import app.res.StyleRes;
import app.res.StringIds;
import app.res.ViewIds;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.PlayerFragment;

public class InfoDialog extends Dialog {
	private TextView mdlText = null;
	private TextView fwText = null;
	private TextView db0Text = null;
	private TextView db11Text = null;
	private TextView db12Text = null;
	private TextView db13Text = null;
	private TextView mvsrText = null;
	private Context context = null;
	Window window = null;
	/**
	 * These two fields carry the arrow-sequence progress between onKeyDown calls: the time of the
	 * last arrow press, and how many keys have matched so far.
	 */
	private long lastKeyTime = 0L;
	private int keySequence = 0;
	
	public InfoDialog(Context context, int layout, int style,
					  int width,int height) {
		super(context, style);

		window = getWindow();
		window.getAttributes().gravity = Gravity.CENTER;

		this.context = context;
		setContentView(layout);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = (float) 0.8;
		// Width scales with PlayerFragment.dialogTextUnit, e.g. 50*19+10 = 960, capped at the screen
		// width minus 20.
		wl.width = PlayerFragment.dialogTextUnit*19+ 10;
		if (wl.width >(width - 20) ) {
			wl.width = width-20;
		}
		// With dialogTextUnit 50 this is 500+10+50+15 = 575; "JingGong" devices then subtract 150.
		wl.height = PlayerFragment.dialogTextUnit*10+ 10+PlayerFragment.dialogTextUnit+15;
		// The height reduction applies only when WaxPlayService.man starts with that prefix; every
		// other value keeps the full height.
		if(WaxPlayService.man.startsWith("JingGong"))
			wl.height-=PlayerFragment.dialogTextUnit*3;
		wl.gravity = Gravity.CENTER;
		window.setWindowAnimations(StyleRes.dialogAnimation);
		window.setAttributes(wl);
		this.setCanceledOnTouchOutside(true);
		initView();
	}
	
	/**
	 * Returns an empty string when WaxPlayService.deviceInfo is null, so the model line then shows
	 * only its label.
	 */
	private String getVersion()
	{
		AppConstants.DeviceInfo dvn=WaxPlayService.deviceInfo;
		if(dvn!=null)
			return dvn.getVersion();
		return "";
	}
	private void initView()
	{
		// The title comes from a prefix and a suffix resource. The six detail views are cached
		// before fillInfo writes to them.
		TextView tv = (TextView) findViewById(ViewIds.infoTitle);
		tv.setText(context.getString(StringIds.infoTitlePrefix)+context.getString(StringIds.infoTitleSuffix));
		mdlText = (TextView) findViewById(ViewIds.infoModelText);
		fwText = (TextView) findViewById(ViewIds.infoFirmwareText);
		db0Text = (TextView) findViewById(ViewIds.infoDb0Text);
		db11Text = (TextView) findViewById(ViewIds.infoDb11Text);
		db12Text = (TextView) findViewById(ViewIds.infoDb12Text);
		db13Text = (TextView) findViewById(ViewIds.infoDb13Text);
		fillInfo();
	}
	private void fillInfo()
	{
        // The version suffix is appended in brackets only when it is non-null and non-empty, so a
        // suffix "x" gives the label, the version and " [x]".
        String str=context.getString(StringIds.infoModelLabel)+getVersion();
        if(WaxPlayService.versionSuffix!=null)
            if(WaxPlayService.versionSuffix.length()>0)
                str+=" ["+WaxPlayService.versionSuffix+"]";
        String fwstr=context.getString(StringIds.infoFirmwareLabel);
    	// When hideDetails is set, the firmware, db0, db11 and db13 lines show only their labels.
    	// The db12 line ignores that flag and depends only on extraInfo being non-empty.
    	if (!WaxPlayService.hideDetails)
    		fwstr+=AppSettings.productName;
		String db0str=context.getString(StringIds.infoDb0Label);
    	if (!WaxPlayService.hideDetails)
			db0str+=AppSettings.getSupportEmail();
		String db11str=context.getString(StringIds.infoDb11Label);
    	if (!WaxPlayService.hideDetails)
			db11str+=AppSettings.getWebsiteUrl();
        String db12str=context.getString(StringIds.infoDb12Label);
		if (WaxPlayService.extraInfo != null)
			if(WaxPlayService.extraInfo.length()>0)
	        	db12str+=WaxPlayService.extraInfo;
        String db13str=context.getString(StringIds.infoDb13Label);
    	if (!WaxPlayService.hideDetails)
    		db13str+=WaxPlayService.getStatusText();
		mdlText.setText(str);
		fwText.setText(fwstr);
		db0Text.setText(db0str);
		// The db0 line is hidden for the same manufacturer prefix that shortens the height.
		if(WaxPlayService.man.startsWith("JingGong"))
			db0Text.setVisibility(View.GONE);
		db11Text.setText(db11str);
		db11Text.setVisibility(View.GONE);
		db12Text.setText(db12str);
		db13Text.setText(db13str);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the four arrow keys take part in the sequence; every other key goes straight to the
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_DPAD_UP||keyCode==KeyEvent.KEYCODE_DPAD_DOWN||
				keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			// Down, Up, Right, Left, each within a second, opens the hidden settings
			int kma[]={KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_DPAD_UP,
						KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent.KEYCODE_DPAD_LEFT};
			// A gap of more than one second resets the count before the match test, so a slow
			// press can only count as the first key again.
			if(System.currentTimeMillis()-lastKeyTime>1000)
				keySequence=0;
			lastKeyTime=System.currentTimeMillis();
			// A matched arrow is consumed and never reaches super. A wrong arrow resets the count
			// and is not retried as the first step, so Down then Down leaves the count at 0.
			if(keySequence<kma.length&&keyCode==kma[keySequence])
			{
				keySequence++;
				if(keySequence==kma.length)
				{
					try
					{
						// Settings open only when tfb and pgb are both 0, nativeLoaded is true,
						// debugUnlockAllowed is true and getStateCode() is not -22. Any exception
						// along the way is swallowed.
						if(WaxPlayService.tfb==0&&WaxPlayService.pgb==0)
							if(WaxPlayService.nativeLoaded)
								if(WaxPlayService.debugUnlockAllowed&&WaxPlayService.getStateCode()!=-22)
							        WaxPlayService.openHiddenSettings(context);
					}
					catch(Exception e)
					{
					}
					// The count resets after a full sequence whether or not the settings opened,
					// so the next Down starts over.
					keySequence=0;
				}
				return true;
			}
			else
				keySequence=0;
		}
	    return super.onKeyDown(keyCode, event);
	}
}
