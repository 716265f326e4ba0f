/*
 * Shows a three-choice picker for the password mode (none, fixed or dynamic) as a centred,
 * translucent dialog. The constructor derives the current mode from AppSettings and checks and
 * focuses the matching button. A click writes the new mode to WaxPlayService.settings; for fixed,
 * it opens a PasswordDialog in mode 1 registered as the activity's modeDialog. The picker then
 * closes through reservedDialog. For none and dynamic, it updates the running service, the
 * notification and the activity's views; for fixed, that work is left to the password dialog's
 * confirm.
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
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.WaxPlayerSetting2;
import com.evmenex.ui.PlayerFragment;
import app.overlay.AppSettings;

public class SourceDialog extends Dialog implements android.view.View.OnClickListener
{

    RadioButton     firstOption  = null;

    RadioButton     secondOption = null;

    RadioButton     thirdOption  = null;

    private Context context      = null;

    /**
     * Width bound passed on as the rotation argument of PasswordDialog, so both dialogs share the
     * same cap. The constructor overwrites the 1280 default.
     */
    private int     maxWidth     = 1280;

    Window          window       = null;

    /**
     * 0 is none, 1 fixed and 2 dynamic, as found at construction.
     */
    private int     selectedMode = 0;

    public SourceDialog(Context context, int dialog_layout_id, int dialog_style_id,
            int rotation, int bottom)
    {

        super(context, dialog_style_id);
        window = this.getWindow();
        this.context = context;
        this.maxWidth = rotation;
        this.setContentView(dialog_layout_id);

        // Dynamic takes precedence over a stored password. dynamicPassword 1 with password "abc"
        // gives 2, dynamicPassword 0 with "abc" gives 1, and 0 with null or "" keeps 0.
        if (AppSettings.dynamicPassword != 0) {
            this.selectedMode = 2;
        }
        else {
            final String pw = AppSettings.password;
            if ((pw != null && pw.length() > 0)) {
                this.selectedMode = 1;
            }
        }

        this.firstOption = (RadioButton) this.findViewById(ViewIds.passwordModeNone);
        this.secondOption = (RadioButton) this.findViewById(ViewIds.passwordModeFixed);
        this.thirdOption = (RadioButton) this.findViewById(ViewIds.passwordModeDynamic);
        firstOption.setFocusable(true);
        secondOption.setFocusable(true);
        thirdOption.setFocusable(true);

        // One button is checked and focused; any value other than 1 or 2 selects none.
        if (this.selectedMode == 2) {
            this.firstOption.setChecked(false);
            this.secondOption.setChecked(false);
            this.thirdOption.setChecked(true);
            this.thirdOption.requestFocus();
        }
        else if (this.selectedMode == 1) {
            this.firstOption.setChecked(false);
            this.thirdOption.setChecked(false);
            this.secondOption.setChecked(true);
            this.secondOption.requestFocus();
        }
        else {
            this.secondOption.setChecked(false);
            this.thirdOption.setChecked(false);
            this.firstOption.setChecked(true);
            this.firstOption.requestFocus();
        }

        firstOption.setOnClickListener(this);
        secondOption.setOnClickListener(this);
        thirdOption.setOnClickListener(this);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.alpha = 0.8f;
        // The width is dialogTextUnit * 12, capped at rotation - 20. The height is dialogTextUnit * 7 +
        // 15.
        attributes.width = PlayerFragment.dialogTextUnit * 12;
        if (attributes.width > rotation - 20) {
            attributes.width = rotation - 20;
        }
        attributes.height = PlayerFragment.dialogTextUnit + (PlayerFragment.dialogTextUnit * 6)
                + 15;
        attributes.gravity = (Gravity.CENTER);
        window.setWindowAnimations(StyleRes.dialogAnimation);
        window.setAttributes(attributes);
        this.setCanceledOnTouchOutside(true);
        setText();
    }

    private void setText()
    {

        final String dlg_title = context.getString(StringIds.passwordTitle);
        final String item1 = context.getString(StringIds.passwordModeNone);
        final String item2 = context.getString(StringIds.passwordModeFixed);
        final String item3 = context.getString(StringIds.passwordModeDynamic);
        ((TextView) this.findViewById(ViewIds.passwordModeTitle)).setText(dlg_title);
        this.firstOption.setText(item1);
        this.secondOption.setText(item2);
        this.thirdOption.setText(item3);
    }

    /**
     * Dismisses only while the activity's reservedDialog field is non-null, clearing it first.
     * Exceptions, for example from a context of another type, are swallowed.
     */
    private void closeDialog()
    {

        try {
            if (((WaxPlayerSetting2) context).reservedDialog != null) {
                ((WaxPlayerSetting2) context).reservedDialog = null;
                this.cancel();
                this.dismiss();
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * The ids are tested by separate ifs, but a view has a single id, so at most one branch runs.
     */
    @Override
    public void onClick(View v)
    {

        // mode keeps the opening value unless a branch changes the setting, and it decides the
        // follow-up below.
        int mode = selectedMode;
        if (v.getId() == ViewIds.passwordModeNone) {
            this.secondOption.setChecked(false);
            this.firstOption.setChecked(true);
            this.thirdOption.setChecked(false);
            if (this.selectedMode != 0) {
                // Clearing the password together with PasswordDymc 0 gives the none state that the
                // constructor reads back as 0.
                WaxPlayService.settings.setPassword("");
                WaxPlayService.settings.setPasswordDymc(0);
                mode = 0;
            }
        }
        if (v.getId() == ViewIds.passwordModeFixed) {
            this.secondOption.setChecked(true);
            this.firstOption.setChecked(false);
            this.thirdOption.setChecked(false);
            // The new PasswordDialog is stored as the activity's modeDialog before show(). Its
            // confirm close and keyboard toggles check that field.
            if (this.selectedMode != 1) {
                ((WaxPlayerSetting2) context).modeDialog = new PasswordDialog(context,
                        LayoutIds.passwordDialog, AppConstants.dialogTheme, maxWidth, WaxPlayService.screenHeight, 1);
                ((WaxPlayerSetting2) context).modeDialog.show();
                mode = 1;
            }
        }
        if (v.getId() == ViewIds.passwordModeDynamic) {
            this.secondOption.setChecked(false);
            this.firstOption.setChecked(false);
            this.thirdOption.setChecked(true);
            if (this.selectedMode != 2) {
                // Dynamic mode clears any fixed password and sets PasswordDymc to 1.
                WaxPlayService.settings.setPassword("");
                WaxPlayService.settings.setPasswordDymc(1);
                mode = 2;
            }
        }
        // The picker closes even when the fixed branch has just shown the password dialog.
        closeDialog();
        // Reselecting none or dynamic also reaches here, since mode keeps selectedMode. The
        // service and views are then updated again without a settings change, while fixed (1) is
        // skipped.
        if (mode == 0 || mode == 2) {
            if (WaxPlayService.running) {
                // stpw receives the values as read after the writes above, and the notification is
                // shown without a password.
                WaxPlayService.stpw(AppSettings.dynamicPassword, AppSettings.password);
                DialogHelper.showNotification(context, WaxPlayService.serviceName, false, "",
                        WaxPlayService.serverAddress, WaxPlayService.serverPort);
            }
            ((WaxPlayerSetting2) context).refreshViews(false);
        }
    }

    /**
     * Key events fall through to Dialog's own handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        return super.onKeyDown(keyCode, event);
    }

}
