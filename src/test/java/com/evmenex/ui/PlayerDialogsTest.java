package com.evmenex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioButton;

import com.evmenex.airplayer2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player's speed dialog as the speed button opens it: it shows the speed playing and sets the one picked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerDialogsTest {

    @Test
    public void speedDialogOpensOnTheCurrentSpeedAndSetsThePickedOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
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
