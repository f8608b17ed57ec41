package com.velteren.setview;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a device: the BLE UART adapter and the units on its CAN bus. It plugs into
 * Robolectric's Bluetooth shadows, so the app's own scan, connect, write and notify code runs
 * against it. It answers later, as a real adapter does: each answer is a TX notification posted on
 * the main looper. The units, with their ids, firmware version, config memory and diagnostic test
 * states, are given by the caller.
 */
public class AdapterStandIn {
    static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final int BOOT_ID = 0x0F00, DIAG_ID = 0x740;

    /** One unit on the bus. */
    public static class Unit {
        public final int modelId, serial, appId, fwVersion;
        public final byte[] config;
        public final byte[] flash = new byte[0x10000];
        /** Diagnostic test state per cmd: 0x82 On, 0x81 Off, 0x80 Fail. */
        public final Map<Integer, Integer> testStates = new HashMap<>();
        int modeId, modeAddr;

        public Unit(int modelId, int serial, int appId, int fwVersion, byte[] config) {
            this.modelId = modelId;
            this.serial = serial;
            this.appId = appId;
            this.fwVersion = fwVersion;
            this.config = config;
        }

        /** Test reports go out in standard frames with this id, the state at index modeAddr. */
        public Unit diag(int modeId, int modeAddr) {
            this.modeId = modeId;
            this.modeAddr = modeAddr;
            return this;
        }

        /** The boot PID: an extended frame, id = model | serial << 11, 8 data bytes, 1 trailing. */
        byte[] pid() {
            ByteBuffer b = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 1).put((byte) 0x88).putInt(modelId | (serial << 11));
            b.put((byte) fwVersion).put((byte) 0).putShort((short) appId);
            return b.array();
        }
    }

    public final List<Unit> units = new ArrayList<>();
    /** Every write the app made, in order. */
    public final List<byte[]> written = new ArrayList<>();
    /** Writes still to be lost on the link: the app hears that the write failed, no unit sees it. */
    public int lose;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private Unit selected;
    private int flashAddress;
    private int test;

    public AdapterStandIn(Context context, Unit... units) {
        this.units.addAll(Arrays.asList(units));
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        // Advertising data: the complete list of 128-bit service UUIDs, holding the UART service.
        ByteBuffer advert = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        advert.put((byte) 17).put((byte) 0x07);
        advert.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -50, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    private void connected(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        // Sees every write before the app hears how it ended.
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                if (lose > 0) {
                    lose--;
                    written.add(value);
                    app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                app.onCharacteristicWrite(g, c, status);
                received(value);
            }
        });
        handler.post(() -> shadow.notifyConnection(g.getDevice().getAddress()));
    }

    /** Sends bytes from the adapter to the app, later, as a TX notification. */
    public void send(byte[] value) {
        handler.post(() -> {
            tx.setValue(value);
            app.onCharacteristicChanged(gatt, tx, value);
        });
    }

    private void received(byte[] w) {
        written.add(w);
        if (w[0] == 1) {
            boolean ext = (w[1] & 0x80) != 0;
            int start = ext ? 6 : 4;
            ByteBuffer b = ByteBuffer.wrap(w, 2, start - 2).order(ByteOrder.LITTLE_ENDIAN);
            int id = ext ? b.getInt() : b.getShort() & 0xFFFF;
            byte[] data = Arrays.copyOfRange(w, start, start + (w[1] & 0x7F));
            if (ext && id == BOOT_ID) {
                boot(data);
            } else if (!ext && id == DIAG_ID) {
                diag(data);
            }
        } else if (w[0] == 2) {
            command(w);
        }
    }

    private void boot(byte[] d) {
        if (d.length == 4) {
            int model = ((d[0] & 0xFF) << 3) | ((d[1] & 0xFF) >> 5);
            int serial = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
            selected = null;
            for (Unit u : units) {
                if (u.modelId == model && (u.serial & 0xFFFF) == serial) {
                    selected = u;
                    send(u.pid());
                }
            }
        } else if (d.length == 3 && selected != null) {
            flashAddress = (d[0] & 0xFF) | ((d[1] & 0xFF) << 8) | ((d[2] & 0xFF) << 16);
            send(selected.pid());
        } else if (d.length == 1 && selected != null) {
            // Single restart: the unit's application starts and sends its first frame.
            send(report(0));
        } else if (d.length == 0) {
            stopTest();
        }
    }

    private void diag(byte[] d) {
        if (d.length == 2 && d[0] == 4 && d[1] != 0 && selected != null) {
            stopTest();
            test = d[1];
            handler.post(testReport);
        } else {
            stopTest();
        }
    }

    /** While a test runs, its state is reported every 100 ms. */
    private final Runnable testReport = new Runnable() {
        public void run() {
            send(report(selected.testStates.getOrDefault(test, 0x81)));
            handler.postDelayed(this, 100);
        }
    };

    private void stopTest() {
        test = 0;
        handler.removeCallbacks(testReport);
    }

    private byte[] report(int state) {
        byte[] frame = {1, 8, (byte) selected.modeId, (byte) (selected.modeId >> 8), 0, 0, 0, 0, 0, 0, 0, 0};
        if (state != 0) {
            frame[selected.modeAddr] = (byte) state;
        }
        return frame;
    }

    private void command(byte[] w) {
        switch (w[1]) {
            case 1:
                for (Unit u : units) {
                    send(u.pid());
                }
                break;
            case 3: {
                byte[] config = units.get(w[2]).config;
                int addr = (w[3] & 0xFF) | ((w[4] & 0xFF) << 8);
                int end = Math.min(config.length, addr + ((w[5] & 0xFF) | ((w[6] & 0xFF) << 8)));
                for (; addr < end; addr += 8) {
                    int n = Math.min(8, end - addr);
                    byte[] reply = new byte[n + 4];
                    reply[0] = 2;
                    reply[1] = (byte) addr;
                    reply[2] = (byte) (addr >> 8);
                    System.arraycopy(config, addr, reply, 3, n);
                    send(reply);
                }
                break;
            }
            case 4: {
                int addr = (w[2] & 0xFF) | ((w[3] & 0xFF) << 8);
                for (int i = 0; i < (w[4] & 0xFF); i++) {
                    selected.config[addr + i] ^= w[5 + i];
                }
                send(new byte[] {2, 4});
                break;
            }
            case 5: {
                int len = w[3] & 0x7F;
                System.arraycopy(w, 4, selected.flash, flashAddress, len);
                flashAddress += len;
                if (w[2] == 31 || len < 16) {
                    send(new byte[] {2, 5});
                }
                break;
            }
            default:
                break;
        }
    }
}
