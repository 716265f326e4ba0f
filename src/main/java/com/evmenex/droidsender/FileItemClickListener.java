/*
 * Handles taps in the file list. Flags 32 opens a folder through the browser matching
 * currentEntry.type, first handing navItems, loadedCount and the folder name to that browser. It
 * then empties the lists and starts the spinner for the new page. Flags 1 is ignored, and any
 * other item is played, with the whole listing offered as the playlist.
 */
package com.evmenex.droidsender;

import android.view.View;
import android.widget.AdapterView;

import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.DlnaManager;
import com.evmenex.droidsender.delegate.FileItem;
import com.evmenex.droidsender.delegate.SmbBrowser;

class FileItemClickListener implements AdapterView.OnItemClickListener {
	final SenderActivity activity;

	FileItemClickListener(SenderActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FileItem item = activity.fileItems.get(position);
		if (item.flags == 32) { // directory
			if (activity.currentEntry.type == 1) { // DMS
				if (!activity.dmsBrowser.openItem(item, 0,
						AppConstants.sampleLimit, false))
					return;
				// The old navItems and loadedCount are passed before being reset, so the browser
				// receives them for the folder being left.
				activity.dmsBrowser.enqueueResult(activity.navItems,
						activity.loadedCount, item.name);
				activity.loadedCount = 0;
				activity.navItems.clear();
				activity.fileItems.clear();
				activity.fileAdapter.notifyDataSetChanged();
				activity.currentPath = DlnaManager.currentDevice.path;
				activity.pathView.setText(activity.currentPath);
				activity.startLoading();
				AppConstants.sleepQuietly(200);
			} else if (activity.currentEntry.type == 3) { // SMB
				if (!activity.smbBrowser.enterDirectory(item, 0,
						AppConstants.sampleLimit, false))
					return;
				activity.smbBrowser.queuePage(activity.navItems,
						activity.loadedCount, item.name);
				activity.loadedCount = 0;
				activity.navItems.clear();
				activity.fileItems.clear();
				activity.fileAdapter.notifyDataSetChanged();
				activity.currentPath = SmbBrowser.current.path;
				activity.pathView.setText(activity.currentPath);
				activity.startLoading();
				AppConstants.sleepQuietly(200);
			}
		} else if (item.flags != 1) {
			// Playback starts before the playlist is set. setPlaylist keeps only flags 2, 4 and 8,
			// so a flags 16 item plays but leaves the playlist index at -1.
			activity.playItem(item, 0);
			SenderApplication.getInstance().setPlaylist(activity.fileItems, item);
		}
	}
}
