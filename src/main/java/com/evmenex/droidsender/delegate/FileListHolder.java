/*
 * Carries one listing of FileItem entries with its sort order. Depending on the constructor, it
 * also holds either type, mode and count or a path and an extra object.
 */
package com.evmenex.droidsender.delegate;

import java.util.List;

public class FileListHolder {
	final AppConstants owner;
	public int type;
	public int mode; 
	public int count;
	public Integer sortOrder;
	public List<FileItem> items;
	public String path;
	public Object extra;
	
	public FileListHolder(AppConstants owner, int type, int mode, int count, Integer sort, List items) {
		this.owner = owner;
		this.type = type;
		this.mode = mode;
		this.count = count;
		this.sortOrder = sort;
		this.items = items;
		this.path = null;
		this.extra = null;
	}
	
	/**
	 * This form leaves type, mode and count at 0.
	 */
	public FileListHolder(AppConstants owner, List items, Integer sort, String path, Object extra) {
		this.owner = owner;
		this.items = items;
		this.sortOrder = sort;
		this.path = path;
		this.extra = extra;
	}
}
