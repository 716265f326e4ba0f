/*
 * Holds one listed entry with its flags, size, date and a pinyin display name kept alongside the
 * raw name. copyItem makes a separate duplicate.
 */
package com.evmenex.droidsender.delegate;

import java.io.Serializable;
import java.util.Date;

import com.pelvivex.table.PinyinConverter;

public class FileItem implements Serializable
{
	final AppConstants owner;
	public int type;
	public int flags;
	public String name;
	public String path;
	public String displayName;
	public long size;
	public boolean hidden;
	public long dateMillis;
	public String dateText;
	public Object tag;
	
	public String parentPath;

	public FileItem(AppConstants owner, int type, int flags, String name, String path, long size, boolean hidden, long dateMillis, String dateText, Object tag)
	{
		this.owner = owner;
		this.type = type;
		this.flags = flags;
    	this.name = name;
    	this.path = path;
    	// displayName falls back to the raw name when the conversion returns null or an empty
    	// string.
    	this.displayName = PinyinConverter.toPinyin(this.name);
    	if (null == this.displayName || this.displayName.length() == 0)
    		this.displayName = this.name;
       
    	this.size = size;
    	this.hidden = hidden;
       
    	this.dateMillis = dateMillis;
    	this.dateText = dateText;
    	// A non-positive dateMillis is filled by parsing dateText with the legacy Date(String)
    	// parser. If parsing fails, the given value stays.
    	if (this.dateMillis <= 0 && null !=this.dateText && this.dateText.length() > 0) {
    		try {        	
    			this.dateMillis = (new Date(this.dateText)).getTime();
    		} catch (Exception e) {				        				
    		}           	
    	}
       
    	this.tag = tag;
       
    	this.parentPath = null;
	}
	public FileItem copyItem() {
		// Passing null dateText skips parsing, so the copy keeps dateMillis as it is but has no
		// dateText, and its parentPath stays null. displayName is then copied over the recomputed
		// one.
		FileItem item = new FileItem(this.owner, this.type, this.flags, this.name, this.path, 
     			this.size, this.hidden, this.dateMillis, null, this.tag);
    	item.displayName = this.displayName;
    	return item;
	}
}
