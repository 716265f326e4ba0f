/*
 * Presents an off/on choice for cursor mode as two radio buttons. The initial check and focus come
 * from the enabled value passed in. A click writes WaxPlayService.settings.setCursorMode only when
 * the choice differs from that starting value. It then closes through the owning
 * WaxPlayerSetting2, and asks that owner to refresh when AppSettings.cursorMode no longer matches
 * the starting value. The context must be a WaxPlayerSetting2, since onClick casts it outside any
 * try block.
 */
package app.player;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import app.overlay.AppSettings;
import app.res.StyleRes;
import app.res.StringIds;
import app.res.ViewIds;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.ui.WaxPlayerSetting2;
import com.evmenex.ui.PlayerFragment;

public class RadioDialog extends Dialog implements View.OnClickListener {
	RadioButton rb0 = null;
	RadioButton rb1 = null; 
	private Context context = null;
	Window window = null;
	/**
	 * This field keeps the cursor mode the dialog opened with; clicks compare against it instead
	 * of against the live setting.
	 */
	private boolean enabled=false;
	public RadioDialog(Context context,int layout, int style,boolean enabled, 
			int width,int height) {
		super(context, style);

		window = getWindow();

		this.context = context;
		setContentView(layout);
		this.enabled=enabled;
		rb0  = (RadioButton) findViewById(ViewIds.radioOff);
		rb1  = (RadioButton) findViewById(ViewIds.radioOn);
		rb0.setFocusable(true);
		rb1.setFocusable(true);
		// Focus follows the checked button, so a remote's select key starts on the current choice.
		if (!enabled){ 
			rb0.setChecked(true);
			rb1.setChecked(false);
			rb0.requestFocus();
		} 
		else {
			rb0.setChecked(false);
			rb1.setChecked(true);
			rb1.requestFocus();
		}
		rb0.setOnClickListener(this);
		rb1.setOnClickListener(this);

		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = (float) 0.8; // 设置
		// With dialogTextUnit 50 the width is 900, capped at the screen width minus 20.
		wl.width = PlayerFragment.dialogTextUnit*18;
		if (wl.width > (width - 20)) {
			wl.width = width-20;
		}
		// With dialogTextUnit 50 the height is 200+50+15 = 265.
		wl.height = PlayerFragment.dialogTextUnit*4+PlayerFragment.dialogTextUnit+15;
		wl.gravity = Gravity.CENTER;
		window.setWindowAnimations(StyleRes.dialogAnimation);
		window.setAttributes(wl);
		this.setCanceledOnTouchOutside(true);
		initView();
	}
	
	private void initView()
	{
		String str=context.getString(StringIds.radioTitle);
		String strOff=context.getString(StringIds.radioOff);
		String strOn=context.getString(StringIds.radioOn);
		TextView tv = (TextView) findViewById(ViewIds.radioTitle);
		tv.setText(str);
		rb0.setText(strOff);
		rb1.setText(strOn);
	}

	/**
	 * The dialog closes only when the owner's senderDialog is non-null, and that reference is
	 * cleared first. Any exception, including a failed cast, is swallowed and leaves the dialog
	 * open.
	 */
	private void closeDialog(){
		try {
			if (((WaxPlayerSetting2) context).senderDialog != null) {
				((WaxPlayerSetting2) context).senderDialog = null;
				cancel();
				dismiss();
			}
		} 
		catch (Exception e) {}
	}
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == ViewIds.radioOn) {
			rb1.setChecked(true);
			rb0.setChecked(false);
			// Choosing the value already in effect skips the settings write.
			if (!enabled)
				WaxPlayService.settings.setCursorMode(true);
		} 
		else if (i == ViewIds.radioOff) {
			rb1.setChecked(false);
			rb0.setChecked(true);
			if (enabled)
				WaxPlayService.settings.setCursorMode(false);
		}
		closeDialog();
		// The cast here sits outside a try block, so a context that is not a WaxPlayerSetting2
		// throws when the mode has changed.
		if (enabled!=AppSettings.cursorMode)
			((WaxPlayerSetting2)context).refreshViews(false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}
}
