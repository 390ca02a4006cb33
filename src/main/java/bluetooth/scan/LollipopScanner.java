/*
 * Runs BLE scans through BluetoothLeScanner on API 21 and up, in low-power mode with no filters.
 * Results that have a scan record and a non-empty device name go to the shared callback with their
 * RSSI and raw record bytes. Scan failures become onError codes of 1000 plus the platform code.
 */
package bluetooth.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import sdk.internal.core.util.Logger;

/**
 * 用于Android5.0及以上系统
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanner extends BaseScanner {
    public BluetoothLeScanner scanner;

    @Override
    public void startScanning() {

        // The scanner is fetched on the first start and reused afterward.
        if (this.scanner == null) {
            this.scanner = adapter.getBluetoothLeScanner();
        }
        // 扫描设置，扫描模式为低功耗模式
        final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        // 扫描过滤器，如果创建了一个不会过滤任何值的单个空ScanFilter，则它们是等效的
        final List<ScanFilter> filters = new ArrayList<>();
        // stopScan must receive this same scanCallback instance for the scan to end.
        this.scanner.startScan(filters, settings, scanCallback);
    }

    @Override
    public void stopScanning() {
        // Before any start there is no scanner, so stopping does nothing.
        if (this.scanner == null) return;
        this.scanner.stopScan(scanCallback);
    }

    public final android.bluetooth.le.ScanCallback scanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Logger.debug(result.getDevice().getName());
            // Without a scan record there are no bytes to forward.
            if (result.getScanRecord() == null) {
                return;
            }

            final BluetoothDevice device = result.getDevice();
            // isEmpty drops both null and empty names.
            if (TextUtils.isEmpty(device.getName())) {
                return;
            }
            final byte[] scanData = result.getScanRecord().getBytes();
            if (callback != null) {
                callback.onLeScan(device, result.getRssi(), scanData);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged and never forwarded.
            Logger.debug(results.toString());
        }

        @Override
        public void onScanFailed(int errorCode) {
            String message = "";
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    message = "无法启动扫描，因为应用程序已启动具有相同设置的BLE扫描";
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    message = "无法启动扫描，因为无法注册应用程序";
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    message = "无法启动扫描，内部错误";
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    message = "无法启动电源优化扫描，因为不支持此功能";
                    break;
                default:
                    break;
            }
            // Platform codes are offset by 1000, so SCAN_FAILED_ALREADY_STARTED (1) arrives as
            // 1001; an unlisted code keeps an empty message.
            callback.onError(1000 + errorCode, message);
        }
    };


}
