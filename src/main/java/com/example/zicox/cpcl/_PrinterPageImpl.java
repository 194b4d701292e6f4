/*
 * Builds one CPCL label as text commands and returns it as bytes for a driver to write. Each draw
 * method formats a command line and appends it through add into the 128 KiB listData buffer.
 * getPageData then wraps those commands with the header from setPage, an optional rotation line,
 * optional media-sensing lines and a closing PRINT, copying everything into totalData. Callers
 * must call setPage before getPageData and must read getCpclLen after it to know how much of the
 * returned array is valid. Text and QR data are GBK-encoded, and bitmaps are sent either as hex
 * (EG) or as raw bytes (CG).
 */
package com.example.zicox.cpcl;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class _PrinterPageImpl {

    private String begin;
    private String end;
    /**
     * Output of getPageData. Only the first totalDataLen bytes belong to the current page; later
     * bytes may be left over from an earlier, longer page.
     */
    private byte[] totalData = new byte[128*1024];
    private int totalDataLen = 0;
    /**
     * Commands queued since the last getPageData or clear, with listDataLen as the write position.
     */
    private byte[] listData = new byte[128*1024];
    private int listDataLen = 0;

    public _PrinterPageImpl()
    {
        listDataLen = 0;
    }
    public void setPage(int width,int height)
    {
        // For example, setPage(576, 400) gives "! 0 200 200 400 1\r\nPAGE-WIDTH 576 \r\n". The
        // string is pure ASCII, so its char length equals its byte length, which getPageData
        // relies on.
        begin = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\n",height,width);
    }
    public void clear()
    {
        // Drops the queued commands but keeps the page header.
        listDataLen = 0;
    }

    public void drawLine(int x0, int y0,int x1, int y1,int width)
    {
        String str = String.format("LINE %d %d %d %d %d\r\n",x0,y0,x1,y1,width);
        add(str.getBytes());
    }
    public void drawbox(int x0, int y0,int x1, int y1,int width)
    {
        String str = String.format("BOX %d %d %d %d %d\r\n",x0,y0,x1,y1,width);
        add(str.getBytes());
    }
    public void textScaleXY(int xscale, int yscale)
    {
        // drawText sends no SETMAG for sizes 1 to 5, so this magnification applies to the next
        // such text. drawText ends with SETMAG 0 0, which resets it afterwards.
        add(String.format("SETMAG %d %d\r\n",xscale,yscale).getBytes());
    }
    /*
    rotate: 逆时针旋转 0 1 2 3
    bold 是否加粗
    */
    public void drawText(int text_x, int text_y, String text, int fontSize, int rotate,boolean bold,boolean underline,boolean reverse)
    {
        String textScale = "";
        // Font sizes 1 to 8 choose the font number sent in the command and a cell height; any
        // other size uses font 24 at normal scale. The size field after the font number is always
        // 0.
        int f_name = 24;
        int f_size = 0;
        int f_width = 12;
        int f_height = 24;
        if(underline)
        {
            add("UNDERLINE ON\r\n".getBytes());
        }
        if(bold)
        {
            add("SETBOLD 1\r\n".getBytes());
        }
        if(fontSize == 1)
        {
            f_name = 55;
            f_width = 8;
            f_height = 16;
        }
        else if(fontSize == 2)
        {
            f_name = 20;
            f_width = 10;
            f_height = 20;
        }
        else if(fontSize == 3)
        {
            f_name = 24;
            f_width = 12;
            f_height = 24;
        }
        else if(fontSize == 4)
        {
            f_name = 28;
            f_width = 14;
            f_height = 28;
        }
        else if(fontSize == 5)
        {
            f_name = 56;
            f_width = 16;
            f_height = 32;
        }
        else if(fontSize == 6)
        {
            f_name = 24;
            f_width = 24;
            f_height = 48;
            textScale = String.format("SETMAG %d %d\r\n",2,2);
            add(textScale.getBytes());
        }
        else if(fontSize == 7)
        {
            f_name = 56;
            f_width = 32;
            f_height = 64;
            textScale = String.format("SETMAG %d %d\r\n",2,2);
            add(textScale.getBytes());
        }
        else if(fontSize == 8)
        {
            f_name = 56;
            f_width = 48;
            f_height = 96;
            textScale = String.format("SETMAG %d %d\r\n",3,3);
            add(textScale.getBytes());
        }
        else
        {
            f_name = 24;
            f_width = 12;
            f_height = 24;
            add("SETMAG 0 0\r\n".getBytes());
        }
        String cmd = "T";
        // Rotation values 0 to 3 map to T, VT, T180 and T270; any other value keeps T.
        if(rotate == 0)
        {
            cmd = "T";
        }
        else if(rotate == 1)
        {
            cmd = "VT";
        }
        else if(rotate == 2)
        {
            cmd = "T180";
        }
        else if(rotate == 3)
        {
            cmd = "T270";
        }
        String str = String.format("%s %s %s %d %d %s\r\n",cmd,f_name, f_size,text_x,text_y,text);
        byte[] byteStr = null;
        try {
            // If GBK is unavailable, the text line is skipped, while the bold and underline
            // switches around it are still sent.
            byteStr = str.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
        }
        if(byteStr != null)
        {
            add(byteStr);
        }
        if(reverse)
        {
            byte[] bytetext = null;
            try {
                bytetext = text.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            if(bytetext == null)
            {
                return;
            }
            // The reverse width allows half the cell height per GBK byte. For example, font size 3
            // (height 24) with text "AB" is 2 bytes, so block_w is 24; one Chinese character is
            // also 2 GBK bytes and also gives 24. The INVERSE-LINE is horizontal at text_y, with
            // the full cell height as its line width.
            int block_w = (f_height/2)*bytetext.length;
            //INVERSE-LINE x0 y0 x1 y1 w
            INVERSE(text_x,text_y,text_x+block_w,text_y,f_height);
        }

        if(underline)
        {
            add("UNDERLINE OFF\r\n".getBytes());
        }
        if(bold)
        {
            add("SETBOLD 0\r\n".getBytes());
        }
        // Always resets magnification, including any set earlier by textScaleXY.
        add("SETMAG 0 0\r\n".getBytes());
    }

    /**
     * Wraps text inside the box by counting GBK bytes against f_width, so a two-byte character
     * takes two cells. offset indents only the first line. Lines are drawn unrotated and without
     * reverse, and text that would go past y1 is dropped.
     */
    public void drawBoxText(int x0,int y0,int x1,int y1,String text,int fontSize,boolean bold,boolean underline,int offset,int line_gap)
    {
        int f_width = 12;
        int f_height = 24;

        switch(fontSize)
        {
            case 1:
                f_width = 8;
                f_height = 16;
                break;
            case 2:
                f_width = 10;
                f_height = 20;
                break;
            case 3:
                f_width = 12;
                f_height = 24;
                break;
            case 4:
                f_width = 14;
                f_height = 28;
                break;
            case 5:
                f_width = 16;
                f_height = 32;
                break;
            case 6:
                f_width = 24;
                f_height = 48;
                break;
            case 7:
                f_width = 32;
                f_height = 64;
                break;
            case 8:
                f_width = 48;
                f_height = 96;
                break;
            default:
                f_width = 12;
                f_height = 24;
                break;
        }
        int block_h = y1 - y0;
        int block_w = x1 - x0;

        if(block_h<0)
        {
            block_h = 0;
        }
        if(block_w<0)
        {
            block_w = 0;
        }
        byte[] bytetext = null;
        int s = 0;
        int h = 0;
        // Line pitch is the cell height plus line_gap, and line h starts at y0 + f_height*h.
        f_height = f_height + line_gap;

        for(int i = 1;i< text.length();i++)
        {
            // Stops as soon as line h would end below y1.
            if((y0 + (f_height)*(h+1)) > y1)
            {
                //out of range
                return;
            }
            try {
                bytetext = text.substring(s,i).getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            if(bytetext == null)
            {
                return;
            }
            // Counts one byte more than substring(s,i), so the line breaks before the character at
            // i. For example, with font size 3 (width 12), a box 100 wide, offset 0 and ASCII
            // text: when i-s reaches 8, 9*12 = 108 > 100, so 8 characters (96 px) are drawn and
            // the next line starts at i.
            int len = bytetext.length + 1;
            if((len)*f_width + offset > block_w)
            {
                drawText(x0+offset,y0+(f_height)*h,text.substring(s,i),fontSize,0,bold,underline,false);
                offset = 0;
                s = i;
                h++;
            }
        }
        if((y0 + (f_height)*(h+1)) > y1)
        {
            //out of range
            return;
        }
        // Draws the remainder. Empty text draws nothing, and a one-character text skips the loop
        // and is drawn only here.
        if(text.length() > 0)
        {
            drawText(x0+offset,y0+(f_height)*h,text.substring(s),fontSize,0,bold,underline,false);
            offset = 0;
        }
        return;

    }

    public void drawBarcode1D(int x,int y,String text, String type, int rotate,int width,int height)
    {
        String cmd = "BARCODE";
        if(rotate == 0)
        {
            cmd = "BARCODE";
        }
        else if(rotate == 1)
        {
            cmd = "VBARCODE";
        }
        // Fields are: command, type, width, a fixed 1, height, x, y and data. Rotation 1 gives
        // VBARCODE and any other value draws horizontally. The data uses the platform default
        // charset, unlike the GBK text methods.
        String str = String.format("%s %s %d 1 %d %d %d %s\r\n",cmd, type,width,height,x,y,text);
        add(str.getBytes());
    }
    /*
     text: 条码数据;
     rotate: 逆时针旋转 0 1
     */
    public void drawBarcodeQR(int x,int y,String text, int size, String errLevel,int rotate)
    {
        String cmd = "BARCODE";
        if(rotate == 1)
        {
            cmd = "VBARCODE";
        }
        // Emits a block of three parts: the QR header with the fixed value 2 and the given size,
        // then errLevel followed by "A," and the GBK data, then ENDQR. If GBK fails, the data is
        // left out but the block is still closed.
        String str = String.format("%s QR %d %d M %d U %d\r\n",cmd, x,y, 2,size);
        add(str.getBytes());
        str = String.format("%sA,",errLevel);
        add(str.getBytes());
        byte[] buf = null;
        try {
            buf = text.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
        }
        if(buf != null)
        {
            add(buf);
        }
        add("\r\nENDQR\r\n".getBytes());
    }
    //fontSize 1,2,3,4,5,6,7,8,9,10
    public void drawBackText(int text_x, int text_y, String text, String fontName,int fontSize, int rotate,boolean bold, int backgound)
    {
        String textScale = "";
        int f_name = 24;
        int f_width = 12;
        int f_height = 24;
        // BACKGROUND is sent before every back-text and is never reset here. Unlike drawText,
        // every size branch sends its own SETMAG, so textScaleXY has no effect, and the
        // magnification stays in place afterwards.
        textScale = String.format("BACKGROUND %d\r\n",backgound);
        add(textScale.getBytes());
        if(fontSize == 1)
        {
            f_name = 55;
            f_width = 8;
            f_height = 16;
            add("SETMAG 0 0\r\n".getBytes());
        }
        else if(fontSize == 2)
        {
            f_name = 20;
            f_width = 10;
            f_height = 20;
            add("SETMAG 0 0\r\n".getBytes());
        }
        else if(fontSize == 3)
        {
            f_name = 24;
            f_width = 12;
            f_height = 24;
            add("SETMAG 0 0\r\n".getBytes());
        }
        else if(fontSize == 4)
        {
            f_name = 28;
            f_width = 14;
            f_height = 28;
            add("SETMAG 0 0\r\n".getBytes());
        }
        else if(fontSize == 5)
        {
            f_name = 56;
            f_width = 16;
            f_height = 32;
            add("SETMAG 0 0\r\n".getBytes());
        }
        else if(fontSize == 6)
        {
            f_name = 24;
            f_width = 12;
            f_height = 48;
            textScale = String.format("SETMAG %d %d\r\n",2,2);
            add(textScale.getBytes());
        }
        else if(fontSize == 7)
        {
            f_name = 56;
            f_width = 32;
            f_height = 64;
            textScale = String.format("SETMAG %d %d\r\n",2,2);
            add(textScale.getBytes());
        }
        else if(fontSize == 8)
        {
            f_name = 56;
            f_width = 48;
            f_height = 96;
            textScale = String.format("SETMAG %d %d\r\n",3,3);
            add(textScale.getBytes());
        }
        else if(fontSize == 9)
        {
            f_name = 56;
            f_width = 64;
            f_height = 128;
            textScale = String.format("SETMAG %d %d\r\n",4,4);
            add(textScale.getBytes());
        }
        else if(fontSize == 10)
        {
            f_name = 56;
            f_width = 80;
            f_height = 160;
            textScale = String.format("SETMAG %d %d\r\n",5,5);
            add(textScale.getBytes());
        }
        else
        {
            f_name = 24;
            f_width = 12;
            f_height = 24;
            add("SETMAG 0 0\r\n".getBytes());
        }
        if(bold)
        {
            add("SETBOLD 1\r\n".getBytes());
        }
        // Rotation values 0 to 3 map to BKT, BKT90, BKT180 and BKT270; any other value keeps BKT.
        String cmd = "BKT";
        if(rotate == 0)
        {
            cmd = "BKT";
        }
        else if(rotate == 1)
        {
            cmd = "BKT90";
        }
        else if(rotate == 2)
        {
            cmd = "BKT180";
        }
        else if(rotate == 3)
        {
            cmd = "BKT270";
        }
        String str = String.format("%s %s %s %d %d %s\r\n",cmd, f_name, 0,text_x,text_y,text);
        byte[] byteStr = null;
        try {
            byteStr = str.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
        }
        if(byteStr != null)
        {
            add(byteStr);
        }
        if(bold)
        {
            add("SETBOLD 0\r\n".getBytes());
        }
    }
    //获取协议长度
    public int getCpclLen()
    {
        // Valid length of the array returned by getPageData, and 0 before its first call.
        return totalDataLen;
    }
    //获取CPCL数据
    public byte[] getPageData(int rotate, int lacation)
    {
        // begin is null until setPage has run, and head.length() would then throw.
        String head = begin;
        if(rotate == 0)
        {

        }
        else if(rotate == 1)
        {
            head = begin + "ZPROTATE90\r\n";
        }
        // The media-sensing lines go through add, so they follow the drawn commands in the page
        // body, just before PRINT.
        if(lacation == 0)
        {

        }
        else if(lacation == 1)
        {
            add("GAP-SENSE\r\nFORM\r\n".getBytes());
        }
        else if(lacation == 2)
        {
            add("BAR-SENSE\r\nFORM\r\n".getBytes());
        }
        else if(lacation == 3)
        {
            add("BAR-SENSE LEFT\r\nFORM\r\n".getBytes());
        }
        end = "PRINT\r\n";
        // Char lengths stand for byte lengths here, which holds because the header and PRINT are
        // ASCII.
        totalDataLen = head.length() + listDataLen + end.length();
        int pos = 0;
        System.arraycopy(head.getBytes(),0,totalData,pos,head.length());
        pos += head.length();
        System.arraycopy(listData,0,totalData,pos,listDataLen);
        pos += listDataLen;
        System.arraycopy(end.getBytes(),0,totalData,pos,end.length());
        // Empties the queue so the next page starts fresh, while begin is kept.
        listDataLen = 0;
        return totalData;
    }
    private void add(byte[] d)
    {
        // Content that would go past 128 KiB makes System.arraycopy throw
        // IndexOutOfBoundsException, and nothing from that call is appended.
        System.arraycopy(d,0,listData,listDataLen,d.length);
        listDataLen += d.length;
    }
    /*
    INVERSE-LINE x0 y0 x1 y1 w
    背景反色 用线宽的方式反色某个区域
     */
    private void INVERSE(int x0, int y0,int x1, int y1,int width)
    {
        String str = String.format("INVERSE-LINE %d %d %d %d %d\r\n",x0,y0,x1,y1,width);
        add(str.getBytes());
    }
    public void drawBitmap(byte[] data, int w, int h,int x,int y,int rotate)
    {
        // Rows are padded to whole bytes, so w = 10 gives 2 bytes per row. data is read in row
        // order; missing bytes become 0 and extra bytes are ignored.
        int width = (w+7)/8;
        int height = h;
        byte[] bmpData = new byte[width*height];
        String cmd = "EG";
        if(rotate == 0)
        {
            cmd = "EG";
        }
        else if(rotate == 1)
        {
            cmd = "VEG";
        }
        String strCmdHeader = String.format("%s %d %d %d %d ",cmd,width,height,x,y);
        String strData = "";
        for(int i=0;i<width*height;i++)
        {
            if(i+1 > data.length)
            {
                bmpData[i] = 0x00;
            }
            else
            {
                bmpData[i] = data[i];
            }
            // Each byte becomes two uppercase hex characters, e.g. 0x5A becomes "5A".
            strData += ByteToString(bmpData[i]);
        }
        strData += "\r\n";
        add(strCmdHeader.getBytes());
        add(strData.getBytes());
    }
    /*
    bmp        单色位图；
    x，y       横纵坐标；
    rotate: 逆时针旋转 0 1
    用 EG 指令发送图片信息
     */
    public void drawBitmap_eg(Bitmap bmp, int x, int y,int rotate){
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int byteCountW = (w+7)/8;
        int []bmpData = new int[w*h];
        byte []outData = new byte[byteCountW*h];
        // The buffer is sized for 4 bytes per pixel; a bitmap that stores more than that would not
        // fit, and copyPixelsToBuffer throws.
        bmp.copyPixelsToBuffer(IntBuffer.wrap(bmpData));
        for(int yy=0;yy<h;yy++)
        {
            for(int xx=0;xx<w;xx++)
            {
                int c = bmpData[w*yy+xx];
                // 获取二值化后bitmap的rgb颜色值
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = (c >> 0) & 0xff;
                // Weights 30, 59 and 11 over 100, with +50 for rounding, and a gray below 128
                // counts as black. Bits fill each byte from the most significant end: xx = 10 sets
                // 0x20 in byte 1 of its row.
                int gray = (r*30 + g*59 + b*11+50)/100;
                if(gray<128)
                {
                    outData[(byteCountW*yy)+xx/8] |= 0x80>>(xx%8);
                }
            }
        }
        String cmd = "EG";
        if(rotate == 0)
        {
            cmd = "EG";
        }
        else if(rotate == 1)
        {
            cmd = "VEG";
        }
        String strCmdHeader = String.format("%s %d %d %d %d ",cmd,byteCountW,h,x,y);
        String strData = "";
        for(int i=0;i<outData.length;i++)
        {
            strData += ByteToString(outData[i]);
        }
        add((strCmdHeader+strData+"\r\n").getBytes());
    }

    /*
    CG width height x y
    rotate: 逆时针旋转 0 1
     */
    public void drawBitmap_cg(Bitmap bmp, int x, int y,int rotate)
    {
        if(bmp == null)
        {
            return;
        }
        // Uses the same row padding as EG, but pixels are tested on their raw 16-bit value, and
        // only a value of exactly 0 prints. The buffer of w*h shorts fits a bitmap with 2 bytes
        // per pixel.
        int byteWidth = (bmp.getWidth() + 7)/8;
        byte bmpBuf[] = new byte[byteWidth*bmp.getHeight()];
        short buf[] = new short[bmp.getWidth()*bmp.getHeight()];
        ShortBuffer sBuffer = ShortBuffer.wrap(buf);
        bmp.copyPixelsToBuffer(sBuffer);
        //列坐标
        int xx;
        //使用循环语句遍历图像中全部像素
        for (xx = 0; xx < bmp.getWidth(); xx++)
        {
            for (int yy = 0; yy < bmp.getHeight(); yy++)
            {
                if(buf[(yy*bmp.getWidth()) + xx] == 0)
                {
                    bmpBuf[(yy*byteWidth) + (xx/8)] |= 0x80>>(xx%8);
                }
            }
        }
        String cmd = "CG";
        if(rotate == 0)
        {
            cmd = "CG";
        }
        else if(rotate == 1)
        {
            cmd = "VCG";
        }
        // The header ends with a bare newline and is followed by raw bitmap bytes rather than hex,
        // then CRLF.
        String strCmdHeader = String.format("%s %d %d %d %d \n",cmd,byteWidth,bmp.getHeight(),x,y);
        add(strCmdHeader.getBytes());
        add(bmpBuf);
        add("\r\n".getBytes());
    }
    private String ByteToString(byte data)
    {
        String str = "";
        // Masking after the shift removes sign extension: (byte)0xA5 shifts to -6, which masks to
        // 10, so the result is "A5".
        byte d1 = (byte)((data>>4)&0x0F);
        byte d2 = (byte)(data&0x0F);
        str = IntToHex(d1)+IntToHex(d2);
        return str;
    }
    private String IntToHex(byte data)
    {
        String r="";
        switch(data)
        {
            // Values 0 to 9 map to '0' to '9' by adding 0x30. Because ByteToString masks with
            // 0x0F, calls from there never reach the default branch.
            case 0: case 1: case 2: case 3: case 4:case 5: case 6: case 7: case 8: case 9:
                char ch = (char)(data+0x30);
                r = Character.toString(ch);
                break;
            case 10: r = "A";break;
            case 11: r = "B";break;
            case 12: r = "C";break;
            case 13: r = "D";break;
            case 14: r = "E";break;
            case 15: r = "F";break;
            default:
                Log.d("long","ch is error ");
        }
        return r;
    }


}
