package org.evdelix.dmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * DLNA_Controller against a media server on the test LAN (./test's network namespace).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DLNA_ControllerTest {
	private TestMediaServer server;
	private ServiceController<AndroidUpnpServiceImpl> upnp;
	private DLNA_Controller controller;

	/**
	 * Starts the test's media server and the app's UPnP service, and has bindService hand out
	 * that service's binder, as Android does for the service the manifest declares.
	 */
	public static ServiceController<AndroidUpnpServiceImpl> bindableUpnpService(Application app) {
		Intent intent = new Intent("org.jupnp.android.AndroidUpnpServiceImpl").setPackage(app.getPackageName());
		ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(intent));
		return upnp;
	}

	@Before
	public void setUp() throws Exception {
		assertNotNull("no test LAN: run through ./test", TestMediaServer.lanAddress());
		server = new TestMediaServer();
		upnp = bindableUpnpService(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		upnp.destroy();
		server.stop();
	}

	private DLNA_DeviceData discover() throws Exception {
		final int[] changes = new int[1];
		controller = new DLNA_Controller();
		assertEquals(0, controller.initialize(RuntimeEnvironment.getApplication(), new ControllerCallback() {
			public void onRenderersChanged() {
			}

			public void onServersChanged() {
				changes[0]++;
			}
		}, "", "", false));
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 10000;
		while (changes[0] == 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		List<DLNA_DeviceData> servers = controller.getServers();
		assertEquals(1, servers.size());
		return servers.get(0);
	}

	@Test
	public void findsTheMediaServerOnTheLan() throws Exception {
		DLNA_DeviceData dev = discover();
		assertEquals(TestMediaServer.NAME, dev.name);
		assertEquals(TestMediaServer.UDN_ID, dev.udn);
		assertEquals(server.host, dev.host);
		assertEquals(0, dev.type);
	}

	@Test
	public void browsesFoldersAndItems() throws Exception {
		DLNA_DeviceData dev = discover();
		assertTrue(controller.selectServer(dev));
		Integer[] total = new Integer[1];
		List<DLNA_ContentObj> root = controller.browseDirectory(0, 10, total);
		assertEquals(2, (int) total[0]);
		assertEquals("Photos", root.get(0).title);
		assertEquals("object.item.container", root.get(0).objectClass);
		assertEquals("Clip", root.get(1).title);
		assertEquals("object.item.videoItem", root.get(1).objectClass);
		assertEquals(server.url("clip.mp4"), root.get(1).urls.get(0));

		assertTrue(controller.navigateInto(root.get(0).id));
		List<DLNA_ContentObj> photos = controller.browseDirectory(0, 10, total);
		assertEquals(1, (int) total[0]);
		assertEquals("object.item.imageItem", photos.get(0).objectClass);
		DLNA_MediaObject beach = controller.getMediaObject(photos.get(0).id);
		assertEquals("160x120", beach.resources.get(1).resolution);
		assertEquals(4000L, beach.resources.get(1).size);

		assertTrue(controller.navigateBack());
		assertEquals("Photos", controller.browseDirectory(0, 1, total).get(0).title);
	}

	@Test
	public void aBrowseWithoutAnswerEndsAfterTheTimeout() throws Exception {
		DLNA_DeviceData dev = discover();
		assertTrue(controller.selectServer(dev));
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
