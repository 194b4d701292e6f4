/*
 * Drives zkBluetoothPrinter end to end against PrinterStub: each test connects, calls the printer
 * API and compares either the bytes the stub kept or the states and data the QueueListener
 * collected. The CPCL test checks a whole label text; the ESC tests check the raster rows of one
 * small bitmap followed by the trailing bytes each call adds, sent plain or inside a GZIP frame.
 */
package com.example.zicox.cpcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class zkBluetoothPrinterTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    // Rows of rasterBitmap(): 1F 10 n 00 and 2 bytes of dots each.
    private static final byte[] ROWS = {0x1f, 0x10, 2, 0, (byte) 0x80, 0x40, 0x1f, 0x10, 2, 0, 0x40, 0};

    private final QueueListener listener = new QueueListener();
    private final zkBluetoothPrinter printer = new zkBluetoothPrinter(listener);
    private final ExecutorService caller = Executors.newSingleThreadExecutor();
    private PrinterStub stub;

    @Before
    public void setUp() throws IOException {
        stub = new PrinterStub();
    }

    /**
     * Waits for both states, so nothing is written before the link is up.
     */
    private void connect() throws InterruptedException {
        printer.connect(ADDRESS);
        assertEquals(ConnectStateEnum.Connecting, listener.nextState());
        assertEquals(ConnectStateEnum.Connected, listener.nextState());
    }

    /**
     * 10 x 2: black dots at (0,0), (9,0) and a grey one at (1,1); the rest white.
     */
    private static Bitmap rasterBitmap() {
        Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(9, 0, Color.BLACK);
        bmp.setPixel(1, 1, Color.rgb(100, 100, 100));
        return bmp;
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        // An empty address reports no state within 200 ms.
        printer.connect("");
        assertNull(listener.states.poll(200, TimeUnit.MILLISECONDS));
        connect();
        printer.disconnect();
        assertEquals(ConnectStateEnum.NoConnect, listener.nextState());
    }

    @Test
    public void failedLinkReportsNoConnect() throws Exception {
        // With the socket closed, the link fails after Connecting; the last poll shows no retry
        // within 200 ms.
        stub.socket().close();
        printer.connect(ADDRESS);
        assertEquals(ConnectStateEnum.Connecting, listener.nextState());
        assertEquals(ConnectStateEnum.NoConnect, listener.nextState());
        assertNull(listener.states.poll(200, TimeUnit.MILLISECONDS));
    }

    private int statusWithin5s() throws Exception {
        // One thread that outlives its reads: a pipe refuses writes once its last reader has ended.
        return caller.submit(printer::getStatus).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void getStatusAndSendStatus() throws Exception {
        connect();
        // Stub status 0 gives 0, 1 gives 1 and 3 gives 2.
        assertEquals(0, statusWithin5s());
        stub.setStatus(1);
        assertEquals(1, statusWithin5s());
        stub.setStatus(3);
        assertEquals(2, statusWithin5s());
        // The reply comes through onReceiveData, carrying the status 3 set last.
        printer.sendStatus();
        assertArrayEquals(new byte[]{0x1d, (byte) 0x99, 3, (byte) 0xff}, listener.data.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cpclLabel() throws Exception {
        connect();
        Bitmap bmp = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        printer.setPage_CPCL(400, 300);
        printer.drawLine_CPCL(0, 0, 100, 0, 2);
        printer.drawBox_CPCL(0, 0, 100, 50, 1);
        printer.drawText_CPCL(10, 20, "Hi", 3, 0, false, false, false);
        printer.drawBoxText_CPCL(0, 60, 200, 120, "Box", 3, false, false, 0, 0);
        printer.DrawBarcode1D_CPCL(10, 130, "123", "128", 1, 50, 0);
        printer.DrawBarcodeQRcode_CPCL(10, 200, "qr", 4, "M", 0);
        printer.DrawBackgroundText_CPCL(10, 260, "bg", "24", 3, 0, false, 50);
        printer.drawBitmap_CPCL(5, 6, bmp, 0);
        printer.print_CPCL(0, 1);
        printer.drawLine_CPCL(0, 0, 1, 1, 1);
        // Clearing drops the queued line but keeps the page size, so the second page is the header
        // and PRINT alone.
        printer.clearPage_CPCL();
        printer.print_CPCL(0, 0);

        String header = "! 0 200 200 300 1\r\nPAGE-WIDTH 400 \r\n";
        String expected = header
                + "LINE 0 0 100 0 2\r\n"
                + "BOX 0 0 100 50 1\r\n"
                + "T 24 0 10 20 Hi\r\nSETMAG 0 0\r\n"
                + "T 24 0 0 60 Box\r\nSETMAG 0 0\r\n"
                + "BARCODE 128 1 1 50 10 130 123\r\n"
                + "BARCODE QR 10 200 M 2 U 4\r\nMA,qr\r\nENDQR\r\n"
                + "BACKGROUND 50\r\nSETMAG 0 0\r\nBKT 24 0 10 260 bg\r\n"
                + "EG 1 1 5 6 80\r\n"
                + "GAP-SENSE\r\nFORM\r\n"
                + "PRINT\r\n"
                + header + "PRINT\r\n";
        // If fewer bytes come within 5 s, the comparison fails and shows what did arrive.
        byte[] got = stub.waitFor(expected.length());
        assertEquals(expected, new String(got, StandardCharsets.US_ASCII));
    }

    @Test
    public void escRaster() throws Exception {
        connect();
        printer.drawGraphic_ESC(rasterBitmap(), 128, 16, 2);
        // With 16 and 2 as the last two arguments, the rows are followed by 1B 4A, 16, 00 and 0C.
        byte[] expected = Arrays.copyOf(ROWS, ROWS.length + 5);
        System.arraycopy(new byte[]{0x1b, 0x4a, 16, 0, 0x0c}, 0, expected, ROWS.length, 5);
        assertArrayEquals(expected, stub.waitFor(expected.length));
    }

    @Test
    public void escRasterFeedsToTheBlackMark() throws Exception {
        connect();
        // With 0 and 1 the rows end with 1D 0C instead; waitFor returns everything, so only the
        // last two bytes are compared.
        printer.drawGraphic_ESC(rasterBitmap(), 128, 0, 1);
        byte[] got = stub.waitFor(ROWS.length + 2);
        assertArrayEquals(new byte[]{0x1d, 0x0c}, Arrays.copyOfRange(got, ROWS.length, got.length));
    }

    @Test
    public void gzipEscRaster() throws Exception {
        connect();
        printer.drawGraphic_gzip_ESC(rasterBitmap(), 128, 0, 3);
        // Expects the driver's frame to be the same size as GZIPFrame.codec of the same rows, plus
        // one byte after it.
        byte[] got = stub.waitFor(GZIPFrame.codec(ROWS, ROWS.length).length + 1);
        assertEquals(0x1f, got[0]);
        assertEquals((byte) 0x8b, got[1]);
        // Argument 3 ends the output with 0E, outside the GZIP frame.
        assertEquals(0x0e, got[got.length - 1]);
        // Unzipping all but that last byte must give ROWS again.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(got, 0, got.length - 1));
        assertArrayEquals(ROWS, in.readAllBytes());
    }
}
