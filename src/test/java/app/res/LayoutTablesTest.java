package app.res;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.evmenex.airplayer2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Inflates layouts through the app.res tables (and the names the code reads from AppConstants)
 * and finds each view the code looks up in them, with the class the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutTablesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }

    private static void has(View root, int id, Class<?> type) {
        View v = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id), v);
        assertTrue(root.getResources().getResourceEntryName(id) + " is " + v.getClass().getName(), type.isInstance(v));
    }

    @Test
    public void toastAndSenderLayoutsHoldTheViewsTheCodeFinds() {
        View toast = inflate(LayoutIds.toastLayout);
        has(toast, ViewIds.toastRoot, LinearLayout.class);
        has(toast, ViewIds.toastText, TextView.class);
        has(toast, ViewIds.toastSubText, TextView.class);
        has(toast, ViewIds.toastLogo, ImageView.class);
        assertTrue(context.getResources().getDimension(DimenIds.toastMargin) > 0);

        View main = inflate(LayoutIds.main);
        has(main, ViewIds.play, ImageView.class);
        has(main, ViewIds.status, TextView.class);
        has(main, ViewIds.serverlist, ListView.class);
        has(main, ViewIds.medialist, ListView.class);
        // SenderActivity sets margins through RelativeLayout.LayoutParams on both layers.
        assertTrue(main.findViewById(ViewIds.frontlayer).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertTrue(main.findViewById(ViewIds.backlayer).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        has(inflate(LayoutIds.layout_passwd_dlg), ViewIds.p_input, EditText.class);
    }

    @Test
    public void settingsDialogLayoutsAndAliasesResolve() {
        View seek = inflate(R.layout.dialog_seekbar);
        has(seek, ViewIds.bufferSeekBar, SeekBar.class);
        has(seek, ViewIds.bufferValue, TextView.class);
        has(seek, ViewIds.bufferOkButton, Button.class);
        assertTrue(context.getResources().getDrawable(DrawableIds.seekBarProgress) instanceof LayerDrawable);
        has(inflate(R.layout.dialog_mode), ViewIds.orientationUnspecified, RadioButton.class);
        has(inflate(LayoutIds.passwordDialog), ViewIds.passwordInput, EditText.class);

        // AppConstants.activationLayout / idleLayout are layout aliases (aliases.xml).
        View activation = inflate(R.layout.idleLayout);
        has(activation, R.id.titleText, TextView.class);
        has(activation, R.id.okButton, Button.class);
        has(activation, R.id.codeInput, EditText.class);
        // The confirm dialog's layout, as ConfirmDialog.Builder is given it (SenderUtils.reservedCounter01).
        View confirm = inflate(R.layout.reservedCounter01);
        has(confirm, R.id.adg_bgview, View.class);
        has(confirm, R.id.adg_title_text, TextView.class);
        has(confirm, R.id.adg_messageP, TextView.class);
        has(confirm, R.id.adg_confirm_btn, Button.class);
        has(confirm, R.id.adg_cancel_btn, Button.class);
    }
}
