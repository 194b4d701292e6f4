// Stand-in for the Bluetooth label printer (a device, not rebuilt here). It sits on the socket that
// Robolectric hands to every BluetoothDevice, keeps every byte it receives and answers each status
// request 1D 99 00 00 with 1D 99 s FF. It parses no CPCL and unzips nothing.
package com.example.zicox.cpcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

public class PrinterStub extends Thread {
    private final BluetoothSocket socket;
    private final PipedInputStream sink;
    private final PipedOutputStream feeder;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile int status;

    public PrinterStub() throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        sink = shadow.getOutputStreamSink();
        feeder = shadow.getInputStreamFeeder();
        setDaemon(true);
        start();
    }

    /**
     * The socket every device hands out; closing it before connect makes the link fail.
     */
    public BluetoothSocket socket() {
        return socket;
    }

    /**
     * Bit 0 and bit 1 as the printer reports them; 0 is ready.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /**
     * Waits up to 5 s until length bytes have come, then returns all received.
     */
    public synchronized byte[] waitFor(int length) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (received.size() < length && System.currentTimeMillis() < end) {
            wait(50);
        }
        return received();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        int scanned = 0;
        try {
            while (true) {
                // A blocking read of the pipe fails once the last writer thread has ended.
                int count = Math.min(sink.available(), buffer.length);
                if (count == 0) {
                    Thread.sleep(5);
                    continue;
                }
                count = sink.read(buffer, 0, count);
                byte[] all;
                synchronized (this) {
                    received.write(buffer, 0, count);
                    all = received.toByteArray();
                    notifyAll();
                }
                for (; scanned + 4 <= all.length; scanned++) {
                    if (all[scanned] == 0x1d && all[scanned + 1] == (byte) 0x99
                            && all[scanned + 2] == 0 && all[scanned + 3] == 0) {
                        feeder.write(new byte[]{0x1d, (byte) 0x99, (byte) status, (byte) 0xff});
                        feeder.flush();
                        scanned += 3;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The link was closed.
        }
    }
}
