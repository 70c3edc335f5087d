/*
 * Turns images and text into packed one-bit rasters 384 pixels wide. A file path goes through
 * loadScaledBitmap, which decodes, subsamples and then scales or pads the picture, and then
 * through toThresholdBytes, which cuts each pixel at 128. A Bitmap can instead go through
 * toDitheredBytes, which grays it, dithers it and hands it to packBitsToBytes. renderText draws
 * wrapped text onto a white bitmap of that width. Both byte converters first pass their bitmap
 * through adjustBitmapWidth, so rows are 384 pixels, or 48 bytes, and the pixel count divides by
 * 8.
 */
package com.renvevel.mp200sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

public final class NgxImageConverter {

    /**
     * The width every output bitmap is brought to; at one bit per pixel a 384-pixel row packs into
     * 48 bytes.
     */
    private static int targetWidth = 384;
    /**
     * Hold the bounds read by the most recent loadScaledBitmap call; they are static, so each call
     * overwrites them.
     */
    private static int imageHeight = 0;
    private static int imageWidth = 0;

    protected static byte[] getImageBytes(String filePath) throws Exception{
        Bitmap bitmapImg;
        // A null from loadScaledBitmap, for a missing file or one under 8 pixels on a side,
        // becomes the exception below.
        if ((bitmapImg = loadScaledBitmap(filePath)) != null) {
            return toThresholdBytes(bitmapImg);
        } else {
            throw new Exception("Image is not present in given path or Image is not at proper size.");
        }
    }

    protected static Bitmap loadScaledBitmap(String imgPath) {

        // Decode image in bounds
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the size is read here and no pixels are allocated; a file that can't be decoded
        // leaves both sizes at -1, so the check below rejects it as well.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, o);
        //Check image is correct or not
        imageHeight = o.outHeight;
        imageWidth = o.outWidth;
        if (imageHeight < 8 || imageWidth < 8) {
            return null;
        }
        //getRequiredInSampleSize Image
        BitmapFactory.Options opts = new BitmapFactory.Options();
        int inSampleSize = 1;
        // Subsampling is used only for landscape images wider than 384. Example: 1000x600 gives a
        // ratio of 2.6, rounded to 3, which the decoder rounds down to the power of two 2, so it
        // decodes at 500x300.
        if (imageWidth > targetWidth && imageWidth > imageHeight) {
            float widthRatio = ((float) imageWidth) / ((float) targetWidth);
            inSampleSize = Math.round(widthRatio);
        }
        opts.inSampleSize = inSampleSize;
        Bitmap temp = BitmapFactory.decodeFile(imgPath, opts);
        //Start - Resize image code
        if (temp.getWidth() > targetWidth) {
            // Continuing the example, 500x300 is scaled to 384x230 without filtering.
            Point p = computeScaledSize(temp.getWidth(), temp.getHeight());
            return Bitmap.createScaledBitmap(temp, p.x, p.y, false);
        } else {
            Bitmap bmpWithBorder = Bitmap.createBitmap(targetWidth, temp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmpWithBorder);
            canvas.drawColor(Color.WHITE);
            // Narrower images are centred on white; a 200-pixel-wide image is drawn at x = 92.
            canvas.drawBitmap(temp, (targetWidth - temp.getWidth()) / 2.0f, 0, null);
            return bmpWithBorder;
        }
    }

