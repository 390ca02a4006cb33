/*
 * Connects to an NTRIP caster through an NtripReader thread that start() launches and that works
 * only through this object's public fields. The socket, streams, running flag, credentials and
 * retry count are volatile because that thread and the caller both touch them. stop() clears
 * running and the streams and then closes the socket, which ends the reader. Errors go out through
 * notifyError to the optional Listener.
 */
package net.beltaren;

import android.util.Base64;

import com.woncan.whand.Options;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import sdk.internal.core.util.Logger;

/**
 * NTRIP client: holds the caster settings and the connection state that NtripReader shares, and
 * starts and stops the reader.
 */
public class NtripClient {

    public interface Listener {
        void onDataChange(String data);

        void onError(Exception e);
    }

    public final String host;
    public final int port;
    public final String mountPoint;
    // Base64 of "user:password", as the Authorization header takes it.
    public volatile String credentials;
    public volatile Socket socket;
    public volatile InputStream inputStream;
    public volatile OutputStream outputStream;
    public volatile boolean running;
    // Kept from run to run; only a 200 reply restores it.
    public volatile int retryCount = Options.retryTimes;
    public final Listener listener;

    public NtripClient(String host, int port, String mountPoint, String user, String password, Listener listener) {
        this.host = host;
        this.port = port;
        this.mountPoint = mountPoint;
        // NO_WRAP keeps the Base64 text on one line so it fits in a single header line; getBytes
        // uses the platform's default charset.
        this.credentials = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
        this.listener = listener;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void start() {
        setRunning(true);
        // Each call starts a new reader thread that is handed this client.
        new NtripReader(this).start();
    }

    public void stop() {
        setRunning(false);
        // Kept in a local so the close below still reaches the socket after the field is cleared.
        final Socket old = socket;
        // The input stream goes first, so a reader between chunks leaves through its null check; one
        // blocked in a read leaves through the closed socket, which it takes as no error.
        inputStream = null;
        outputStream = null;
        socket = null;
        if (old != null) {
            try {
                old.close();
            } catch (IOException e) {
                Logger.error("socketClose:" + e.getMessage());
            }
        }
    }

    /**
     * Needs outputStream to be set; the request is written in the default charset and flushed at
     * once.
     */
    public void sendRequest(String request) throws IOException {
        outputStream.write(request.getBytes());
        outputStream.flush();
    }

    public void notifyError(Exception e) {
        // With a null listener the error is dropped.
        if (listener != null) {
            listener.onError(e);
        }
    }
}
