/*
 * Checks PB01QrGenerator against the qrcodegen library: the Base64 text it returns is decoded back
 * into a PNG bitmap, and that bitmap's size is compared with a QR code that QrCode.encodeText
 * builds for the same text at medium error correction.
 */
package com.alrator.puddibear.ble;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import io.nayuki.qrcodegen.QrCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PB01QrGeneratorTest {
    @Test
    public void encodesTextAsAPngWithEightPixelModulesAndAQuietZone() {
        final String text = "PB01:7F3A-0042";
        final byte[] png = Base64.decode(PB01QrGenerator.generatePngBase64(text), Base64.NO_WRAP);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        final QrCode code = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);

        // The bitmap is expected to hold code.size modules plus four quiet modules on each side,
        // at eight pixels per module; if code.size were 21, the side would be (21 + 8) * 8 = 232
        // pixels.
        final int size = (code.size + 8) * 8;
        assertEquals(size, bitmap.getWidth());
        assertEquals(size, bitmap.getHeight());
        // Pixel (0, 0) falls inside the quiet zone, so it must be white.
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        // The top-left finder pattern starts right after the four-module quiet zone.
        assertEquals(Color.BLACK, bitmap.getPixel(32, 32));
    }

    @Test
    public void emptyOrNullInputGivesAnEmptyString() {
        // Empty and null input both give an empty string rather than an exception.
        assertEquals("", PB01QrGenerator.generatePngBase64(""));
        assertEquals("", PB01QrGenerator.generatePngBase64(null));
    }
}
