/*
 * Handles OK in the SMB login dialog, and acts only while the dialog is still recorded on the
 * activity. It closes the dialog, reads the trimmed username and password, and stores them under
 * serverName through WaxPlayService. It then finds the SMB device with that name and opens its
 * root with the new credentials, switching from the device list to an empty file list. An empty
 * username returns before anything is saved. When no device matches or enterDirectory refuses, the
 * saved credentials stay and the device list remains.
 */
package com.evmenex.droidsender;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.SmbBrowser;
import com.evmenex.droidsender.delegate.StorageEntry;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final SenderActivity activity;
	private final View view;

	ConfirmClickListener(SenderActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		if (activity.loginDialog != null) {
		activity.loginDialog.cancel();
		activity.loginDialog.dismiss();
		activity.loginDialog = null;
		String userName = ((EditText) view
				.findViewById(R.id.username_edit_smb)).getText().toString()
				.trim();
		String password = ((EditText) view
				.findViewById(R.id.password_edit_smb)).getText().toString()
				.trim();
		if (userName.length() <= 0)
			return;
		SenderApplication.smbUsernames.put(activity.serverName, userName);
		SenderApplication.smbPasswords.put(activity.serverName, password);
		WaxPlayService.instance.saveSmbAccounts();
		// The device is looked up by name in smbDevices, and the first match wins.
		StorageEntry selectedItem = null;
		for (int i = 0; i < activity.smbDevices.size(); i++) {
			if (activity.serverName.equals(activity.smbDevices.get(i).name)) {
				selectedItem = activity.smbDevices.get(i);
				break;
			}
		}
		if (selectedItem == null)
			return;
		activity.smbBrowser.setSource(selectedItem, userName, password);
		if (!activity.smbBrowser.enterDirectory(null, 0,
				AppConstants.sampleLimit, false))
			return;
		activity.deviceList.setVisibility(View.GONE);
		activity.fileList.setVisibility(View.VISIBLE);
		activity.fileList.requestFocus();
		// Paging state and lists are reset before the first page of the new share arrives, and the
		// spinner counts the request just made.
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
