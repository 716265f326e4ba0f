package com.evmenex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;
import com.evmenex.airplayer2.R;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.SenderActivity;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import app.dialog.BillingManager;
import app.overlay.AppSettings;
import app.player.SeekBarDialog;
import app.res.ActivationDialog;
import app.res.ViewIds;

/**
 * The settings list's jobs: toggles saved and seen again, dialog rows that save and refresh, rows
 * locked while unpaid, code registration and activation against the refusing stand-in, upgrade,
 * help and the sender row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WaxPlayerSetting2Test {
    private ActivityController<WaxPlayerSetting2> controller;

    @Before
    public void setUp() throws Exception {
        WaxPlayService.settings = null;
        TestStore.buyUnlock();
        WaxPlayService.activationMode = false;
        WaxPlayService.senderEnabled = false;
        WaxPlayService.multiWindowEnabled = false;
        AppConstants.exiting = false;
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    private WaxPlayerSetting2 open() {
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(WaxPlayerSetting2.class).setup();
        return controller.get();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static String text(WaxPlayerSetting2 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void toggleRowsAreSavedAndSeenAfterReopening() {
        WaxPlayerSetting2 a = open();
        int dlna = AppSettings.dlnaEnabled;
        int autoBoot = AppSettings.autoBoot;
        click(a.getWindow().getDecorView(), R.id.wax_setting_cbx_row10);
        click(a.getWindow().getDecorView(), R.id.wax_setting_opt_row);
        assertEquals(dlna == 0 ? 1 : 0, new AppSettings(a).getDlnaEnabled());
        assertEquals(autoBoot == 0 ? 1 : 0, new AppSettings(a).getAutoBoot());

        WaxPlayService.settings = null;
        a = open();
        assertEquals(dlna == 0, ((SwitchButton) a.findViewById(R.id.cbx_dlna)).getCurrentCheckedStatus());
        assertEquals(autoBoot == 0, ((SwitchButton) a.findViewById(R.id.cbx_autoboot)).getCurrentCheckedStatus());
    }

    @Test
    public void lockedRowsStayClosedWhileUnpaidAndThePurchaseRowEndsUnpaid() {
        WaxPlayService.streaming = true;
        WaxPlayerSetting2 a = open();
        click(a.getWindow().getDecorView(), R.id.wax_setting_amr_row);
        assertNull(a.amrDialog);
        assertEquals(View.VISIBLE, a.findViewById(R.id.wax_setting_ver_row).getVisibility());

        AppConstants.licenseGranted = false;
        click(a.getWindow().getDecorView(), R.id.wax_setting_ver_row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(a, BillingManager.activity);
        assertFalse(AppConstants.licenseGranted);
        assertTrue(WaxPlayService.streaming);
    }

    @Test
    public void aLockedRowSaysThatItNeedsThePurchase() {
        WaxPlayService.streaming = true;
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<WaxPlayService> service = Robolectric.buildService(WaxPlayService.class).create();
        WaxPlayerSetting2 a = open();
        click(a.getWindow().getDecorView(), R.id.wax_setting_option_row6);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getApplicationContext().getSystemService(WindowManager.class));
        String shown = null;
        for (View v : wm.getViews())
            if (v.findViewById(ViewIds.toastText) != null)
                shown = ((TextView) v.findViewById(ViewIds.toastText)).getText().toString();
        assertEquals("This setting is locked until the full version is purchased", shown);
        service.destroy();
    }

    @Test
    public void mirrorResolutionDialogSavesAndRefreshesTheList() {
        WaxPlayerSetting2 a = open();
        click(a.getWindow().getDecorView(), R.id.wax_setting_amr_row);
        assertTrue(a.amrDialog.isShowing());
        player.AmrDialog d = a.amrDialog;
        click(d.getWindow().getDecorView(), R.id.amr_mode_3);
        assertFalse(d.isShowing());
        assertNull(a.amrDialog);
        assertEquals(3, new AppSettings(a).getAirMirrorResolution());
        assertEquals(3, WaxPlayService.amr);
        assertEquals(a.getString(R.string.amr_mode_3), text(a, R.id.wax_setting_video_amrtxt));
    }

    @Test
    public void engineAndDecoderDialogsSaveTheirChoice() {
        WaxPlayerSetting2 a = open();
        click(a.getWindow().getDecorView(), R.id.wax_setting_option_row7);
        click(a.bitrateDialogA.getWindow().getDecorView(), R.id.dial_option_3);
        assertNull(a.bitrateDialogA);
        assertEquals(3, new AppSettings(a).getPlayerSwitch());
        assertEquals(a.getString(R.string.player_mode_3), text(a, R.id.wax_setting_media_qualitytxt));

        click(a.getWindow().getDecorView(), R.id.wax_setting_mux_row);
        View decoder = a.bitrateDialogB.getWindow().getDecorView();
        assertEquals(View.GONE, decoder.findViewById(R.id.dial_option_3).getVisibility());
        click(decoder, AppSettings.mirrorHwDecode == 1 ? R.id.dial_option_2 : R.id.dial_option_1);
        int expected = AppSettings.mirrorHwDecode;
        assertEquals(expected, new AppSettings(a).getMirrHwDec());
        assertEquals(a.getString(expected == 1 ? R.string.decode_hardware : R.string.decode_software),
                text(a, R.id.wax_setting_status_displaytxt));
    }

    @Test
    public void cursorRowWritesTheModeTheListShows() {
        WaxPlayerSetting2 a = open();
        boolean before = AppSettings.cursorMode;
        click(a.getWindow().getDecorView(), R.id.wax_setting_mir_row);
        click(a.senderDialog.getWindow().getDecorView(), before ? R.id.radioOff : R.id.radioOn);
        assertNull(a.senderDialog);
        assertEquals(!before, AppSettings.cursorMode);
        assertEquals(a.getString(before ? R.string.cast_mode_off : R.string.cast_mode_on),
                text(a, R.id.wax_setting_audio_modetxt));
    }

    @Test
    public void audioBufferDialogSavesTheMovedValueAndRefreshesTheList() {
        WaxPlayerSetting2 a = open();
        int before = AppSettings.airTuneBuffer;
        click(a.getWindow().getDecorView(), R.id.wax_setting_speaker_row);
        SeekBarDialog d = a.deviceDialog;
        SeekBar bar = (SeekBar) d.findViewById(R.id.bufferSeekBar);
        int key = before < 60 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        int moved = bar.getProgress();
        click(d.getWindow().getDecorView(), R.id.bufferOkButton);
        assertFalse(d.isShowing());
        assertNull(a.deviceDialog);
        assertTrue(moved != before);
        assertEquals(moved, new AppSettings(a).getAirTuneBuffer());
        assertEquals((50 * moved + 100) + " ms", text(a, R.id.wax_setting_status_latencytxt));
    }

    @Test
    public void windowCountDialogSavesTheCountAndRefreshesTheList() {
        WaxPlayService.multiWindowEnabled = true;
        WaxPlayerSetting2 a = open();
        int pick = WaxPlayService.windowCount == 4 ? 2 : 4;
        click(a.getWindow().getDecorView(), R.id.wax_setting_cbx_row8);
        click(a.receiverDialog.getWindow().getDecorView(), pick == 4 ? R.id.rbFourItem : R.id.rbTwoItem);
        assertNull(a.receiverDialog);
        assertEquals(pick, new AppSettings(a).getMultiCount());
        assertEquals(pick, WaxPlayService.windowCount);
        assertEquals("" + pick, text(a, R.id.wax_setting_usertxt));
    }

    @Test
    public void orientationDialogSavesTheModeAndRefreshesTheList() {
        WaxPlayerSetting2 a = open();
        boolean behind = AppSettings.landscapeOrientation != 3;
        click(a.getWindow().getDecorView(), R.id.wax_setting_option_row3);
        click(a.qualityDialog.getWindow().getDecorView(),
                behind ? R.id.orientationBehind : R.id.orientationPortrait);
        assertNull(a.qualityDialog);
        assertEquals(behind ? 3 : 1, new AppSettings(a).getOrientationLandscape());
        assertEquals(a.getString(behind ? R.string.orientation_mode_3 : R.string.orientation_mode_1),
                text(a, R.id.wax_setting_media_displaytxt));
    }

    @Test
    public void orientationRowNamesEachModeAsTheDialogDid() {
        WaxPlayerSetting2 a = open();
        int[] options = {R.id.orientationPortrait, R.id.orientationLandscape, R.id.orientationBehind,
                R.id.orientationUnspecified};
        for (int option : options) {
            click(a.getWindow().getDecorView(), R.id.wax_setting_option_row3);
            TextView picked = (TextView) a.qualityDialog.findViewById(option);
            picked.performClick();
            assertEquals(picked.getText().toString(), text(a, R.id.wax_setting_media_displaytxt));
        }
    }

    @Test
    public void choiceDialogsShowEveryOptionAtTheSizeTheHomeScreenGives() {
        // the home screen sets the dialogs' size unit from its text size
        Robolectric.buildActivity(WaxPlayerSetting.class).setup().pause().stop().destroy();
        AppConstants.exiting = false;
        WaxPlayService.multiWindowEnabled = true;
        WaxPlayerSetting2 a = open();
        int[] rows = {R.id.wax_setting_cbx_row8, R.id.wax_setting_option_row6, R.id.wax_setting_option_row7,
                R.id.wax_setting_amr_row, R.id.wax_setting_mir_row, R.id.wax_setting_option_row3};
        for (int row : rows) {
            click(a.getWindow().getDecorView(), row);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            View window = d.getWindow().getDecorView();
            assertEquals(d.getWindow().getAttributes().height, window.getHeight());
            ViewGroup options = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < options.getChildCount(); i++) {
                if (!(options.getChildAt(i) instanceof RadioButton) || options.getChildAt(i).getVisibility() != View.VISIBLE)
                    continue;
                RadioButton option = (RadioButton) options.getChildAt(i);
                int[] at = new int[2];
                option.getLocationInWindow(at);
                assertTrue(option.getText() + " is cut", at[1] + option.getHeight() <= window.getHeight()
                        && option.getHeight() >= option.getLineCount() * option.getLineHeight());
            }
            d.dismiss();
        }
    }

    private static void enter(ActivationDialog d, String code) {
        ((EditText) d.findViewById(AppConstants.codeInput)).setText(code);
        d.findViewById(AppConstants.okButton).performClick();
    }

    @Test
    public void codeRegistrationIsRefusedByTheStandIn() {
        WaxPlayerSetting2 a = open();
        click(a.getWindow().getDecorView(), R.id.wax_setting_status_row);
        ActivationDialog d = a.idleDialog;
        assertTrue(d.isShowing());
        enter(d, "1234567890");
        assertFalse(d.isShowing());
        assertNull(a.idleDialog);
        assertEquals(0, WaxPlayService.queryDeviceState());
    }

    @Test
    public void activationRefusesBadCodesAndTheStandInRefusesAWellFormedOne() {
        WaxPlayService.activationMode = true;
        WaxPlayerSetting2 a = open();
        click(a.getWindow().getDecorView(), R.id.wax_setting_status_row);
        ActivationDialog d = a.idleDialog;
        enter(d, "12345");
        assertTrue(d.isShowing());
        enter(d, "123456789a");
        assertTrue(d.isShowing());
        enter(d, "1234567890");
        assertFalse(d.isShowing());
        assertEquals(0, WaxPlayService.activator.getState());
        assertEquals(0, WaxPlayService.settings.getActivationResult());
    }

    @Test
    public void upgradeFindsNoneSoInfoShowsAndHelpOpens() {
        WaxPlayerSetting2 a = open();
        click(a.getWindow().getDecorView(), R.id.wax_setting_upd_row);
        assertFalse(WaxPlayService.upgradeAvailable);
        assertTrue(a.upgradeDialog.isShowing());
        click(a.getWindow().getDecorView(), R.id.wax_setting_idx_row);
        assertTrue(a.infoDialog.isShowing());
    }

    @Test
    public void senderRowOpensTheSenderScreen() {
        WaxPlayerSetting2 a = open();
        click(a.getWindow().getDecorView(), R.id.wax_setting_sender_row);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SenderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
