/*
 * Describes one storage source, such as local storage, an SMB host or a named root, and
 * refreshPaths derives its root and sub paths from its type. The constructors fill in identity and
 * credentials. refreshPaths must run before rootPath, subPath or resolvedPath are read, because
 * until then they are null.
 */
package com.evmenex.droidsender.delegate;

import android.os.StatFs;

import java.io.Serializable;

import com.pelvivex.table.PinyinConverter;

public class StorageEntry implements Serializable
{
	final AppConstants owner;
	public int flags;
	public int type;
	public int subType;	
	public String name;
	public String label;
	public String host;
	public String user;
	public String password;
	public String hostPath;
	public String rootPath;
	public String subPath;
	public boolean readOnly;
	public long totalBytes;
	public long freeBytes;
	public Object tag;
	
	public int index;
	public byte[] pathBytes;
	public String resolvedPath;
	public String extra1;
	public String extra2;
	public int reserved1;
	public int reserved2;
	
    public StorageEntry(AppConstants owner, int type, int subType, String name, String host, String hostPath, boolean readOnly, Object tag, String user, String password)
    {
        // hostPath is assigned after the delegated constructor, because that constructor resets it
        // to an empty string.
        this(owner, type, subType, name, host, readOnly, tag, user, password);
        this.hostPath = hostPath;
        // An absolute hostPath is read as a file: its bytes go to pathBytes and hostPath is
        // cleared.
        if (this.hostPath!=null && this.hostPath.startsWith("/")) {
        	this.pathBytes = AppConstants.readFileBytes(this.hostPath);
        	this.hostPath = "";
        }
    }
    
	public StorageEntry(AppConstants owner, int type, int subType, String name, String host, boolean readOnly, Object tag, String user, String password)
	{
		this.owner = owner;
		this.type = type;
		this.subType = subType;
		this.reserved1 = 0;
		this.reserved2 = 0;
    	this.host = host;
      	// A null or empty name falls back to the host. The label falls back to the name when the
      	// pinyin conversion yields nothing.
      	if (null!= name && name.length() > 0)
      		this.name = name;
      	else 
      		this.name = this.host;
      
     	this.label = PinyinConverter.toPinyin(this.name);
      	if (null == this.label || this.label.length() == 0)
      		this.label = this.name;

     	this.readOnly = readOnly;
     	this.tag = tag;
     	this.user = user;
     	this.password = password;
     	this.totalBytes = 0;
     	this.freeBytes = 0;
     	this.extra1 = null;
     	this.extra2 = null;
     	this.flags = 0;
     	this.hostPath = "";
     	this.index = 0;
     	this.pathBytes = null;
     }
	
	public void refreshPaths() {
		if (type == 4) {
        	this.rootPath = "/mnt/sdcard/";
        	this.subPath = "";
        	// With verbose on, the history entry at sessionCount replaces the default root. A root
        	// such as "/storage/x" becomes "/storage/x/". An empty entry stays empty, because
        	// lastIndexOf returns -1, which equals length minus one.
        	if (AppConstants.verbose && SmbSettings.sessionCount < SmbSettings.history.size()) {
        		this.rootPath = SmbSettings.history.get(SmbSettings.sessionCount);
        		if (this.rootPath.lastIndexOf('/') != this.rootPath.length() - 1) {
        			this.rootPath = this.rootPath + '/';
        		}
        		if (SmbSettings.history.size() >= 2) {
        			this.subPath = "/" + this.name;
        		}
        	}
        	try {
        		StatFs fs = new StatFs(rootPath);
        		long size = fs.getBlockSize();
        		long total = fs.getBlockCount();
        		long available = fs.getAvailableBlocks();
        		// Sizes that are already set are kept. Example: a block size of 4096 and 1000
        		// blocks give 4096000 total bytes. A failing StatFs leaves both values unchanged.
        		if (this.totalBytes == 0) this.totalBytes = total*size;
        		if (this.freeBytes == 0) this.freeBytes = available*size;
        	} catch (Exception e) {				        				
        	}
        	
        } else if (type == 3) {
        	if (this.user != null && this.user.length() > 0 &&
        		this.password != null && this.password.length() > 0) {
        		this.rootPath = "smb://" + this.user + ":" + this.password + "@" + this.host + "/";
        	} else if (this.user != null && this.user.length() > 0) {
        		this.rootPath = "smb://" + this.user + "@" + this.host + "/";
        	} else {
        		this.rootPath = "smb://" + this.host +"/";
        	}
        	this.subPath = "/" + this.host;
        } else if (type == 1) {
        	this.rootPath = "/" + name +"/";
        	this.subPath = "/" + name;
        } else {
        	this.rootPath = "/";
        	this.subPath = this.rootPath;
        }
        // resolvedPath always restarts at the root, dropping any path resolved before.
        this.resolvedPath = this.rootPath;  
	}
}
