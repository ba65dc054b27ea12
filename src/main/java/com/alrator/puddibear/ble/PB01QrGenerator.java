/*
 * Renders text as a QR code PNG and returns it as Base64 without line breaks, or an empty string
 * for null or empty input or any failure.
 */
package com.alrator.puddibear.ble;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import io.nayuki.qrcodegen.QrCode;

import java.io.ByteArrayOutputStream;

public final class PB01QrGenerator {
  private static final int SCALE = 8;
  private static final int BORDER_MODULES = 4;

  private PB01QrGenerator() {}

  public static String generatePngBase64(String value) {
    if (value == null || value.isEmpty()) return "";
    try {
      final QrCode code = QrCode.encodeText(value, QrCode.Ecc.MEDIUM);
      // Each module becomes an 8 by 8 pixel block, with a four-module quiet zone on each side; for
      // example, a 21-module code gives (21 + 8) * 8 = 232 pixels.
      final int bitmapSize = (code.size + BORDER_MODULES * 2) * SCALE;
      final Bitmap bitmap =
          Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
      for (int y = 0; y < bitmapSize; y++) {
        for (int x = 0; x < bitmapSize; x++) {
          // Pixels in the quiet zone map to module indices outside the grid, for which getModule
          // returns false, so the border is painted white.
          bitmap.setPixel(
              x,
              y,
              code.getModule(
                      x / SCALE - BORDER_MODULES,
                      y / SCALE - BORDER_MODULES)
                  ? Color.BLACK
                  : Color.WHITE);
        }
      }
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // PNG is lossless, so the quality value has no effect; a failed compression returns an empty
      // string.
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)) return "";
      return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    } catch (Exception error) {
      // This also covers text too long to fit any QR version.
      return "";
    }
  }
}
