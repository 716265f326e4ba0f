/*
 * Presents three radio buttons choosing 1, 2 or 4 player windows, preselected from
 * WaxPlayService.windowCount at construction. A click on a count different from that starting
 * value stores it through WaxPlayService.settings.setMultiCount, and every click closes the dialog
 * through the host activity's receiverDialog field. After a change, the stored count is copied
 * back into windowCount, the host's views refresh, a running player relayouts its windows and
 * notifySettingsChanged is called.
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

import app.res.StyleRes;
import app.res.StringIds;
import app.res.ViewIds;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.ui.WaxPlayer;
import com.evmenex.ui.WaxPlayerSetting2;
import com.evmenex.ui.PlayerFragment;

public class ModeChoiceDialog extends Dialog implements View.OnClickListener {
	RadioButton rbfouritem = null;
	RadioButton rbtwoitem = null;
	RadioButton rbsingleitem = null;

	private Context context = null;
	private boolean modchged = false;
	/**
	 * Window count captured at construction; clicks compare against this, not against which button
	 * is currently checked.
	 */
	private int ainmode = 0;

	Window window = null;

	public ModeChoiceDialog(Context context, int layout, int style,
			int w, int h) {
		super(context, style);
		window = getWindow();
		this.context = context;
		setContentView(layout);
		ainmode = WaxPlayService.windowCount;
		rbfouritem = (RadioButton) this.findViewById(ViewIds.rbFourItem);
		rbtwoitem = (RadioButton) this.findViewById(ViewIds.rbTwoItem);
		rbsingleitem = (RadioButton) this.findViewById(ViewIds.rbSingleItem);
		rbfouritem.setFocusable(true);
		rbtwoitem.setFocusable(true);
		rbsingleitem.setFocusable(true);
		rbfouritem.setChecked(false);
		rbtwoitem.setChecked(false);
		rbsingleitem.setChecked(false);
		// A count other than 1, 2 or 4 leaves all three buttons unchecked and none focused.
		if (ainmode == 1) {
			rbsingleitem.setChecked(true);
			rbsingleitem.requestFocus();
		} else if (ainmode == 2) {
			rbtwoitem.setChecked(true);
			rbtwoitem.requestFocus();
		} else if (ainmode == 4) {
			rbfouritem.setChecked(true);
			rbfouritem.requestFocus();
		}
		rbfouritem.setOnClickListener(this);
		rbtwoitem.setOnClickListener(this);
		rbsingleitem.setOnClickListener(this);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.8f;
		int unit = PlayerFragment.dialogTextUnit;
		// Size scales with PlayerFragment.dialogTextUnit; width is capped to screen width minus 20,
		// e.g. 30 gives 390 unless w is under 410.
		lp.width = unit * 13;
		if (lp.width > w - 20) {
			lp.width = w - 20;
		}
		// Height is 7 * unit + 15, so a unit of 30 gives 225.
		lp.height = unit * 6 + unit + 15;

		lp.gravity = Gravity.CENTER;
		window.setWindowAnimations(StyleRes.dialogAnimation);
		window.setAttributes(lp);
		setCanceledOnTouchOutside(true);
		initLabels();
	}

	private void initLabels() {
		String signLabel = context.getString(StringIds.modeChoiceTitle);
		TextView tvitem = (TextView) this.findViewById(ViewIds.tvModeTitle);
		tvitem.setText(signLabel);
		rbfouritem.setText("4");
		rbtwoitem.setText("2");
		rbsingleitem.setText("1");
	}

	/**
	 * Dismisses only while the host's receiverDialog is non-null, clearing it first; exceptions,
	 * including a failed cast of the context, are swallowed.
	 */
	private void clearPendingAndDismiss() {
		try {
			if (((WaxPlayerSetting2) context).receiverDialog != null) {
				((WaxPlayerSetting2) context).receiverDialog = null;
				cancel();
				dismiss();
			}
		} catch (Exception e) {
			;
		}
	}

	@Override
	public void onClick(View v) {
		// Clicking the count already in use leaves modchged false, so the dialog just closes
		// without touching settings.
		if (v.getId() == ViewIds.rbFourItem) {
			if (ainmode != 4) {
				modchged = true;
				rbfouritem.setChecked(true);
				rbtwoitem.setChecked(false);
				rbsingleitem.setChecked(false);
				WaxPlayService.settings.setMultiCount(4);
			}
		} else if (v.getId() == ViewIds.rbTwoItem) {
			if (ainmode != 2) {
				modchged = true;
				rbfouritem.setChecked(false);
				rbtwoitem.setChecked(true);
				rbsingleitem.setChecked(false);
				WaxPlayService.settings.setMultiCount(2);
			}
		} else if (v.getId() == ViewIds.rbSingleItem && ainmode != 1) {
			modchged = true;
			rbfouritem.setChecked(false);
			rbtwoitem.setChecked(false);
			rbsingleitem.setChecked(true);
			WaxPlayService.settings.setMultiCount(1);
		}
		clearPendingAndDismiss();
		if (modchged) {
			// windowCount is read back from settings rather than taken from the clicked button, so
			// it matches whatever setMultiCount stored.
			WaxPlayService.windowCount = WaxPlayService.settings.getMultiCount();
			((WaxPlayerSetting2) context).refreshViews(false);
			// Window relayout happens only when the player is running and a service instance
			// exists; otherwise only the stored count and views change.
			if (WaxPlayService.playerRunning && WaxPlayer.playService != null) {
				WaxPlayer.playService.updateWindowLayout();
			}
			WaxPlayService.notifySettingsChanged(1, 1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
