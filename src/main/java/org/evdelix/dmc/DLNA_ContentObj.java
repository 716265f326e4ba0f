/*
 * One entry of a browsed container as DLNA_Controller.browseDirectory lists it: a container
 * (objectClass "object.item.container", no URLs) or an item with the values of its resources.
 */
package org.evdelix.dmc;

import java.util.List;

public class DLNA_ContentObj {
	public String title;
	public String id;
	/**
	 * "object.item.container", or the item's class reduced to audioItem, videoItem, imageItem or
	 * unknownItem.
	 */
	public String objectClass;
	public String info;
	/**
	 * The item's resource URLs in document order; null for containers.
	 */
	public List<String> urls;

	public DLNA_ContentObj(String title, String id, String objectClass, String info, List<String> urls) {
		this.title = title;
		this.id = id;
		this.objectClass = objectClass;
		this.info = info;
		this.urls = urls;
	}
}
