package com.evmenex.droidsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.CifsBrowser;
import com.evmenex.droidsender.delegate.DlnaDelegate;
import com.evmenex.droidsender.delegate.MediaMeta;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * SMB jobs on a loopback samba (SambaServer): add a host by address, log in (again after a wrong password), browse
 * with an image thumbnail, serve a file for the player, back up a level; a host that lets guests in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CifsBrowserTest {
	private final List<Message> messages = new ArrayList<Message>();

	private Object await(int what) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (Message m : messages) {
				if (m.what == what) {
					messages.remove(m);
					return m.obj;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message " + what + ", got " + messages);
	}

	/** A handler on the main looper that keeps every message the browser sends, for await. */
	private Handler recordingHandler() {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				messages.add(Message.obtain(m));
			}
		};
	}

	private static List<String> names(AppConstants.ListResult r) {
		List<String> names = new ArrayList<String>();
		for (AppConstants.FileItem f : r.items)
			names.add(f.name);
		Collections.sort(names);
		return names;
	}

	@Test
	public void addedHostAsksLoginAgainAfterAWrongPasswordThenBrowsesAndServesAFile() throws Exception {
		SambaServer.start();
		Handler handler = recordingHandler();
		CifsBrowser browser = new CifsBrowser();
		browser.init(RuntimeEnvironment.getApplication(), handler);
		browser.probeHost("127.0.0.1");
		AppConstants.ListEntry host = (AppConstants.ListEntry) ((TreeMap) await(8193)).get("127.0.0.1");
		assertTrue("the host refuses guests, so it needs a login", host.readOnly);

		browser.setCurrentShare(host, SambaServer.USER, "wrong");
		browser.enterEntry(null, 0, AppConstants.pageSize, false);
		assertEquals(host.name, await(8196));

		browser.setCurrentShare(host, SambaServer.USER, SambaServer.PASSWORD);
		browser.enterEntry(null, 0, AppConstants.pageSize, false);
		AppConstants.ListResult shares = (AppConstants.ListResult) await(8195);
		assertEquals(Arrays.asList("media"), names(shares));
		AppConstants.FileItem media = shares.items.get(0);
		assertEquals(32, media.flags);

		browser.queueResult(shares.items, shares.sortOrder, media.name);
		assertTrue(browser.enterEntry(media, 0, AppConstants.pageSize, false));
		AppConstants.ListResult files = (AppConstants.ListResult) await(8195);
		assertEquals(Arrays.asList("clip.mp4", "photo.png", "readme.txt", "videos"), names(files));
		assertEquals("/127.0.0.1/media", CifsBrowser.currentShare.subPath);

		MediaMeta meta = new MediaMeta(RuntimeEnvironment.getApplication());
		meta.setThumbHandler(handler);
		meta.setFrameHandler(handler);
		AppConstants.FileItem photo = null;
		for (AppConstants.FileItem f : files.items)
			if (f.name.equals("photo.png"))
				photo = f;
		Bitmap placeholder = meta.requestThumbnail(photo);
		await(24579);
		Bitmap thumbnail = meta.getThumbnail(photo.path);
		assertTrue(thumbnail != null && thumbnail != placeholder);

		// a picked video plays from the URL the sender gives the player (DlnaDelegate over ProxyServer)
		AppConstants.FileItem clip = null;
		for (AppConstants.FileItem f : files.items)
			if (f.name.equals("clip.mp4"))
				clip = f;
		DlnaDelegate.getProxyServer();
		try {
			AppConstants.PlayInfo play = new DlnaDelegate().buildStreamInfo(clip, true);
			assertTrue(play.url, play.url.matches("http://[0-9.]+:56789/clip.mp4"));
			HttpURLConnection c = (HttpURLConnection) new URL(play.url).openConnection();
			c.setRequestProperty("Range", "bytes=50000-");
			assertEquals(206, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				assertArrayEquals(Arrays.copyOfRange(SambaServer.BYTES, 50000, SambaServer.BYTES.length), in.readAllBytes());
			}
		} finally {
			DlnaDelegate.releaseProxyServer();
		}

		assertTrue(browser.goUp(0, AppConstants.pageSize, false));
		AppConstants.ListResult back = (AppConstants.ListResult) await(8195);
		assertEquals(Arrays.asList("media"), names(back));
		assertEquals("media", back.path);
		assertEquals("/127.0.0.1", CifsBrowser.currentShare.subPath);
	}

	@Test
	public void theHostsSharesInPagesOfOneCountAndListOnlyTheVisibleShare() throws Exception {
		SambaServer.start();
		CifsBrowser.currentShare = null;
		Handler handler = recordingHandler();
		CifsBrowser browser = new CifsBrowser();
		browser.init(RuntimeEnvironment.getApplication(), handler);
		browser.probeHost("127.0.0.1");
		AppConstants.ListEntry host = (AppConstants.ListEntry) ((TreeMap) await(8193)).get("127.0.0.1");
		browser.setCurrentShare(host, SambaServer.USER, SambaServer.PASSWORD);
		try {
			// the host also lists the hidden IPC$, which neither a page nor the total shows
			browser.enterEntry(null, 0, 1, false);
			AppConstants.ListResult first = (AppConstants.ListResult) await(8195);
			assertEquals(Arrays.asList("media"), names(first));
			assertEquals(1, first.sortOrder.intValue());
			browser.enterEntry(null, 1, 1, false);
			assertEquals(Collections.emptyList(), names((AppConstants.ListResult) await(8195)));
		} finally {
			CifsBrowser.currentShare = null; // its login would let the next probe in
		}
	}

	@Test
	public void aHostThatLetsGuestsInIsListedWithoutALogin() throws Exception {
		String address = SambaServer.startGuest();
		CifsBrowser.currentShare = null; // a share another test left current would lend its login to the probe
		Handler handler = recordingHandler();
		CifsBrowser browser = new CifsBrowser();
		browser.init(RuntimeEnvironment.getApplication(), handler);
		browser.probeHost(address);
		AppConstants.ListEntry host = (AppConstants.ListEntry) ((TreeMap) await(8193)).get(address);
		assertFalse("the guest lists the host's shares", host.readOnly);
	}
}
