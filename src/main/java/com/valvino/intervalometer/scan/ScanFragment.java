/*
 * Lets the user pick a Bluetooth LE camera. Creating the view starts a five-second scan through
 * BLEHelper, then the devices found are listed through ScanAdapter. Tapping a row saves that
 * device as the only "savedDevice" entry, asks ControlFragment to connect and pops this screen off
 * the back stack. Starting a scan while one runs, or picking a device that is already connected,
 * only shows a snackbar. While this screen is up the options menu shows just the close item, and
 * the help text opens HelpDialogFragment.
 */
package com.valvino.intervalometer.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valvino.intervalometer.MainActivity;
import com.valvino.intervalometer.R;
import com.valvino.intervalometer.adapters.ScanAdapter;
import com.valvino.intervalometer.control.ControlFragment;
import com.valvino.intervalometer.helpers.BLEHelper;
import com.valvino.intervalometer.helpers.Wrapper;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.transition.MaterialSharedAxis;

import java.util.ArrayList;
import java.util.Map;

public class ScanFragment extends Fragment {
    //Scanner
    ListView listBle;
    /**
     * These stay null until onPrepareOptionsMenu looks them up.
     */
    public MenuItem itemAddDevice, itemClose, itemInfo;
    ProgressBar prgBar;
    Button btnScan;
    MaterialTextView helpTxtView;
    /**
     * Holds the last snackbar shown, so onStop can dismiss it when the fragment leaves the screen.
     */
    public Snackbar mSnackbar;
    /**
     * Holds the devices returned by BLEHelper.getScanList(). It is replaced when each scan ends,
     * and only its values are shown.
     */
    private Map<String, BluetoothDevice> scanList;
    public BLEHelper ble;
    public Wrapper wrapper;

    /* Scan for devices using Bluetooth LE */
    public void scan() {
        // The progress bar belongs to the activity, not to this fragment's layout. It is hidden
        // again when the scan ends.
        prgBar.setVisibility(View.VISIBLE);

        // The check comes before scanBluetooth, so a second scan is never started while one is
        // running.
        if (ble.isScanning()) {
            Log.i("getScanList", "ble.isScanning:" + ble.isScanning());
            mSnackbar = Snackbar.make(getActivity().findViewById(R.id.scan_content),
                    "Scan already in progress", Snackbar.LENGTH_LONG);
            mSnackbar.setAnchorView(getActivity().findViewById(R.id.scan_bottom));
            // runOnUiThread runs the lambda at once when already on the UI thread; otherwise it
            // posts it there.
            getActivity().runOnUiThread(() -> {
                mSnackbar.show();
            });

        } else {
            ble.scanBluetooth();
            Handler handler = new Handler(Looper.getMainLooper());
            // The scan runs for a fixed 5000 ms on the main looper. After that it is stopped and
            // the collected results are shown. If the fragment has been left by then, only the
            // progress bar is hidden.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The list is read after stopScan, so it holds what was found during the 5000
                    // ms window.
                    ble.stopScan();
                    scanList = ble.getScanList();
                    // displayScanList calls getActivity(), which needs the fragment to still be
                    // attached.
                    if (isAdded()) {
                        displayScanList();
                    } else {
                        prgBar.setVisibility(View.INVISIBLE);
                    }
                }
            }, 5000);
        }

    }

    public void displayScanList() {
        Log.i("displayScan", "scanList is: " + scanList);
        // The map's values are copied into a list in the map's iteration order, one row per entry.
        ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>(scanList.values());

        ScanAdapter adapter = new ScanAdapter(getActivity(), R.layout.scan_row, mDeviceList);
        listBle.setAdapter(adapter);
        prgBar.setVisibility(View.INVISIBLE);

        listBle.setOnItemClickListener((parent, view, position, id) -> {
            // getItemAtPosition returns the adapter's item, the BluetoothDevice at that row of
            // mDeviceList.
            final BluetoothDevice device = (BluetoothDevice) listBle.getItemAtPosition(position);
            saveDevice(view, device);
            ControlFragment.getDevice();
            // The back stack is popped after any tap, whether the device was saved or was already
            // connected.
            getActivity().getSupportFragmentManager().popBackStack();
        });
    }

    private void saveDevice(View view, BluetoothDevice mDevice) {
        // The GATT connection state decides the branch. A connected device is neither saved nor
        // connected again; it only brings up the snackbar.
        int connectedState = ble.mBluetoothManager.getConnectionState(mDevice,
                BluetoothProfile.GATT);
        if (connectedState != BluetoothProfile.STATE_CONNECTED) {
            SharedPreferences sharedPreferences = getActivity().
                    getSharedPreferences("savedDevice", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // clear() is called first so the "savedDevice" preferences hold at most one entry.
            // That entry maps the device address to its name. A device without a name gets an
            // empty one, because a null value would remove the entry.
            editor.clear();
            editor.putString(mDevice.getAddress(), mDevice.getName() == null ? "" : mDevice.getName());
            editor.apply();
            ControlFragment.connect(mDevice);
        } else {
            mSnackbar = Snackbar.make(getActivity().findViewById(R.id.scan_content),
                    "Camera already added", Snackbar.LENGTH_LONG);
            mSnackbar.setAnchorView(getActivity().findViewById(R.id.scan_bottom));
            getActivity().runOnUiThread(() -> {
                mSnackbar.show();
            });
        }
    }

    private void btnListeners() {
        btnScan.setOnClickListener(view -> {
            Log.i("btnScan", "Scan clicked. Running scanBluetooth()");
            scan();
        });

        helpTxtView.setOnClickListener(view -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            HelpDialogFragment mHelpDialog = new HelpDialogFragment();
            mHelpDialog.show(fm, "HelpDialogFragment");
        });
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Add new Camera");
        itemAddDevice = menu.findItem(R.id.addDevice);
        itemClose = menu.findItem(R.id.close);
        itemInfo = menu.findItem(R.id.infoDialog);

        // Only the close item is visible on this screen.
        itemAddDevice.setVisible(false);
        itemInfo.setVisible(false);
        itemClose.setVisible(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // mSnackbar is only created when a scan is already running or the device is already
        // connected, so it may still be null.
        if (mSnackbar != null)
            mSnackbar.dismiss();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState
    ) {
        View scanSubView = inflater.inflate(R.layout.fragment_scan, container, false);
        setHasOptionsMenu(true);  // allows fragments to have their own option overflow menu items
        listBle = scanSubView.findViewById(R.id.listBle);
        prgBar = getActivity().findViewById(R.id.progressBar);
        btnScan = scanSubView.findViewById(R.id.scanBle);
        helpTxtView = scanSubView.findViewById(R.id.help_scan);
        wrapper = new Wrapper();
        // A new BLEHelper is made each time the view is created, and its list is read before the
        // first scan runs.
        ble = new BLEHelper(getActivity());

        MaterialSharedAxis enter = new MaterialSharedAxis(MaterialSharedAxis.Z, true);
        // Shared-axis Z transitions move forward when this screen enters and backward when it
        // returns.
        setEnterTransition(enter);
        MaterialSharedAxis leave = new MaterialSharedAxis(MaterialSharedAxis.Z, false);
        setReturnTransition(leave);

        Log.i("onCreateView Scan", "ble.getScanList()" + ble.getScanList());

        //get scan list from the BLE helper
        scanList = ble.getScanList();

        // The scan starts as soon as the screen opens. The listeners are attached afterwards for
        // later manual scans and help.
        scan();
        btnListeners();
        return scanSubView;
    }
}
