package com.evmenex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.evmenex.ui.PlayerFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The play prompt as the player's message 26 runs it, placed by its player: "No" counts down in
 * its label and answers 0 by itself; a "Yes" click answers 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountdownPromptDialogTest {

    private static CountdownPromptDialog prompt(FragmentActivity activity, PlayerFragment host) {
        CountdownPromptDialog prompt = new CountdownPromptDialog(activity, host);
        prompt.setAltMessage("DLNA");
        prompt.setMessage("Play Movie?");
        prompt.startCountdown(DialogInterface.BUTTON_NEGATIVE, 3, true);
        prompt.showDialog();
        return prompt;
    }

    @Test
    public void countsDownToNoAndAYesClickAnswersOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlayerFragment host = new PlayerFragment(activity, 1, "127.0.0.1", null);
        CountdownPromptDialog unanswered = prompt(activity, host);
        Button no = unanswered.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, unanswered.result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(no.getText().toString().endsWith("(1s)"));
        assertEquals(0, unanswered.result);
        assertNull(unanswered.dialog);

        CountdownPromptDialog answered = prompt(activity, host);
        answered.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, answered.result);
        assertNull(answered.dialog);
    }
}
