package com.evmenex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import app.dialog.BaseDialog;
import app.overlay.AppSettings;
import app.res.StringIds;
import app.res.ViewIds;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

/** The home screen (launcher): status block and service, first-start dialogs, settings passcode, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaxPlayerSettingTest {

    private ActivityController<WaxPlayerSetting> controller;

    @Before
    public void fresh() {
        // statics outlive a test; a launch starts from a fresh settings object and the first-start defaults
        AppConstants.exiting = false;
        WaxPlayService.settings = null;
        AppSettings.firstNotice = true;
        AppSettings.secondNotice = true;
        AppSettings.fltuiNoticedCount = 0;
    }

    @After
    public void close() {
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        AppConstants.exiting = false;
    }

    private WaxPlayerSetting launch() {
        controller = Robolectric.buildActivity(WaxPlayerSetting.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The state after a first start: overlays allowed, both notices read. */
    private void pastFirstStart() {
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings.firstNotice = false;
        AppSettings.secondNotice = false;
    }

    private static Dialog showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String title(Dialog d) {
        return ((BaseDialog) d).titleView.getText().toString();
    }

    private static void ok(Dialog d) {
        ((BaseDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launchStartsTheServiceAndShowsNameAndAddress() {
        pastFirstStart();
        WaxPlayerSetting home = launch();
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals("com.evmenex.airplaydmr.WaxPlayService", service.getAction());
        assertEquals(home.getPackageName(), service.getPackage());

        Robolectric.buildService(WaxPlayService.class, service).create().startCommand(0, 1);
        // the test's network namespace has loopback only: the address a LAN would give
        WaxPlayService.ipAddress = "10.10.0.2";
        home.requestStatusUpdate();
        ShadowLooper.idleMainLooper();

        String status = ((TextView) home.findViewById(ViewIds.infoText)).getText().toString();
        assertTrue(status, status.contains(home.getString(StringIds.labelName) + "\n　" + AppSettings.defaultNickname));
        assertTrue(status, status.contains(home.getString(StringIds.labelIp) + "\n　10.10.0.2"));
    }

    @Test
    public void firstStartDialogsComeInTurnAndNotAgain() {
        WaxPlayerSetting home = launch();
        Dialog overlay = showing();
        assertEquals(home.getString(StringIds.overlayNotice), ((BaseDialog) overlay).messageView.getText().toString());
        ok(overlay);
        // the system's overlay screen opened; the user allows it and comes back
        ShadowSettings.setCanDrawOverlays(true);
        Intent screen = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(screen, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        Dialog first = showing();
        assertEquals(home.getString(StringIds.firstNoticeMessage), ((BaseDialog) first).messageView.getText().toString());
        ok(first);
        Dialog second = showing();
        assertEquals(home.getString(StringIds.noticeTitle), title(second));
        ok(second);
        assertNull(showing());

        // the next start, with the settings read back from storage
        controller.pause().stop().destroy();
        fresh();
        launch();
        assertNull(showing());
    }

    @Test
    public void settingsAskThePasscodeAndRefuseAWrongOne() {
        pastFirstStart();
        WaxPlayerSetting home = launch();
        home.controller.setSetPasscode("4321");

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Dialog ask = showing();
        assertEquals(home.getString(StringIds.passwordTitle), title(ask));
        ((EditText) ask.findViewById(ViewIds.passwordEdit)).setText("1234");
        ok(ask);
        assertNull(showing());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ask = showing();
        ((EditText) ask.findViewById(ViewIds.passwordEdit)).setText("4321");
        ok(ask);
        assertEquals(WaxPlayerSetting2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksAndExitEndsTheApp() {
        pastFirstStart();
        WaxPlayerSetting home = launch();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = showing();
        assertNotNull(exit);
        assertEquals(home.getString(StringIds.exitConfirm), ((BaseDialog) exit).messageView.getText().toString());
        assertFalse(home.isFinishing());
        ok(exit);
        assertTrue(AppConstants.exiting);
        assertTrue(home.isFinishing());
        // the sticky service is stopped and the process ends (the shadow records the kill)
        assertEquals(WaxPlayService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
