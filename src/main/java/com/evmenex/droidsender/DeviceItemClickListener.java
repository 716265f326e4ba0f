/*
 * Handles taps in the device list. Position 0 is the add-address shortcut and opens the input
 * dialog. Any other position stores a copy of the entry in currentEntry and opens its root: DMS
 * (type 1) directly, and SMB (type 3) with saved credentials when the entry is readOnly, or with
 * empty credentials otherwise. On success, the file list replaces the device list and the spinner
 * starts.
 */
package com.evmenex.droidsender;

import android.view.View;
import android.widget.AdapterView;

import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.DlnaManager;
import com.evmenex.droidsender.delegate.SmbBrowser;
import com.evmenex.droidsender.delegate.StorageEntry;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {
	final SenderActivity activity;

	DeviceItemClickListener(SenderActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position == 0) {
			activity.showAddDeviceDialog();
		} else {
			StorageEntry item = activity.allDevices.get(position);
			activity.currentEntry = new StorageEntry(new AppConstants(),
					item.type, item.subType, item.name, item.host,
					item.hostPath, item.readOnly, item.tag, item.user,
					item.password);
			if (activity.currentEntry.type == 1) { // DMS
				activity.dmsBrowser.setCurrentDevice(item);
				if (!activity.dmsBrowser.openItem(null, 0,
						AppConstants.sampleLimit, false))
					return;
				activity.deviceList.setVisibility(View.GONE);
				activity.fileList.setVisibility(View.VISIBLE);
				activity.fileList.requestFocus();
				activity.loadedCount = 0;
				activity.navItems.clear();
				activity.fileItems.clear();
				activity.fileAdapter.notifyDataSetChanged();
				activity.currentPath = DlnaManager.currentDevice.path;
				activity.pathView.setText(activity.currentPath);
				activity.startLoading();
				AppConstants.sleepQuietly(200);
			} else if (activity.currentEntry.type == 3) { // SMB
				// serverName is set before any login dialog, because its title and
				// ConfirmClickListener both use it.
				activity.serverName = new String(item.name);
				String userName = null;
				String password = null;
				if (item.readOnly) {
					userName = SenderApplication.smbUsernames
							.get(activity.serverName);
					password = SenderApplication.smbPasswords
							.get(activity.serverName);
					// Without a saved username, the login dialog takes over, and
					// ConfirmClickListener later opens the share.
					if (userName == null || userName.length() <= 0) {
						activity.showSmbLoginDialog();
						return;
					}
					activity.smbBrowser.setSource(item, userName, password);
				} else
					activity.smbBrowser.setSource(item, "", "");
				if (!activity.smbBrowser.enterDirectory(null, 0,
						AppConstants.sampleLimit, false))
					return;
				activity.deviceList.setVisibility(View.GONE);
				activity.fileList.setVisibility(View.VISIBLE);
				activity.fileList.requestFocus();
				activity.loadedCount = 0;
				activity.navItems.clear();
				activity.fileItems.clear();
				activity.fileAdapter.notifyDataSetChanged();
				activity.currentPath = SmbBrowser.current.path;
				activity.pathView.setText(activity.currentPath);
				activity.startLoading();
				AppConstants.sleepQuietly(200);
			}
		}

	}
}
