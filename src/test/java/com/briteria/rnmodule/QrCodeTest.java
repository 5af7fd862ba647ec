/*
 * Checks the QR path: the bitmap EncodingHandler builds, its ESC/POS bit-image bytes, and what
 * appendImageWithString sends to a connected classic printer and leaves in the buffer.
 */
package com.briteria.rnmodule;

import static com.briteria.rnmodule.Printers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.briteria.EncodingHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    private final BluetoothModule module = module(context());

    private PipedInputStream connectedPrinter() throws Exception {
        assertEquals(true, resolved(p -> module.connect("00:11:22:33:44:55", p)));
        return classicPrinter(module);
    }

    /**
     * The image goes out at once. 170 rows need 8 bands because 7 × 24 is only 168, so the image
     * takes 3 + 8 × 516 + 2 = 4133 bytes, with nL 170 and nH 0. The buffer then holds only 400
     * carriage returns.
     */
    @Test
    public void qrCodeReachesThePrinterAtOnceAndLeaves400CarriageReturns() throws Exception {
        PipedInputStream printer = connectedPrinter();
        byte[] image = received(printer, () -> module.appendImageWithString("receipt 42", 170));
        // 170 dots in 8 bands of 24, 3 bytes a column
        assertEquals(3 + 8 * (5 + 170 * 3 + 1) + 2, image.length);
        assertArrayEquals(new byte[]{0x1B, 0x33, 0, 0x1B, 0x2A, 33, (byte) 170, 0}, Arrays.copyOf(image, 8));
        byte[] buffered = received(printer, () -> module.beginPrintWithCallBack(args -> { }));
        byte[] carriageReturns = new byte[400];
        Arrays.fill(carriageReturns, (byte) 0x0D);
        assertArrayEquals(carriageReturns, buffered);
    }

    /**
     * Empty content sends nothing right away and adds nothing to the buffer.
     */
    @Test
    public void emptyContentWritesAndAppendsNothing() throws Exception {
        byte[] got = received(connectedPrinter(), () -> {
            module.appendImageWithString("", 170);
            module.beginPrintWithCallBack(args -> { });
        });
        assertEquals(0, got.length);
    }

    /**
     * The diagonal of a 170-pixel code must show both colors and no others.
     */
    @Test
    public void qrBitmapHasTheAskedSizeInBlackAndWhite() throws Exception {
        Bitmap qr = EncodingHandler.createQRCode("receipt 42", 170);
        assertEquals(170, qr.getWidth());
        assertEquals(170, qr.getHeight());
        Set<Integer> colors = new HashSet<>();
        for (int i = 0; i < 170; i++) {
            colors.add(qr.getPixel(i, i));
        }
        assertEquals(Set.of(Color.BLACK, Color.WHITE), colors);
    }

    /**
     * Width 2 and height 25 give two bands. In band one, column 0 has rows 0 and 9, giving bytes
     * 0x80 and 0x40. Column 1 has row 23, the last bit of its third byte, giving 0x01, because
     * dark gray's channels sum below 384. Band two holds row 24 as 0x80, and rows past the height
     * stay 0.
     */
    @Test
    public void bitImageHasABandPer24RowsWithTheTopDotInTheHighBit() {
        Bitmap bitmap = Bitmap.createBitmap(2, 25, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(0, 9, Color.BLACK);
        bitmap.setPixel(1, 23, Color.DKGRAY);
        bitmap.setPixel(0, 24, Color.BLACK);
        byte[] expected = {
                0x1B, 0x33, 0,
                0x1B, 0x2A, 33, 2, 0, (byte) 0x80, 0x40, 0, 0, 0, 0x01, 0x0A,
                0x1B, 0x2A, 33, 2, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0x0A,
                0x1B, 0x32};
        assertArrayEquals(expected, EncodingHandler.draw2PxPoint(bitmap));
    }
}
