package com.evmenex.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's Bluetooth host picker for reverse control in the mirror modes: it starts the HID
 * service and lists the paired devices; picking one connects the HID service to it, and once that
 * host is connected the player sends its touches and keys there (PlayerFragment message 37).
 */
public class BtHidSelectDialog extends Dialog implements AdapterView.OnItemClickListener {
    private final List<String> hosts = new ArrayList<String>();

    public BtHidSelectDialog(Context context, int layout, int style, int width, int height, Fragment player) {
        super(context, style);
        setContentView(layout);
        AppConstants.startBluetoothHid(context);
        for (BluetoothDevice device : AppConstants.getHidDevices()) {
            try {
                String name = device.getName();
                hosts.add(name != null ? name : device.getAddress());
            } catch (Exception e) {
            }
        }
        ListView list = (ListView) findViewById(R.id.bthid_list);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, hosts));
        list.setOnItemClickListener(this);

        // Half the player window wide, as high as the list.
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = width / 2;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppConstants.connectBluetoothHid(getContext(), hosts.get(position));
        dismiss();
    }
}
