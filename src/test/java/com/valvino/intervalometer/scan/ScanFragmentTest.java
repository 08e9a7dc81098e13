/*
 * Robolectric tests of the scan screen. The setup opens the screen from the menu and feeds two
 * named devices to every callback registered with the LE scanner. It then checks that a second tap
 * is refused mid-scan, lets the 5 s scan run out, checks that the list shows both devices, and
 * runs one more full scan. The tests pick a device from the list and check what is saved to
 * preferences and shown on the control screen. They also cover leaving mid-scan and picking a
 * camera that is already connected.
 */
package com.valvino.intervalometer.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvino.intervalometer.MainActivity;
import com.valvino.intervalometer.MainActivityTest;
import com.valvino.intervalometer.R;
import com.valvino.intervalometer.control.ControlFragment;
import com.valvino.intervalometer.helpers.BLEHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {

    private MainActivity activity;
    private ScanFragment scan;
    private ListView list;

    @Before
    public void scanForTwoCameras() {
        // Cleared because a static connection left by an earlier test would carry into these
        // tests.
        BLEHelper.connectedGatt = null;
        activity = MainActivityTest.start();
        MainActivityTest.select(activity, R.id.addDevice);
        scan = (ScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (String address : new String[]{"00:11:22:33:44:55", "66:77:88:99:AA:BB"}) {
            BluetoothDevice device = scan.ble.mBluetoothAdapter.getRemoteDevice(address);
            // Each device gets a name so that the rows and the saved entries have text to compare.
            shadowOf(device).setName("Camera " + address.charAt(0));
            // The results are delivered straight to each registered callback. That is how
            // BLEHelper's scanCallback fills its map, which is keyed by address, so a repeated
            // address would replace its entry.
            for (ScanCallback callback : shadowOf(scan.ble.mBluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            }
        }
        // The progress bar is expected to show while the scan runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // A tap during the scan is expected to be refused with a snackbar, not to start a second
        // scan.
        activity.findViewById(R.id.scanBle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scan already in progress", snackbarText());

        // Advancing the clock 5 s lets the scan finish. The progress bar then hides and the list
        // holds both devices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        list = activity.findViewById(R.id.listBle);
        assertEquals(2, list.getAdapter().getCount());

        // A tap after the scan has ended starts a new scan. The scanner should still hold just one
        // callback, the helper's single ScanCallback.
        activity.findViewById(R.id.scanBle).performClick();
        assertEquals(1, shadowOf(scan.ble.mBluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // This rescan is allowed to run out too, so no scan is running when a test body begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private String snackbarText() {
        return ((TextView) scan.mSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Builds the row through the adapter to check its name and address lines, then clicks the item
     * so the fragment's item listener runs.
     */
    private BluetoothDevice tap(int position) {
        BluetoothDevice device = (BluetoothDevice) list.getItemAtPosition(position);
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(device.getName(), ((TextView) row.findViewById(android.R.id.text1)).getText());
        assertEquals(device.getAddress(), ((TextView) row.findViewById(android.R.id.text2)).getText());
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void pickingACameraSavesItAndConnects() {
        // Picking the second device must leave exactly its address-to-name pair in preferences.
        // The control screen must then show that device with Connect offered.
        BluetoothDevice camera = tap(1);
        assertEquals(Collections.singletonMap(camera.getAddress(), camera.getName()),
                activity.getSharedPreferences("savedDevice", Context.MODE_PRIVATE).getAll());
        assertEquals(camera.getName(), ((TextView) activity.findViewById(R.id.deviceNameTxt)).getText());
        assertEquals(camera.getAddress(), ((TextView) activity.findViewById(R.id.deviceInfoTxt)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConnect).getVisibility());

        // Once the device reports connected, a session can be started; the second tap stops it
        // again.
        shadowOf(camera).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.startRec).performClick();
        assertTrue(ControlFragment.isShooting);
        activity.findViewById(R.id.startRec).performClick();
    }

    @Test
    public void aCameraWithoutANameIsSavedByItsAddress() {
        BluetoothDevice camera = (BluetoothDevice) list.getItemAtPosition(0);
        // With no name, the device is expected to be saved under its address with an empty name
        // and still be shown by its address.
        shadowOf(camera).setName(null);
        // No row view is passed, so the click handler is expected to rely only on the position.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonMap(camera.getAddress(), ""),
                activity.getSharedPreferences("savedDevice", Context.MODE_PRIVATE).getAll());
        assertEquals(camera.getAddress(), ((TextView) activity.findViewById(R.id.deviceInfoTxt)).getText().toString());
    }

    @Test
    public void leavingBeforeTheScanEndsHidesTheProgressBar() {
        // A new scan is started, and the screen is closed before its 5 s have run out. The scan's
        // pending end must still leave the progress bar hidden.
        activity.findViewById(R.id.scanBle).performClick();
        MainActivityTest.select(activity, R.id.close);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aConnectedCameraIsNotSavedAgain() {
        BluetoothDevice camera = (BluetoothDevice) list.getItemAtPosition(0);
        // Registers the device with the Bluetooth manager as having a connected GATT link, which
        // the pick handler is expected to check before saving.
        shadowOf(scan.ble.mBluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, camera);
        tap(0);
        // The pick is refused with a snackbar, and nothing is written to preferences.
        assertEquals("Camera already added", snackbarText());
        assertTrue(activity.getSharedPreferences("savedDevice", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
