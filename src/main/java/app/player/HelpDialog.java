/*
 * Builds a centred, semi-transparent help dialog sized from the screen dimensions passed in. The
 * constructor sets the window attributes and then fills the views. The view text comes from string
 * resources, with a shared infix placed inside three of the lines.
 */
package app.player;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.res.StyleRes;
import app.res.StringIds;
import app.res.ViewIds;

import com.evmenex.droidsender.delegate.AppConstants;

public class HelpDialog extends Dialog {
	private Context context = null;
	Window window = null;

	public HelpDialog(Context context, int layout, int style, int width,
			int height) {
		super(context, style);

		window = getWindow();
		window.getAttributes().gravity = Gravity.CENTER;

		this.context = context;
		setContentView(layout);

		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = (float) 0.8; // 设置透明度
		int dialogWidth;
		// The margin shrinks in steps as the screen narrows: 1920 gives 1718, 1000 gives 898, 600
		// gives 558, and 480, which is not above 480, gives 478.
		if (width > 1080)
			dialogWidth = width - 202;
		else if (width > 800)
			dialogWidth = width - 102;
		else if (width > 480)
			dialogWidth = width - 42;
		else
			dialogWidth = width - 2;
		wl.width = dialogWidth;
		// Only the last branch can exceed width minus 20, so a 480 screen's 478 is cut to 460.
		if (wl.width > (width - 20)) {
			wl.width = width - 20;
		}
		// The height is half the screen plus 100, so 1080 gives 640.
		wl.height = height / 2 + 100;
		wl.gravity = Gravity.CENTER;
		window.setWindowAnimations(StyleRes.dialogAnimation); // 添加动画
		window.setAttributes(wl);
		this.setCanceledOnTouchOutside(true);
		// This must follow setContentView, because findViewById searches only the content view
		// that is already set.
		initView();
	}

	private void initView() {
		TextView tv = (TextView) findViewById(ViewIds.helpTitle);
		String str = context.getString(StringIds.helpTitle);
		tv.setText(str);
		tv = (TextView) findViewById(ViewIds.helpText1);
		// Each help line is a start string, then AppConstants.helpInfix, then an end string.
		str = context.getString(StringIds.help1Start) + AppConstants.helpInfix
				+ context.getString(StringIds.help1End);
		tv.setText(str);
		tv = (TextView) findViewById(ViewIds.helpText2);
		str = context.getString(StringIds.help2Start) + AppConstants.helpInfix
				+ context.getString(StringIds.help2End);
		tv.setText(str);
		tv = (TextView) findViewById(ViewIds.helpText3);
		str = context.getString(StringIds.help3Start) + AppConstants.helpInfix
				+ context.getString(StringIds.help3End);
		tv.setText(str);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
