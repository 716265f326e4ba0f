/*
 * The app's confirm dialog (also called delegate.ConfirmDialog by another version of its callers):
 * a ButtonDialog built from a layout by its Builder. The Builder's 13 arguments are, in order:
 * Context, the dialog theme, the window animation style, the window alpha, the layout, and the ids
 * of the root view, title, message, second message, positive button, negative button, left padding
 * and right padding inside that layout. An id the layout does not hold is skipped.
 * Buttons only call their listener; every caller closes the dialog itself (a rename dialog keeps
 * itself open on blank input). create(show) builds the dialog, and shows it when show is true.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evmenex.droidsender.delegate.ButtonDialog;

public class BaseDialog extends ButtonDialog {

    public TextView altMessageView = null;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sets the second message line (the protocol name in the play prompt) and shows it.
     */
    public void setAltMessage(String msg) {
        if (this.altMessageView != null && msg != null) {
            this.altMessageView.setText(msg);
            this.altMessageView.setVisibility(View.VISIBLE);
        }
    }

    public static class Builder {
        private final Context context;
        private final int theme;
        private final int animationStyle;
        private final float alpha;
        private final int layout;
        private final int rootId, titleId, messageId, altMessageId;
        private final int positiveId, negativeId, leftPaddingId, rightPaddingId;

        private String title = null;
        private String message = null;
        private View contentView = null;
        private String positiveText = null;
        private String negativeText = null;
        private DialogInterface.OnClickListener positiveListener = null;
        private DialogInterface.OnClickListener negativeListener = null;
        private DialogInterface.OnKeyListener keyListener = null;
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

        public Builder(Context context, int theme, int animationStyle, float alpha, int layout,
                int rootId, int titleId, int messageId, int altMessageId,
                int positiveId, int negativeId, int leftPaddingId, int rightPaddingId) {
            this.context = context;
            this.theme = theme;
            this.animationStyle = animationStyle;
            this.alpha = alpha;
            this.layout = layout;
            this.rootId = rootId;
            this.titleId = titleId;
            this.messageId = messageId;
            this.altMessageId = altMessageId;
            this.positiveId = positiveId;
            this.negativeId = negativeId;
            this.leftPaddingId = leftPaddingId;
            this.rightPaddingId = rightPaddingId;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageRes) {
            return setMessage(context.getString(messageRes));
        }

        /**
         * A view shown in place of the message lines (the input dialogs' fields).
         */
        public Builder setView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(textRes), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(textRes), listener);
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }

        public Builder setOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
            this.layoutListener = listener;
            return this;
        }

        public BaseDialog create(boolean show) {
            final BaseDialog dialog = new BaseDialog(context, theme);
            View layoutView = LayoutInflater.from(context).inflate(layout, null);
            dialog.setContentView(layoutView);

            dialog.titleView = find(layoutView, titleId);
            dialog.messageView = find(layoutView, messageId);
            dialog.altMessageView = find(layoutView, altMessageId);
            dialog.positiveButton = find(layoutView, positiveId);
            dialog.negativeButton = find(layoutView, negativeId);

            if (dialog.titleView != null) {
                if (title != null) {
                    dialog.titleView.setText(title);
                } else {
                    dialog.titleView.setVisibility(View.GONE);
                }
            }
            if (dialog.messageView != null && message != null) {
                dialog.messageView.setText(message);
            }
            if (dialog.altMessageView != null) {
                dialog.altMessageView.setVisibility(View.GONE);
            }
            if (contentView != null && dialog.messageView != null
                    && dialog.messageView.getParent() instanceof ViewGroup) {
                // The custom view takes the message line's place.
                ViewGroup parent = (ViewGroup) dialog.messageView.getParent();
                parent.addView(contentView, parent.indexOfChild(dialog.messageView));
                dialog.messageView.setVisibility(View.GONE);
            }

            int buttons = setupButton(dialog, dialog.positiveButton, positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE)
                    + setupButton(dialog, dialog.negativeButton, negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            // A lone button is kept centred by the padding views beside the button row.
            int padding = buttons == 1 ? View.VISIBLE : View.GONE;
            View left = find(layoutView, leftPaddingId);
            View right = find(layoutView, rightPaddingId);
            if (left != null) left.setVisibility(padding);
            if (right != null) right.setVisibility(padding);

            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }
            if (layoutListener != null) {
                View root = find(layoutView, rootId);
                (root != null ? root : layoutView).getViewTreeObserver()
                        .addOnGlobalLayoutListener(layoutListener);
            }

            Window window = dialog.getWindow();
            if (window != null) {
                if (animationStyle != 0) {
                    window.setWindowAnimations(animationStyle);
                }
                WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = alpha;
                window.setAttributes(params);
            }
            if (show) {
                dialog.show();
            }
            return dialog;
        }

        private static int setupButton(final BaseDialog dialog, Button button, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            if (button == null) {
                return 0;
            }
            if (text == null) {
                button.setVisibility(View.GONE);
                return 0;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
            return 1;
        }

        @SuppressWarnings("unchecked")
        private static <T extends View> T find(View layoutView, int id) {
            if (id == 0) {
                return null;
            }
            return (T) layoutView.findViewById(id);
        }
    }
}
