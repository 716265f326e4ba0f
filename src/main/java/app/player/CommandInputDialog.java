/*
 * Shows a single text field whose OK button either applies a hidden settings switch, when the text
 * matches a fixed command word, or else saves the text as the new nickname. The dialog's context
 * is cast to WaxPlayerSetting2 throughout; that activity's optionDialog field gates closing and
 * keyboard handling, and its settings object receives every change. Changes are announced through
 * WaxPlayService, either with a message plus notifySettingsChanged or by raising
 * AppConstants.configChanged. Clicks and focus changes on the field schedule a delayed soft
 * keyboard toggle, and inputShown records the last requested keyboard state.
 */
package app.player;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.overlay.AppSettings;
import app.res.StyleRes;
import app.res.StringIds;
import app.res.ViewIds;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.WaxPlayerSetting2;
import com.evmenex.ui.PlayerFragment;

public class CommandInputDialog extends Dialog implements View.OnClickListener,
		View.OnFocusChangeListener {
	private EditText inputField = null;
	private Button okButton = null;

	private Context context = null;
	/**
	 * Records whether the keyboard was last asked to show; tapping the field requests the opposite
	 * state.
	 */
	private boolean inputShown = false;
	Window window = null;

	/**
	 * Size comes from PlayerFragment.dialogTextUnit: width is 10 + 18 * unit capped at w - 20,
	 * height is 7 * unit + 15, so a unit of 20 gives 370 by 155 unless w is under 390.
	 */
	public CommandInputDialog(Context context, int layout, int style,
			int w, int h) {
		super(context, style);
		window = getWindow();
		WindowManager.LayoutParams m = window.getAttributes();
		m.gravity = Gravity.CENTER;
		this.context = context;
		setContentView(layout);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.8f;
		int unit = PlayerFragment.dialogTextUnit;
		lp.width = 10 + unit * 18;
		if (lp.width > w - 20) {
			lp.width = w - 20;
		}
		lp.height = unit * 6 + unit + 15;

		lp.gravity = Gravity.CENTER;
		window.setWindowAnimations(StyleRes.dialogAnimation);
		window.setAttributes(lp);
		setCanceledOnTouchOutside(true);
		initViews();
	}

	/**
	 * Acts only while c is a WaxPlayerSetting2 whose optionDialog is still set, so once OK has
	 * cleared that field no keyboard change happens; any exception, including a failed cast, is
	 * swallowed. Both the window's soft input mode and InputMethodManager are set so the two
	 * agree.
	 */
	private void toggleSoftInput(Context c, EditText v, boolean show) {
		try {
			if (c != null && ((WaxPlayerSetting2) c).optionDialog != null) {
				if (show) {
					inputShown = true;
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					InputMethodManager imm = (InputMethodManager) c
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, 0);
				} else {
					inputShown = false;
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					InputMethodManager inputmanager = (InputMethodManager) c
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		} catch (Exception ex) {
			;
		}
	}

	private void initViews() {
		String titleLabel = context.getString(StringIds.inputTitle);
		TextView tvitem = (TextView) this.findViewById(ViewIds.tvInputTitle);
		tvitem.setText(titleLabel);
		okButton = (Button) this.findViewById(ViewIds.btnOk);
		okButton.setText(StringIds.okText);
		okButton.setOnClickListener(this);
		inputField = (EditText) this.findViewById(ViewIds.etInput);
		inputField.setInputType(InputType.TYPE_CLASS_TEXT);
		inputField.setOnClickListener(this);
		inputField.setOnFocusChangeListener(this);
		// Key-downs for D-pad up/down, Back and Escape move focus to OK and are consumed, so they
		// never reach the dialog's own key handling while the field has focus; key-ups and all
		// other keys pass through.
		inputField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP
							|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
							|| keyCode == KeyEvent.KEYCODE_BACK
							|| keyCode == KeyEvent.KEYCODE_ESCAPE) {
						okButton.requestFocus();
						return true;
					}
				}
				return false;
			}
		});
		inputField.requestFocus();
	}

	@Override
	public void onClick(View v) {
		// Read before any branch runs, so the nickname comparison at the end is against the value
		// stored when OK was pressed.
		final EditText inputFd = inputField;
		final Context ctx = context;
		final String oldNickname = AppSettings.nickname;
		if (v.getId() == ViewIds.btnOk) {
			String inputCmd = inputFd.getText().toString();
			CharSequence cs = inputCmd;
			String newNickname = oldNickname;
			// Empty input keeps the old nickname; text over 128 characters is cut, so a
			// 200-character entry keeps characters 0 to 127.
			if (cs != null && cs.length() > 0) {
				if (cs.length() > 128) {
					cs = cs.subSequence(0, 128);
				}
				newNickname = cs.toString();
			}
			try {
				// The dialog closes before the command is applied, and only if optionDialog is
				// still set; the command logic below runs either way.
				if (((WaxPlayerSetting2) ctx).optionDialog != null) {
					((WaxPlayerSetting2) ctx).optionDialog = null;
					cancel();
					dismiss();
				}
			} catch (Exception ex) {
				;
			}

			// Some fixed words switch hidden settings; any other text becomes the new nickname
			if (inputCmd != null
					&& inputCmd.compareTo("wanthwaccl") == 0
					&& !((WaxPlayerSetting2) ctx).settings.isVideoHwAccel()) {
				((WaxPlayerSetting2) ctx).settings.setVideoHwAccel(true);
				((WaxPlayerSetting2) ctx).settings.setMirrorLibInit(0);
				// Each command branch requires the setting not already be in its target state;
				// when it already is, the text falls through to later branches and can end up
				// saved as the nickname.
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				AppConstants.configChanged = true;
			} else if (inputCmd != null && inputCmd.compareTo("wantatv4") == 0
					&& ((WaxPlayerSetting2) ctx).settings.getAtvVersion() != 4) {
				((WaxPlayerSetting2) ctx).settings.setAtvVersion(4);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				WaxPlayService.notifySettingsChanged(1, 1);
			} else if (inputCmd != null && inputCmd.compareTo("wantatv3") == 0
					&& ((WaxPlayerSetting2) ctx).settings.getAtvVersion() != 3) {
				((WaxPlayerSetting2) ctx).settings.setAtvVersion(3);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				WaxPlayService.notifySettingsChanged(1, 1);
			} else if (inputCmd != null && inputCmd.startsWith("wantdebug")
					&& ((WaxPlayerSetting2) ctx).settings.getDebugHelp() == 0) {
				// biril starts at 2: "wantdebug" alone sets 2, "wantdebug5" sets 5, and a
				// non-numeric suffix makes parseInt throw, leaving 2.
				int biril = 2;
				try {
					String sub = inputCmd.substring("wantdebug".length());
					if (sub != null && sub.length() > 0) {
						biril = Integer.parseInt(sub);
					}
				} catch (Exception ex) {
					;
				}
				((WaxPlayerSetting2) ctx).settings.setDebugHelp(biril);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				AppConstants.configChanged = true;
			} else if (inputCmd != null && inputCmd.startsWith("wantdypw")
					&& ((WaxPlayerSetting2) ctx).settings.getPasswordDymc() == 0) {
				((WaxPlayerSetting2) ctx).settings.setPasswordDymc(1);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				WaxPlayService.notifySettingsChanged(1, 1);
			} else if (inputCmd != null && inputCmd.compareTo("wantcc") == 0
					&& AppSettings.ccDial == 0) {
				((WaxPlayerSetting2) ctx).settings.setCcDial(3);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				WaxPlayService.notifySettingsChanged(1, 1);
			} else if (inputCmd != null && inputCmd.compareTo("wanthws") == 0
					&& AppSettings.hwsMirror == 0) {
				((WaxPlayerSetting2) ctx).settings.setHwsMirror(1);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				WaxPlayService.notifySettingsChanged(1, 1);
			} else if (inputCmd != null
					&& inputCmd.compareTo("wantaa") == 0
					&& (AppSettings.airTune & 2) == 0) {
				((WaxPlayerSetting2) ctx).settings.setAirTune(AppSettings.airTune
						| 2);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				WaxPlayService.notifySettingsChanged(1, 1);
			} else if (inputCmd != null
					&& inputCmd.compareTo("wantairplay2") == 0
					&& AppSettings.airplay2 == 0) {
				((WaxPlayerSetting2) ctx).settings.setAirplay2(1);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				WaxPlayService.notifySettingsChanged(1, 1);
			} else if (inputCmd != null
					&& inputCmd.compareTo("wantmirror") == 0
					&& AppSettings.airMirror != 3) {
				((WaxPlayerSetting2) ctx).settings.setAirMirror(3);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				WaxPlayService.notifySettingsChanged(1, 1);
			} else if (inputCmd != null
					&& inputCmd.compareTo("wantaudiobg") == 0
					&& !AppSettings.audioBackground) {
				((WaxPlayerSetting2) ctx).settings.setAudioBgMode(true);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
			} else if (inputCmd != null && inputCmd.startsWith("servuri$")) {
				((WaxPlayerSetting2) ctx).settings.setCustServUri(inputCmd
						.substring("servuri$".length()));
				// Everything after the "servuri$" prefix is stored as given, including an empty
				// remainder, with no state check.
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				AppConstants.configChanged = true;
			} else if (inputCmd != null && inputCmd.compareTo("wantn1") == 0
					&& !WaxPlayService.multiWindowEnabled) {
				// Changes WaxPlayService's static fields directly rather than going through the
				// settings object, and fixes the count at 4.
				WaxPlayService.multiWindowEnabled = true;
				WaxPlayService.windowCount = 4;
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
				WaxPlayService.notifySettingsChanged(1, 1);
			} else if (inputCmd != null && inputCmd.compareTo("setfoobar") == 0) {
				((WaxPlayerSetting2) ctx).settings
						.setPcmReverseEndian(AppSettings.pcmReverseEndian != 0 ? 0
								: 1);
				// pcmReverseEndian flips each time the word is entered: any nonzero value becomes
				// 0 and 0 becomes 1.
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
			} else if (inputCmd != null && inputCmd.startsWith("croplmt")
					&& ((WaxPlayerSetting2) ctx).settings.getDebugHelp() == 0) {
				// biril starts at 0 here: "croplmt" alone or with a non-numeric suffix sets 0,
				// while "croplmt40" sets 40.
				int biril = 0;
				try {
					String sub = inputCmd.substring("croplmt".length());
					if (sub != null && sub.length() > 0) {
						biril = Integer.parseInt(sub);
					}
				} catch (Exception ex) {
					;
				}
				((WaxPlayerSetting2) ctx).settings.setCropLimit(biril);
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingApplied));
			} else if (newNickname.length() > 0 && newNickname.compareTo(oldNickname) != 0) {
				((WaxPlayerSetting2) ctx).settings.setNickname(newNickname.toString());
				((WaxPlayerSetting2) ctx).settings.setNicknameRmpf(1);
				// Reached only when no command branch applied and the possibly truncated text
				// differs from the stored nickname; empty input keeps newNickname equal to the old
				// one, so nothing is saved.
				WaxPlayService.showMessage(2, false, ctx.getString(StringIds.settingSaved));
				WaxPlayService.notifySettingsChanged(1, 1);
				((WaxPlayerSetting2) ctx).refreshViews(false);
			}
		} else if (v.getId() == ViewIds.etInput) {
			// After 200 ms the keyboard is toggled opposite to inputShown; new Handler() binds to
			// the calling thread's looper, here the UI thread delivering the click.
			Handler st=new Handler();
			st.postDelayed(new Runnable() {
		        public void run() {
		        	toggleSoftInput(context, inputField, !inputShown);
		        }
		    },200);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == ViewIds.etInput) {
			Handler st=new Handler();
			// hasFocus is copied into a final so the delayed Runnable can read it; 200 ms later
			// the keyboard follows the focus state.
			final boolean fhf=hasFocus;
			st.postDelayed(new Runnable() {
		        public void run() {
		        	toggleSoftInput(context, inputField, fhf);
		        }
		    },200);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
