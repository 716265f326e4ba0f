package com.evmenex.airplaydmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.res.ViewIds;
import com.evmenex.ui.WaxPlayer;
import com.evmenex.ui.WaxPlayer1;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaxPlayServiceTest {

	/** The service's statics outlive a test: the screens a test left running are dropped. */
	@After
	public void tearDown() {
		WaxPlayService.settingsActivity = null;
		WaxPlayService.settingActivity = null;
		WaxPlayService.currentPlayer = null;
		WaxPlayService.emptyPlayer = null;
		WaxPlayService.settings = null;
	}

	/** The service as the home screen starts it: the action that the manifest routes to WaxPlayService. */
	private static WaxPlayService startService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.evmenex.airplaydmr.WaxPlayService").setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
		assertEquals(WaxPlayService.class.getName(), ri.serviceInfo.name);
		return Robolectric.buildService(WaxPlayService.class, intent).create().startCommand(0, 1).get();
	}

	/** Runs the main looper until lps(host) answers state, for up to ms. */
	private static int waitForState(String host, int state, int ms) throws InterruptedException {
		for (int t = 0; t < ms / 50 && WaxPlayService.lps(host) != state; t++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return WaxPlayService.lps(host);
	}

	private static String photo(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getAbsolutePath();
	}

	@Test
	public void lpbPlaysOnTheOwnPlayerAndLpsFollowsItsState() throws Exception {
		startService();
		String first = photo("first.png");

		WaxPlayService.lpb("127.0.0.1", first, 3, "first");
		assertEquals(-1, WaxPlayService.lps("127.0.0.1"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WaxPlayer.class.getName(), started.getComponent().getClassName());
		WaxPlayer player = Robolectric.buildActivity(WaxPlayer.class, started).setup().get();
		assertEquals(2, waitForState("127.0.0.1", 2, 10000));
		assertTrue(player.players[0].isAdded());
		assertEquals("127.0.0.1", player.players[0].senderHost);

		// the running player takes the sender's next item in the same window
		int session = WaxPlayService.playSession;
		WaxPlayService.lpb("127.0.0.1", photo("second.png"), 3, "second");
		assertEquals(session + 1, WaxPlayService.playSession);
		assertEquals(2, waitForState("127.0.0.1", 2, 10000));
		assertNull(player.players[1]);

		player.players[0].gotoStop2(false, 1, true);
		assertEquals(0, WaxPlayService.lps("127.0.0.1"));
	}

	@Test
	public void startedItGoesToTheForegroundAsTheManifestDeclares() throws Exception {
		WaxPlayService service = startService();
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertNotNull(shown);
		assertEquals("AirPlayer", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(service.getApplicationInfo().icon, shown.getSmallIcon().getResId());
		// targetSdk 34 asks for the service's type and its permission
		PackageManager pm = service.getPackageManager();
		ServiceInfo si = pm.getServiceInfo(new ComponentName(service, WaxPlayService.class), 0);
		assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, si.getForegroundServiceType());
		String[] asked = pm.getPackageInfo(service.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		assertTrue(Arrays.asList(asked).contains("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK"));
	}

	@Test
	public void showMessageReachesTheMessageBox() {
		startService();
		ShadowSettings.setCanDrawOverlays(true);
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		WaxPlayService.settingsActivity = home;

		WaxPlayService.showMessage(5, false, "Setting applied");
		shadowOf(Looper.getMainLooper()).idle();

		WindowManager wm = home.getApplicationContext().getSystemService(WindowManager.class);
		ShadowWindowManagerImpl shadow = Shadow.extract(wm);
		View shown = null;
		for (View v : shadow.getViews())
			if (v.findViewById(ViewIds.toastText) != null)
				shown = v;
		assertNotNull(shown);
		assertEquals("Setting applied", ((TextView) shown.findViewById(ViewIds.toastText)).getText().toString());
	}

	@Test
	public void withoutOverlaysAndWithNoScreenInFrontTheMessageGoesToThePopUp() {
		startService();
		ShadowSettings.setCanDrawOverlays(false);

		WaxPlayService.showMessage(8, false, "Code rejected", 0);

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WaxPlayer1.class.getName(), started.getComponent().getClassName());
		assertEquals("Code rejected", started.getStringExtra("toast"));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
