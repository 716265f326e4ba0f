package com.evmenex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.overlay.AppSettings;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.video.HDVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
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
	 * the player's window on HDVideoView and the platform MediaPlayer, and the service reports
	 * it playing.
	 */
	@Test
	public void aLocalVideoFilePlaysOnTheOwnPlayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File clip = new File(app.getFilesDir(), "clip.mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[1024]);
		}
		String url = Uri.fromFile(clip).toString();
		// Robolectric's MediaPlayer decodes nothing: it is told what the file holds, one minute.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The platform player is the engine (another test may have left the setting's static elsewhere).
		AppSettings.playerSwitch = 1;
		Intent service = new Intent("com.evmenex.airplaydmr.WaxPlayService").setPackage(app.getPackageName());
		Robolectric.buildService(WaxPlayService.class, service).create().startCommand(0, 1);

		WaxPlayService.lpb("127.0.0.1", url, 1, "clip");
		Intent started = shadowOf(app).getNextStartedActivity();
		WaxPlayer player = Robolectric.buildActivity(WaxPlayer.class, started).setup().get();

		HDVideoView surfaced = null;
		for (int t = 0; t < 200 && WaxPlayService.lps("127.0.0.1") != 2; t++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

		assertEquals(2, WaxPlayService.lps("127.0.0.1"));
		PlayerFragment f = player.players[0];
		assertEquals(3, f.playState);
		assertEquals(60000, f.getDuration());
		assertTrue(f.hdVideoView.mediaPlayer.isPlaying());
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
