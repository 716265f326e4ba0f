package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmenex.airplayer2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The confirm dialog as its callers build it, on the layout the player and the prompt pass. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseDialogTest {

    private BaseDialog.Builder builder(Activity activity) {
        return new BaseDialog.Builder(activity, R.style.WaxDialog, R.style.About_dialog, 0.8f,
                R.layout.reservedCounter01, R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message,
                R.id.adg_messageP, R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding,
                R.id.adg_right_padding);
    }

    @Test
    public void inputDialogHasItsButtonBeforeShowingAndAClickLeavesItOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        final int[] clicked = {0};
        // The login and rename dialogs: create(false), then the button is wired before show().
        BaseDialog dialog = builder(activity).setTitle("Login").setView(field)
                .setPositiveButton("OK", (d, which) -> clicked[0] = which).create(false);
        assertFalse(dialog.isShowing());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(ok);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertNotNull(field.getParent());
        assertEquals(View.GONE, dialog.findViewById(R.id.adg_message).getVisibility());

        dialog.show();
        ok.performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void createTrueShowsThePromptWithItsSecondLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseDialog dialog = builder(activity).setMessage("Play this?")
                .setPositiveButton("Yes", null).setNegativeButton("No", null).create(true);
        assertTrue(dialog.isShowing());
        TextView second = (TextView) dialog.findViewById(R.id.adg_messageP);
        assertEquals(View.GONE, second.getVisibility());
        dialog.setAltMessage("DLNA");
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals("DLNA", second.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.adg_left_padding).getVisibility());
    }
}