    protected static byte[] toThresholdBytes(Bitmap bmp){
        long start = System.currentTimeMillis();
        // Input that is already 384 wide, as from loadScaledBitmap, is copied onto a fresh white
        // canvas at offset 0. Because the width is then 384, dimensions divides by 8 and every
        // byte slot is filled.
        bmp = adjustBitmapWidth(bmp);
        int width = bmp.getWidth(), height = bmp.getHeight(), threshold = 128, dimensions = width * height;
        DebugLog.logTrace("bmp w : "+width+" h : "+height);
        byte[] rasterBytes = new byte[dimensions/8];
        DebugLog.logTrace("Logo size : "+rasterBytes.length);
        byte b = 0; int k = 0, arrInc=0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bmp.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                int alpha = Color.alpha(pixel);
                // Standard luma weights; pure red (255,0,0) gives 76, below 128, so it counts as
                // dark.
                int gray = (int) ((0.299 * red) + (0.587 * green) + (0.114 * blue));
                // Transparency is tested first, so a pixel with alpha under 128 sets its bit
                // whatever its colour.
                if (alpha < threshold) {
                    bmp.setPixel(x, y, Color.WHITE);
                    b |= (1 << k);
                }
                // Check for black
                else if (gray < threshold) {
                    bmp.setPixel(x, y, Color.WHITE);
                    b |= (1 << k);
                } else {
                    bmp.setPixel(x, y, Color.BLACK);
                }
                // Pixels fill a byte from the least significant bit, so the first pixel of each
                // group of eight is bit 0; the byte is stored after the eighth pixel.
                if (k == 7) {
                    k = 0;
                    rasterBytes[arrInc++] = b;
                    b = 0;
                } else {
                    k++;
                }
            }
        }
        long end = System.currentTimeMillis();
        Log.i("NGX","Time taken in getNgxImageByteArray: "+(end-start));
        return rasterBytes;
    }

    public static byte[] toDitheredBytes(Bitmap img) throws Exception{
        long start = System.currentTimeMillis();
        Bitmap bitmap = adjustBitmapWidth(img);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Bitmap resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(resultBmp);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Zero saturation makes red, green and blue equal, so ditherFloydSteinberg can read the
        // red channel as the gray level.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);
        resultBmp = ditherFloydSteinberg(resultBmp);
        // The dither leaves only pure black and white, which is what packBitsToBytes tests for.
        byte[] rasterBytes = NgxImageConverter.packBitsToBytes(resultBmp);
        long end = System.currentTimeMillis();
        Log.i("NGX","Time taken in getDitheredImageArray "+(end-start));
        return rasterBytes;
    }

    private static Bitmap ditherFloydSteinberg(Bitmap img) {
        long start = System.currentTimeMillis();
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pixels = new int[width * height];
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        final int maxColor = 255;
// convert RGB888 to gray one channel per pixel one byte
        int[] dithBuffer = new int[height * width];
// take the red channel as the gray value
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                dithBuffer[row * width + col] = (pixels[row * width + col] >> 16) & 0xFF;
            }
        }
