/*
 * Runs a Bluetooth LE scan that reports devices to a ScanCallback and can end itself after a
 * timeout. start checks the adapter, calls the subclass's startScanning, then posts stopScanning
 * on a main-looper handler. Factory picks the subclass once, by SDK level.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.woncan.whand.scan.ScanCallback;

public abstract class BaseScanner {

    public BluetoothAdapter adapter;

    public final Handler handler;

    public ScanCallback callback;

    public BaseScanner() {
        // The handler uses the main looper, so the timed stopScanning runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public abstract void startScanning();

    public abstract void stopScanning();

    public void start(final ScanCallback callback, long timeout) {
        this.callback = callback;

        final boolean enabled = adapter != null && adapter.isEnabled();
        if (!enabled) {
            // With no adapter or Bluetooth off, code 1010 is reported and nothing starts.
            this.callback.onError(1010, "Bluetooth not enable!");
            return;
        }
        startScanning();
        // The stop that an earlier scan's timeout posted must not end this scan.
        handler.removeCallbacksAndMessages(null);
        // A timeout of zero or less leaves the scan running until stopScanning is called.
        if (timeout > 0) {
            handler.postDelayed(this::stopScanning, timeout);
        }
    }

    // BaseScanner的工厂，负责依据版本创建Scanner
    public static class Factory {
        public final static BaseScanner instance;

        static {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                instance = new LollipopScanner();
            } else {
                instance = new LegacyScanner();
            }
        }
    }
}
