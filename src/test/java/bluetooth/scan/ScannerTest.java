/*
 * Runs the BLE scanners under Robolectric and checks, through a recording ScanCallback, what
 * reaches the caller. The factory's scanner is driven by feeding results straight into the system
 * callback it registered on the shadow LE scanner, then by advancing the main looper to fire its
 * timeout. The legacy scanner is driven through its own leScanCallback. Every callback argument is
 * appended in order to seen, so each assertion compares one flat list of devices, RSSI values,
 * records, codes and messages.
 */
package bluetooth.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.woncan.whand.scan.ScanCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Bytes fed in as the scan record and expected back unchanged from onLeScan.
     */
    private static final byte[] RECORD = {2, 1, 6};

    /**
     * Three entries per reported device and two per error, so its size shows how many calls came.
     */
    private final List<Object> seen = new ArrayList<>();

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            seen.addAll(List.of(device, rssi, scanRecord));
        }

        @Override
        public void onError(int code, String message) {
            seen.addAll(List.of(code, message));
        }
    };

    /**
     * A null name gives an unnamed device, which both scanners leave out.
     */
    private static BluetoothDevice device(String address, String name) {
        final BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void factoryScannerReportsNamedDevicesWithRecordAndStops() {
        final BaseScanner scanner = BaseScanner.Factory.instance;
        // The test relies on the factory giving LollipopScanner here to reach its registered
        // system callback.
        assertTrue(scanner instanceof LollipopScanner);
        shadowOf(scanner.adapter).setEnabled(true);
        final ShadowBluetoothLeScanner le = shadowOf(scanner.adapter.getBluetoothLeScanner());

        scanner.start(callback, 1000);
        assertEquals(1, le.getActiveScans().size());
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, le.getActiveScans().get(0).scanSettings().getScanMode());
        // The shadow reports nothing to an empty filter list, so results go to the registered callback.
        final android.bluetooth.le.ScanCallback system = le.getActiveScans().get(0).scanCallback();
        final BluetoothDevice named = device("00:00:00:00:00:01", "Rover");
        // Of these three results only the first has both a name and a record, so only it reaches
        // the callback, as the size of three in seen shows.
        system.onScanResult(1, new ScanResult(named, ScanRecord.parseFromBytes(RECORD), -60, 0));
        system.onScanResult(1, new ScanResult(device("00:00:00:00:00:02", null), ScanRecord.parseFromBytes(RECORD), -61, 0));
        system.onScanResult(1, new ScanResult(device("00:00:00:00:00:03", "NoRecord"), null, -62, 0));
        assertEquals(3, seen.size());
        assertEquals(List.of(named, -60), seen.subList(0, 2));
        // Compared by content with assertArrayEquals, not by reference.
        assertArrayEquals(RECORD, (byte[]) seen.get(2));

        // Advancing the main looper by the 1000 ms timeout fires the scheduled stop, leaving no
        // active scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, le.getActiveScans().size());
        // A scan started again before the old timeout is not stopped by it.
        scanner.start(callback, 1000);
        scanner.stopScanning();
        // A timeout of 0 does not end the scan within the next 1000 ms either, so only
        // stopScanning ends it.
        scanner.start(callback, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, le.getActiveScans().size());
        scanner.stopScanning();
        assertEquals(0, le.getActiveScans().size());
    }

    @Test
    public void scanErrorsReachTheCallback() {
        final LollipopScanner scanner = (LollipopScanner) BaseScanner.Factory.instance;
        // With Bluetooth off, start reports code 1010 and registers no scan.
        shadowOf(scanner.adapter).setEnabled(false);
        scanner.start(callback, 1000);
        assertEquals(List.of(1010, "Bluetooth not enable!"), seen);
        assertEquals(0, shadowOf(scanner.adapter.getBluetoothLeScanner()).getActiveScans().size());

        seen.clear();
        // A failure code is reported as 1000 plus the system code: SCAN_FAILED_ALREADY_STARTED
        // gives 1001 with its own message, and the unknown 99 gives 1099 with an empty message.
        scanner.scanCallback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        scanner.scanCallback.onScanFailed(99);
        assertEquals(List.of(1001, "无法启动扫描，因为应用程序已启动具有相同设置的BLE扫描", 1099, ""), seen);
    }

    @Test
    public void legacyScannerRegistersItsScanAndDropsUnnamedDevices() {
        final LegacyScanner scanner = new LegacyScanner();
        shadowOf(scanner.adapter).setEnabled(true);
        scanner.start(callback, 0);
        // The legacy scanner registers its own leScanCallback directly with the adapter.
        assertEquals(scanner.leScanCallback, shadowOf(scanner.adapter).getSingleLeScanCallback());

        final BluetoothDevice named = device("00:00:00:00:00:01", "Rover");
        // List.equals compares arrays by reference, so the assertion below shows the named device
        // is reported with the very array passed in.
        scanner.leScanCallback.onLeScan(device("00:00:00:00:00:02", null), -61, RECORD);
        scanner.leScanCallback.onLeScan(named, -60, RECORD);
        assertEquals(List.of(named, -60, RECORD), seen);
        scanner.stopScanning();
        // stopScanning unregisters the callback from the adapter.
        assertTrue(shadowOf(scanner.adapter).getLeScanCallbacks().isEmpty());
    }
}
