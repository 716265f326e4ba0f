package com.evmenex.droidsender.delegate;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

public class BleGattHidService extends Service {
    private boolean connected;
    private final IBinder binder = new LocalBinder();
    private BluetoothGattServer gattServer;
    private BluetoothGattServerCallback serverCallback;
    private BluetoothDevice connectedDevice = null;
    /** The Input Report characteristic (report id 2, the mouse of hidReportDescriptor). */
    private BluetoothGattCharacteristic inputReport = null;
    /**
     * Reports waiting while a notification is in flight; connected is true when none is, so the
     * next report goes out at once.
     */
    private final ArrayList notificationQueue = new ArrayList();
    private Thread thread = null;

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        public void onStartFailure(int error) {
            Log.i(AppConstants.TAG, "[GAT]Advertisement not started - error: " + error);
        }

        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(AppConstants.TAG, "[GAT]Advertisement started successfully");
        }
    };

    public class LocalBinder extends Binder {
        public BleGattHidService getService() {
            return BleGattHidService.this;
        }
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public boolean onUnbind(Intent intent) {
        return false;
    }

    public void onCreate() {
        super.onCreate();
        startGattServer();
    }

    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            if (advertiser != null) advertiser.stopAdvertising(this.advertiseCallback);
        }
        if (this.gattServer != null) this.gattServer.close();
        super.onDestroy();
    }

    private void setupHidServices(BluetoothGattServer server, int securityLevel) {
        int read_permission;
        int write_permission;
        SecurityLevel securityLevel3 = SecurityLevel.SECURITY_LEVEL_3;
        if (securityLevel == securityLevel3.ordinal()) {
            read_permission = 4;
        } else if (securityLevel == SecurityLevel.SECURITY_LEVEL_2.ordinal()) {
            read_permission = 2;
        } else {
            read_permission = 1;
        }
        if (securityLevel == securityLevel3.ordinal()) {
            write_permission = 64;
        } else if (securityLevel == SecurityLevel.SECURITY_LEVEL_2.ordinal()) {
            write_permission = 32;
        } else {
            write_permission = 16;
        }
        int crypto_permission = read_permission | write_permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            server.clearServices();
            BluetoothGattService service1 = new BluetoothGattService(UUID.fromString("00001812-0000-1000-8000-00805F9B34FB"), 0);
            BluetoothGattCharacteristic cha1 = new BluetoothGattCharacteristic(UUID.fromString("00002A4B-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_READ, read_permission);
            if (AppConstants.hidReportDescriptor != null) {
                cha1.setValue(AppConstants.hidReportDescriptor);
                BluetoothGattCharacteristic cha2 = new BluetoothGattCharacteristic(UUID.fromString("00002A4A-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_READ, read_permission);
                cha2.setValue(new byte[]{1, 17, 0, 3});
                BluetoothGattCharacteristic cha3 = new BluetoothGattCharacteristic(UUID.fromString("00002A4C-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, write_permission);
                cha3.setValue("\u0000".getBytes());
                BluetoothGattCharacteristic cha4 = new BluetoothGattCharacteristic(UUID.fromString("00002A4D-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, crypto_permission);
                cha4.setValue("\u0000\u0000".getBytes());
                BluetoothGattDescriptor desc1 = new BluetoothGattDescriptor(UUID.fromString("00002908-0000-1000-8000-00805F9B34FB"), read_permission);
                desc1.setValue("\u0002\u0001".getBytes());
                BluetoothGattDescriptor desc2 = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), crypto_permission);
                desc2.setValue("\u0000\u0000".getBytes());
                cha4.addDescriptor(desc1);
                cha4.addDescriptor(desc2);
                service1.addCharacteristic(cha1);
                service1.addCharacteristic(cha2);
                service1.addCharacteristic(cha3);
                service1.addCharacteristic(cha4);
                this.inputReport = cha4;
                server.addService(service1);
                BluetoothGattService service2 = new BluetoothGattService(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"), 0);
                BluetoothGattCharacteristic cha5 = new BluetoothGattCharacteristic(UUID.fromString("00002A50-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_READ, read_permission);
                cha5.setValue("\u0002\u0000\u0000\u0000\u0000\u0000\u0000".getBytes());
                service2.addCharacteristic(cha5);
                server.addService(service2);
                BluetoothGattService service3 = new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"), 0);
                BluetoothGattCharacteristic cha6 = new BluetoothGattCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_READ, read_permission);
                cha6.setValue(new byte[]{readBatteryLevel()});
                service3.addCharacteristic(cha6);
                server.addService(service3);
            }
        }
    }

    private void createServerCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.serverCallback = new BluetoothGattServerCallback() {
                private final int defaultMtu = 23;
                private int mtu = 23;

                public void onCharacteristicReadRequest(BluetoothDevice device,
                                                        int requestId,
                                                        int offset,
                                                        BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        return;
                    }
                    int size = Math.min(characteristic.getValue().length - offset, this.mtu);
                    byte[] bs = new byte[size];
                    if (Objects.equals(characteristic.getUuid().toString(), "00002A19-0000-1000-8000-00805F9B34FB")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            characteristic.setValue(new byte[]{readBatteryLevel()});
                        }
                    }
                    for (int i = 0; i < size; i++) {
                        bs[i] = characteristic.getValue()[i + offset];
                    }
                    BleGattHidService.this.gattServer.sendResponse(device, requestId, 0, 0, bs);
                    Log.e(AppConstants.TAG, "[GAT]onCharacteristicReadRequest " + characteristic.getUuid().toString() + " offset " + offset + " " + new String(bs));
                }

                public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                         int requestId,
                                                         BluetoothGattCharacteristic characteristic,
                                                         boolean preparedWrite,
                                                         boolean responseNeeded,
                                                         int offset,
                                                         byte[] value) {
                    Log.e(AppConstants.TAG, "[GAT]onCharacteristicWriteRequest " + characteristic.getUuid().toString() + " offset " + offset);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        characteristic.setValue(value);
                    }
                    BleGattHidService.this.gattServer.sendResponse(device, requestId, 0, 0, value);
                }

                public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                    Log.e(AppConstants.TAG, "[GAT]onConnectionStateChange " + device.toString() + " " + status + " " + newState);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            this.mtu = this.defaultMtu;
                            BleGattHidService.this.connectedDevice = device;
                            BleGattHidService.this.connected = true;
                            AppConstants.hidDeviceName = device.getName();
                            BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
                            if (device.getBondState() != BluetoothDevice.BOND_BONDING && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                device.createBond();
                            } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                                device.setPairingConfirmation(true);
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            if (device.equals(BleGattHidService.this.connectedDevice)) {
                                BleGattHidService.this.connectedDevice = null;
                            }
                            if (BleGattHidService.this.connectedDevice == null) {
                                BleGattHidService.this.connected = false;
                                AppConstants.hidDeviceName = null;
                            }
                        }
                    }
                }

                public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                    Log.e(AppConstants.TAG, "[GAT]onDescriptorReadRequest " + descriptor.getUuid().toString());
                    BleGattHidService.this.gattServer.sendResponse(device, requestId, 0, 0, descriptor.getValue());
                }

                public void onDescriptorWriteRequest(BluetoothDevice device,
                                                     int requestId,
                                                     BluetoothGattDescriptor descriptor,
                                                     boolean preparedWrite,
                                                     boolean responseNeeded,
                                                     int offset,
                                                     byte[] value) {
                    Log.e(AppConstants.TAG, "[GAT]onDescriptorWriteRequest " + descriptor.getUuid().toString() + "value" + value[0] + value[1]);
                    descriptor.setValue(value);
                    BleGattHidService.this.gattServer.sendResponse(device, requestId, 0, 0, value);
                }

                public void onMtuChanged(BluetoothDevice device, int mtu) {
                    this.mtu = mtu;
                }

                public void onNotificationSent(BluetoothDevice device, int status) {
                    Log.e(AppConstants.TAG, "[GAT]onNotificationSent - left: " + BleGattHidService.this.notificationQueue.size());
                    byte[] report;
                    synchronized (BleGattHidService.this.notificationQueue) {
                        if (BleGattHidService.this.notificationQueue.size() == 0) {
                            BleGattHidService.this.connected = true;
                            return;
                        }
                        report = (byte[]) BleGattHidService.this.notificationQueue.remove(0);
                    }
                    BleGattHidService.this.notifyReport(report);
                }
            };
        }
    }

    private byte readBatteryLevel() {
        BatteryManager bm;
        byte resBytes = 0;
        bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        resBytes = (byte) bm.getIntProperty(
                BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return resBytes;
    }

    private void startAdvertising2() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).setConnectable(true).build();
        AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(true).addServiceUuid(new ParcelUuid(UUID.fromString("00001812-0000-1000-8000-00805F9B34FB"))).addServiceUuid(new ParcelUuid(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"))).addServiceUuid(new ParcelUuid(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"))).build();
        advertiser.startAdvertising(settings, data, this.advertiseCallback);
    }

    public void startGattServer() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // A refused enable (always so for apps on Android 13 and later) leaves the adapter off:
            // the server is not started then.
            if (!BluetoothAdapter.getDefaultAdapter().enable()) return;
            while (true) {
                if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                    break;
            }
        }
        createServerCallback();
        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        this.gattServer = btManager.openGattServer(getBaseContext(), this.serverCallback);
        setupHidServices(gattServer, SecurityLevel.SECURITY_LEVEL_1.ordinal());
        notificationQueue.clear();
        startAdvertising2();
    }

    /** The host connected to the HID server, or null. */
    public BluetoothDevice getConnectedDevice() {
        return this.connectedDevice;
    }

    /**
     * Sends one input report to the connected host; while a notification is in flight it waits in
     * notificationQueue and goes out from onNotificationSent. False without a host.
     */
    public boolean sendInputReport(byte[] report) {
        if (this.gattServer == null || this.inputReport == null || this.connectedDevice == null) {
            return false;
        }
        synchronized (this.notificationQueue) {
            if (!this.connected) {
                this.notificationQueue.add(report);
                return true;
            }
            this.connected = false;
        }
        return notifyReport(report);
    }

    /** Drops the connection of the host with this name. */
    public void disconnect(String host) {
        BluetoothDevice device = this.connectedDevice;
        if (this.gattServer != null && device != null && host != null && host.equals(device.getName())) {
            this.gattServer.cancelConnection(device);
        }
    }

    /** Connects the HID server to a paired host. */
    public boolean connect(BluetoothDevice device) {
        return this.gattServer != null && this.gattServer.connect(device, false);
    }

    /** Notifies the host of the Input Report's new value (the report). */
    private boolean notifyReport(byte[] report) {
        BluetoothDevice device = this.connectedDevice;
        boolean sent = false;
        if (device != null) {
            this.inputReport.setValue(report);
            sent = this.gattServer.notifyCharacteristicChanged(device, this.inputReport, false);
        }
        // No onNotificationSent follows a refused notification: the waiting reports are dropped
        // and the next one goes out at once.
        if (!sent) {
            synchronized (this.notificationQueue) {
                this.notificationQueue.clear();
                this.connected = device != null;
            }
        }
        return sent;
    }
}
