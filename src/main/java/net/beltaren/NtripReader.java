package net.beltaren;

import android.text.TextUtils;

import com.woncan.whand.Options;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

import sdk.internal.core.util.Hex;
import sdk.internal.core.util.Logger;

/**
 * Thread that opens the caster socket, sends the request, then forwards each received chunk as hex
 * to the client listener, sharing state through the client's fields.
 */
public class NtripReader extends Thread {

    public final NtripClient client;

    // This reader's own connection; stop() takes it from the client.
    private Socket socket;

    public NtripReader(NtripClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        super.run();
        // An already connected socket means a reader is active, so returning avoids opening a
        // second connection.
        if (client.socket != null && client.socket.isConnected()) {
            return;
        }

        try {
            client.socket = socket = new Socket(client.host, client.port);
            // A read blocking over 10 s throws SocketTimeoutException, an IOException, which ends
            // the thread through the catch below.
            client.socket.setSoTimeout(10000);
            if (client.socket.isConnected()) {
                client.outputStream = client.socket.getOutputStream();
                client.inputStream = new BufferedInputStream(client.socket.getInputStream());

                if (client.outputStream == null) {
                    return;
                }

                if (client.inputStream == null) {
                    return;
                }

                // Without credentials no request is sent and the loop only reads.
                if (!TextUtils.isEmpty(client.credentials)) {
                    final String request = "GET /" + client.mountPoint + " HTTP/1.0\r\n" + "User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n" + "Accept: */*\r\n" + "Connection: close\r\n" + "Authorization: Basic " + client.credentials + "\r\n\r\n";
                    client.sendRequest(request);
                }

                while (client.running) {
                    int available;
                    // 等待输入流中有可读数据
                    do {
                        if (client.inputStream == null) {
                            client.setRunning(false);
                            return;
                        }
                        // A blocking read of one byte waits for data or for the caster to close
                        // the connection; mark and reset put the byte back.
                        client.inputStream.mark(1);
                        if (client.inputStream.read() == -1) {
                            client.stop();
                            return;
                        }
                        client.inputStream.reset();
                        available = client.inputStream.available();
                    } while (available == 0);

                    // The buffer is sized to exactly what is available, so each read handles one
                    // chunk.
                    final byte[] data = new byte[available];

                    if (client.inputStream.read(data, 0, available) != -1) {
                        final String str = new String(data);
                        // Only a status line that starts a chunk is a caster reply, as data may
                        // hold the same digits. A 401 reply spends one retry; at zero the
                        // credentials are cleared, so a later run sends no request.
                        if (str.matches("(?s)(ICY|HTTP/\\d\\.\\d) 401\\b.*")) {
                            client.retryCount--;
                            if (client.retryCount <= 0) {
                                client.credentials = null;
                            }
                            client.notifyError(new Exception("连接失败，错误码:401"));
                            Logger.debug("socketData:" + str);
                            continue;
                        }
                        if (str.matches("(?s)(ICY|HTTP/\\d\\.\\d) 200\\b.*")) {
                            // A 200 reply restores the retry budget to Options.retryTimes.
                            client.retryCount = Options.retryTimes;
                            Logger.debug("socketData:OK");
                            continue;
                        }
                        if (client.listener != null) {
                            final StringBuilder builder = new StringBuilder();
                            // Each byte becomes two digits, high nibble first: byte 0x3F yields
                            // DIGITS[3] then DIGITS[15]. Masking after the shift drops sign
                            // extension, so negative bytes still index 0 to 15.
                            for (int i = 0; i < available; i++) {
                                builder.append(Hex.DIGITS[(data[i] >> 4) & 0x0f]);
                                builder.append(Hex.DIGITS[data[i] & 0x0f]);
                            }
                            client.listener.onDataChange(builder.toString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.error("socketException:" + e.getMessage());
            // stop() closes the socket under a blocked read, which is no error. A failure of this
            // reader's own connection releases it, so that start() connects again.
            if (socket == client.socket) {
                client.stop();
                client.notifyError(e);
            }
            e.printStackTrace();
        }
    }
}
