package player;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import app.res.StyleRes;

import com.evmenex.airplayer2.R;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.ui.PlayerFragment;
import com.evmenex.ui.WaxPlayerSetting2;

/**
 * Dialog of five radio buttons for the mirror resolution, modes 1 to 5; amr is the mode it opens
 * with. A pick that differs is stored, handed to the receivers and shown in the list.
 */
public class AmrDialog extends Dialog implements View.OnClickListener {
	private static final int[] optionIds = {R.id.amr_mode_1, R.id.amr_mode_2, R.id.amr_mode_3,
			R.id.amr_mode_4, R.id.amr_mode_5};
	private final RadioButton[] options = new RadioButton[optionIds.length];
	private Context context = null;
	Window window = null;
	private int amr = 0;

	public AmrDialog(Context context, int layout, int style, int amr,
			int width, int height) {
		super(context, style);
		window = getWindow();
		this.context = context;
		setContentView(layout);
		this.amr = amr;
		// The current mode is checked and focused; a mode outside 1 to 5 leaves all unchecked.
		for (int i = 0; i < optionIds.length; i++) {
			options[i] = (RadioButton) findViewById(optionIds[i]);
			options[i].setFocusable(true);
			options[i].setChecked(amr == i + 1);
			if (amr == i + 1)
				options[i].requestFocus();
			options[i].setOnClickListener(this);
		}
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = 0.8f;
		// Sized like the other settings dialogs: a title and five rows.
		wl.width = PlayerFragment.dialogTextUnit * 13;
		if (wl.width > (width - 20)) {
			wl.width = width - 20;
		}
		wl.height = PlayerFragment.dialogTextUnit * 11 + 15;
		wl.gravity = Gravity.CENTER;
		window.setWindowAnimations(StyleRes.dialogAnimation);
		window.setAttributes(wl);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Dismisses only while the host still holds amrDialog, and clears that field first.
	 */
	private void closeDialog() {
		try {
			if (((WaxPlayerSetting2) context).amrDialog != null) {
				((WaxPlayerSetting2) context).amrDialog = null;
				cancel();
				dismiss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		int picked = 0;
		for (int i = 0; i < optionIds.length; i++) {
			options[i].setChecked(v.getId() == optionIds[i]);
			if (v.getId() == optionIds[i])
				picked = i + 1;
		}
		closeDialog();
		if (picked > 0 && picked != amr) {
			WaxPlayService.settings.setAirMirrorResolution(picked);
			WaxPlayService.amr = picked;
			WaxPlayService.notifySettingsChanged(1, 1);
			((WaxPlayerSetting2) context).refreshViews(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
