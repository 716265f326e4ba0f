package com.evmenex.droidsender.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.PlayerFragment;
import com.evmenex.ui.WaxPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The doodle over the player: the menu's buttons go through PlayerFragment.setupDoodleMenu's mark
 * commands to the doodle window, the player's doodle touches draw on it, and the window's end
 * closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleTest {

    @After
    public void tearDown() {
        WaxPlayService.currentPlayer = null;
    }

    /** A stroke as PlayerFragment.onTouch hands it on in doodle mode. */
    private static void stroke(int x1, int y1, int x2, int y2) {
        AppConstants.addDoodleShape(new DoodleWindow.TouchEvent(MotionEvent.ACTION_DOWN, x1, y1, 0));
        AppConstants.addDoodleShape(new DoodleWindow.TouchEvent(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        AppConstants.addDoodleShape(new DoodleWindow.TouchEvent(MotionEvent.ACTION_MOVE, x2, y2, 0));
        AppConstants.addDoodleShape(new DoodleWindow.TouchEvent(MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static Bitmap render(DoodleWindow window) {
        window.view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        window.view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void menuDrawsALineAndARectangleThenUndoesAndClears() {
        WaxPlayer player = Robolectric.buildActivity(WaxPlayer.class).setup().get();
        PlayerFragment fragment = new PlayerFragment(player, 1, "127.0.0.1", player.mainLayout);
        fragment.mediaType = 3;    // a photo is showing: the menu's commands are taken
        fragment.playState = 3;
        DoodleMenu menu = new DoodleMenu(player, player.mainLayout);
        player.doodleMenu = menu;
        assertTrue(fragment.setupDoodleMenu());
        menu.show();

        player.mainLayout.findViewById(R.id.doodle_draw).performClick();   // markstart
        DoodleWindow window = (DoodleWindow) player.mediaHandle;
        assertTrue(fragment.doodleEnabled);
        player.mainLayout.findViewById(R.id.doodle_color).performClick();  // marksetpen,col=<yellow>
        player.mainLayout.findViewById(R.id.doodle_width).performClick();  // marksetpen,wid=8
        player.mainLayout.findViewById(R.id.doodle_line).performClick();   // marksettype,type=doodle
        stroke(10, 20, 150, 20);
        player.mainLayout.findViewById(R.id.doodle_rect).performClick();   // marksettype,type=rect
        stroke(40, 60, 120, 140);

        Bitmap drawn = render(window);
        assertEquals(0xFFFFFF00, drawn.getPixel(80, 20));   // the line
        assertEquals(0xFFFFFF00, drawn.getPixel(40, 100));  // the rectangle's left side
        assertEquals(0, drawn.getPixel(80, 100));           // its inside stays clear

        player.mainLayout.findViewById(R.id.doodle_undo).performClick();   // markback
        Bitmap undone = render(window);
        assertEquals(0, undone.getPixel(40, 100));
        assertEquals(0xFFFFFF00, undone.getPixel(80, 20));

        player.mainLayout.findViewById(R.id.doodle_clear).performClick();  // markclear
        assertEquals(0, render(window).getPixel(80, 20));
        assertFalse(window.view.canUndo(window.view.mode));

        // the window's end (message 15) closes the doodle window
        fragment.handler.sendEmptyMessage(15);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.mediaHandle);
        assertNull(window.view);
    }
}
