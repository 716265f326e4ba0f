/*
 * A Dialog whose button and text views are public fields that the caller assigns. getButton maps
 * -1 to the positive button and -2 to the negative one, the values of
 * DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, and anything else to null.
 */
package com.evmenex.droidsender.delegate;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

public class ButtonDialog extends Dialog {

    public Button positiveButton = null;
    public Button negativeButton = null;
    public TextView messageView = null;
    public TextView titleView = null;

    public ButtonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public Button getButton(int iButton) {
        Button button;
        if (iButton != -1) {
            if (iButton == -2) {
                button = this.negativeButton;
            } else {
                button = null;
            }
        } else {
            button = this.positiveButton;
        }
        return button;
    }

    /**
     * Does nothing while the view is unassigned or the text is null, so calling it before the
     * views are wired has no effect.
     */
    public void setMessage(String msg) {
        if (this.messageView != null && msg != null) {
            this.messageView.setText(msg);
        }
    }

    /**
     * It takes a String, so it overloads Dialog.setTitle(CharSequence) rather than overriding it,
     * and only String arguments reach this version.
     */
    public void setTitle(String title) {
        if (this.titleView != null && title != null) {
            this.titleView.setText(title);
        }
    }
}
