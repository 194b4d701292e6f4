/*
 * A listener counts a latch down on Connected, so drawing starts only once the link is up. The
 * CPCL calls queue one page that print_CPCL sends, while the two ESC calls send their bitmaps at
 * once. Afterwards the bytes PrinterStub kept are split at the PRINT line and at the GZIP magic to
 * measure each part.
 */
package com.example.zicox.cpcl;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller's part: connect, print a CPCL label and a bitmap twice over ESC, ask the status and
 * disconnect. It runs under Robolectric with the printer stand-in: mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void printLabel() throws Exception {
        PrinterStub stub = new PrinterStub();
        final CountDownLatch connected = new CountDownLatch(1);
        zkBluetoothPrinter printer = new zkBluetoothPrinter(new IprinterListen() {
            @Override
            public void onReceiveData(byte[] data, int length) {
                System.out.println("received " + length + " bytes");
            }

            @Override
            public void onBluetoothState(ConnectStateEnum state) {
                System.out.println("state: " + state);
                if (state == ConnectStateEnum.Connected) {
                    connected.countDown();
                }
            }
        });
        printer.connect("00:11:22:33:44:55");
        // The result of await is ignored: after 5 s without a link the example goes on anyway.
        connected.await(5, TimeUnit.SECONDS);

        // 16 x 8 dots: a black square on white.
        Bitmap bmp = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int x = 4; x < 12; x++) {
            for (int y = 0; y < 8; y++) {
                bmp.setPixel(x, y, Color.BLACK);
            }
        }

        // 400 dots wide and 320 high: the width goes to PAGE-WIDTH and the height into the header
        // line.
        printer.setPage_CPCL(400, 320);
        printer.drawLine_CPCL(10, 10, 390, 10, 2);
        printer.drawBox_CPCL(10, 20, 390, 310, 1);
        printer.drawText_CPCL(20, 30, "Parcel 42", 3, 0, true, false, false);
        printer.drawText_CPCL(20, 60, "To: Main Street 1", 2, 0, false, false, false);
        printer.drawBoxText_CPCL(20, 90, 220, 170, "Keep dry and handle with care", 3, false, false, 0, 4);
        printer.DrawBarcode1D_CPCL(20, 180, "123456", "128", 1, 50, 0);
        printer.DrawBarcodeQRcode_CPCL(260, 180, "PARCEL-42", 4, "M", 0);
        printer.DrawBackgroundText_CPCL(20, 250, "FRAGILE", "24", 3, 0, false, 50);
        // The 16 x 8 bitmap takes two bytes a row, 0F F0 for columns 4 to 11, so this gives EG 2 8
        // 300 30 followed by that pair eight times in hex.
        printer.drawBitmap_CPCL(300, 30, bmp, 0);
        // A second argument of 1 adds GAP-SENSE and FORM before PRINT, as cpclLabel checks.
        printer.print_CPCL(0, 1);

        printer.drawGraphic_ESC(bmp, 128, 16, 2);
        printer.drawGraphic_gzip_ESC(bmp, 128, 16, 2);

        // Its answer also tells that the printer has taken all that came before.
        System.out.println("status: " + printer.getStatus());
        printer.disconnect();

        // ISO_8859_1 maps each byte to one char, so string indexes are byte offsets even for bytes
        // past 7F.
        String all = new String(stub.received(), StandardCharsets.ISO_8859_1);
        int labelEnd = all.indexOf("PRINT\r\n") + 7;
        // The plain ESC bitmap lies between the label and this GZIP magic.
        int gzipStart = all.indexOf("\u001f\u008b", labelEnd);
        System.out.println("CPCL label:\n" + all.substring(0, labelEnd));
        System.out.println("ESC bitmap: " + (gzipStart - labelEnd) + " bytes");
        // The last 4 bytes are the status request.
        System.out.println("ESC gzip bitmap: " + (all.length() - 4 - gzipStart) + " bytes");
    }
}
