/*
 * Compresses a prefix of a byte array into one complete GZIP stream held in memory.
 */
package com.example.zicox.cpcl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GZIPFrame {

    /**
     * Returns the first len bytes of data as one GZIP stream; its 1F 8B magic opens the frame.
     */
    public static byte[] codec(byte[] data, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data, 0, len);
            // Closing finishes the deflate data and writes the GZIP trailer; without it the stream
            // would be cut short.
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
