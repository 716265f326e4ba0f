package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;
import com.evmenex.airplayer2.R;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.WaxPlayerSetting2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.overlay.AppSettings;
import app.res.ViewIds;

/**
 * Rules of the settings dialogs, run from the settings list: the rename box and its hidden
 * commands, the password modes, the fixed password's length and the settings passcode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsDialogRulesTest {
    private ActivityController<WaxPlayerSetting2> controller;
    private WaxPlayerSetting2 list;

    @Before
    public void setUp() throws Exception {
        WaxPlayService.settings = null;
        TestStore.buyUnlock();
        WaxPlayService.senderEnabled = false;
        WaxPlayService.passwordCodecEnabled = false;
        AppConstants.exiting = false;
        controller = Robolectric.buildActivity(WaxPlayerSetting2.class).setup();
        list = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void clickRow(int id) {
        list.findViewById(id).performClick();
    }

    private static void type(Dialog d, int field, int button, String text) {
        ((EditText) d.findViewById(field)).setText(text);
        d.findViewById(button).performClick();
    }

    private void command(String text) {
        clickRow(R.id.wax_setting_option_row2);
        type(list.optionDialog, ViewIds.etInput, ViewIds.btnOk, text);
        assertNull(list.optionDialog);
    }

    @Test
    public void renameKeepsTheNameOnEmptyInputAndCutsItAt128() {
        String name = AppSettings.nickname;
        command("");
        assertEquals(name, AppSettings.nickname);
        String longName = new String(new char[130]).replace('\0', 'n');
        command(longName);
        assertEquals(longName.substring(0, 128), list.settings.getNickname());
        assertEquals(longName.substring(0, 128),
                ((TextView) list.findViewById(R.id.wax_setting_disptxt)).getText().toString());
    }

    @Test
    public void hiddenCommandsTakeTheirNumberAndAreNotTakenAsTheName() {
        String name = AppSettings.nickname;
        command("croplmt12");
        assertEquals(12, list.settings.getCropLimit());
        command("wantdebugx");
        assertEquals(2, list.settings.getDebugHelp());
        assertEquals(name, AppSettings.nickname);
    }

    private String firstHelpLine() {
        clickRow(R.id.wax_setting_idx_row);
        String help = ((TextView) list.infoDialog.findViewById(ViewIds.helpText1)).getText().toString();
        list.infoDialog.dismiss();
        return help;
    }

    @Test
    public void helpNamesTheReceiverAndFollowsARename() {
        ServiceController<WaxPlayService> service = Robolectric.buildService(WaxPlayService.class).create();
        String start = list.getString(R.string.help1Start), end = list.getString(R.string.help1End);
        assertEquals(start + AppSettings.nickname + end, firstHelpLine());
        command("Den");
        assertEquals(start + "Den" + end, firstHelpLine());
        service.destroy();
    }

    private void passwordMode(int option) {
        clickRow(R.id.wax_setting_option_row6);
        list.reservedDialog.findViewById(option).performClick();
        assertNull(list.reservedDialog);
    }

    @Test
    public void passwordModesAndTheFixedPasswordLength() {
        passwordMode(ViewIds.passwordModeDynamic);
        assertEquals(1, list.settings.getPasswordDymc());
        assertEquals("", AppSettings.password);
        // before the service runs there is no codec to store a fixed password with: nothing changes
        passwordMode(ViewIds.passwordModeFixed);
        type(list.modeDialog, ViewIds.passwordInput, ViewIds.passwordConfirm, "1234");
        assertEquals(1, list.settings.getPasswordDymc());

        WaxPlayService.passwordCodecEnabled = true;
        passwordMode(ViewIds.passwordModeFixed);
        type(list.modeDialog, ViewIds.passwordInput, ViewIds.passwordConfirm, "1234567");
        assertEquals(1, list.settings.getPasswordDymc());

        passwordMode(ViewIds.passwordModeFixed);
        type(list.modeDialog, ViewIds.passwordInput, ViewIds.passwordConfirm, "1234");
        assertEquals(0, list.settings.getPasswordDymc());
        assertEquals("1234", list.settings.getPassword());
        assertEquals("********",
                ((TextView) list.findViewById(R.id.wax_setting_pwdtxt)).getText().toString());
    }

    @Test
    public void aFixedPasswordIsStoredShownPrefilledAndClearedOnceTheServiceRuns() {
        ServiceController<WaxPlayService> service = Robolectric.buildService(WaxPlayService.class).create();
        TextView shown = (TextView) list.findViewById(R.id.wax_setting_pwdtxt);
        passwordMode(ViewIds.passwordModeFixed);
        type(list.modeDialog, ViewIds.passwordInput, ViewIds.passwordConfirm, "2468");
        assertEquals("2468", list.settings.getPassword());
        assertEquals("********", shown.getText().toString());

        command("wantdypw");
        passwordMode(ViewIds.passwordModeFixed);
        EditText input = (EditText) list.modeDialog.findViewById(ViewIds.passwordInput);
        assertEquals("2468", input.getText().toString());
        type(list.modeDialog, ViewIds.passwordInput, ViewIds.passwordConfirm, "");
        assertEquals("", list.settings.getPassword());
        assertEquals("", shown.getText().toString());
        service.destroy();
    }

    @Test
    public void settingsPasscodeIsStoredAsTyped() {
        clickRow(R.id.wax_setting_option_row4);
        assertTrue(list.modeDialog.isShowing());
        type(list.modeDialog, ViewIds.passwordInput, ViewIds.passwordConfirm, "abcd");
        assertNull(list.modeDialog);
        assertEquals("abcd", list.settings.getSetPasscode());
        assertEquals("********",
                ((TextView) list.findViewById(R.id.wax_setting_pintxt)).getText().toString());
    }
}
