package com.evmenex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioButton;

import app.overlay.AppSettings;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The player's dialogs as its control bar opens them: the scale dialog on a photo the service plays
 * (its pick is applied and stored), the speed dialog (it lists the player's speeds and sets the one
 * picked).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerDialogsTest {

    private ServiceController<WaxPlayService> service = null;

    /** The service and the player a test started are stopped (their statics outlive the test). */
    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        WaxPlayService.currentPlayer = null;
        WaxPlayService.settings = null;
        AppSettings.zoom = 2;
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The service started as the home screen starts it, then a photo played through lpb. */
    private WaxPlayer playPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent("com.evmenex.airplaydmr.WaxPlayService").setPackage(app.getPackageName());
        service = Robolectric.buildService(WaxPlayService.class, start).create().startCommand(0, 1);
        File photo = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WaxPlayService.lpb("127.0.0.1", photo.getAbsolutePath(), 3, "photo");
        Intent started = shadowOf(app).getNextStartedActivity();
        WaxPlayer player = Robolectric.buildActivity(WaxPlayer.class, started).setup().get();
        for (int t = 0; t < 200 && WaxPlayService.lps("127.0.0.1") != 2; t++) {
            idle(50);
            Thread.sleep(50);
        }
        assertEquals(2, WaxPlayService.lps("127.0.0.1"));
        return player;
    }

    @Test
    public void scaleButtonOpensTheScaleDialogAndThePickIsApplied() throws Exception {
        AppSettings.zoom = 2;    // the setting's default, "stretch" (its static outlives other tests)
        PlayerFragment fragment = playPhoto().players[0];
        idle(50);    // the player focuses the window once play has started
        // the first click shows the control bar, the second opens the scale dialog
        fragment.getView().findViewById(R.id.scalebutton).performClick();
        fragment.getView().findViewById(R.id.scalebutton).performClick();
        InfoDialog dialog = fragment.infoDialog;
        assertTrue(dialog.isShowing());
        assertTrue(((RadioButton) dialog.findViewById(R.id.scale_mode_4)).isChecked());
        dialog.findViewById(R.id.scale_mode_1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, fragment.scaleMode);
        assertEquals(1, AppSettings.zoom);
    }

    @Test
    public void speedDialogOpensOnTheCurrentSpeedAndSetsThePickedOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // built as the speed button builds it (onClick), on PlayerFragment's five speeds
        PlayerFragment player = new PlayerFragment(activity, 1, "127.0.0.1", null);
        player.mainDialog = new OptionsDialog(activity, R.layout.waxplayer_speed, R.style.WaxDialog,
                1280, 720, player);
        OptionsDialog dialog = player.mainDialog;
        dialog.show();
        assertTrue(((RadioButton) dialog.findViewById(R.id.speed_option_2)).isChecked());
        RadioButton fastest = (RadioButton) dialog.findViewById(R.id.speed_option_5);
        assertEquals(PlayerFragment.speedLabels[4], fastest.getText().toString());

        fastest.performClick();
        assertEquals(4, player.speedIndex);
        assertFalse(dialog.isShowing());
        assertNull(player.mainDialog);
    }
}
