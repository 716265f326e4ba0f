/*
 * The metadata of one container or item as DLNA_Controller.getMediaObject returns it, with its
 * resources. The controller passes "" for date and info and null for the five extra values.
 */
package org.evdelix.dmc;

import java.util.List;

public class DLNA_MediaObject {
	public DLNA_ObjectClass objectClass;
	public String id;
	public String parentId;
	public String refId;
	public String title;
	public String creator;
	public String date;
	public String info;
	public List<DLNA_MediaItemResource> resources;

	public DLNA_MediaObject(DLNA_ObjectClass objectClass, String id, String parentId, String refId, String title,
			String creator, String date, String info, Object extra1, Object extra2, Object extra3, Object extra4,
			Object extra5, List<DLNA_MediaItemResource> resources) {
		this.objectClass = objectClass;
		this.id = id;
		this.parentId = parentId;
		this.refId = refId;
		this.title = title;
		this.creator = creator;
		this.date = date;
		this.info = info;
		this.resources = resources;
	}
}
