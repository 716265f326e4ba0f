package org.evdelix.dmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;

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
 * DLNA_Controller against a media server on the test LAN (./test's network namespace). Discovery,
 * browsing and playing are tested through DlnaDelegate (DlnaDelegateTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DLNA_ControllerTest {
	private TestMediaServer server;
	private ServiceController<AndroidUpnpServiceImpl> upnp;
	private DLNA_Controller controller;

	@Before
	public void setUp() throws Exception {
		assertNotNull("no test LAN: run through ./test", TestMediaServer.lanAddress());
		server = new TestMediaServer();
		upnp = TestMediaServer.bindableUpnpService(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		upnp.destroy();
		server.stop();
	}

	@Test
	public void aBrowseWithoutAnswerEndsAfterTheTimeout() throws Exception {
		final int[] changes = new int[1];
		controller = new DLNA_Controller();
		controller.initialize(RuntimeEnvironment.getApplication(), new ControllerCallback() {
			public void onRenderersChanged() {
			}

			public void onServersChanged() {
				changes[0]++;
			}
		}, "", "", false);
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 10000;
		while (changes[0] == 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		List<DLNA_DeviceData> servers = controller.getServers();
		assertEquals(1, servers.size());
		assertTrue(controller.selectServer(servers.get(0)));

		int timeout = DLNA_Controller.browseTimeout;
		DLNA_Controller.browseTimeout = 1;
		try {
			long start = System.currentTimeMillis();
			assertNull(controller.getMediaObject(TestMediaServer.STALL));
			assertTrue(System.currentTimeMillis() - start < 2500);
		} finally {
			DLNA_Controller.browseTimeout = timeout;
		}
	}
}
