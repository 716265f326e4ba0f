package org.evdelix.dmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * A UPnP media server for the tests: a jUPnP LocalDevice (no icons) with a ContentDirectory over a
 * small tree, served on the test LAN that ./test sets up inside its network namespace.
 *
 * <pre>
 * 0 (root)
 * +- c1 "Photos"  (container)
 * |  +- p1 "Beach" (photo; a 1920x1080 resource and a 160x120 one)
 * +- v1 "Clip"    (video)
 * </pre>
 */
public class TestMediaServer {
	public static final String NAME = "Test Media Server";
	public static final String UDN_ID = "5b1d7c1a-0000-4000-8000-00000000d1a1";

	public final String host;
	public final UpnpService upnp;
	/** When above 0, each Browse answers at most this many objects, as servers that cap their answers do. */
	public int pageLimit = 0;

	public TestMediaServer() throws Exception {
		host = lanAddress();
		upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
		});
		upnp.startup();
		upnp.getRegistry().addDevice(device());
	}

	public void stop() {
		upnp.shutdown();
	}

	/** The resource URL of an object in the tree, on this server's LAN address. */
	public String url(String name) {
		return "http://" + host + ":8200/media/" + name;
	}

	/**
	 * Creates the app's UPnP service and has bindService hand out its binder, as Android does for
	 * the service the manifest declares (Robolectric starts no service on bind).
	 */
	public static ServiceController<AndroidUpnpServiceImpl> bindableUpnpService(Application app) {
		Intent intent = new Intent("org.jupnp.android.AndroidUpnpServiceImpl").setPackage(app.getPackageName());
		ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(intent));
		return upnp;
	}

	/** The IPv4 address of the test LAN (an interface other than loopback), or null. */
	public static String lanAddress() throws Exception {
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (nif.isLoopback() || !nif.isUp())
				continue;
			for (InetAddress a : Collections.list(nif.getInetAddresses()))
				if (a instanceof Inet4Address)
					return a.getHostAddress();
		}
		return null;
	}

	private LocalDevice device() throws Exception {
		LocalService<ContentDirectory> cds = new AnnotationLocalServiceBinder().read(ContentDirectory.class);
		cds.setManager(new DefaultServiceManager<ContentDirectory>(cds, null) {
			@Override
			protected ContentDirectory createServiceInstance() {
				return new ContentDirectory();
			}
		});
		return new LocalDevice(new DeviceIdentity(new UDN(UDN_ID)), new UDADeviceType("MediaServer", 1),
				new DeviceDetails(NAME), cds);
	}

	public class ContentDirectory extends AbstractContentDirectoryService {
		private final List<DIDLObject> tree = new ArrayList<DIDLObject>();

		ContentDirectory() {
			tree.add(new StorageFolder("c1", "0", "Photos", "", 1, null));
			Res big = new Res("image/jpeg", 200000L, null, null, url("beach.jpg"));
			big.setResolution("1920x1080");
			Res small = new Res("image/jpeg", 4000L, null, null, url("beach_small.jpg"));
			small.setResolution("160x120");
			tree.add(new Photo("p1", "c1", "Beach", "", "", big, small));
			tree.add(new VideoItem("v1", "0", "Clip", "", new Res("video/mp4", 1000000L, "0:01:00", null, url("clip.mp4"))));
		}

		@Override
		public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults,
				SortCriterion[] orderby) throws ContentDirectoryException {
			try {
				DIDLContent didl = new DIDLContent();
				List<DIDLObject> found = new ArrayList<DIDLObject>();
				for (DIDLObject o : tree)
					if (browseFlag == BrowseFlag.METADATA ? o.getId().equals(objectID) : o.getParentID().equals(objectID))
						found.add(o);
				int total = found.size();
				int end = maxResults > 0 ? (int) Math.min(total, firstResult + maxResults) : total;
				if (pageLimit > 0)
					end = (int) Math.min(end, firstResult + pageLimit);
				for (int i = (int) Math.min(firstResult, total); i < end; i++) {
					DIDLObject o = found.get(i);
					if (o instanceof Container)
						didl.addContainer((Container) o);
					else
						didl.addItem((Item) o);
				}
				int count = didl.getContainers().size() + didl.getItems().size();
				return new BrowseResult(new DIDLParser().generate(didl), count, total);
			} catch (Exception e) {
				throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
			}
		}
	}
}
