package com.evmenex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The info panel, opened by the home screen when the launcher flags ask for it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaxPlayerLauncherTest {

    private ActivityController<WaxPlayerSetting> home;
    private ActivityController<WaxPlayerLauncher> panel;

    @Before
    public void open() {
        AppConstants.exiting = false;
        WaxPlayService.settings = null;
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings.firstNotice = false;
        AppSettings.secondNotice = false;
        // the address the panel shows is a stored setting; the port is the receiver's
        RuntimeEnvironment.getApplication().getSharedPreferences("com.evmenex.airplaydmr", Context.MODE_PRIVATE)
                .edit().putString("BINDDESTIP", "10.10.0.2").commit();
        WaxPlayService.port = 7000;
        WaxPlayService.launcherFlags = 1;
        home = Robolectric.buildActivity(WaxPlayerSetting.class).setup();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(WaxPlayerLauncher.class.getName(), intent.getComponent().getClassName());
        panel = Robolectric.buildActivity(WaxPlayerLauncher.class, intent).setup();
    }

    @After
    public void close() {
        WaxPlayService.launcherFlags = 0;
        WaxPlayService.port = 0;
        if (!panel.get().isDestroyed())
            panel.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) panel.get().findViewById(id)).getText().toString();
    }

    @Test
    public void panelShowsHostAndPortAndRefreshesEverySecond() {
        WaxPlayerLauncher p = panel.get();
        assertEquals(p.getString(StringIds.hostLabel) + "10.10.0.2:7000", text(AppConstants.launcherHostId));
        WaxPlayService.deviceName = "Hall";
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(p.getString(StringIds.nameLabel) + "Hall", text(AppConstants.launcherNameId));
    }

    @Test
    public void renameSavesTheName() {
        WaxPlayerLauncher p = panel.get();
        p.findViewById(AppConstants.launcherEditId).performClick();
        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.nameEdit)).setText("Lobby");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Lobby", new AppSettings(p).getNickname());
        assertEquals(p.getString(StringIds.nameLabel) + "Lobby", text(AppConstants.launcherNameId));
    }

    @Test
    public void downLeftRightUpLeavesThePanelAndClearsTheFlags() {
        WaxPlayerLauncher p = panel.get();
        int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP};
        for (int k : keys)
            p.onKeyDown(k, new KeyEvent(KeyEvent.ACTION_DOWN, k));
        assertTrue(p.isFinishing());
        assertEquals(0, WaxPlayService.launcherFlags);
    }
}
