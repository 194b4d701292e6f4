/*
 * Drives a Bluetooth printer. It turns bitmaps into one-bit raster rows wrapped in ESC-style
 * command bytes, either sending each row on its own or gathering all rows into one buffer that
 * GZIPFrame.codec compresses first. It also forwards CPCL page drawing calls to a single static
 * _PrinterPageImpl and writes the finished page when print_CPCL is called. All output and status
 * traffic goes through edrDriver, which exists only after connect, so the ESC, print and status
 * methods need a prior connect. A status query writes a 4-byte request and checks a 4-byte reply.
 */
package com.example.zicox.cpcl;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import java.nio.IntBuffer;
import java.util.Arrays;

public class zkBluetoothPrinter {

    /**
     * Static, and fetched again on every connect call.
     */
    private static BluetoothAdapter myBluetoothAdapter = null;
    private EdrDriver edrDriver = null;
    private IprinterListen printerListen = null;
    /**
     * Static, so every instance of this class adds to and prints the same CPCL page.
     */
    private static _PrinterPageImpl impl = new _PrinterPageImpl();

    public  zkBluetoothPrinter(IprinterListen iprinterListen)
    {
        printerListen = iprinterListen;
    }

    //******************************************************************************************************************************************************//
    //**************************************************************************ESC***************************************************************************//
    //******************************************************************************************************************************************************//
    public void drawGraphic_ESC(Bitmap bmp, int threshold,int paperlen,int lacation)
    {
        byte[] bd;

        int frmwidth = bmp.getWidth();
        int frmheight = bmp.getHeight();
        // Bytes per raster row, rounded up to whole bytes: a width of 203 gives (203+7)/8 = 26.
        int sendbyte = (frmwidth+7)/8;
        // Raising a negative threshold to 0 means no grey value is below it, so every row is
        // blank. A threshold above 255 marks every pixel.
        if(threshold<0) {
            threshold = 0;
        }

        int[] pix = new int[frmwidth * frmheight];

        // Each int holds one pixel: red is read from bits 16–23, green from bits 8–15 and blue
        // from bits 0–7.
        bmp.copyPixelsToBuffer(IntBuffer.wrap(pix));
        // One buffer is reused for every row: 4 header bytes followed by sendbyte bytes of pixel
        // bits.
        bd=new byte[4+sendbyte];
        for (int i = 0; i < frmheight; i++) {
            // Pixel bits are only ever ORed in, so the buffer must be cleared or bits from the
            // previous row would carry over.
            Arrays.fill(bd, (byte) 0);
            bd[0] = 0x1f;
            bd[1] = 0x10;
            // Row length goes low byte first: 26 gives 26, 0 and 300 gives 44, 1.
            bd[2] = (byte) (sendbyte % 256);
            bd[3] = (byte) (sendbyte / 256);

            int j;
            for (j = 0; j < frmwidth; j++) {

                int newcolor = pix[j + i * frmwidth];
                int red, green, blue;
                int grey;
                red = 0x00ff & (newcolor >> 16);
                green = 0x0000ff & (newcolor >> 8);
                blue = 0x000000ff & newcolor >> 0;
                // Weighted grey value, rounded
                grey = (red * 30 + green * 59 + blue * 11 + 50) / 100;
                if (grey < threshold) {
                    int ndata1 = 4 + j / 8;
                    // Bits fill each byte from its highest bit down: pixel j=10 sets mask 0x80>>2
                    // = 0x20 in byte 4+1.
                    bd[ndata1] |= (0x80 >> j % 8);
                }
            }
            // Rows are sent one write at a time, in order from top to bottom.
            this.edrDriver.write(bd, bd.length);
        }


        // Paper length is split low byte first, like the row length. The high byte is cast to
        // byte, so lengths of 65536 or more wrap.
        if (paperlen > 0) {
            // Feed the paper by paperlen dots
            bd = new byte[4];
            bd[0] = 0x1b;
            bd[1] = 0x4a;
            bd[2] = (byte) (paperlen % 256);
            bd[3] = (byte) (paperlen / 256);
            this.edrDriver.write(bd, 4);
        }
        // Only values 1 to 4 send a trailing command. Any other value sends nothing after the
        // image and feed.
        if (lacation == 1) {
            this.edrDriver.write(new byte[]{0x1D, 0x0C}, 2);
        }
        if (lacation == 2) {
            this.edrDriver.write(new byte[]{0x0C}, 1);
        }
        if (lacation == 3) {
            this.edrDriver.write(new byte[]{0x0E}, 1);
        }
        if (lacation == 4) {
            this.edrDriver.write(new byte[]{0x1D, 0x3C}, 2);
        }
    }

