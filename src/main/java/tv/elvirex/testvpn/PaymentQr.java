/*
 * Turns a string into a square QR code with ZXing, first as a module matrix and then as an opaque
 * bitmap with one pixel per matrix cell.
 */
package tv.elvirex.testvpn;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;

/** Encodes text as an opaque black-on-white QR bitmap. */
final class PaymentQr {
  /**
   * Uses error correction level M and a four-module quiet zone; the size is only a minimum,
   * because ZXing returns a larger matrix when the code doesn't fit.
   */
  static BitMatrix encode(String text, int size) throws WriterException {
    var hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
    hints.put(EncodeHintType.MARGIN, 4);
    return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
  }

  static Bitmap image(String text, int size) throws WriterException {
    // The width and height are read back from the matrix, not taken from size, because the two can
    // differ.
    var matrix = encode(text, size);
    var width = matrix.getWidth();
    var height = matrix.getHeight();
    var pixels = new int[width * height];
    for (var y = 0; y < height; y++) {
      for (var x = 0; x < width; x++) {
        pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
      }
    }
    var bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    // DENSITY_NONE keeps the bitmap from being rescaled by screen density, so the modules keep
    // their exact pixel size.
    bitmap.setDensity(Bitmap.DENSITY_NONE);
    return bitmap;
  }

  private PaymentQr() {}
}
