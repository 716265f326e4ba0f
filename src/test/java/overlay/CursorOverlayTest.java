package overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.SenderApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The remote cursor: SenderApplication's messages 24600 and 24598 show, move and hide its window. */
@RunWith(RobolectricTestRunner.class)
public class CursorOverlayTest {

    /** The cursor's state is static: each test starts with it hidden and with no position. */
    @After
    public void tearDown() {
        CursorOverlay.hide();
        WaxPlayService.cursorVisible = false;
        WaxPlayService.i2 = WaxPlayService.j2 = -1;
    }

    private static void send(Handler handler, int what, int x, int y, Object obj) {
        handler.obtainMessage(what, x, y, obj).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cursorShowAddsTheWindowMovesFollowAndCursorHideRemovesIt() {
        SenderApplication app = (SenderApplication) RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));

        send(app.messageHandler, 24600, 0, 0, "cursorshow");
        assertEquals(1, windows.getViews().size());
        View cursor = windows.getViews().get(0);
        // the first cursor stands at the screen's centre
        Display screen = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        WindowManager.LayoutParams first = (WindowManager.LayoutParams) cursor.getLayoutParams();
        assertEquals(screen.getWidth() / 2, first.x);
        assertEquals(screen.getHeight() / 2, first.y);

        send(app.messageHandler, 24598, 100, 200, null);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) cursor.getLayoutParams();
        assertEquals(100, at.x);
        assertEquals(200, at.y);

        send(app.messageHandler, 24600, 0, 0, "cursorhide");
        assertTrue(windows.getViews().isEmpty());
        // moves while hidden do not bring it back
        send(app.messageHandler, 24598, 300, 300, null);
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void cursorShowAfterTheScreenTurnedBringsTheShownCursorToTheNewCentre() {
        SenderApplication app = (SenderApplication) RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        Display screen = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        send(app.messageHandler, 24600, 0, 0, "cursorshow");
        View cursor = windows.getViews().get(0);
        send(app.messageHandler, 24598, screen.getWidth() - 1, screen.getHeight() - 1, null);
        // turned to landscape, the cursor's spot lies below the screen; showing it again recentres it
        RuntimeEnvironment.setQualifiers("+land");
        send(app.messageHandler, 24600, 0, 0, "cursorshow");
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) cursor.getLayoutParams();
        assertEquals(screen.getWidth() / 2, at.x);
        assertEquals(screen.getHeight() / 2, at.y);
    }
}
