/*
 * Hosts a single fragment container. On first creation it adds the control screen under the tag
 * "control", and on every creation it requests the Bluetooth permissions suited to the API level.
 * The menu items push the scan screen over the control screen on the back stack, pop it again, or
 * show the help dialog.
 */
package com.valvino.intervalometer;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valvino.intervalometer.control.ControlFragment;
import com.valvino.intervalometer.scan.HelpDialogFragment;
import com.valvino.intervalometer.scan.ScanFragment;

/**
 * Holds the control screen, and the scan screen above it on the back stack. The fragments show,
 * hide and title the menu items that this activity inflates.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs only on a fresh start. After a rotation the fragment manager restores the
        // control fragment itself, so adding it again would stack a second copy under the same
        // tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ControlFragment(), "control").commit();
        }
        // BLE scanning needs these runtime permissions from API 31, and location below it.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.addDevice) {
            // Putting the scan screen on the back stack lets both the close item and the back
            // button return to the control screen.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ScanFragment()).addToBackStack(null).commit();
        } else if (id == R.id.close) {
            // This pops the scan screen. When the back stack is empty, popBackStack does nothing.
            getSupportFragmentManager().popBackStack();
        } else if (id == R.id.infoDialog) {
            new HelpDialogFragment().show(getSupportFragmentManager(), "HelpDialogFragment");
        } else {
            // Items not handled here go to the superclass, and its result is returned in place of
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
