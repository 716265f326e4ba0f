package com.evmenex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import app.overlay.AppSettings;

import com.android.billingclient.api.TestStore;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.doodle.DoodleWindow;
import com.evmenex.video.HDVideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerFragmentTest {

	@After
	public void tearDown() {
		WaxPlayService.currentPlayer = null;
		WaxPlayService.settings = null;
	}

	/**
	 * A video file on this device, asked for as the sender asks (WaxPlayService.lpb), plays in
	 * the player's window on HDVideoView and the platform MediaPlayer: lps goes from starting to
	 * playing, and to ended when the file has played to its end.
	 */
	@Test
	public void aLocalVideoFilePlaysOnTheOwnPlayerToItsEnd() throws Exception {
		WaxPlayer player = playLocal("clip.mp4", 1, 60000);
		assertTrue(seenStarting);
		PlayerFragment f = player.players[0];
		assertEquals(3, f.playState);
		assertEquals(60000, f.getDuration());
		assertTrue(f.hdVideoView.mediaPlayer.isPlaying());

		// Robolectric's MediaPlayer completes when its clock passes the duration.
		for (int t = 0; t < 100 && WaxPlayService.lps(HOST) != 0; t++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
		assertEquals(0, WaxPlayService.lps(HOST));
	}

	/**
	 * The transport the receivers and the player's buttons call on the playing fragment: seek,
	 * pause, resume, volume, mute, scale and speed change the playing MediaPlayer, and stop
	 * reports the item ended to the service.
	 */
	@Test
	public void theTransportControlsChangeThePlayingVideo() throws Exception {
		WaxPlayer player = playLocal("movie.mp4", 1, 600000);
		PlayerFragment f = player.players[0];
		MediaPlayer mp = f.hdVideoView.mediaPlayer;
		ShadowMediaPlayer smp = shadowOf(mp);

		assertEquals(1, f.seek(120000, ""));
		idle(2000);
		assertTrue(mp.getCurrentPosition() >= 120000);

		assertEquals(1, f.pause2(true, 1, 0));
		assertEquals(4, f.playState);
		assertFalse(mp.isPlaying());
		assertEquals(1, f.tryResume(1));
		assertEquals(3, f.playState);
		assertTrue(mp.isPlaying());

		// with the controls in use (the default) the volume is the device's, set through the service
		assertEquals(1, f.setVolume(40, false));
		AudioManager am = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(40 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100,
				am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1, f.setMuted(true));
		assertEquals(0f, smp.getLeftVolume(), 0.001f);
		assertEquals(1, f.setMuted(false));
		assertEquals(1f, smp.getRightVolume(), 0.001f);

		f.setScaleMode(0, 2);
		assertEquals(2, f.scaleMode);
		assertEquals(2, WaxPlayService.settings.getZoom());
		// Robolectric's MediaPlayer keeps no playback params: the speed shows on the control bar.
		f.setPlaybackSpeed(2);
		idle(100);
		TextView speed = (TextView) f.getView().findViewById(com.evmenex.airplayer2.R.id.ctrl_playspeed_list);
		assertEquals(PlayerFragment.speedLabels[2], speed.getText().toString());

		assertEquals(1, f.stop(true, 1));
		idle(500);
		assertEquals(0, f.playState);
		assertEquals(0, WaxPlayService.lps(HOST));
	}

	/**
	 * The remote's keys as Android hands them to the playing window: right seeks a minute on,
	 * select pauses and resumes, up steps the device volume by one, back hides the control bar and
	 * menu shows it (the player keeps playing), and the volume keys are left to the system.
	 */
	@Test
	public void theRemoteKeysSeekPauseStepTheVolumeAndToggleTheControls() throws Exception {
		WaxPlayer player = playLocal("keys.mp4", 1, 600000);
		PlayerFragment f = player.players[0];
		MediaPlayer mp = f.hdVideoView.mediaPlayer;
		idle(100);
		// play starts with the control bar shown (its buttons take the keys): back hides it
		assertEquals(0, f.controlMode);
		press(player, KeyEvent.KEYCODE_BACK);
		idle(100);
		assertEquals(1, f.controlMode);

		press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		idle(1500);
		assertTrue(mp.getCurrentPosition() >= 60000);

		press(player, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(4, f.playState);
		assertFalse(mp.isPlaying());
		press(player, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(3, f.playState);

		AudioManager am = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		press(player, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(f.handleKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));

		press(player, KeyEvent.KEYCODE_MENU);
		idle(100);
		assertEquals(0, f.controlMode);
		assertFalse(player.isFinishing());
		assertEquals(3, f.playState);
		f.stop(true, 1);    // nothing of this player outlives the test
		idle(500);
	}

	/**
	 * The control bar's buttons on a playing video: play pauses and resumes it, mute silences it
	 * (through the service, as a sender's mute does), stop ends it and tells the service.
	 */
	@Test
	public void theControlBarButtonsPauseMuteAndStopTheVideo() throws Exception {
		WaxPlayer player = playLocal("bar.mp4", 1, 600000);
		PlayerFragment f = player.players[0];
		MediaPlayer mp = f.hdVideoView.mediaPlayer;
		idle(100);
		View bar = f.getView();
		bar.findViewById(com.evmenex.airplayer2.R.id.playbutton).performClick();
		assertEquals(4, f.playState);
		assertFalse(mp.isPlaying());
		bar.findViewById(com.evmenex.airplayer2.R.id.playbutton).performClick();
		assertEquals(3, f.playState);
		assertTrue(mp.isPlaying());

		bar.findViewById(com.evmenex.airplayer2.R.id.mutebutton).performClick();
		assertEquals(0f, shadowOf(mp).getLeftVolume(), 0.001f);

		bar.findViewById(com.evmenex.airplayer2.R.id.stopbutton).performClick();
		idle(500);
		assertEquals(0, f.playState);
		assertEquals(0, WaxPlayService.lps(HOST));
		// stopped by the user: the sender's next item is not played (the mark outlives the test)
		assertEquals(1, WaxPlayer.getSessionState(HOST, f.protocol));
		WaxPlayer.setSessionState(HOST, f.protocol, 0);
	}

	/** Runs the player until its first window plays on the ijk view, handing that view (a TextureView) its surface as the window system would. */
	private static void waitPlayingOnIjk(WaxPlayer player) throws InterruptedException {
		Object surfaced = null;
		for (int t = 0; t < 100; t++) {
			idle(100);
			PlayerFragment f = player.players[0];
			if (f != null && f.sdVideoView != null && f.sdVideoView.isPlaying())
				return;
			if (f != null && f.sdVideoView != null && f.sdVideoView.textureView != null && f.sdVideoView.textureView != surfaced) {
				surfaced = f.sdVideoView.textureView;
				((android.view.TextureView) surfaced).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
			}
		}
	}

	/**
	 * The engine dialog of the pattern button lists the system player as the one playing; picking
	 * the ijk engine plays the item over on it.
	 */
	@Test
	public void theEngineDialogSwitchesThePlayingVideoToTheOtherEngine() throws Exception {
		WaxPlayer player = playLocal("engine.mp4", 1, 600000);
		PlayerFragment f = player.players[0];
		idle(100);
		// the ijk stand-in hands the platform MediaPlayer the URL as a string
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(new File(player.getFilesDir(), "engine.mp4")).toString()),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		f.getView().findViewById(com.evmenex.airplayer2.R.id.patternbutton).performClick();
		PatternDialog dialog = f.patternDialog;
		assertTrue(dialog.isShowing());
		assertTrue(((android.widget.RadioButton) dialog.findViewById(com.evmenex.airplayer2.R.id.pattern_option_1)).isChecked());
		dialog.findViewById(com.evmenex.airplayer2.R.id.pattern_option_2).performClick();
		assertFalse(dialog.isShowing());
		waitPlayingOnIjk(player);
		assertEquals(2, f.playerType);
		assertEquals(3, f.playState);
		assertTrue(f.sdVideoView.isPlaying());
		f.stop(true, 1);
		idle(500);
	}

	/**
	 * A video stopped two minutes in is offered again from there: played anew with resume set to
	 * ask, the player shows the resume prompt, and yes seeks to the stored position.
	 */
	@Test
	public void aVideoPlayedBeforeIsOfferedFromWhereItStopped() throws Exception {
		WaxPlayer player = playLocal("again.mp4", 1, 600000);
		PlayerFragment f = player.players[0];
		f.seek(120000, "");
		idle(2000);
		f.stop(true, 1);
		idle(500);
		WaxPlayer.setSessionState(HOST, f.protocol, 0);

		int autoResume = AppSettings.autoResume;
		AppSettings.autoResume = 0;
		try {
			f = play(Uri.fromFile(new File(player.getFilesDir(), "again.mp4")).toString(), 1, 600000).players[0];
			// The prompt re-places itself on every layout pass, so the looper never idles while
			// it shows: run one task at a time until it is up.
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			for (int t = 0; t < 4000 && f.continueDialog == null; t++) {
				long next = main.getNextScheduledTaskTime().toMillis();
				if (next != 0 && next <= SystemClock.uptimeMillis()) {
					main.runOneTask();
				} else {
					ShadowSystemClock.advanceBy(Duration.ofMillis(10));
					Thread.sleep(5);
				}
			}
			assertTrue(f.continueDialog.isShowing());
			f.continueDialog.findViewById(com.evmenex.airplayer2.R.id.adg_confirm_btn).performClick();
		} finally {
			AppSettings.autoResume = autoResume;
		}
		assertEquals(null, f.continueDialog);
		idle(500);
		assertTrue(f.hdVideoView.mediaPlayer.getCurrentPosition() >= 120000);
		f.stop(true, 1);
		idle(500);
		WaxPlayer.setSessionState(HOST, f.protocol, 0);
	}

	/**
	 * With ads on, the player asks for a banner once it plays; no ad comes (the ads stand-in loads
	 * none), so it shows its own picture in the banner's place and goes on playing.
	 */
	@Test
	public void withAdsOnAFailedBannerLeavesThePictureInItsPlace() throws Exception {
		WaxPlayService.adsEnabled = true;
		try {
			WaxPlayer player = playLocal("ads.mp4", 1, 600000);
			PlayerFragment f = player.players[0];
			idle(1500);
			assertEquals(View.VISIBLE, f.getView().findViewById(com.evmenex.airplayer2.R.id.ad_view2).getVisibility());
			assertEquals(3, f.playState);
			f.stop(true, 1);
			idle(500);
		} finally {
			WaxPlayService.adsEnabled = false;
		}
	}

	/**
	 * The ijk engine picked in the settings list (playerSwitch 2) is the one the next play through
	 * lpb runs on: SDVideoView, not HDVideoView.
	 */
	@Test
	public void theEnginePickedInTheSettingsListPlaysTheNextItem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File clip = new File(app.getFilesDir(), "ijk.mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[1024]);
		}
		String url = Uri.fromFile(clip).toString();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
		AppSettings.playerSwitch = 1;
		Intent service = new Intent("com.evmenex.airplaydmr.WaxPlayService").setPackage(app.getPackageName());
		Robolectric.buildService(WaxPlayService.class, service).create().startCommand(0, 1);
		TestStore.buyUnlock();    // the engine row is locked while unpaid
		WaxPlayerSetting2 list = Robolectric.buildActivity(WaxPlayerSetting2.class).setup().get();
		list.findViewById(com.evmenex.airplayer2.R.id.wax_setting_option_row7).performClick();
		list.bitrateDialogA.findViewById(com.evmenex.airplayer2.R.id.dial_option_2).performClick();
		WaxPlayService.streaming = true;
		assertEquals(2, AppSettings.playerSwitch);

		WaxPlayService.lpb(HOST, url, 1, "item");
		WaxPlayer player = Robolectric.buildActivity(WaxPlayer.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitPlayingOnIjk(player);
		PlayerFragment f = player.players[0];
		assertEquals(2, f.playerType);
		assertTrue(f.sdVideoView.isPlaying());
		f.stop(true, 1);
		idle(500);
	}

	/**
	 * With two windows, a photo from a second sender shows in the right-hand window; a third
	 * sender takes over window 1, and the sender it replaced is told its item ended.
	 */
	@Test
	public void aSecondSendersPhotoShowsOnTheRightAndATakenOverSenderEnds() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		serve(server, "/photo.png", png.toByteArray());
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
			WaxPlayer player = play(url, 3, 0);
			WaxPlayService.windowCount = 2;    // as the window count dialog sets it
			WaxPlayService.lpb("127.0.0.2", url, 3, "photo");
			waitState("127.0.0.2", 2);
			idle(1000);
			PlayerFragment right = player.players[1];
			assertTrue(right.viewLeft > 0);
			assertTrue(right.hdImageView.getDrawable() != null);

			WaxPlayService.lpb("127.0.0.3", url, 3, "photo");
			waitState("127.0.0.3", 2);
			assertEquals(0, WaxPlayService.lps(HOST));
			player.players[0].stop(true, 1);
			right.stop(true, 1);
			idle(500);
			assertEquals(0, WaxPlayService.lps(HOST));
			assertEquals(0, WaxPlayService.lps("127.0.0.2"));
			assertEquals(0, WaxPlayService.lps("127.0.0.3"));
		} finally {
			WaxPlayService.windowCount = 1;
			server.stop(0);
		}
	}

	/**
	 * With the settings list's doodle row on, a mirror session in a window shows the doodle menu:
	 * draw a line, clear it, turn drawing off and close the menu; when the play and the player
	 * end, the doodle window goes with them.
	 */
	@Test
	public void aMirrorSessionShowsTheDoodleMenuAndThePlayersEndReleasesTheDoodle() throws Exception {
		TestStore.buyUnlock();    // the doodle row is locked while unpaid
		Robolectric.buildActivity(WaxPlayerSetting2.class).setup().get()
				.findViewById(com.evmenex.airplayer2.R.id.wax_setting_cbx_row14).performClick();
		WaxPlayService.streaming = true;
		// The mirror view needs the app's native library: without auto-rotate the stream plays on the system player.
		PlayerFragment.isAutoRotate = false;
		try {
			WaxPlayer player = playLocal("mirror.mp4", 4, 600000);
			PlayerFragment f = player.players[0];
			idle(100);
			View draw = player.mainLayout.findViewById(com.evmenex.airplayer2.R.id.doodle_draw);
			assertTrue(player.doodleMenuVisible);
			assertTrue(draw.isShown());
			draw.performClick();    // markstart
			DoodleWindow window = (DoodleWindow) player.mediaHandle;
			AppConstants.addDoodleShape(new DoodleWindow.TouchEvent(0, 10, 20, 0));
			AppConstants.addDoodleShape(new DoodleWindow.TouchEvent(2, 150, 20, 0));
			AppConstants.addDoodleShape(new DoodleWindow.TouchEvent(1, 150, 20, 0));
			assertTrue(window.view.canUndo(window.view.mode));
			player.mainLayout.findViewById(com.evmenex.airplayer2.R.id.doodle_clear).performClick();
			assertFalse(window.view.canUndo(window.view.mode));
			draw.performClick();    // drawing off
			assertFalse(f.doodleEnabled);
			player.mainLayout.findViewById(com.evmenex.airplayer2.R.id.doodle_close).performClick();
			idle(100);
			assertFalse(draw.isShown());
			assertTrue(player.doodleMenuClosed);

			f.stop(true, 1);
			for (int t = 0; t < 100 && !player.isFinishing(); t++)
				idle(50);
			controller.pause().stop().destroy();    // as Android ends a finished activity
			assertEquals(null, window.view);
		} finally {
			PlayerFragment.isAutoRotate = true;
			AppSettings.doodleView = 0;
		}
	}

	private static void waitState(String host, int state) throws InterruptedException {
		for (int t = 0; t < 200 && WaxPlayService.lps(host) != state; t++)
			idle(50);
		assertEquals(state, WaxPlayService.lps(host));
	}

	private static void press(WaxPlayer player, int key) {
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	private static void idle(int ms) throws InterruptedException {
		for (int t = 0; t < ms / 50; t++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/**
	 * The sender's media over HTTP (its server listens on a port in 56789-56798): an audio
	 * stream plays with the gallery behind it and shows the lyric lines the receiver hands in; a
	 * photo shows in HDImageView; a video shows the lines of the SRT of the same name.
	 */
	@Test
	public void audioWithLyricsPhotoAndVideoWithSubtitlesFromTheSendersServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 56789), 0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		serve(server, "/song.lrc", "[00:00.50]First line of the song\n[00:30.00]Second line\n".getBytes("UTF-8"));
		serve(server, "/photo.png", png.toByteArray());
		serve(server, "/movie.srt", "1\n00:00:00,500 --> 00:00:50,000\nA line of the film\n\n".getBytes("UTF-8"));
		serve(server, "/song.mp3", new byte[1024]);
		serve(server, "/movie.mp4", new byte[1024]);
		server.start();
		try {
			String base = "http://127.0.0.1:56789/";
			WaxPlayer player = play(base + "song.mp3", 2, 120000);
			PlayerFragment f = player.players[0];
			idle(500);
			assertEquals(2, f.mediaType);
			assertEquals(View.VISIBLE, f.galleryView.getVisibility());
			f.setMediaInfo(false, true, "", "Artist", "Album", "Title", base + "song.lrc");
			TextView lyric = (TextView) f.getView().findViewById(com.evmenex.airplayer2.R.id.music_lyric1);
			for (int t = 0; t < 100 && !lyric.getText().toString().contains("First line"); t++)
				idle(100);
			assertEquals("First line of the song", lyric.getText().toString());
			assertTrue(lyric.isShown());    // on screen, not only set: the cover panel stays hidden for this protocol

			WaxPlayService.lpb(HOST, base + "photo.png", 3, "photo");
			waitPlaying(player);
			assertEquals(View.VISIBLE, f.hdImageView.getVisibility());
			assertEquals(64, f.hdImageView.get_width());

			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player, Uri.parse(base + "movie.mp4")),
					new ShadowMediaPlayer.MediaInfo(120000, 0));
			WaxPlayService.lpb(HOST, base + "movie.mp4", 1, "movie");
			waitPlaying(player);
			TextView srt = (TextView) f.getView().findViewById(com.evmenex.airplayer2.R.id.srtText);
			for (int t = 0; t < 100 && !srt.getText().toString().contains("film"); t++)
				idle(100);
			assertEquals("A line of the film", srt.getText().toString());
		} finally {
			server.stop(0);
		}
	}

	private static void serve(HttpServer server, String path, byte[] body) {
		server.createContext(path, x -> {
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
	}

	static final String HOST = "127.0.0.1";
	/** The last player play started. */
	static ActivityController<WaxPlayer> controller;
	/** Whether playLocal saw lps answer 1 (starting) before 2. */
	static boolean seenStarting;

	/**
	 * Makes a file of the name with the given duration, starts the service as the home screen
	 * does and plays the file through WaxPlayService.lpb with the media type, until lps answers 2.
	 */
	static WaxPlayer playLocal(String name, int type, int durationMs) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File clip = new File(app.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[1024]);
		}
		return play(Uri.fromFile(clip).toString(), type, durationMs);
	}

	/** Plays url through WaxPlayService.lpb as the sender does, until lps answers 2. */
	static WaxPlayer play(String url, int type, int durationMs) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's MediaPlayer decodes nothing: it is told how long the media plays.
		if (durationMs > 0)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)),
					new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		// The platform player is the engine (another test may have left the setting's static elsewhere).
		AppSettings.playerSwitch = 1;
		Intent service = new Intent("com.evmenex.airplaydmr.WaxPlayService").setPackage(app.getPackageName());
		Robolectric.buildService(WaxPlayService.class, service).create().startCommand(0, 1);

		WaxPlayService.lpb(HOST, url, type, "item");
		Intent started = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(WaxPlayer.class, started).setup();
		WaxPlayer player = controller.get();
		waitPlaying(player);
		return player;
	}

	/** Runs the main looper until lps answers 2, handing the video view a surface. */
	public static void waitPlaying(WaxPlayer player) throws Exception {
		seenStarting = false;
		HDVideoView surfaced = null;
		for (int t = 0; t < 200 && WaxPlayService.lps(HOST) != 2; t++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			seenStarting |= WaxPlayService.lps(HOST) == 1;
			PlayerFragment f = player.players[0];
			// On a device the window system creates the video surface; here the test hands one over.
			if (f != null && f.hdVideoView != null && f.hdVideoView != surfaced && f.hdVideoView.surfaceView != null) {
				surfaced = f.hdVideoView;
				SurfaceHolder holder = holder(new Surface(new SurfaceTexture(0)));
				for (SurfaceHolder.Callback cb : shadowOf(surfaced.surfaceView).getFakeSurfaceHolder().getCallbacks())
					cb.surfaceCreated(holder);
			}
			Thread.sleep(50);
		}
		assertEquals(2, WaxPlayService.lps(HOST));
	}

	private static SurfaceHolder holder(final Surface surface) {
		return new SurfaceHolder() {
			public void addCallback(Callback callback) {}
			public void removeCallback(Callback callback) {}
			public boolean isCreating() { return false; }
			public void setType(int type) {}
			public void setFixedSize(int width, int height) {}
			public void setSizeFromLayout() {}
			public void setFormat(int format) {}
			public void setKeepScreenOn(boolean screenOn) {}
			public Canvas lockCanvas() { return null; }
			public Canvas lockCanvas(Rect dirty) { return null; }
			public void unlockCanvasAndPost(Canvas canvas) {}
			public Rect getSurfaceFrame() { return new Rect(); }
			public Surface getSurface() { return surface; }
		};
	}
}
