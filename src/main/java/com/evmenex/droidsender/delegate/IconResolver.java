/*
 * Holds process-wide layout sizes and drawable resource ids in static fields, and uses those ids
 * to pick an icon for a list entry. setDimensions and setIconIds fill the fields, and each id
 * stays 0 until setIconIds has run, so that call must come before any icon lookup. addVisibleItems
 * copies the entries that pass a bit mask into a visible list. iconForFile chooses an icon from
 * the entry's fields or from the directory's state, and hands plain files to iconForItem.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class IconResolver
{
	
	/**
	 * Layout sizes; in this class they are written only by setDimensions.
	 */
	public static int itemWidth;
	public static int itemHeight;
	public static int itemPadding;
	public static int labelSize;
	public static int iconSize;
	public static int marginSize;
	
	/**
	 * Drawable resource ids written by setIconIds; each is 0 until that call.
	 */
	public static int iconDefault;
	public static int iconArchive;
	
	public static int iconAudio;
	public static int iconImage;
	public static int iconFolder;
	public static int iconLockedFolder;
	public static int iconStorageRoot;
	public static int remoteNodeIcon;
	public static int iconDocument;
	public static int iconBack;
	public static int iconHome;
	
	/**
	 * Appends to _visibleFiles, in _allFiles order, each entry whose depth shares at least one bit
	 * with AppConstants.reservedCounter78 and which the hidden-file test does not reject. Returns
	 * how many were appended. The list is not cleared first, so its existing contents stay.
	 */
	public static int addVisibleItems(List<AppConstants.FileItem> _visibleFiles, List<AppConstants.FileItem> _allFiles)
	{
	    int added = 0;
	    for (AppConstants.FileItem i : _allFiles)
	    {
	        // Example: a depth of 32 passes the mask test only if reservedCounter78 has bit 32
	        // set, and a depth of 0 never passes.
	        if (!(AppConstants.hideHidden && i.hidden) && (i.flags & AppConstants.flagMask) != 0)
	        {
	        	_visibleFiles.add(i);
	            added++;
	        }
	    }
	    return added;
	}

	/**
	 * Maps exact depth values to icons: 32 gives folder, 4 audio, 2 archive and 8 image. Any other
	 * value, including combined bits such as 36, falls back to iconDefault.
	 */
	public static Drawable iconForItem(Context context, AppConstants.FileItem e)
	{
	    int i;
	    if (e.flags == 32){i = iconFolder;}
	    else if (e.flags == 4){i = iconAudio;}
	    else if (e.flags == 2){i = iconArchive;}
	    else if (e.flags == 8){i = iconImage;}
	    else{i = iconDefault;}
	    
	    return context.getResources().getDrawable(i);
	}

	public static Drawable iconForFile(Context context, AppConstants.FileItem e, File f)
	{
	    // The default icon comes back here only when both arguments are null.
	    if (f == null && e == null)
	    {
	        return context.getResources().getDrawable(iconDefault);
	    }
	    
	    // When SD card paths are off, an entry of type 3 with depth 32 gets its icon by comparing
	    // its fileName, ignoring case, with the SmbSettings values in turn. The first match wins
	    // and no match gives iconFolder; f is never read on this path.
	    if (!AppConstants.verbose && e.type == 3 && e.flags == 32){
	    	int i;
	    	if (e.path.equalsIgnoreCase(SmbSettings.lastServer)){i = iconArchive;}
	    	else if (e.path.equalsIgnoreCase(SmbSettings.lastUser)){i = iconAudio;}
	    	else if (e.path.equalsIgnoreCase(SmbSettings.lastPassword)){i = iconImage;}
	    	else if (e.path.equalsIgnoreCase(SmbSettings.lastDomain)){i = iconDefault;}
	    	else{ i = iconFolder; }
	    	
	    	return context.getResources().getDrawable(i);
	    }else{
	    	// Non-directories, including paths that do not exist (isDirectory is then false), fall
	    	// back to iconForItem's depth mapping.
	    	if (f == null || !f.isDirectory()) return iconForItem(context,e);
	    	
	    	// This is tested before the storage-root check, so a storage root that is neither
	    	// readable nor writable still shows the locked icon.
	    	if (isInaccessible(f))
		        return context.getResources().getDrawable(iconLockedFolder);
	    	
	    	if (isExternalStorageRoot(f))
		        return context.getResources().getDrawable(iconStorageRoot);
	    	
	    	return context.getResources().getDrawable(iconFolder);
	    }
	}

	public static  void setDimensions(int iWidth, int iHeight, int iPadding, int iLabelSize, int iIconSize, int iMarginSize)
	{
	    itemWidth = iWidth;
	    itemHeight = iHeight;
	    itemPadding = iPadding;
	    labelSize = iLabelSize;
	    iconSize = iIconSize;
	    marginSize = iMarginSize;
	}	
	
	public static  void setIconIds(int iDefault, int iArchive, int iAudio, int iImage, int iFolder, int iLockedFolder, int iStorageRoot, int iInvalidIcon, int iDocument, int iBack, int iHome)
	{
	    iconDefault = iDefault;
	    iconArchive = iArchive;
	    iconAudio = iAudio;
	    iconImage = iImage;
	    iconFolder = iFolder;
	    iconLockedFolder = iLockedFolder;
	    iconStorageRoot = iStorageRoot;
	    remoteNodeIcon = iInvalidIcon;
	    iconDocument = iDocument;
	    iconBack = iBack;
	    iconHome = iHome;
	}	

	/**
	 * Returns true only when read and write are both denied; either permission alone makes the
	 * directory count as accessible.
	 */
	public static boolean isInaccessible(File dir)
	{
	    return !dir.canRead() && !dir.canWrite();
	}

	/**
	 * Compares canonical paths, so symlinked or relative forms of the same directory match. An
	 * IOException from either lookup gives false.
	 */
	public static boolean isExternalStorageRoot(File dir)
	{
	    try {
	        return dir.getCanonicalPath().equals(android.os.Environment.getExternalStorageDirectory().getCanonicalPath());
	    }catch (IOException e) {
	    }
	    return false;
	}
	
}
