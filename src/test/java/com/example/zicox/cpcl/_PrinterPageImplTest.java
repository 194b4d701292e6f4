/*
 * Checks the CPCL text that _PrinterPageImpl builds, reading it back through getPageData and
 * comparing only the commands between the fixed header and PRINT.
 */
package com.example.zicox.cpcl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class _PrinterPageImplTest {
    /**
     * What setPage(200, 100) produces: height 100 in the opening line and width 200 in PAGE-WIDTH.
     */
    private static final String HEADER = "! 0 200 200 100 1\r\nPAGE-WIDTH 200 \r\n";
    private final _PrinterPageImpl page = new _PrinterPageImpl();

    /**
     * The queued commands, between the header and PRINT.
     */
    private String commands() {
        // Each call empties the queued commands but keeps the page setup, which is why the second
        // assert in drawTextSizesAndStyles sees only x and y.
        byte[] data = page.getPageData(0, 0);
        String all = new String(data, 0, page.getCpclLen(), StandardCharsets.ISO_8859_1);
        assertEquals(HEADER, all.substring(0, HEADER.length()));
        assertEquals("PRINT\r\n", all.substring(all.length() - 7));
        return all.substring(HEADER.length(), all.length() - 7);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pageBuilderCalls() {
        page.setPage(200, 100);
        page.textScaleXY(2, 3);
        // 10 dots wide: 2 bytes a row, 4 in all; the missing 3 are padded with 00.
        page.drawBitmap(new byte[]{(byte) 0xF0}, 10, 2, 5, 6, 0);
        Bitmap bmp = Bitmap.createBitmap(8, 1, Bitmap.Config.RGB_565);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        // Unlike EG's hex, the CG data goes out as raw bytes after a newline: the black first
        // pixel of the 8-dot row is the single byte 80.
        page.drawBitmap_cg(bmp, 7, 8, 1);
        assertEquals("SETMAG 2 3\r\n"
                + "EG 2 2 5 6 F0000000\r\n"
                + "VCG 1 1 7 8 \n\u0080\r\n", commands());
    }

    @Test
    public void drawTextSizesAndStyles() {
        page.setPage(200, 100);
        page.drawText(10, 20, "AB", 6, 0, true, true, true);
        // Size 6 is font 24 at 2x: a 48-dot cell, so the reverse block is 2 x 24 wide.
        assertEquals("UNDERLINE ON\r\nSETBOLD 1\r\nSETMAG 2 2\r\n"
                + "T 24 0 10 20 AB\r\nINVERSE-LINE 10 20 58 20 48\r\n"
                + "UNDERLINE OFF\r\nSETBOLD 0\r\nSETMAG 0 0\r\n", commands());
        page.drawText(0, 0, "x", 1, 1, false, false, false);
        page.drawText(0, 0, "y", 9, 3, false, false, false);
        // Rotation 1 with size 1 gives VT on font 55; size 9 with rotation 3 gives T270 on font
        // 24, with an extra SETMAG 0 0 before it.
        assertEquals("VT 55 0 0 0 x\r\nSETMAG 0 0\r\n"
                + "SETMAG 0 0\r\nT270 24 0 0 0 y\r\nSETMAG 0 0\r\n", commands());
    }

    @Test
    public void drawBoxTextWrapsAndDropsTheRest() {
        page.setPage(200, 100);
        // 60 wide, 12-dot cells: the first row starts at offset 12, the last row would pass y1.
        page.drawBoxText(0, 0, 60, 50, "ABCDEFGHIJ", 3, false, false, 12, 0);
        // ABCD fills 12 + 4 x 12 = 60, and EFGHI fills row two's 60 at y 24; a third row at y 48
        // plus its 24 dots would pass 50, so J is dropped.
        assertEquals("T 24 0 12 0 ABCD\r\nSETMAG 0 0\r\n"
                + "T 24 0 0 24 EFGHI\r\nSETMAG 0 0\r\n", commands());
    }
}
