/*
 * Runs BLE scans through the older adapter API, filtered by one service UUID, and passes named
 * devices to the shared callback.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

/**
 * 用于Android5.0以下系统
 */
public class LegacyScanner extends BaseScanner {

    @Override
    public void startScanning() {
        final UUID[] uuids = new UUID[]{UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")};
        adapter.startLeScan(uuids, leScanCallback);
    }

    @Override
    public void stopScanning() {
        adapter.stopLeScan(leScanCallback);
    }

    public final BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> {
        // Unnamed devices are dropped; stopLeScan must get this same callback instance.
        if (device.getName() == null) return;
        callback.onLeScan(device, rssi, scanRecord);
    };

}
