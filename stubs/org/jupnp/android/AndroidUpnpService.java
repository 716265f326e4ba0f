/*
 * Stand-in for the binder interface of the UPnP library's Android service (Cling's
 * org.fourthline.cling.android.AndroidUpnpService; jUPnP 3.0.4 ships no Android service).
 * AndroidUpnpServiceImpl hands it out from onBind.
 */
package org.jupnp.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