    //******************************************************************************************************************************************************//
    //**************************************************************************ESC***************************************************************************//
    //******************************************************************************************************************************************************//
    public void drawGraphic_gzip_ESC(Bitmap bmp, int threshold,int paperlen,int lacation)
    {
        byte[] bd;

        int frmwidth = bmp.getWidth();
        int frmheight = bmp.getHeight();
        int sendbyte = (frmwidth+7)/8;
        if(threshold<0) {
            threshold = 0;
        }

        int[] pix = new int[frmwidth * frmheight];
        // The whole image is held in memory: each of the frmheight rows takes sendbyte+4 bytes,
        // header included.
        byte[] data = new byte[(sendbyte + 4) * frmheight];

        bmp.copyPixelsToBuffer(IntBuffer.wrap(pix));
        int ndata = 0;
        for (int i = 0; i < frmheight; i++) {
            data[0 + ndata] = 0x1f;
            data[1 + ndata] = 0x10;
            data[2 + ndata] = (byte) (sendbyte % 256);
            data[3 + ndata] = (byte) (sendbyte / 256);
            for(int j=0;j<sendbyte;j++)
            {
                data[ndata+4+j] = 0;
            }

            int j;
            for (j = 0; j < frmwidth; j++) {

                int newcolor = pix[j + i * frmwidth];
                int red, green, blue;
                int grey;
                red = 0x00ff & (newcolor >> 16);
                green = 0x0000ff & (newcolor >> 8);
                blue = 0x000000ff & newcolor >> 0;
                // Weighted grey value, rounded
                grey = (red * 30 + green * 59 + blue * 11 + 50) / 100;
                if (grey < threshold) {
                    // Same bit layout as the row-by-row version, moved by ndata to the start of
                    // the current row.
                    int ndata1 = 4 + j / 8+ndata;
                    data[ndata1] |= (0x80 >> j % 8);
                }
            }
            // After the last row, ndata equals data.length, so the codec receives the whole
            // buffer.
            ndata+=sendbyte+4;
        }
        // All rows are compressed together and sent as one write. The feed and trailing commands
        // that follow are sent uncompressed.
        bd = GZIPFrame.codec(data, ndata);
        this.edrDriver.write(bd, bd.length);
        if(paperlen>0)
        {
            // Feed the paper by paperlen dots
            bd=new byte[4];
            bd[0] = 0x1b;
            bd[1] = 0x4a;
            bd[2] = (byte)(paperlen%256);
            bd[3] = (byte)(paperlen/256);
            this.edrDriver.write(bd,4);
        }

        if(lacation == 1)
        {
            this.edrDriver.write(new byte[]{0x1D, 0x0C}, 2);
        }
        if(lacation == 2)
        {
            this.edrDriver.write(new byte[]{0x0C}, 1);
        }
        if(lacation == 3)
        {
            this.edrDriver.write(new byte[]{0x0E}, 1);
        }
        if(lacation==4)
        {
            this.edrDriver.write(new byte[]{0x1D, 0x3C}, 2);
        }
    }

    //******************************************************************************************************************************************************//
    //**************************************************************************CPCL**************************************************************************//
    //******************************************************************************************************************************************************//
    public void setPage_CPCL(int width, int height)
    {
        impl.setPage(width, height);
    }

    public void drawLine_CPCL(int x0, int y0, int x1, int y1, int width)
    {
        impl.drawLine(x0, y0, x1, y1, width);
    }

    public void drawBox_CPCL(int x0, int y0, int x1, int y1, int width)
    {
        impl.drawbox(x0, y0, x1, y1, width);
    }

