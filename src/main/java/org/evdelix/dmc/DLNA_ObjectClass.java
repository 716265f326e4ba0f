/*
 * A UPnP object class as DLNA_Controller reads it from a DIDL object: the class string
 * (e.g. "object.item.imageItem") and its friendly name.
 */
package org.evdelix.dmc;

public class DLNA_ObjectClass {
	public String value;
	public String friendlyName;

	public DLNA_ObjectClass(String value, String friendlyName) {
		this.value = value;
		this.friendlyName = friendlyName;
	}
}
