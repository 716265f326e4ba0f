/*
 * Holds the resource ids that the UI uses for file icons and dialog views as process-wide static
 * fields, and picks an icon Drawable for a listed entry. Callers must run setIconIds and
 * setViewIds first, because every id is 0 until then. iconForFileItem is the entry point. For
 * items of type 3 with flags 32, it picks an icon by comparing the path with SmbSettings values.
 * For directories, it checks access and the external storage root. Everything else goes to
 * iconForItem, which maps single flag values. addVisibleItems filters item lists using
 * AppConstants settings.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.evmenex.droidsender.delegate.AppConstants.FileItem;

public class FileIcons {
	/**
	 * Every id stays 0 until setIconIds or setViewIds stores it, and the fields that neither
	 * method sets keep 0.
	 */
	public static int defaultIconId = 0;
	public static int audioIconId = 0;
	public static int videoIconId = 0;
	public static int imageIconId = 0;
	public static int folderIconId = 0;
	public static int lockedFolderIconId = 0;
	public static int rootIconId = 0;
	public static int serverIconId = 0;
	public static int driveIconId = 0;
	public static int shareIconId = 0;
	public static int archiveIconId = 0;
	public static int playlistIconId = 0;
	public static int unknownTypeIconId = 0;
	public static int linkIconId = 0;
	public static int dialogLayoutId = 0;
	public static int dialogTitleId = 0;
	public static int dialogMessageId = 0;
	public static int dialogButtonId = 0;
	public static int dialogPaddingId = 0;
	public static int dialogMarginId = 0;
	public static int menuIconId = 0;
	public static int settingsIconId = 0;
	public static int refreshIconId = 0;
	public static int sortIconId = 0;

	/**
	 * A directory counts as locked only when it is neither readable nor writable, so one that is
	 * readable but not writable is not locked.
	 */
	public static boolean isLockedDirectory(File file) {
		return !file.canRead() && !file.canWrite();
	}

	/**
	 * Compares canonical paths, so a symlinked or relative path to the external storage directory
	 * still matches. Any IOException while resolving yields false.
	 */
	public static boolean isExternalStorageRoot(File file) {
		boolean result = false;
		try {
			result = file.getCanonicalPath().equals(
					Environment.getExternalStorageDirectory().getCanonicalPath());
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Appends to result without clearing it and returns how many items were added. An item is
	 * skipped when hiding is on and it is hidden, or when none of its flag bits are in
	 * AppConstants.flagMask.
	 */
	public static int addVisibleItems(List<FileItem> result, List<FileItem> other)
	{
		int count = 0;	
		for (FileItem v : other) {
			if (AppConstants.hideHidden && v.hidden) {
				continue;
			}
			if ((v.flags & AppConstants.flagMask) == 0) {
				continue;
			}
			result.add(v);
			count ++;
		}
		return count;
	}

	public static Drawable iconForItem(Context context, FileItem file) {
		// Matches whole flag values, so an item whose flags combine bits, such as 36, gets the
		// default icon.
		if (32 == file.flags) {
        	return context.getResources().getDrawable(folderIconId);
        } else if (4 == file.flags) {
        	return context.getResources().getDrawable(videoIconId);
        } else if (2 == file.flags) {
        	return context.getResources().getDrawable(audioIconId);
        } else if (8 == file.flags) {
        	return context.getResources().getDrawable(imageIconId);
        } else {
        	return context.getResources().getDrawable(defaultIconId);
        }
	}
	
	public static Drawable iconForFileItem(Context context, FileItem item, File file) {
		if (null == file && null == item) {
			return context.getResources().getDrawable(defaultIconId);
		}
		if (!AppConstants.verbose && item.type == 3 && item.flags == 32) {
			if (item.path.equalsIgnoreCase(SmbSettings.lastServer)) {
				return context.getResources().getDrawable(audioIconId);
			} else if (item.path.equalsIgnoreCase(SmbSettings.lastUser)) {
				return context.getResources().getDrawable(videoIconId);
			} else if (item.path.equalsIgnoreCase(SmbSettings.lastPassword)) {
				return context.getResources().getDrawable(imageIconId);
			} else if (item.path.equalsIgnoreCase(SmbSettings.lastDomain)) {
				return context.getResources().getDrawable(defaultIconId);
			} else {
				return context.getResources().getDrawable(folderIconId);
			}
		} else if (null != file && file.isDirectory()) {
            if (FileIcons.isLockedDirectory(file)) {
                return context.getResources().getDrawable(lockedFolderIconId);
            } else if (FileIcons.isExternalStorageRoot(file)) {
                return context.getResources().getDrawable(rootIconId);
            } else {
                return context.getResources().getDrawable(folderIconId);
            }
        } else {
            return iconForItem(context, item);
        }
    }

	public static void setViewIds(int layoutId, int titleId, int messageId, int btnId, int indentationId, int traceId) {
		 dialogLayoutId = layoutId;
		 dialogTitleId = titleId;
		 dialogMessageId = messageId;
		 dialogButtonId = btnId;
		 dialogPaddingId = indentationId;
		 dialogMarginId = traceId;
	}
	
	/**
	 * The third argument fills videoIconId. The drive, share, archive, menu, settings, refresh and
	 * sort ids are not set here.
	 */
	public static void setIconIds(int defId, int audId, int mimId, int imgId,
			int fldId, int locId, int rooId, int srvId, int plsId, int unkId, int lnkId) {
		 defaultIconId = defId;
		 audioIconId = audId;
		 videoIconId = mimId;
		 imageIconId = imgId;
		 folderIconId = fldId;
		 lockedFolderIconId = locId;
		 rootIconId = rooId;
		 serverIconId = srvId;
		 playlistIconId = plsId;
		 unknownTypeIconId = unkId;
		 linkIconId = lnkId;
	}
}
