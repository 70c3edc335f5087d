/*
 * Turns text into a printable barcode image: generate picks a ZXing format from the
 * NGXBarcodeCommands value, checks fixed content lengths for UPC-A, EAN-13 and EAN-8, and encodes
 * to a BitMatrix. renderBitmap paints that matrix as black and white pixels, optionally adds the
 * content as centered text beneath it, and draws the result onto a white bitmap whose width is
 * NgxImageConverter.getTargetWidth(), placed by the requested alignment. QR codes get a square
 * canvas and a vertical offset. Encoding errors are rethrown unchecked.
 */
package com.renvevel.mp200sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.renvevel.mp200sdk.Enums.NGXBarcodeCommands;

import java.util.HashMap;

class BarcodeHelper {
    private BarcodeHelper() {
    }

    /**
     * width and height are only size hints to the encoder; the output size comes from the returned
     * matrix and the target width. Returns null if no case matches the given type.
     */
    static Bitmap generate(String content, NGXBarcodeCommands type, int width, int height, Alignment align, boolean showText) {
        BitMatrix bm = null;
        boolean isQR = false;
        try {
            HashMap<EncodeHintType, Object> hintMap = new HashMap<>();
            // A zero margin asks ZXing for no quiet zone, so the matrix starts at the first
            // module.
            hintMap.put(EncodeHintType.MARGIN, 0);

            switch (type) {
                case CODE39:
                    bm = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_39, width, height, hintMap);

                    break;
                case UPCA: //only accept 11 or 12 digits content
                    // Only the length is checked here; whether each character is a digit is left
                    // to the encoder.
                    if (content.length() == 11 || content.length() == 12) {
                        bm = new MultiFormatWriter().encode(content, BarcodeFormat.UPC_A, width, height, hintMap);
                    } else {
                        throw new Exception("Requested contents should be 11 or 12 digits long, but got " + content.length());
                    }
                    break;
                case JAN13_EAN13: //12 or 13 digit content
                    if (content.length() == 12 || content.length() == 13) {
                        bm = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_13, width, height, hintMap);
                    } else {
                        throw new Exception("Requested contents should be 12 or 13 digits long, but got " + content.length());
                    }
                    break;
                case JAN8_EAN8: //8 digit content
                    if (content.length() == 8) {
                        bm = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_8, width, height, hintMap);
                    } else {
                        throw new Exception("Requested contents should be 8 digits long, but got " + content.length());
                    }
                    break;
                case ITF:
                    bm = new MultiFormatWriter().encode(content, BarcodeFormat.ITF, width, height, hintMap);

                    break;
                case CODABAR:
                    bm = new MultiFormatWriter().encode(content, BarcodeFormat.CODABAR, width, height, hintMap);
                    break;
                case CODE128:
                    bm = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height, hintMap);

                    break;
                case QRCode:
                    bm = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);
                    showText = false;   // text is never shown for QR codes
                    isQR = true;
                    break;
                case PDF417:
                    bm = new MultiFormatWriter().encode(content, BarcodeFormat.PDF_417, width, height, hintMap);
                    break;
                case AZTEC:
                    bm = new MultiFormatWriter().encode(content, BarcodeFormat.AZTEC, width, height, hintMap);
                    break;
                case DATAMATRIX:
                    bm = new MultiFormatWriter().encode(content, BarcodeFormat.DATA_MATRIX, width, height, hintMap);
                    break;
            }
            // bm stays null only when the switch matched no case.
            if (null != bm) {
                return renderBitmap(content, bm, align, showText, isQR);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
        return null;
    }

    private static Bitmap renderBitmap(String content, BitMatrix bits, Alignment alignment, boolean showText, boolean isQR) {
        int width = bits.getWidth();
        int height = bits.getHeight();
        // Row-major ARGB buffer: cell (x, y) goes to index y * width + x, e.g. (5, 2) in a
        // 200-wide matrix is 405; set cells become opaque black, others opaque white.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bits.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }
        Log.i("NGX", "Width: " + width + " Height: " + height);
        Bitmap barcode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        barcode.setPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap result = barcode;

        //Merge the text to bitmap only if showText == true
        if (showText) {
            //Create a StaticLayout to draw the text
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(16);

            // The layout is as wide as the barcode, so long content wraps under it, and it is
            // always centered whatever alignment was asked for.
            StaticLayout sl = new StaticLayout(content, textPaint, result.getWidth(), Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            int textHeight = sl.getHeight();

            //Create a bitmap to draw the text on
            Bitmap bmpText = Bitmap.createBitmap(result.getWidth(), textHeight, Bitmap.Config.ARGB_8888);
            Canvas textCanvas = new Canvas(bmpText);
            textCanvas.drawColor(Color.WHITE);
            sl.draw(textCanvas);

            //Create a bitmap for the image and text
            Bitmap bmpImageAndText = Bitmap.createBitmap(result.getWidth(), result.getHeight() + bmpText.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmpImageAndText);
            canvas.drawColor(Color.WHITE);

            //Merge the text and image and save to bmpImageAndText
            canvas.drawBitmap(result, 0, 0, null);
            canvas.drawBitmap(bmpText, 0, result.getHeight(), null);

            //Set result to refer to the new bitmap which includes text as well as the barcode
            result = bmpImageAndText;
        }

        int resultHeight;
        // QR output is a square with the target width on each side; other formats keep the height
        // of the barcode plus any text.
        if (isQR) {
            resultHeight = NgxImageConverter.getTargetWidth();
        } else {
            resultHeight = result.getHeight();
        }
        Bitmap bm = Bitmap.createBitmap(NgxImageConverter.getTargetWidth(), resultHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);

        // Vertical offset
        int startHeight = 0;
        if (isQR) {
            // E.g. a target width of 384 and a 300-pixel QR image give (384 - 300) / 2 = 42, then
            // 18 after the shift.
            startHeight = (NgxImageConverter.getTargetWidth() - result.getHeight()) / 2;   // Center vertically - only for QR
            startHeight = startHeight - 24; // Shift upwards by 24
        }

        // The x offset is 0 for ALIGN_NORMAL, half the spare width for ALIGN_CENTER (target 384,
        // image 200 gives 92), and all of it for ALIGN_OPPOSITE; the image is drawn unscaled.
        switch (alignment) {
            case ALIGN_NORMAL:
                // Left aligned - No change
                canvas.drawBitmap(result, 0, startHeight, null);
                break;
            case ALIGN_CENTER:
                // Center
                canvas.drawBitmap(result, (NgxImageConverter.getTargetWidth() - result.getWidth()) / 2, startHeight, null);
                break;
            case ALIGN_OPPOSITE:
                // Right aligned
                canvas.drawBitmap(result, NgxImageConverter.getTargetWidth() - result.getWidth(), startHeight, null);
                break;
            default:
                break;
        }

        // Delete unused Bitmaps
        result.recycle();
        barcode.recycle();

        return bm;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; callers write
        // throw rethrow(ex) so the compiler sees the path end.
        throw (T) thrown;
    }
}
