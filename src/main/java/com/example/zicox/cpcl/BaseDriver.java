/*
 * Base for a printer link that runs as its own thread: subclasses report a ConnectStateEnum, and
 * input2byte wraps one blocking read of up to 1024 bytes.
 */
package com.example.zicox.cpcl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A link to the printer that runs on its own thread.
 */
public abstract class BaseDriver extends Thread {

    public abstract ConnectStateEnum getConnectState();

    /**
     * Blocks until the stream delivers, then returns the bytes of that one read. The end of the
     * stream throws IOException.
     */
    protected byte[] input2byte(InputStream inStream) throws IOException {
        byte[] buffer = new byte[1024];
        int count = inStream.read(buffer);
        if (count == -1) {
            throw new IOException("end of stream");
        }
        // Trims the buffer to what was read, so a 3-byte read gives a 3-byte array.
        return Arrays.copyOf(buffer, count);
    }
}
