/*
 * Adapts a list of Bluetooth devices to rows of a two-line layout, with the device name in text1
 * and its address in text2.
 */
package com.valvino.intervalometer.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists scanned devices, each row showing the device's name and address.
 */
public class ScanAdapter extends ArrayAdapter<BluetoothDevice> {

    /**
     * The layout given to the superclass is kept so that getView can inflate the same row. That
     * layout must contain text1 and text2 views.
     */
    private final int resource;

    public ScanAdapter(Context context, int resource, List<BluetoothDevice> devices) {
        super(context, resource, devices);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list passes back a recycled row when it has one, and a new row is inflated only when
        // it does not.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        BluetoothDevice device = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
        return row;
    }
}
