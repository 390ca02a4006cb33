/*
 * Runs NtripClient against a loopback caster thread that reads each request's header lines and
 * either streams fixed bytes or answers 401. Listener callbacks go onto a blocking queue, so each
 * test waits up to five seconds for the next data string or exception. awaitReaders then checks
 * that every NtripReader thread has ended, and closeCaster closes the server socket after each
 * test, which also ends the accept loop.
 */
package net.beltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NtripClientTest {

    /**
     * A numeric loopback address, so the client connects without a name lookup.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * Filled by the reader thread and polled by the test thread, keeping events in arrival order.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    private final NtripClient.Listener listener = new NtripClient.Listener() {
        @Override
        public void onDataChange(String data) {
            events.add(data);
        }

        @Override
        public void onError(Exception e) {
            events.add(e);
        }
    };

    private ServerSocket caster;

    /** Opens a loopback caster: 200 and then the data for rover:secret on MNT, else 401 and a close. */
    private int openCaster(byte[] data) throws IOException {
        // Port 0 lets the system pick a free port, which is returned at the end; the socket is
        // bound to loopback only.
        caster = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The exact header the client must send, built with java.util's encoder so the check does
        // not lean on the client's encoding code.
        final String auth = "Authorization: Basic " + Base64.getEncoder().encodeToString("rover:secret".getBytes());
        // Serves one connection at a time until accept or a read throws.
        new Thread(() -> {
            while (true) {
                try (Socket socket = caster.accept()) {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    final List<String> request = new ArrayList<>();
                    // Collects request lines up to the empty line that ends the header.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        request.add(line);
                    }
                    final OutputStream out = socket.getOutputStream();
                    // Only a GET for /MNT carrying the matching Authorization line gets the 200
                    // reply.
                    if (request.get(0).equals("GET /MNT HTTP/1.0") && request.contains(auth)) {
                        out.write("ICY 200 OK\r\n\r\n".getBytes());
                        out.flush();
                        // The data follows the status reply 300 ms later, as a separate write.
                        Thread.sleep(300);
                        out.write(data);
                        out.flush();
                        // The connection stays open until the client closes it.
                        in.read();
                    } else {
                        // Wrong path or credentials: 401, then try-with-resources closes the
                        // socket.
                        out.write("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes());
                    }
                    out.flush();
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }).start();
        return caster.getLocalPort();
    }

    /**
     * Waits up to 5 s for each live NtripReader and fails if one is still running, showing that
     * stop() or the caster's close ended it.
     */
    private static void awaitReaders() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NtripReader) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @After
    public void closeCaster() throws IOException {
        caster.close();
    }

    @Test
    public void receivesCorrectionsAsHexUntilStopped() throws Exception {
        // Each received byte becomes two uppercase hex digits in one string: 0xD3 gives D3, 0x06
        // gives 06 and '2' (0x32) gives 32, so the nine bytes give 18 characters.
        final NtripClient client = new NtripClient(HOST, openCaster(new byte[]{(byte) 0xD3, 0x00, 0x06, '2', '0', '0', '4', '0', '1'}), "MNT", "rover", "secret", listener);
        client.start();
        assertEquals("D30006323030343031", events.poll(5, TimeUnit.SECONDS));
        client.stop();
        awaitReaders();
        // After stop no data or error event is queued, so the closed socket is not reported as an
        // error.
        assertTrue(events.isEmpty());
    }

    @Test
    public void eachRejectedLoginSpendsARetryThenClearsTheCredentials() throws Exception {
        final NtripClient client = new NtripClient(HOST, openCaster(new byte[0]), "MNT", "rover", "wrong", listener);
        // retryCount starts at Options.retryTimes, which is 3, and each 401 lowers it by one, so
        // it reads 2, 1 and 0 after the three rounds.
        for (int left = 2; left >= 0; left--) {
            client.start();
            assertEquals("连接失败，错误码:401", ((Exception) events.poll(5, TimeUnit.SECONDS)).getMessage());
            // The caster's close ends the reader, and the next start() connects again.
            awaitReaders();
            assertEquals(left, client.retryCount);
        }
        // Once the count reaches 0 the credentials are cleared.
        assertNull(client.credentials);
    }

    @Test
    public void refusedConnectionReachesTheListener() throws Exception {
        final int port = openCaster(new byte[0]);
        // Closing the caster first leaves the port unbound, so the connection is refused and the
        // ConnectException goes to onError.
        caster.close();
        new NtripClient(HOST, port, "MNT", "rover", "secret", listener).start();
        assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ConnectException);
        awaitReaders();
    }
}