// the loops needs signed ints
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int oldPixel = dithBuffer[row * width + col];
                // Each value is quantised to 0 or 255, and the difference is pushed to neighbours
                // not yet visited. Example: 100 becomes 0 with error 100, adding 37 to the right,
                // 37 below and 25 diagonally below right; 200 becomes 255 with error -55, and
                // -165/8 truncates to -20.
                int newPixel = oldPixel >= 128 ? maxColor : 0;
                int qError = oldPixel - newPixel;
                pixels[row * width + col] = (newPixel != 0) ? 0xFFFFFFFF : 0xFF000000;
                // handle 3 boundaries
                if ((col < width - 1) && (row < height - 1)) {
// interior pixel
                    dithBuffer[row * width + col + 1] += (3 * qError / 8);
                    dithBuffer[(row + 1) * width + col] += (3 * qError / 8);
                    dithBuffer[(row + 1) * width + col + 1] += qError / 4;
                } else if ((col == width - 1) && (row < height - 1)) {
// pixel at right boundary
                    dithBuffer[(row + 1) * width + col] += (3 * qError / 8);
                } else if ((col < width - 1) && (row == height - 1)) {
// pixel at bottom boundary
                    dithBuffer[row * width + col + 1] += qError / 4;
                }
            }
        }
        // RGB_565 still stores pure black and white exactly, so their red channel reads back as 0
        // or 255.
        Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bmOut.setPixels(pixels, 0, width, 0, 0, width, height);
        long end = System.currentTimeMillis();
        Log.i("NGX","Time taken in convertGreyImgByFloyd: "+(end-start));
        return bmOut;
    }


    // Width is always the printer width; height keeps the aspect ratio when scaling down
    protected static Point computeScaledSize(int width, int height) {
        Point point = new Point();
        // Example: 500x300 gives a ratio of 1.667 and a height of 230 after truncation. The width
        // is set to 384 even when the input is narrower, and in that case the height is left
        // unchanged.
        final float ratioHV = (float) width / (float) height;
        int scaledHeight = height;
        if (width > targetWidth) {
            scaledHeight = (int) ((float) targetWidth / ratioHV);
        }
        point.x = targetWidth;
        point.y = scaledHeight;
        return point;
    }

    protected static Bitmap renderText(String text, Layout.Alignment alignment, TextPaint paint) {

        // With no paint given, text is black at 16 px. The layout wraps at 384, and the bitmap
        // height follows the wrapped lines. Text is drawn without anti-aliasing, so its pixels
        // are pure black or white as packBitsToBytes expects.
        TextPaint textPaint = new TextPaint();
        if (paint != null) {
            textPaint.set(paint);
        } else {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(16.0f);
        }
        // Set after copying the caller's paint, so a paint with anti-aliasing turned on can't
        // bring gray pixels back.
        textPaint.setAntiAlias(false);
        // Line spacing multiplier 1, one extra pixel per line and font padding included; the
        // resulting layout height sizes the bitmap.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, targetWidth, alignment, 1f, 1f, true);
        // Create bitmap
        Bitmap bitmap = Bitmap.createBitmap(targetWidth, staticLayout.getHeight(), Bitmap.Config.ARGB_8888);

        // Create canvas
         Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Draw the text
        staticLayout.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a bitmap exactly 384 wide: wider input is scaled down with its aspect ratio kept and
     * no filtering, while narrower or equal input is centred on a white canvas of the same height.
     */
    static Bitmap adjustBitmapWidth(Bitmap bitmap) {
        Bitmap newBitmap = null;
        Log.i("NGX","bitmap img width in adjustBitmap: "+bitmap.getWidth());
        if (bitmap.getWidth() > targetWidth) {
            Point p = computeScaledSize(bitmap.getWidth(), bitmap.getHeight());
            newBitmap = Bitmap.createScaledBitmap(bitmap, p.x, p.y, false);
            Log.i("NGX","bitmap width after adj (if): "+newBitmap.getWidth());

        } else if(bitmap.getWidth() <= targetWidth){
            Bitmap bmpWithBorder = Bitmap.createBitmap(targetWidth, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmpWithBorder);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, (targetWidth - bitmap.getWidth()) / 2.0f, 0, null);
            newBitmap = bmpWithBorder;
            Log.i("NGX","bitmap width after adj (else): "+newBitmap.getWidth());
        } else {
            newBitmap = bitmap;
        }
        return newBitmap;
    }

    protected static int getTargetWidth() {
        return targetWidth;
    }

    /**
     * Sets a bit only where red is exactly 0, so it expects a pure black-and-white bitmap and
     * treats any gray level as white. If width times height isn't a multiple of 8, the last
     * incomplete byte is never stored.
     */
    protected static byte[] packBitsToBytes(Bitmap bitmap) {

        int width = bitmap.getWidth(), height = bitmap.getHeight(), bit = 0, k = 0;
        DebugLog.logTrace("img w : " + width);
        DebugLog.logTrace("img h : " + height);
        byte[] rasterBytes = new byte[width * height / 8];
        DebugLog.logTrace("img size : " + rasterBytes.length);
        byte b = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int gray = Color.red(pixel);

                if (gray == 0) {
                    b |= (1 << bit);
                }
                if (bit == 7) {
                    bit = 0;
                    rasterBytes[k++] = b;
                    b = 0;
                } else {
                    bit++;
                }
            }
        }
        return rasterBytes;
    }
}
