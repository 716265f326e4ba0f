package com.evmenex.droidsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.dialog.BaseDialog;
import app.overlay.AppSettings;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.CifsBrowser;
import com.evmenex.droidsender.delegate.DlnaDelegate;
import com.evmenex.ui.PlayerFragment;
import com.evmenex.ui.PlayerFragmentTest;
import com.evmenex.ui.WaxPlayer;

import java.time.Duration;

import org.evdelix.dmc.TestMediaServer;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The sender's SMB jobs through SenderActivity on a loopback samba (SambaServer), and its DLNA pick (TestMediaServer). */
@RunWith(RobolectricTestRunner.class)
public class SenderActivityTest {
	private static void until(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out: " + what);
	}

	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o instanceof AppConstants.ListEntry && name.equals(((AppConstants.ListEntry) o).host))
				return i;
			if (o instanceof AppConstants.FileItem && name.equals(((AppConstants.FileItem) o).name))
				return i;
		}
		return -1;
	}

	private static BaseDialog fill(int field, String text) {
		BaseDialog d = (BaseDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(field)).setText(text);
		return d;
	}

	/**
	 * The app's teardown of its DLNA helper releases ProxyServer's port 56789, on which PlayerFragmentTest serves; a
	 * player a test started would otherwise take the next test's pick.
	 */
	@After
	public void tearDown() {
		((SenderApplication) RuntimeEnvironment.getApplication()).getDisplayHelper(null).destroy();
		WaxPlayService.currentPlayer = null;
	}

	@Test
	public void addsAHostAsksLoginAgainBrowsesAndPlaysOnTheBuiltinPlayer() throws Exception {
		SambaServer.start();
		CifsBrowser.currentShare = null; // a share another test left current would lend its login to the probe
		Robolectric.buildService(WaxPlayService.class).create();
		TestMediaServer.bindableUpnpService(RuntimeEnvironment.getApplication());
		final SenderActivity activity = Robolectric.buildActivity(SenderActivity.class).setup().get();
		final ListView sources = activity.findViewById(R.id.medialist);
		final ListView files = activity.findViewById(R.id.serverlist);

		// the first row adds a host by its address, which is saved and listed
		sources.performItemClick(null, 0, 0);
		fill(R.id.a_input, "127.0.0.1").getButton(-1).performClick();
		until("the host is listed", () -> row(sources, "127.0.0.1") > 0);
		assertTrue(SenderApplication.pendingItems.contains("127.0.0.1"));

		// the host needs a login; a wrong password is cleared and the login is asked again
		sources.performItemClick(null, row(sources, "127.0.0.1"), 0);
		Dialog first = ShadowDialog.getLatestDialog();
		fill(R.id.u_input, SambaServer.USER);
		fill(R.id.p_input, "wrong").getButton(-1).performClick();
		until("the login is asked again", () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(SambaServer.USER, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.u_input)).getText().toString());
		assertEquals("", SenderApplication.passwords.get(((AppConstants.ListEntry) sources.getItemAtPosition(row(sources, "127.0.0.1"))).name));
		fill(R.id.p_input, SambaServer.PASSWORD).getButton(-1).performClick();

		// the share, then its folder
		until("the share is listed", () -> files.getVisibility() == View.VISIBLE && row(files, "media") >= 0);
		files.performItemClick(null, row(files, "media"), 0);
		until("the folder is listed", () -> row(files, "clip.mp4") >= 0);
		assertEquals("/127.0.0.1/media", activity.statusText.getText().toString());

		// the picked video plays on the app's player through ProxyServer to its end, then the next item plays there
		files.performItemClick(null, row(files, "clip.mp4"), 0);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WaxPlayer.class.getName(), play.getComponent().getClassName());
		String url = play.getStringExtra(WaxPlayer.EXTRA_URL);
		assertTrue(url, url.matches("http://[0-9.]+:56789/clip.mp4"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(2000, 0));
		AppSettings.playerSwitch = 1; // the platform player (another test may have left the setting's static elsewhere)
		final WaxPlayer player = Robolectric.buildActivity(WaxPlayer.class, play).setup().get();
		PlayerFragmentTest.waitPlaying(player);
		until("the next item plays in the player", () -> {
			for (PlayerFragment f : player.players)
				if (f != null && f.mediaUrl != null && f.mediaUrl.endsWith("/photo.png") && WaxPlayService.lps(SenderActivity.serverHost) == 2)
					return true;
			return false;
		});
		SenderActivity.playCounter++; // ends the playback waiter
	}

	@Test
	public void aDlnaServerIsListedOpenedAndItsPickedItemPlaysOnTheBuiltinPlayer() throws Exception {
		DlnaDelegate.upnpListener = null; // bound to the delegate of an earlier test's application
		Robolectric.buildService(WaxPlayService.class).create();
		TestMediaServer.bindableUpnpService(RuntimeEnvironment.getApplication());
		SenderActivity activity = Robolectric.buildActivity(SenderActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The server joins the LAN once the sender listens: the UPnP service here exists before the
		// bind (on Android it starts empty there), and its registry tells listeners only of later devices.
		TestMediaServer server = new TestMediaServer();
		try {
			final ListView sources = activity.findViewById(R.id.medialist);
			final ListView files = activity.findViewById(R.id.serverlist);
			until("the media server is listed", () -> row(sources, server.host) > 0);
			sources.performItemClick(null, row(sources, server.host), 0);
			until("its items are listed", () -> files.getVisibility() == View.VISIBLE && row(files, "Clip") >= 0);

			files.performItemClick(null, row(files, "Clip"), 0);
			Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(WaxPlayer.class.getName(), play.getComponent().getClassName());
			assertEquals(server.url("clip.mp4"), play.getStringExtra(WaxPlayer.EXTRA_URL));
			SenderActivity.playCounter++; // ends the pick's playback waiter

			// a photo plays its own resource, not the thumbnail the server lists after it
			files.performItemClick(null, row(files, "Photos"), 0);
			until("the folder is listed", () -> row(files, "Beach") >= 0);
			files.performItemClick(null, row(files, "Beach"), 0);
			play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(server.url("beach.jpg"), play.getStringExtra(WaxPlayer.EXTRA_URL));
			SenderActivity.playCounter++;
		} finally {
			server.stop();
		}
	}
}
