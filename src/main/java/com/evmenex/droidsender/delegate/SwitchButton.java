/*
 * An ImageView that shows one of two drawables, loaded from the resource ids in AppConstants, and
 * keeps a checked flag that only setChecked changes.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SwitchButton extends ImageView {
    private Drawable uncheckedDrawable;
    private Drawable checkedDrawable;
    private boolean checked = false;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A failed load is ignored. A drawable that did not load stays null and clears the image
        // when its state is shown.
        try {
            uncheckedDrawable = getResources().getDrawable(AppConstants.uncheckedDrawableRes);
            checkedDrawable = getResources().getDrawable(AppConstants.checkedDrawableRes);
            this.setImageDrawable(uncheckedDrawable);
        } catch (Exception ignored) {
        }
    }

    private void updateDrawable(boolean checked) {
        if (checked) {
            this.setImageDrawable(checkedDrawable);
        } else {
            this.setImageDrawable(uncheckedDrawable);
        }
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            uncheckedDrawable = getResources().getDrawable(AppConstants.uncheckedDrawableRes);
            checkedDrawable = getResources().getDrawable(AppConstants.checkedDrawableRes);
            this.setImageDrawable(uncheckedDrawable);
        } catch (Exception ignored) {
        }
    }

    public boolean getCurrentCheckedStatus() {
        return checked;
    }

    /**
     * Shows the unchecked drawable after inflation; the checked flag is left as it is.
     */
    protected void onFinishInflate() {
        updateDrawable(false);
        super.onFinishInflate();
    }

    /**
     * Sets the flag and swaps the drawable to match; no listener is told.
     */
    public void setChecked(boolean check) {
        this.checked = check;
        updateDrawable(check);
    }
}
