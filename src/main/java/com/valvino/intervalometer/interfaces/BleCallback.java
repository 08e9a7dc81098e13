package com.valvino.intervalometer.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT events as BLEHelper hands them on. reason in onBleConnectionStateChange is 0 when the link
 * came up, 1 when an attempt failed without ever connecting and 2 when a live link was lost.
 */
public abstract class BleCallback {

    /**
     * Called on the GATT callback thread, not the UI thread. Subclasses override only the events
     * they need; the rest do nothing.
     */
    public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState, int reason) {
    }

    public void onBleServiceDiscovered(BluetoothGatt gatt, int status) {
    }

    public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * data is the characteristic value decoded with the platform default charset.
     */
    public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String data) {
    }
}
