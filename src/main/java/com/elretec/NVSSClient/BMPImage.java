/*
 * Builds a complete in-memory 24-bit uncompressed BMP file from raw RGB pixel bytes. getByte sizes
 * one buffer for the 14-byte file header, the 40-byte info header and the padded pixel rows. The
 * two header writers then fill it in order through intToWord and intToDWord, which produce
 * little-endian bytes. The pixels are copied last, with the color order swapped and each row
 * padded.
 */
package com.elretec.NVSSClient;

import java.nio.ByteBuffer;

class BMPImage
{
    private static final int BITMAPFILEHEADER_SIZE = 14;
    private static final int BITMAPINFOHEADER_SIZE = 40;

    private static byte[] bfType = { (byte) 'B', (byte) 'M' };
    private static int bfReserved1 = 0;
    private static int bfReserved2 = 0;
    /**
     * Pixels start right after both headers, at byte 54.
     */
    private static int bfOffBits = BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;

    private static int biSize = BITMAPINFOHEADER_SIZE;
    private static int biPlanes = 1;
    private static int biBitCount = 24;
    private static int biCompression = 0;
    private static int biXPelsPerMeter = 0;
    private static int biYPelsPerMeter = 0;
    private static int biClrUsed = 0;
    private static int biClrImportant = 0;

    // 返回BMP文件内容
    public static byte[] getByte(byte[] Data, int iBufferSize, int iWidth, int iHeight)
    {
        System.gc();

        // Data - RGB Data - 不包含BMP头，没有BMP文件格式的数据，严格不可以叫BMP格式

        int iLength = iWidth * iHeight * 3;
        // Example: width 5 and height 2 give rows of 16 bytes, so 16 * 2 + 54 = 86 bytes. The
        // buffer is zero-filled, which supplies the row padding.
        int iBMPLength = rowLength(iWidth) * iHeight + bfOffBits;

        ByteBuffer bmpBuffer = ByteBuffer.allocate(iBMPLength);

        // The headers must be written first, because the puts advance the buffer position to where
        // the pixels go.
        writeBitmapFileHeader(bmpBuffer, iWidth, iHeight);
        writeBitmapInfoHeader(bmpBuffer, iWidth, iHeight);

        // Data must hold at least iWidth*iHeight*3 bytes, or this throws. Data is red, green, blue;
        // a BMP stores blue, green, red. Each row ends with zero padding up to a multiple of 4 bytes.
        for (int i = 0; i < iLength; i += 3) {
            bmpBuffer.put(Data[i + 2]).put(Data[i + 1]).put(Data[i]);
            // After the last pixel of each row, the position skips the padding bytes. For width 5
            // that is 16 - 15 = 1 byte. Rows are stored in input order with a positive height,
            // which BMP readers take as bottom-up.
            if ((i / 3 + 1) % iWidth == 0) bmpBuffer.position(bmpBuffer.position() + rowLength(iWidth) - iWidth * 3);
        }

        return bmpBuffer.array();
    }

    /** Bytes of one stored row: three per pixel, padded to a multiple of 4. */
    private static int rowLength(int iWidth)
    {
        // Example: width 5 gives 15 bytes, and (15 + 3) / 4 * 4 = 16.
        return (iWidth * 3 + 3) / 4 * 4;
    }

    /** 将int转化为2个字节的无符号byte类型 */
    public static byte[] intToWord(int parValue)
    {
        // Low byte first. For example, 258 gives {2, 1}; bits above 16 are dropped.
        byte retValue[] = { (byte) (parValue & 0xFF), (byte) ((parValue >> 8) & 0xFF) };

        return retValue;
    }

    /** 将int转化为4个字节的无符号byte类型 */
    public static byte[] intToDWord(int parValue)
    {
        // Little-endian. For example, 54 gives {54, 0, 0, 0}.
        byte retValue[] = { (byte) (parValue & 0xFF),
                (byte) ((parValue >> 8) & 0xFF), (byte) ((parValue >> 16) & 0xFF),
                (byte) ((parValue >> 24) & 0xFF) };

        return retValue;
    }

    private static void writeBitmapFileHeader(ByteBuffer bmpBuffer, int iWidth, int iHeight)
    {
        // The whole file size, the same value getByte allocates.
        int bfSize = rowLength(iWidth) * iHeight + bfOffBits;

        // Writes 2 + 4 + 2 + 2 + 4 = 14 bytes, matching BITMAPFILEHEADER_SIZE.
        bmpBuffer.put(bfType);
        bmpBuffer.put(intToDWord(bfSize));
        bmpBuffer.put(intToWord(bfReserved1));
        bmpBuffer.put(intToWord(bfReserved2));
        bmpBuffer.put(intToDWord(bfOffBits));
    }

    private static void writeBitmapInfoHeader(ByteBuffer bmpBuffer, int iWidth, int iHeight)
    {
        // Counts the padded pixel bytes only, without headers.
        int biSizeImage = rowLength(iWidth) * iHeight;

        // Writes eleven fields: nine of 4 bytes and two of 2 bytes, 40 bytes in all, matching
        // biSize.
        bmpBuffer.put(intToDWord(biSize));
        bmpBuffer.put(intToDWord(iWidth));
        bmpBuffer.put(intToDWord(iHeight));
        bmpBuffer.put(intToWord(biPlanes));
        bmpBuffer.put(intToWord(biBitCount));
        bmpBuffer.put(intToDWord(biCompression));
        bmpBuffer.put(intToDWord(biSizeImage));
        bmpBuffer.put(intToDWord(biXPelsPerMeter));
        bmpBuffer.put(intToDWord(biYPelsPerMeter));
        bmpBuffer.put(intToDWord(biClrUsed));
        bmpBuffer.put(intToDWord(biClrImportant));
    }
}
