/*
 * Lets the user pick a buffer level with a seek bar of 61 steps, 0 to 60. The value shown is 100
 * plus 50 per step. The chosen step is kept locally until the OK button is pressed. Then the
 * owning WaxPlayerSetting2 dialog reference is cleared, and a changed value is saved, announced,
 * passed to WaxPlayService.stpb when nativeLoaded is true, and followed by a view refresh.
 */
package app.player;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.overlay.AppSettings;
import app.res.DrawableIds;
import app.res.StyleRes;
import app.res.StringIds;
import app.res.ViewIds;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.ui.WaxPlayerSetting2;
import com.evmenex.ui.PlayerFragment;

public class SeekBarDialog extends Dialog implements View.OnClickListener {
	private Context context = null;
	/**
	 * Field initializers run before the constructor body, so this copies the saved buffer step
	 * once, when the dialog is created.
	 */
	private int airtunebuf=AppSettings.airTuneBuffer;
	private SeekBar abSeekBar = null;
	private Button okButton = null;
	private TextView abTextView = null;
	Window window = null;

	public SeekBarDialog(Context context, int layout, int style,
					  int width,int height) {
		super(context, style);
		window = getWindow();
		this.context = context;
		setContentView(layout);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = (float) 0.8; // 设置
		// Width is dialogTextUnit*20, e.g. 50 gives 1000, capped at the screen width minus 20.
		wl.width = PlayerFragment.dialogTextUnit*20;
		if (wl.width > (width - 20)) {
			wl.width = width-20;

		}
		// With dialogTextUnit 50 the height is 350+50+15 = 415.
		wl.height = PlayerFragment.dialogTextUnit*7+PlayerFragment.dialogTextUnit+15;
		wl.gravity = Gravity.CENTER;
		window.setWindowAnimations(StyleRes.dialogAnimation);// 添加动画
		window.setAttributes(wl);
		this.setCanceledOnTouchOutside(true);
		initSeekBar();
	}

	private void initSeekBar() {
		TextView tmpTv = (TextView) findViewById(ViewIds.bufferTitle);
		tmpTv.setText(context.getString(StringIds.bufferTitle));
		tmpTv = (TextView) findViewById(ViewIds.bufferLabel);
		tmpTv.setText(context.getString(StringIds.bufferLabel));
		tmpTv = (TextView) findViewById(ViewIds.bufferHint);
		tmpTv.setText(context.getString(StringIds.bufferHint));
		abSeekBar = (SeekBar) findViewById(ViewIds.bufferSeekBar);
		abTextView = (TextView) findViewById(ViewIds.bufferValue);
		// The shown value is 100 plus 50 times the step, so step 0 gives 100, step 10 gives 600
		// and step 60 gives 3100.
		abTextView.setText(""+(100+AppSettings.airTuneBuffer*50));
		okButton = (Button) findViewById(ViewIds.bufferOkButton);
		// This is the int overload of setText, which resolves the ID as a string resource.
		okButton.setText(StringIds.okText);
		okButton.setOnClickListener(this);
		abSeekBar.setProgressDrawable(context.getResources().getDrawable(DrawableIds.seekBarProgress));
		abSeekBar.setMax(60);
		abSeekBar.setProgress(airtunebuf);
		abSeekBar.requestFocus();
		abSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user moves update the local step; the programmatic setProgress above does
				// not need to.
				if (fromUser) {
					airtunebuf = progress;
					abTextView.setText(""+(100+airtunebuf*50));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == ViewIds.bufferOkButton) {
			try {
				// The close happens only when the owner's deviceDialog is non-null. The apply step
				// below runs whether or not the dialog closed.
				if (((WaxPlayerSetting2) context).deviceDialog != null) {
					((WaxPlayerSetting2) context).deviceDialog = null;
					cancel();
					dismiss();
				}
			} 
			catch (Exception e) {}
			// The comparison reads AppSettings.airTuneBuffer at click time, so confirming an
			// unchanged value does nothing more.
			if(airtunebuf!=AppSettings.airTuneBuffer)
			{                    
				((WaxPlayerSetting2) context).settings.setAirTuneBuffer(airtunebuf);
				WaxPlayService.showMessage(2, false, context.getString(StringIds.bufferChangedMessage));
				if (WaxPlayService.nativeLoaded) {
					// The value passed is AppSettings.airTuneBuffer read after the save, plus a
					// fixed offset, together with two other AppSettings values.
					WaxPlayService.stpb(AppSettings.airTuneBuffer+3932160,
							AppSettings.maxBitrateOverride,AppSettings.spareSlot);
				}
				((WaxPlayerSetting2) context).refreshViews(false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}
}
