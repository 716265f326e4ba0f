/*
 * Stand-in for the UPnP library's Android service (Cling's
 * org.fourthline.cling.android.AndroidUpnpServiceImpl; jUPnP 3.0.4 ships no Android service).
 * It runs a jUPnP UpnpService while bound and hands out its registry and control point through
 * the binder, holding a Wi-Fi multicast lock while it runs so that SSDP answers get through, as
 * the library's own service did. The service is a control point only: HTTP requests go out
 * through jUPnP's Jetty client and no HTTP server is started, since nothing here subscribes to
 * events or serves devices.
 */
package org.jupnp.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

public class AndroidUpnpServiceImpl extends Service {

	protected UpnpService upnpService;
	protected Binder binder = new LocalBinder();
	protected WifiManager.MulticastLock multicastLock;

	@Override
	public void onCreate() {
		super.onCreate();
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			multicastLock = wifi.createMulticastLock("UpnpService");
			multicastLock.acquire();
		}
		upnpService = new UpnpServiceImpl(createConfiguration());
		upnpService.startup();
	}

	protected UpnpServiceConfiguration createConfiguration() {
		// Ephemeral ports; the runtime check is off because jUPnP refuses its plain
		// configuration on Android.
		return new DefaultUpnpServiceConfiguration(0, 0, false) {
			@Override
			public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
				return null;
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		upnpService.shutdown();
		if (multicastLock != null && multicastLock.isHeld())
			multicastLock.release();
		super.onDestroy();
	}

	protected class LocalBinder extends Binder implements AndroidUpnpService {

		public Registry getRegistry() {
			return upnpService.getRegistry();
		}

		public ControlPoint getControlPoint() {
			return upnpService.getControlPoint();
		}
	}
}
