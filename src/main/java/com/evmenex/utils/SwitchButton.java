/*
 * ImageView that swaps between two drawables as a checked flag changes. setChecked stores the flag
 * and changes the image, and getCurrentCheckedStatus reads the flag back. The drawables are loaded
 * by the two- and three-argument constructors; XML inflation uses the two-argument one.
 */
package com.evmenex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evmenex.droidsender.delegate.SenderUtils;

public class SwitchButton extends ImageView {

	private boolean checked;
	private Drawable onDrawable;
	private Drawable offDrawable;

	public SwitchButton(Context context) {
		super(context);
		checked = false;
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		checked = false;
		try {
			onDrawable = getResources().getDrawable(SenderUtils.apple_options_switch_normal);
			offDrawable = getResources().getDrawable(SenderUtils.apple_options_switch_pressed);
			setImageDrawable(onDrawable);
		} catch (Exception ex) {
		}
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		checked = false;
		try {
			onDrawable = getResources().getDrawable(SenderUtils.apple_options_switch_normal);
			offDrawable = getResources().getDrawable(SenderUtils.apple_options_switch_pressed);
			setImageDrawable(onDrawable);
		} catch (Exception ex) {
		}
	}

	/**
	 * A true flag shows offDrawable and false shows onDrawable; with the one-argument constructor
	 * both are null, so the image is cleared.
	 */
	private void updateDrawable(boolean isCheckOn) {
		this.setImageDrawable(isCheckOn ? offDrawable : onDrawable);
	}

	public boolean getCurrentCheckedStatus() {
		return checked;
	}

	@Override
	protected void onFinishInflate() {
		updateDrawable(false);
		super.onFinishInflate();
	}

	public void setChecked(boolean check) {
		this.checked = check;
		updateDrawable(check);
	}
}
