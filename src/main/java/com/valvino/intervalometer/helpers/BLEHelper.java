package com.valvino.intervalometer.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.valvino.intervalometer.control.ControlFragment;
import com.valvino.intervalometer.interfaces.BleCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Scans for, connects to and drives the camera over BLE. Each fragment builds its own helper, so
 * the connection and the shutter writer are static: they outlive the helper that started them.
 */
public class BLEHelper {

    // The remote-control service and characteristic of Sony Alpha cameras.
    private static final UUID REMOTE_SERVICE = UUID.fromString("8000ff00-ff00-ffff-ffff-ffffffffffff");
    private static final UUID REMOTE_CONTROL = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /**
     * Each press and each release is two writes, sent in this order, so one frame is four writes.
     */
    private static final byte[][] PRESS = {{0x01, 0x07}, {0x01, 0x09}};
    private static final byte[][] RELEASE = {{0x01, 0x08}, {0x01, 0x06}};

    public BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Set on connect and compared on disconnect to tell a lost link from a failed attempt. It is
     * public so tests can reset it.
     */
    public static BluetoothGatt connectedGatt;

    /**
     * Set only when discovery finds the service; otherwise it keeps its previous value.
     */
    private static BluetoothGattCharacteristic remoteControl;
    // A GATT link takes one operation at a time: a write holds this until onCharacteristicWrite.
    private static final Semaphore writeLock = new Semaphore(1);
    /**
     * Holds only the latest thread; stopBLEWriter interrupts this one.
     */
    private static Thread writer;

    private final FragmentActivity activity;
    /**
     * Keyed by address, so repeated results for one device keep a single entry holding the latest
     * device object.
     */
    private final Map<String, BluetoothDevice> scanList = new HashMap<>();
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            scanList.put(result.getDevice().getAddress(), result.getDevice());
        }
    };

    public BLEHelper(FragmentActivity activity) {
        this.activity = activity;
        mBluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    public boolean isScanning() {
        return scanning;
    }

    public void scanBluetooth() {
        // The flag follows the calls made here, not the scanner's own state.
        scanning = true;
        // Bluetooth must be on: the adapter gives no LE scanner otherwise.
        mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    public void stopScan() {
        scanning = false;
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    public Map<String, BluetoothDevice> getScanList() {
        return scanList;
    }

    /**
     * Opens a GATT connection and hands its events on to callback. reason is 0 when the link came
     * up, 2 when a live link was lost (the same gatt is then asked to connect again) and 1 when an
     * attempt failed without ever connecting.
     */
    public void connect(BluetoothDevice device, BleCallback callback) {
        device.connectGatt(activity, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                int reason = 0;
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // Recorded first, so that a later disconnect of this same gatt counts as a
                    // lost link (reason 2).
                    connectedGatt = gatt;
                    // The characteristic can be found only after discovery; until then write()
                    // skips every value.
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // A disconnect of any gatt other than the recorded one counts as a failed
                    // attempt. Any state other than connected or disconnected passes reason 0.
                    reason = gatt == connectedGatt ? 2 : 1;
                }
                // The listener runs before the reconnect or close below, so it still sees the gatt
                // as it was.
                callback.onBleConnectionStateChange(gatt, status, newState, reason);
                if (reason == 2) {
                    // Reconnecting the same gatt keeps connectedGatt equal to it, so the next loss
                    // is reported as 2 again.
                    gatt.connect();
                } else if (reason == 1) {
                    // The failed gatt is closed here; connectedGatt was never set to it.
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService service = gatt.getService(REMOTE_SERVICE);
                if (service != null) {
                    remoteControl = service.getCharacteristic(REMOTE_CONTROL);
                }
                callback.onBleServiceDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                callback.onBleRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // The lock is released before the event is handed on and whatever the status, so a
                // failed write still frees the link for the next one.
                writeLock.release();
                callback.onBleWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Decoded with the platform default charset.
                callback.onBleCharacteristicChange(gatt, characteristic, new String(characteristic.getValue()));
            }
        });
    }

    /**
     * Shoots a frame every interval until stopped, or until ControlFragment.stopAfter frames,
     * where the session ends as if Stop were tapped. In bulb mode the shutter is held for the
     * interval and then left ControlFragment.processingTime ms. The countdown to the first frame
     * starts before this returns.
     */
    public void startBLEWriter() {
        // Read once, so changes made during the session do not apply until the next start. Sleep
        // treats the value as milliseconds.
        final int interval = ControlFragment.getInterval();
        final boolean bulb = ControlFragment.getBulbMode();
        ControlFragment.setTimer(interval);
        writer = new Thread(() -> {
            // True while a press has been sent without its release, so an interrupt during the
            // hold still releases the shutter.
            boolean open = false;
            try {
                for (int frames = 1; ; frames++) {
                    if (!bulb) {
                        // Outside bulb mode the interval is waited first, so the first frame comes
                        // one interval after the start. Example in bulb mode: interval 1000 and
                        // processingTime 100 give one frame about every 1.1 s, plus write time.
                        Thread.sleep(interval);
                    }
                    // Set before the press writes, so an interrupt during them still leads to a
                    // release.
                    open = true;
                    write(PRESS);
                    if (bulb) {
                        Thread.sleep(interval);
                    }
                    write(RELEASE);
                    open = false;
                    if (bulb) {
                        Thread.sleep(ControlFragment.processingTime);
                    }
                    // frames counts completed frames, starting at 1.
                    ControlFragment.setShotCount(frames);
                    // A value below 1, such as -1, never matches, so the session then runs until
                    // stopped.
                    if (frames == ControlFragment.stopAfter) {
                        activity.runOnUiThread(() -> {
                            // Stop may have been tapped after this was posted; startRec runs only
                            // if the session is still on.
                            if (ControlFragment.isShooting) {
                                // mAct, not activity: the screen may have been rebuilt since the start.
                                ((ControlFragment) ((FragmentActivity) ControlFragment.mAct).getSupportFragmentManager().findFragmentByTag("control")).startRec();
                            }
                        });
                        // The thread ends by itself here, without being interrupted.
                        return;
                    }
                    ControlFragment.setTimer(interval);
                }
            } catch (InterruptedException e) {
                // The interrupt arrives either during a sleep or while waiting on writeLock.
                if (open) {
                    try {
                        // Catching the exception cleared the interrupt flag, so this write can
                        // wait normally. A second interrupt gives the release up.
                        write(RELEASE);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
        writer.start();
    }

    public void stopBLEWriter() {
        // Only valid after startBLEWriter has run; before that writer is null.
        writer.interrupt();
    }

    /**
     * Each value takes the lock, and onCharacteristicWrite gives it back. When there is no link,
     * no characteristic or the write is refused, the lock is released here instead, so the value
     * is dropped and later writes do not block.
     */
    private static void write(byte[][] values) throws InterruptedException {
        for (byte[] value : values) {
            writeLock.acquire();
            // Read once, so the null check and the write use the same gatt even if the field
            // changes meanwhile.
            BluetoothGatt gatt = connectedGatt;
            if (gatt != null && remoteControl != null) {
                remoteControl.setValue(value);
                if (gatt.writeCharacteristic(remoteControl)) {
                    continue;
                }
            }
            writeLock.release();
        }
    }
}
