package com.briteria;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;

public class EncodingHandler {

    /**
     * A square QR code of size x size pixels, black on white.
     */
    public static Bitmap createQRCode(String content, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * ESC/POS bit-image bytes: line spacing 0, then per band of 24 dots "ESC * 33 nL nH" and 3
     * bytes a column (top dot in the high bit, a dark pixel is a dot) ended by a line feed, then
     * the default line spacing again.
     */
    public static byte[] draw2PxPoint(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x33, 0x00}, 0, 3);
        for (int band = 0; band < height; band += 24) {
            out.write(new byte[]{0x1B, 0x2A, 33, (byte) width, (byte) (width >> 8)}, 0, 5);
            for (int x = 0; x < width; x++) {
                for (int k = 0; k < 24; k += 8) {
                    int b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int y = band + k + bit;
                        if (y < height && isDark(bmp.getPixel(x, y))) {
                            b |= 0x80 >> bit;
                        }
                    }
                    out.write(b);
                }
            }
            out.write(0x0A);
        }
        out.write(new byte[]{0x1B, 0x32}, 0, 2);
        return out.toByteArray();
    }

    private static boolean isDark(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color) < 384;
    }
}
