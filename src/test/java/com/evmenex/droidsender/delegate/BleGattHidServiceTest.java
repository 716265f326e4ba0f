package com.evmenex.droidsender.delegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;

import com.evmenex.airplayer2.R;
import com.evmenex.ui.BtHidSelectDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

/** Reverse control: the player's mouse events reach the connected Bluetooth host as HID input reports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = BleGattHidServiceTest.NotifyingGattServer.class)
public class BleGattHidServiceTest {

    private static final UUID INPUT_REPORT = UUID.fromString("00002A4D-0000-1000-8000-00805F9B34FB");

    /** Robolectric's GATT server, with notifications recorded as the Bluetooth stack would send them. */
    @Implements(BluetoothGattServer.class)
    public static class NotifyingGattServer extends ShadowBluetoothGattServer {
        static final List<byte[]> sent = new ArrayList<byte[]>();

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                boolean confirm, byte[] value) {
            if (characteristic.getUuid().equals(INPUT_REPORT) && device.getAddress().equals(HOST)) {
                sent.add(value.clone());
            }
            return BluetoothStatusCodes.SUCCESS;
        }
    }

    private static final String HOST = "00:11:22:33:44:55";
    private Application app;
    private BluetoothDevice host;
    private BleGattHidService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        host = adapter.getRemoteDevice(HOST);
        shadowOf(host).setName("Laptop");
        shadowOf(adapter).setBondedDevices(Collections.singleton(host));
        // Android would create the declared service on the first bind: here it is built and its binder handed over.
        service = Robolectric.buildService(BleGattHidService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleGattHidService.class), service.onBind(null));
        ReflectionHelpers.setStaticField(AppConstants.class, "hidConnection", null);
        ReflectionHelpers.setStaticField(AppConstants.class, "hidService", null);
        NotifyingGattServer.sent.clear();
    }

    private ShadowBluetoothGattServer server() {
        return Shadow.extract(ReflectionHelpers.getField(service, "gattServer"));
    }

    @Test
    public void aMouseEventBecomesAnInputReportToTheConnectedHost() {
        // the player's host picker starts the HID service and lists the paired host
        BtHidSelectDialog dialog = new BtHidSelectDialog(app, R.layout.waxplayer_bthidselect, R.style.WaxDialog, 1280, 720, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) dialog.findViewById(R.id.bthid_list);
        assertEquals("Laptop", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // the host connects to the HID server
        server().notifyConnection(host);
        assertTrue(AppConstants.isHidReady());
        assertEquals("Laptop", AppConstants.hidDeviceName);

        // a drag step from the player: left button held, moved by (5, -3)
        assertEquals(1, AppConstants.sendMouseEvent(app, AppConstants.hidDeviceName, 1, 5, -3, 0));
        assertEquals(1, NotifyingGattServer.sent.size());
        assertArrayEquals(new byte[]{1, 5, -3, 0}, NotifyingGattServer.sent.get(0));
    }

    @Test
    public void reportsWaitForTheLastNotificationAndStopWithTheHost() {
        AppConstants.startBluetoothHid(app);
        shadowOf(Looper.getMainLooper()).idle();
        server().notifyConnection(host);

        // a move of 300 takes three reports; the next goes once the stack reports the last one sent
        assertEquals(3, AppConstants.sendMouseEvent(app, "Laptop", 0, 300, 0, 0));
        assertEquals(1, NotifyingGattServer.sent.size());
        server().getGattServerCallback().onNotificationSent(host, 0);
        server().getGattServerCallback().onNotificationSent(host, 0);
        assertEquals(3, NotifyingGattServer.sent.size());
        assertArrayEquals(new byte[]{0, 127, 0, 0}, NotifyingGattServer.sent.get(1));
        assertArrayEquals(new byte[]{0, 46, 0, 0}, NotifyingGattServer.sent.get(2));
        // the queue is empty again: the wheel step of page down goes out at once; a plain key is left to the player
        server().getGattServerCallback().onNotificationSent(host, 0);
        assertEquals(1, AppConstants.sendMouseButton(app, "Laptop", 0, 93));
        assertArrayEquals(new byte[]{0, 0, 0, -1}, NotifyingGattServer.sent.get(3));
        assertEquals(0, AppConstants.sendMouseButton(app, "Laptop", 0, 66));

        // the player's stop disconnects the host; then events go to the player's own path
        AppConstants.disconnectBluetoothHid(app, "Laptop");
        assertTrue(server().isConnectionCancelled(host));
        // the stack's callback hands over its own device object for the host's address
        Parcel parcel = Parcel.obtain();
        host.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        server().notifyDisconnection(BluetoothDevice.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        assertEquals(0, AppConstants.sendMouseEvent(app, "Laptop", 0, 5, 5, 0));
        assertNull(AppConstants.hidDeviceName);
    }

    /** Bluetooth is off and the system refuses to turn it on, as it does for apps on Android 13 and later. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        int checks;

        @Implementation
        protected boolean enable() {
            return false;
        }

        @Implementation
        protected boolean isEnabled() {
            if (++checks > 1000) throw new AssertionError("still waiting for an adapter that was refused");
            return super.isEnabled();
        }
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void withBluetoothRefusedTheServiceStartsWithoutAServerAndNoHostIsReached() {
        assertNull(ReflectionHelpers.getField(service, "gattServer"));
        assertFalse(AppConstants.connectBluetoothHid(app, "Laptop"));
        assertEquals(0, AppConstants.sendMouseEvent(app, "Laptop", 0, 5, 5, 0));
    }

    @Test
    public void aDestroyedServiceClosesItsServer() {
        ServiceController<BleGattHidService> controller = Robolectric.buildService(BleGattHidService.class).create();
        ShadowBluetoothGattServer gatt = Shadow.extract(ReflectionHelpers.getField(controller.get(), "gattServer"));
        controller.destroy();
        assertTrue(gatt.isClosed());
    }
}
