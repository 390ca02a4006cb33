/*
 * Receives a BLE scan's output: each device found, with its signal strength and raw record, or an
 * error code with a message.
 */
package com.woncan.whand.scan;

import android.bluetooth.BluetoothDevice;

/**
 * The caller's callback for a BLE scan: each reported device, and errors by code.
 */
public interface ScanCallback {

    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onError(int code, String message);
}
