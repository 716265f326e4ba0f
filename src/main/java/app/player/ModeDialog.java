/*
 * Shows a four-choice screen orientation picker as a translucent, centred dialog and writes the
 * picked value to WaxPlayService.settings. The constructor maps the current mode to one checked
 * and focused radio button: 1, 0, 3, or any other value. It then sizes the window from
 * PlayerFragment.dialogTextUnit and fills in the labels. A click re-checks the buttons and stores
 * the value only when it differs from the mode the dialog opened with. The dialog then closes
 * through the host activity's qualityDialog field and may ask the activity to refresh. Closing and
 * refreshing both cast the context to WaxPlayerSetting2.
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
import com.evmenex.ui.WaxPlayerSetting2;
import com.evmenex.ui.PlayerFragment;
import app.overlay.AppSettings;

public class ModeDialog extends Dialog implements android.view.View.OnClickListener
{

    RadioButton                 firstOption         = null;

    RadioButton                 secondOption        = null;

    RadioButton                 thirdOption         = null;

    RadioButton                 fourthOption        = null;

    private Context             context             = null;

    Window                      window              = null;

    /**
     * Orientation value the dialog opened with. 1 selects the orientationPortrait button, 0
     * orientationLandscape, 3 orientationBehind, and any other value orientationUnspecified.
     * onClick compares against it so an unchanged value is not written again.
     */
    private int                 mode                = 1;

    /**
     * dialog_layout_id is the content view and dialog_style_id the theme. rotation is read only as
     * an upper bound for the window width.
     */
    public ModeDialog(Context context, int dialog_layout_id, int dialog_style_id, int resMode, int rotation,
            int bottom)
    {

        super(context, dialog_style_id);
        window = this.getWindow();
        this.context = context;
        // The layout must be set before the findViewById calls below; otherwise they find no views
        // and the setFocusable calls fail.
        this.setContentView(dialog_layout_id);
        this.mode = resMode;

        this.firstOption = (RadioButton) this.findViewById(ViewIds.orientationPortrait);
        this.secondOption = (RadioButton) this.findViewById(ViewIds.orientationLandscape);
        this.thirdOption = (RadioButton) this.findViewById(ViewIds.orientationBehind);
        this.fourthOption = (RadioButton) this.findViewById(ViewIds.orientationUnspecified);

        // Focusable buttons let a D-pad or remote move between the choices.
        firstOption.setFocusable(true);
        secondOption.setFocusable(true);
        thirdOption.setFocusable(true);
        fourthOption.setFocusable(true);
        // Exactly one button ends up checked and focused. For example, resMode 0 checks
        // secondOption (orientationLandscape), while resMode -1 or 2 falls to the last branch and
        // checks fourthOption.
        if (resMode == 3) {
            this.firstOption.setChecked(false);
            this.secondOption.setChecked(false);
            this.fourthOption.setChecked(false);
            this.thirdOption.setChecked(true);
            this.thirdOption.requestFocus();
        }
        else if (resMode == 1) {
            this.secondOption.setChecked(false);
            this.thirdOption.setChecked(false);
            this.fourthOption.setChecked(false);
            this.firstOption.setChecked(true);
            this.firstOption.requestFocus();
        }
        else if (resMode == 0) {
            this.firstOption.setChecked(false);
            this.thirdOption.setChecked(false);
            this.fourthOption.setChecked(false);
            this.secondOption.setChecked(true);
            this.secondOption.requestFocus();
        }
        else {
            this.firstOption.setChecked(false);
            this.secondOption.setChecked(false);
            this.thirdOption.setChecked(false);
            this.fourthOption.setChecked(true);
            this.fourthOption.requestFocus();
        }

        firstOption.setOnClickListener(this);
        secondOption.setOnClickListener(this);
        thirdOption.setOnClickListener(this);
        fourthOption.setOnClickListener(this);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // An alpha of 0.8 makes the whole dialog window 80% opaque.
        attributes.alpha = 0.8f;
        // The width scales with PlayerFragment.dialogTextUnit and is capped 20 px below the passed
        // rotation value. For example, dialogTextUnit 60 gives 720, and with rotation 700 it is cut to
        // 680.
        attributes.width = PlayerFragment.dialogTextUnit * 12;
        if (attributes.width > rotation - 20) {
            attributes.width = rotation - 20;
        }
        // The height is dialogTextUnit * 9 + 15, so dialogTextUnit 60 gives 555.
        attributes.height = PlayerFragment.dialogTextUnit + (PlayerFragment.dialogTextUnit * 8)
                + 15;
        attributes.gravity = (Gravity.CENTER);
        window.setWindowAnimations(StyleRes.dialogAnimation);
        // The changed attributes take effect only once they are written back with setAttributes.
        window.setAttributes(attributes);
        // Tapping outside cancels the dialog without writing any setting.
        this.setCanceledOnTouchOutside(true);
        // setText runs after the four option fields are assigned, because it writes their labels.
        setText();
    }

    /**
     * Sets the title, looked up by id, and the four button labels from string resources.
     */
    private void setText()
    {

        final String dlg_title = context.getString(StringIds.orientationTitle);
        final String item1 = context.getString(StringIds.orientationPortrait);
        final String item2 = context.getString(StringIds.orientationLandscape);
        final String item3 = context.getString(StringIds.orientationBehind);
        final String item4 = context.getString(StringIds.orientationUnspecified);
        ((TextView) this.findViewById(ViewIds.orientationTitle)).setText(dlg_title);
        this.firstOption.setText(item1);
        this.secondOption.setText(item2);
        this.thirdOption.setText(item3);
        this.fourthOption.setText(item4);
    }

    /**
     * Dismisses only when the host activity's qualityDialog field is non-null, clearing that field
     * first; if it is already null, the dialog stays open. Any exception, such as a
     * ClassCastException for a context of another type, is swallowed.
     */
    private void closeDialog()
    {

        try {
            if (((WaxPlayerSetting2) context).qualityDialog != null) {
                ((WaxPlayerSetting2) context).qualityDialog = null;
                this.cancel();
                this.dismiss();
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Each branch checks only the clicked button and writes the matching value (0, 1, 3 or -1)
     * through setOrientationLandscape, but only when it differs from the opening mode.
     */
    @Override
    public void onClick(View v)
    {

        if (v.getId() == ViewIds.orientationLandscape) {
            this.secondOption.setChecked(true);
            this.firstOption.setChecked(false);
            this.thirdOption.setChecked(false);
            this.fourthOption.setChecked(false);
            if (this.mode != 0) {
                WaxPlayService.settings.setOrientationLandscape(0);
            }
        }
        else if (v.getId() == ViewIds.orientationPortrait) {
            this.secondOption.setChecked(false);
            this.firstOption.setChecked(true);
            this.thirdOption.setChecked(false);
            this.fourthOption.setChecked(false);
            if (this.mode != 1) {
                WaxPlayService.settings.setOrientationLandscape(1);
            }
        }
        else if (v.getId() == ViewIds.orientationBehind) {
            this.secondOption.setChecked(false);
            this.firstOption.setChecked(false);
            this.thirdOption.setChecked(true);
            this.fourthOption.setChecked(false);
            if (this.mode != 3) {
                WaxPlayService.settings.setOrientationLandscape(3);
            }
        }
        else if (v.getId() == ViewIds.orientationUnspecified) {
            this.secondOption.setChecked(false);
            this.firstOption.setChecked(false);
            this.thirdOption.setChecked(false);
            this.fourthOption.setChecked(true);
            // Unlike the other branches, this one tests mode >= 0. An opening mode of -1 or any
            // other negative value skips the write, while, for example, mode 2 still writes -1.
            if (this.mode >= 0) {
                WaxPlayService.settings.setOrientationLandscape(-1);
            }
        }
        // Closing is attempted on every click, including a click on the already selected button.
        closeDialog();
        // The refresh runs when the opening mode differs from AppSettings.landscapeOrientation as
        // read after the write above. Reselecting the current choice while both values match skips
        // it.
        if (this.mode != AppSettings.landscapeOrientation) {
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