    public void drawText_CPCL(int x, int y, String text, int fontSize, int rotate, boolean bold, boolean underline, boolean reverse)
    {
        impl.drawText(x, y, text, fontSize, rotate, bold, underline, reverse);
    }

    public void drawBoxText_CPCL(int x0, int y0, int x1, int y1, String text, int fontSize, boolean bold, boolean underline, int offset, int line_gap)
    {
        impl.drawBoxText(x0, y0, x1, y1, text, fontSize, bold, underline, offset, line_gap);
    }

    public void DrawBarcode1D_CPCL(int x, int y, String text, String type, int width, int height, int rotate)
    {
        // The impl takes rotate before width and height, unlike this method's own parameter order.
        impl.drawBarcode1D(x, y, text, type, rotate, width, height);
    }

    public void DrawBarcodeQRcode_CPCL(int x, int y, String text, int size, String errLeval, int rotate)
    {
        impl.drawBarcodeQR(x, y, text, size, errLeval, rotate);
    }

    public void DrawBackgroundText_CPCL(int x, int y, String text, String fontName, int fontSize, int rotate, boolean bold, int backgound)
    {
        impl.drawBackText(x, y, text, fontName, fontSize, rotate, bold, backgound);
    }

    public void drawBitmap_CPCL(int x, int y, Bitmap bmp, int rotate)
    {
        impl.drawBitmap_eg(bmp, x, y, rotate);
    }

    public void print_CPCL(int rotate, int lacation)
    {
        // Java evaluates arguments left to right, so the length is read only after getPageData has
        // produced the page bytes for this rotate and lacation.
        this.edrDriver.write(getPageData(rotate, lacation), getPageDataLen());
    }

    public void clearPage_CPCL()
    {
        impl.clear();
    }

    private static int getPageDataLen()
    {
        return impl.getCpclLen();
    }

    private static byte[] getPageData(int rotate, int lacation)
    {
        return impl.getPageData(rotate, lacation);
    }


    //******************************************************************************************************************************************************//
    //*******************************************************************************公共*******************************************************************//
    //******************************************************************************************************************************************************//
    public void connect(String address) {
        // An empty address returns without doing anything and leaves any existing connection open.
        if("".equals(address)) {
            return;
        }

        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myBluetoothAdapter == null) {
            return;
        }

        // Any existing driver is disconnected before a new one is created, so only one driver is
        // kept at a time.
        disconnect();
        edrDriver= new EdrDriver(this.printerListen);
        edrDriver.setbluetoothDevice(myBluetoothAdapter.getRemoteDevice(address));
        // The device is set before start, so the driver has its target when it begins.
        edrDriver.start();
    }

    public void disconnect() {
        if(edrDriver == null) {
            return;
        }
        edrDriver.disconnect();
        // Clearing the field makes a second disconnect return early.
        edrDriver = null;
    }

    /**
     * Returns -1 for a reply that does not match the expected frame, 2 if status bit 1 is set, 1
     * if only bit 0 is set, and 0 otherwise. The value 8000 is passed to readmsg as its timeout.
     */
    public int getStatus() {
        zp_printer_status_detect();
        return zp_printer_status_get(8000);
    }

    /**
     * Sends the status request without reading any reply.
     */
    public void sendStatus() {
        zp_printer_status_detect();
    }

    private void zp_printer_status_detect() {
        byte[] data = new byte[4];
        data[0] = 0x1d;
        data[1] = (byte) 0x99;
        data[2] = 0x00;
        data[3] = 0x00;
        edrDriver.write(data, 4);
    }

    private int zp_printer_status_get(int timeout) {
        int result = 0;
        byte[] readata = edrDriver.readmsg(timeout);
        // A valid reply repeats the 0x1d 0x99 request bytes and ends with 0xff, with the status
        // byte between them.
        if (readata[0] != 0x1d) return -1;
        if (readata[1] != (byte) 0x99) return -1;
        if (readata[3] != (byte) 0xff) return -1;
        byte status = readata[2];
        if ((status & 0x01) != 0) result = 1;
        // Checked after bit 0, so bit 1 wins when both are set: status 0x03 gives 2.
        if ((status & 0x02) != 0) result = 2;
        return result;
    }

}
