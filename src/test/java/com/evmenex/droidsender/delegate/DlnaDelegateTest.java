package com.evmenex.droidsender.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.evdelix.dmc.TestMediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The sender's DLNA side, DlnaDelegate over DLNA_Controller, against a media server on the test
 * LAN (./test's network namespace); results arrive as messages on the handler given to init.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DlnaDelegateTest {
	private TestMediaServer server;
	private ServiceController<AndroidUpnpServiceImpl> upnp;
	private DlnaDelegate dlna;
	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			messages.add(copy);
		}
	};

	@Before
	public void setUp() throws Exception {
		assertNotNull("no test LAN: run through ./test", TestMediaServer.lanAddress());
		server = new TestMediaServer();
		upnp = TestMediaServer.bindableUpnpService(RuntimeEnvironment.getApplication());
		dlna = new DlnaDelegate();
		dlna.init(RuntimeEnvironment.getApplication(), handler);
	}

	@After
	public void tearDown() {
		dlna.destroy();
		// The app runs one delegate per process; its listener is static and bound to it.
		DlnaDelegate.upnpListener = null;
		upnp.destroy();
		server.stop();
	}

	/** Waits up to 10 s for a message with code what and returns its payload. */
	private Object await(int what) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Runs what is due on the main looper, delayed posts included.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Message m : messages)
				if (m.what == what) {
					messages.remove(m);
					return m.obj;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no message " + what);
	}

	private AppConstants.ListEntry discoverServer() throws Exception {
		List<?> servers = (List<?>) await(4097);
		assertEquals(1, servers.size());
		return (AppConstants.ListEntry) servers.get(0);
	}

	private List<AppConstants.FileItem> page(int requestId) throws Exception {
		AppConstants.ListResult result = (AppConstants.ListResult) await(4100);
		assertEquals(requestId, result.type);
		return result.items;
	}

	@Test
	public void opensAFolderAndGoesBack() throws Exception {
		dlna.setCurrentItem(discoverServer());
		assertTrue(dlna.openItem(null, 0, 20, false));
		List<AppConstants.FileItem> root = page(AppConstants.requestCounter);
		assertEquals(2, root.size());
		AppConstants.FileItem photos = root.get(0);
		assertEquals(32, photos.flags);
		assertEquals(1, photos.size);

		assertTrue(dlna.openItem(photos, 0, 20, false));
		dlna.addResult(root, 2, photos.name);
		List<AppConstants.FileItem> inside = page(AppConstants.requestCounter);
		assertEquals("Beach", inside.get(0).name);
		assertEquals(8, inside.get(0).flags);
		// The small resource is the image's thumbnail.
		assertEquals(server.url("beach_small.jpg"), inside.get(0).altUrl);

		assertTrue(dlna.goToParent(0, 20, false));
		assertEquals("Photos", page(AppConstants.requestCounter).get(0).name);
	}

	@Test
	public void aServerThatAnswersOneObjectPerBrowseIsListedWhole() throws Exception {
		server.pageLimit = 1;
		dlna.setCurrentItem(discoverServer());
		assertTrue(dlna.openItem(null, 0, 20, false));
		assertEquals(2, page(AppConstants.requestCounter).size());
	}
}
