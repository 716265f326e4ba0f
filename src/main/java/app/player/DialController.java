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

import com.evmenex.airplayer2.R;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.ui.PlayerFragment;
import com.evmenex.ui.WaxPlayerSetting2;

/**
 * Choice dialog of the settings list with two modes. Mode 1 picks the player engine (playerSwitch
 * 1, 2 or 3); mode 2 picks hardware or software decoding of the mirrored screen (mirrorHwDecode 1
 * or 0). A pick that differs from the value at opening is stored and shown in the list.
 */
public class DialController extends Dialog implements View.OnClickListener {
	RadioButton firstOption = null;
	RadioButton secondOption = null;
	RadioButton thirdOption = null;
	private Context context = null;
	Window window = null;
	private int mode = 1;
	/** The value the dialog opened with: the engine in mode 1, the decoding in mode 2. */
	private int current = 0;

	/**
	 * playerSwitch and useSystemPlayer are the engine shown in the list (the second engine with
	 * the system flag gets the system text). The list passes true and 2 for flag and level, and
	 * null for extra; neither mode reads them.
	 */
	public DialController(Context context, int layout, int style, int playerSwitch,
			boolean useSystemPlayer, boolean flag, int level, int width, int height, int mode,
			Object extra) {
		super(context, style);
		window = getWindow();
		this.context = context;
		this.mode = mode;
		setContentView(layout);
		firstOption = (RadioButton) findViewById(R.id.dial_option_1);
		secondOption = (RadioButton) findViewById(R.id.dial_option_2);
		thirdOption = (RadioButton) findViewById(R.id.dial_option_3);
		TextView title = (TextView) findViewById(R.id.dial_title);
		if (mode == 2) {
			current = AppSettings.mirrorHwDecode;
			title.setText(R.string.row_decode);
			firstOption.setText(R.string.decode_hardware);
			secondOption.setText(R.string.decode_software);
			thirdOption.setVisibility(View.GONE);
			firstOption.setChecked(current == 1);
			secondOption.setChecked(current == 0);
		} else {
			current = playerSwitch;
			title.setText(R.string.row_player);
			firstOption.setText(R.string.player_mode_1);
			secondOption.setText(useSystemPlayer ? R.string.player_mode_2_system : R.string.player_mode_2);
			thirdOption.setText(R.string.player_mode_3);
			firstOption.setChecked(current == 1);
			secondOption.setChecked(current == 2);
			thirdOption.setChecked(current == 3);
		}
		if (firstOption.isChecked())
			firstOption.requestFocus();
		else if (secondOption.isChecked())
			secondOption.requestFocus();
		else if (thirdOption.isChecked())
			thirdOption.requestFocus();
		firstOption.setOnClickListener(this);
		secondOption.setOnClickListener(this);
		thirdOption.setOnClickListener(this);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = 0.8f;
		// Sized like SourceDialog, which also has a title and three rows.
		wl.width = PlayerFragment.dialogTextUnit * 12;
		if (wl.width > (width - 20)) {
			wl.width = width - 20;
		}
		wl.height = PlayerFragment.dialogTextUnit * 7 + 15;
		wl.gravity = Gravity.CENTER;
		window.setWindowAnimations(StyleRes.dialogAnimation);
		window.setAttributes(wl);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Dismisses only while the host still holds this dialog (bitrateDialogA for mode 1,
	 * bitrateDialogB for mode 2), and clears that field first.
	 */
	private void closeDialog() {
		try {
			WaxPlayerSetting2 host = (WaxPlayerSetting2) context;
			if (mode == 2 ? host.bitrateDialogB != null : host.bitrateDialogA != null) {
				if (mode == 2)
					host.bitrateDialogB = null;
				else
					host.bitrateDialogA = null;
				cancel();
				dismiss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		firstOption.setChecked(v == firstOption);
		secondOption.setChecked(v == secondOption);
		thirdOption.setChecked(v == thirdOption);
		int picked;
		if (mode == 2)
			picked = v == firstOption ? 1 : 0;
		else
			picked = v == firstOption ? 1 : (v == secondOption ? 2 : 3);
		closeDialog();
		if (picked != current) {
			if (mode == 2) {
				WaxPlayService.settings.setMirrHwDec(picked);
				WaxPlayService.notifySettingsChanged(1, 1);
			} else {
				WaxPlayService.settings.setPlayerSwitch(picked);
			}
			((WaxPlayerSetting2) context).refreshViews(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
