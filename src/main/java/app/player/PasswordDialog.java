/*
 * Shows a centred, translucent password entry dialog. Its confirm action either sets the receiver
 * password (mode 1) or stores a passcode (mode 2) in the host activity's settings. setUI wires a
 * masked 32-character field, a confirm button and a key listener, and may prefill the field from
 * the stored password. On confirm, the dialog closes through the activity's modeDialog field, then
 * checks and saves the entry, informs WaxPlayService while it runs, rebuilds the notification and
 * refreshes the activity. Taps and focus changes on the field show or hide the soft keyboard after
 * 200 ms, with the state kept in softInputShown.
 */
package app.player;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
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

import app.res.StyleRes;
import app.res.StringIds;
import app.res.ViewIds;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.ui.WaxPlayerSetting;
import com.evmenex.ui.WaxPlayerSetting2;
import com.evmenex.ui.PlayerFragment;
import app.overlay.AppSettings;

public class PasswordDialog extends Dialog implements android.view.View.OnClickListener,
        android.view.View.OnFocusChangeListener
{

    /**
     * Longest entry accepted in mode 1. The input filter allows longer text, which is then
     * rejected on confirm with a message.
     */
    private static int     maxCodeLength        = 6;

    /**
     * Character cap the input filter applies while typing.
     */
    private static int     maxLength            = 32;

    private EditText       input                = null;

    private Button         confirmButton        = null;

    private Context        context              = null;

    Window                 window               = null;

    /**
     * Whether the last toggle showed the keyboard; a tap on the field flips it.
     */
    private boolean        softInputShown       = false;

    /**
     * 1 sets the password and 2 stores a passcode; any other value saves nothing of its own.
     */
    private int            mode                 = 1;

    /**
     * style is the layout and cls_style the theme. rotation bounds the width, and mode is kept for
     * onClick.
     */
    public PasswordDialog(Context context, int style, int cls_style, int rotation,
            int left_right, int mode)
    {

        super(context, cls_style);
        window = this.getWindow();
        window.getAttributes().gravity = (Gravity.CENTER);
        this.context = context;
        this.mode = mode;
        this.setContentView(style);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.alpha = 0.8f;
        // The width is dialogTextUnit * 18 + 10, capped at rotation - 20. For example, dialogTextUnit 60
        // gives 1090.
        attributes.width = PlayerFragment.dialogTextUnit * 18 + 10;
        if (attributes.width > rotation - 20) {
            attributes.width = rotation - 20;
        }
        // The height is dialogTextUnit * 7 + 15, so dialogTextUnit 60 gives 435.
        attributes.height = PlayerFragment.dialogTextUnit + (PlayerFragment.dialogTextUnit * 6)
                + 15;
        attributes.gravity = (Gravity.CENTER);
        window.setWindowAnimations(StyleRes.dialogAnimation);
        // The attributes, gravity included, take effect once they are set back on the window.
        window.setAttributes(attributes);
        this.setCanceledOnTouchOutside(true);
        this.setUI();
    }

    private void setUI()
    {

        final String dlg_title = context.getString(StringIds.passwordTitle);
        ((TextView) this.findViewById(ViewIds.passwordInputTitle)).setText(dlg_title);
        confirmButton = (Button) this.findViewById(ViewIds.passwordConfirm);
        confirmButton.setText(StringIds.confirm);
        confirmButton.setOnClickListener(this);
        input = (EditText) this.findViewById(ViewIds.passwordInput);
        // The password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // A one-element filter array replaces any filters the layout defined.
        final InputFilter.LengthFilter[] filterArray = new InputFilter.LengthFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        input.setFilters(filterArray);
        input.setOnClickListener(this);
        input.setOnFocusChangeListener(this);
        // Consuming the listed keys keeps the field from handling them and moves focus to the
        // button.
        input.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {

                // Returning false for key-up and other actions lets them reach the default
                // handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return (false);
                }
                // D-pad up/down, back and escape move focus to the confirm button
                if (keyCode == 19 || keyCode == 20 || keyCode == 4 || keyCode == 111) {
                    confirmButton.requestFocus();
                    return (true);
                }
                return (false);
            }
        });
        input.requestFocus();
        // The field is prefilled only for a non-empty stored password with passwordCodecEnabled
        // on, using the result of cd with argument 0. The length filter also applies to this
        // setText.
        if (AppSettings.password.length() > 0 && (WaxPlayService.passwordCodecEnabled)) {
            final String localCode = WaxPlayService.cd(AppSettings.password, 0);
            input.setText(localCode);
        }
    }

    /**
     * Confirm checks and saves the entry; a tap on the field itself only schedules a keyboard
     * toggle.
     */
    public void onClick(View v)
    {

        // newpw starts as the stored password. Mode 2 sets it to "" and mode 1 replaces it, where
        // null means nothing was saved and no refresh follows.
        String newpw = AppSettings.password;
        final String typepw = this.input.getText().toString();
        if (v.getId() == ViewIds.passwordConfirm) {
            // The dialog closes before the entry is checked, so a rejected entry leaves only the
            // error message shown. It closes only while the activity's modeDialog field is
            // non-null.
            try {
                if (((WaxPlayerSetting2) context).modeDialog != null) {
                    ((WaxPlayerSetting2) context).modeDialog = null;
                    this.cancel();
                    this.dismiss();
                }
            }
            catch (Exception e) {

            }
            // Mode 2 stores the typed text, or "" for an empty field, through setSetPasscode and
            // does not touch the password.
            if (mode == 2) {
                newpw = "";
                if (typepw != null && typepw.length() > 0) {
                    ((WaxPlayerSetting2) context).settings.setSetPasscode(typepw);
                }
                else {
                    ((WaxPlayerSetting2) context).settings.setSetPasscode("");
                }
            }
            // Mode 1 chooses as follows. An empty entry gives "", which clears the password.
            // "1234567" (7 characters) exceeds maxCodeLength 6, so it shows the message and saves
            // nothing. "1234" with passwordCodecEnabled on stores the result of cd("1234", 1).
            if (mode == 1) {
                if (typepw == null || typepw.length() == 0) {
                    newpw = "";
                }
                else if (typepw.length() > maxCodeLength) {
                    final String err_msg = context.getString(StringIds.passwordTooLong);
                    WaxPlayService.showMessage(8, false, err_msg);
                    newpw = null;
                }
                else {
                    if ((WaxPlayService.passwordCodecEnabled)) {
                        newpw = WaxPlayService.cd(typepw, 1);
                    }
                    else {
                        // With the codec disabled, a valid entry cannot be stored: nothing is
                        // saved and the password stays as it was.
                        newpw = null;
                    }
                }
                // PasswordDymc is set to 0 before the new password is saved.
                if (newpw != null) {
                    ((WaxPlayerSetting2) context).settings.setPasswordDymc(0);
                    ((WaxPlayerSetting2) context).settings.setPassword(newpw);
                    final String title = context.getString(StringIds.passwordSet);
                    // While the service runs, stpw receives the settings as read after the save.
                    // The notification is then rebuilt with the password flag true for a non-empty
                    // newpw and false for "".
                    if (WaxPlayService.running) {
                        WaxPlayService.stpw(AppSettings.dynamicPassword,
                                AppSettings.password);
                        if (newpw.length() > 0) {
                            String shownpw = "";
                            if ((WaxPlayService.passwordCodecEnabled)) {
                                shownpw = WaxPlayService.cd(newpw, 0);
                            }
                            // The notification shows the decoded password.
                            DialogHelper.showNotification(context,
                                    WaxPlayService.serviceName, true, shownpw, WaxPlayService.serverAddress,
                                    WaxPlayService.serverPort);
                        }
                        else {
                            DialogHelper.showNotification(context,
                                    WaxPlayService.serviceName, false, "", WaxPlayService.serverAddress,
                                    WaxPlayService.serverPort);
                        }
                    }
                }
            }
            // Any saved change refreshes the activity and, if one is registered, asks the settings
            // screen for a status update; a failure there is ignored.
            if (newpw != null) {
                ((WaxPlayerSetting2) context).refreshViews(false);
                try {
                    if (WaxPlayService.settingsActivity != null) {
                        ((WaxPlayerSetting) WaxPlayService.settingsActivity).requestStatusUpdate();
                    }
                }
                catch (Exception e) {

                }
            }
        }
        else if (v.getId() == ViewIds.passwordInput) {
            // new Handler() binds to the looper of the thread handling the click.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {

                    // softInputShown is read when the runnable runs, so each tap flips the
                    // keyboard from its state at that moment.
                    toggleSoftInput(context, input, !softInputShown);
                }
            }, 200);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gaining focus shows the keyboard and losing focus hides it, each 200 ms later.
     */
    public void onFocusChange(final View view, final boolean onFocus)
    {

        if (view.getId() == ViewIds.passwordInput) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {

                    toggleSoftInput(context, input, onFocus);
                }
            }, 200);
        }
    }

    /**
     * Acts only when the context is a WaxPlayerSetting2 whose modeDialog is non-null. Toggles
     * still pending after confirm has cleared that field are therefore dropped, and exceptions are
     * swallowed.
     */
    private void toggleSoftInput(final Context context, final EditText editText,
            final boolean onFocus)
    {

        try {
            if (context != null) {
                if (((WaxPlayerSetting2) context).modeDialog != null) {
                    if (onFocus) {
                        softInputShown = true;
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        final InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    }
                    else {
                        softInputShown = false;
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        final InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hiding uses the window token of the field's window.
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }
            }
        }
        catch (Exception ex) {

        }
    }
}
