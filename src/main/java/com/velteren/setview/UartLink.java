/*
 * Carries the app's Bluetooth LE link to the adapter. connect() starts a scan filtered on the UART
 * service, and the first result opens a GATT connection with this object as its callback.
 * Connection leads to service discovery, which enables notifications on TX by writing its
 * descriptor. The result of that write sets connected. Notifications, write results and
 * disconnects are turned into local broadcasts, and writeRXCharacteristic sends bytes only once
 * discovery has found RX.
 */
package com.velteren.setview;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Collections;
import java.util.UUID;

/**
 * The BLE UART link to the CAN adapter (Nordic UART Service). It scans for the adapter, connects,
 * enables notifications on TX and writes RX. Every notification, the end of every write and the
 * loss of the link are broadcast through LocalBroadcastManager to the screen that listens.
 */
class UartLink extends BluetoothGattCallback {
    public static final String TAG = "UartLink";
    static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID RX_CHAR = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID TX_CHAR = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The descriptor on TX that must be written with ENABLE_NOTIFICATION_VALUE before the adapter
     * sends notifications.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final String ACTION_GATT_CONNECTED = "com.velteren.setview.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.velteren.setview.ACTION_GATT_DISCONNECTED";
    static final String ACTION_DATA_AVAILABLE = "com.velteren.setview.ACTION_DATA_AVAILABLE";
    static final String ACTION_SENT_OK = "com.velteren.setview.ACTION_CHARACTERISTIC_SENT_OK";
    static final String ACTION_SENT_FAIL = "com.velteren.setview.ACTION_CHARACTERISTIC_SENT_FAIL";
    static final String EXTRA_DATA = "com.velteren.setview.EXTRA_DATA";

    private final Context context;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    /**
     * True only after the notification descriptor write succeeds, and false again on disconnect;
     * LaunchActivity reads it directly.
     */
    boolean connected;

    UartLink(Context context) {
        // The application context outlives whichever activity created the link, which the scanner
        // and GATT connection keep using.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the scan for the adapter. Returns false when Bluetooth is off or missing.
     */
    boolean connect() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without a Bluetooth adapter gives null here, and so does a switched-off one
        // from getBluetoothLeScanner, so both end as false.
        scanner = manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UART_SERVICE)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        return true;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results can keep arriving until stopScan takes effect; the null check lets only the
            // first one open a connection.
            if (gatt == null) {
                Log.i(TAG, "adapter found " + result.getDevice().getAddress());
                scanner.stopScan(this);
                // autoConnect false asks for a direct connection, and every GATT event for it
                // arrives at this object's overrides.
                gatt = result.getDevice().connectGatt(context, false, UartLink.this);
            }
        }
    };

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Being connected is not enough to use the link: connected stays false until discovery
            // and the descriptor write complete.
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false;
            broadcast(ACTION_GATT_DISCONNECTED, null);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        // Without the UART service nothing more happens, so connected stays false and no broadcast
        // is sent.
        BluetoothGattService service = g.getService(UART_SERVICE);
        if (service != null) {
            rx = service.getCharacteristic(RX_CHAR);
            BluetoothGattCharacteristic tx = service.getCharacteristic(TX_CHAR);
            // Both steps are needed: the first turns on local delivery of notifications, and the
            // descriptor write asks the adapter to send them.
            g.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // Any descriptor write status decides the link, and a failure is reported to listeners as
        // a disconnect.
        connected = status == BluetoothGatt.GATT_SUCCESS;
        broadcast(connected ? ACTION_GATT_CONNECTED : ACTION_GATT_DISCONNECTED, null);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        // The value's bytes travel as EXTRA_DATA; receivers run on the main thread because
        // LocalBroadcastManager delivers there.
        broadcast(ACTION_DATA_AVAILABLE, characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        broadcast(status == BluetoothGatt.GATT_SUCCESS ? ACTION_SENT_OK : ACTION_SENT_FAIL, null);
    }

    public void writeRXCharacteristic(byte[] value) {
        // Before discovery has found RX, the failure is reported as a broadcast, the same way a
        // failed write would be.
        if (rx == null) {
            broadcast(ACTION_SENT_FAIL, null);
            return;
        }
        rx.setValue(value);
        // False means the write could not be queued; a queued write reports its outcome later
        // through onCharacteristicWrite.
        if (!gatt.writeCharacteristic(rx)) {
            broadcast(ACTION_SENT_FAIL, null);
        }
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Broadcasts without data carry no EXTRA_DATA extra, so receivers must not expect one.
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
