/*
 * Drives a serial-port thermal printer from a single shared instance by turning text, barcodes and
 * images into bitmaps, converting them to raster bytes with NgxImageConverter, and framing those
 * bytes into blocks written to the port. The print* methods send each item at once, while the add*
 * methods append raster bytes to pendingBytes until print() sends the whole buffer as one raster
 * job. A failure inside an add* try block or inside print() clears the whole buffer. initService
 * must run first to store the Context used for toasts, create the default paint and open the port;
 * onActivityDestroy drops the Context, clears pending bytes and closes the port.
 */
package com.renvevel.mp200sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.serialport.api.SerialPortHelper;
import android.text.Layout.Alignment;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import com.renvevel.mp200sdk.Enums.NGXBarcodeCommands;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class NGXAshwaPrinter {
    /**
     * Created eagerly when the class loads, so the serial helper and listener exist before
     * initService, but the port is opened only there.
     */
    private static final NGXAshwaPrinter instance = new NGXAshwaPrinter();
    private final byte[] FIRMWARE_VERSION_CMD = new byte[]{ 29, 40};
    private PrinterContext context = new PrinterContext(this);
    private SerialPortHelper serialPortHelper;

    /**
     * Stays null until initService runs, so the overloads that fall back to this paint depend on
     * initService having been called.
     */
    private TextPaint textPaint;

    private final byte[] LINE_FEED_CMD = new byte[]{10};
    /**
     * Package-private so PrinterContext.release can clear it; holds raster bytes from add* calls
     * in call order.
     */
    List<Byte> pendingBytes = new ArrayList<>();

    public void printPrinterFirmwareVersion() {
        writeBytes(FIRMWARE_VERSION_CMD);
    }


    public static NGXAshwaPrinter getNgxPrinterInstance() {
        return instance;
    }

    private NGXAshwaPrinter() {
        serialPortHelper = new SerialPortHelper();
        // The flow-control listener is attached before the port is opened in initService.
        serialPortHelper.mSerialPort.setOnserialportDataReceived(new FlowControlListener(this));
    }

    public void initService(Context context) {

        this.context.setContext(context);

        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(16);
        // The result only chooses which toast appears; a failed open throws nothing, and later
        // writes still go to the helper.
        boolean isConnected = serialPortHelper.OpenSerialPort();
        if (isConnected) {
            Toast.makeText(this.context.getContext(), "Ashwa printer connected", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.context.getContext(), "Ashwa printer not connected", Toast.LENGTH_SHORT).show();

        }
    }

    public void onActivityDestroy() {
        // Releasing first also clears pendingBytes, so queued add* content is dropped before the
        // port closes.
        this.context.release();
        serialPortHelper.CloseSerialPort();
    }

    public void setDebugService(boolean enable) {
        DebugLog.setDebugMode(enable);
        if (enable) {
            DebugLog.logTrace("Ashwa Printer Service Debug - ON");

        } else {
            DebugLog.logTrace("Ashwa Printer Service Debug - OFF");

        }
    }

    public int getMaxImgPrintWidth() {
        // Width limit also used to check barcode sizes and to decide whether a logo is scaled or
        // padded.
        return NgxImageConverter.getTargetWidth();
    }


    private void writeBytes(byte[] buffer){
        Log.d("NGX", "Data length to write: " + buffer.length);
        serialPortHelper.Write(buffer);
    }


    // Length of the block without trailing zero bytes (the 4 header bytes are never trimmed)
    private static int trimmedLength(byte[] data) {
        // If every byte from index 4 on is zero, the loop stops at 4, so the block shrinks to its
        // header with payload length 0. For example, a 52-byte block whose last nonzero byte is at
        // index 13 gives 14.
        int len;
        for (len = data.length; len > 4; len--) {
            if (data[len - 1] != 0) return len;
        }
        return len;
    }

    /**
     * Payload length is the block length minus the 4 header bytes, returned high byte first; a
     * 14-byte block gives payload 10, as {0, 10}.
     */
    private static byte[] buildLengthHeader(int blockLength) {
        int payloadLength = blockLength - 4;
        return new byte[]{(byte) (payloadLength >>> 8), (byte) payloadLength};
    }


    // Splits the data into 48-byte blocks, each prefixed with ESC '1' and a little-endian payload length,
    // and terminates the sequence with ESC '2'
    private void sendRasterData(byte[] rasterData) {
        int i, k;

        // Reused for every full block; each copy overwrites all 48 payload bytes and the two
        // length bytes, so nothing stale carries over.
        byte[] block = new byte[52];
        ArrayList<Byte> list = new ArrayList<>();
        block[0] = 0x1B;
        block[1] = 0x31;

        // For 100 bytes of data this gives 2 full blocks, and the remainder of 4 becomes a tail
        // block of 8 bytes.
        int fullBlocks = rasterData.length / 48;

        for (i = 0; i < fullBlocks; i++) {
            System.arraycopy(rasterData, 48 * i, block, 4, 48);
            int trimmed = trimmedLength(block);
            byte[] lengthHeader = buildLengthHeader(trimmed);
            // Low byte goes to index 2 and high byte to index 3.
            block[2] = lengthHeader[1];
            block[3] = lengthHeader[0];
            // Only the trimmed prefix is sent, so trailing zero bytes of each block are dropped
            // and an all-zero block shrinks to its 4-byte header.
            for (k = 0; k < trimmed; k++) {
                list.add(block[k]);
            }

        }
        // i is reused to hold the remainder.
        i = rasterData.length % 48;
        if (i != 0) {
            // Sized to the remainder plus the header, so no padding zeros are added.
            byte[] tailBlock = new byte[i + 4];
            tailBlock[0] = 0x1B;
            tailBlock[1] = 0x31;
            System.arraycopy(rasterData, 48 * fullBlocks, tailBlock, 4, i);

            int trimmed = trimmedLength(tailBlock);
            byte[] lengthHeader = buildLengthHeader(trimmed);
            tailBlock[2] = lengthHeader[1];
            tailBlock[3] = lengthHeader[0];

            for (k = 0; k < trimmed; k++) {
                list.add(tailBlock[k]);

            }
        }
        // The terminator is always appended, so empty input still writes ESC '2' on its own.
        list.add((byte) 0x1B);
        list.add((byte) 0x32);
        // The boxed list is unboxed into one array so the whole job goes out in a single write.
        byte[] toWrite = new byte[list.size()];
        for (int idx = 0; idx < list.size(); idx++) {
            toWrite[idx] = list.get(idx);
        }
        writeBytes(toWrite);
    }

    //region Print Text
    public void lineFeed() {
        writeBytes(LINE_FEED_CMD);
    }

    /**
     * Each feed is a separate one-byte write; zero or a negative count writes nothing.
     */
    public void lineFeed(int lines) {
        for (int i = 0; i < lines; i++) {
            lineFeed();
        }
    }

    public void printTextImage(Bitmap textImage, int segmentHeight) {
        // A segment height between 1 and the image height keeps only the top rows; for a 200-row
        // image and segmentHeight 50, rows 0-49 are printed, and any other value prints the whole
        // image.
        int imgHeightLimit = segmentHeight > 0 && segmentHeight < textImage.getHeight() ? segmentHeight : textImage.getHeight();

        if (imgHeightLimit != textImage.getHeight()) {
            textImage = Bitmap.createBitmap(textImage, 0, 0, textImage.getWidth(), imgHeightLimit);
        }

        // Text images go through packBitsToBytes rather than the threshold conversion used for
        // general images.
        byte[] data = NgxImageConverter.packBitsToBytes(textImage);
        sendRasterData(data);
    }

    public void printTextImage(Bitmap textImage) {
        printTextImage(textImage, 0);
    }

    public void printText(String text) {
        printText(text, Alignment.ALIGN_NORMAL, textPaint);
    }

    public void printText(String text, Alignment alignment) {
        printText(text, alignment, textPaint);
    }

    public void printText(String text, Alignment alignment, TextPaint paint) {
        Bitmap textImage = NgxImageConverter.renderText(text, alignment, paint);
        byte[] data = NgxImageConverter.packBitsToBytes(textImage);
        sendRasterData(data);
        textImage.recycle();
    }
    //endregion


    @SneakyThrows
    public void printRasterImage(Bitmap rasterBitmap) {
        if (rasterBitmap == null)
            throw new Exception("Given bitmap is null");
        // Uses dithered conversion, unlike printImage, which thresholds.
        byte[] data = NgxImageConverter.toDitheredBytes(rasterBitmap);
        sendRasterData(data);
    }

    public void printBarcode(String barcodeContent) {
        // Defaults are CODE128, width 162, height 100, left alignment and no human-readable text.
        printBarcode(barcodeContent, Alignment.ALIGN_NORMAL, NGXBarcodeCommands.CODE128, 162, 100, false);
    }

    public void printBarcode(String barcodeContent, NGXBarcodeCommands barcodeType, int barcodeWidth, int barcodeHeight) {
        printBarcode(barcodeContent, Alignment.ALIGN_NORMAL, barcodeType, barcodeWidth, barcodeHeight, false);
    }

    public void printBarcode(String barcodeContent, Alignment alignment, NGXBarcodeCommands barcodeType, int barcodeWidth, int barcodeHeight) {
        printBarcode(barcodeContent, alignment, barcodeType, barcodeWidth, barcodeHeight, false);
    }

    /**
     * All checks run before anything is generated, in this order. Width above the print width
     * fails first. Width below 1 fails next, with a toast. Height must be 1-255 for linear codes
     * and 1 to the print width for QR codes.
     */
    @SneakyThrows
    public void printBarcode(String barcodeContent, Alignment alignment, NGXBarcodeCommands barcodeType, int barcodeWidth, int barcodeHeight, boolean showText) {
        if (barcodeWidth > getMaxImgPrintWidth())
            throw new Exception("Barcode Width should be less than 385, but got " + barcodeWidth);

        if (barcodeWidth <= 0) {
            Toast.makeText(this.context.getContext(), "\"Minimum Barcode/QR code Width should be 1, but got" + barcodeWidth, Toast.LENGTH_SHORT).show();
            throw new Exception("Minimum Barcode/QR code Width should be 1, but got " + barcodeWidth);
        }
        // Linear codes are capped at 255 in height, while QR codes are capped at the print width.
        if (barcodeType != NGXBarcodeCommands.QRCode) {
            if (barcodeHeight <= 0 || barcodeHeight > 255) {
                Toast.makeText(this.context.getContext(), "Barcode Height should be between 1 and 255, but got " + barcodeHeight, Toast.LENGTH_LONG).show();
                throw new Exception("Barcode Height should be between 1 and 255, but got " + barcodeHeight);
            }
        } else {
            if (barcodeHeight <= 0 || barcodeHeight > getMaxImgPrintWidth()) {
                throw new Exception("QR Code height should be between 1 and  "+getMaxImgPrintWidth()+", but got " + barcodeHeight);
            }
        }

        // A null result is turned into an exception below instead of printing nothing.
        Bitmap barcodeImg = BarcodeHelper.generate(barcodeContent, barcodeType, barcodeWidth, barcodeHeight, alignment, showText);

        if (barcodeImg != null) {
            // Goes through printImage, so the barcode is width-adjusted and thresholded like any
            // other image.
            printImage(barcodeImg);
            barcodeImg.recycle();
        } else {
            throw new Exception("Exception during Barcode generation.");
        }
    }


    public void printImage(Bitmap imgBitmap, int segmentHeight) {
        // Unlike printTextImage, a segment height equal to the image height is treated as a full
        // print, which has the same effect.
        int imgHeightLimit = (segmentHeight <= 0 || segmentHeight >= imgBitmap.getHeight()) ? imgBitmap.getHeight() : segmentHeight;

        if (imgHeightLimit != imgBitmap.getHeight())
            imgBitmap = Bitmap.createBitmap(imgBitmap, 0, 0, imgBitmap.getWidth(), imgHeightLimit);

        printImage(imgBitmap);
    }

    public void printImage(Bitmap imgBitmap) {
        // Width is fitted to the printer by the converter before thresholding; the returned bitmap
        // is the one recycled after sending.
        imgBitmap = NgxImageConverter.adjustBitmapWidth(imgBitmap);
        Log.i("NGX", "bitmap1 width: " + imgBitmap.getWidth());

        Log.i("NGX", "bitmap1 height: " + imgBitmap.getHeight());
        byte[] data = NgxImageConverter.toThresholdBytes(imgBitmap);
        sendRasterData(data);
        imgBitmap.recycle();
    }

    @SneakyThrows
    public void printLogo(String imgPath) {
        // Failures from loading the file propagate unchecked through SneakyThrows.
        byte[] data = NgxImageConverter.getImageBytes(imgPath);
        sendRasterData(data);
    }

    @SneakyThrows
    public void addText(String text) {
        // This check sits outside any try, so empty text here throws without clearing
        // pendingBytes, whereas the same check in the overload does clear it.
        if (text == null || text.length() == 0) throw new Exception("No text is provided to add");
        addText(text, Alignment.ALIGN_NORMAL, textPaint);
    }

    @SneakyThrows
    public void addText(String text, Alignment alignment, TextPaint paint) {
        // Any failure discards everything added so far, not just this item, then rethrows.
        try {
            if (text == null || text.length() == 0) throw new Exception("No text is provided to add");
            Bitmap textImage = NgxImageConverter.renderText(text, alignment, paint);
            byte[] data = NgxImageConverter.packBitsToBytes(textImage);
            textImage.recycle();

            // Bytes are appended with no separator, so successive adds join into one continuous
            // raster stream.
            for (byte b : data) {
                pendingBytes.add(b);
            }
        } catch (Exception ex) {
            pendingBytes.clear();
            throw ex;
        }

    }

    @SneakyThrows
    public void addImage(String imgPath) {
        try {
            if (imgPath == null || imgPath.length() == 0) throw new Exception("Image Path is not valid");
            Bitmap bitmap = NgxImageConverter.loadScaledBitmap(imgPath);
            // A missing image only shows a toast and returns; nothing is added, the buffer is kept
            // and no exception is raised.
            if (bitmap == null) {
                Toast.makeText(this.context.getContext(), "Image is not present in given path", Toast.LENGTH_LONG).show();
                return;
            }

            byte[] data = NgxImageConverter.toThresholdBytes(bitmap);
            bitmap.recycle();

            for (byte b : data) {
                this.pendingBytes.add(b);
            }
        } catch (Exception ex) {
            this.pendingBytes.clear();
            throw ex;
        }

    }

    @SneakyThrows
    public void addImage(Bitmap imgBitmap) {
        try {
            // Thrown inside the try, so a null bitmap also clears the buffer.
            if (imgBitmap == null) throw new Exception("Given bitmap is null");
            imgBitmap = NgxImageConverter.adjustBitmapWidth(imgBitmap);
            byte[] data = NgxImageConverter.toThresholdBytes(imgBitmap);

            for (byte b : data) {
                this.pendingBytes.add(b);
            }
        } catch (Exception ex) {
            this.pendingBytes.clear();
            throw ex;
        }

    }

    @SneakyThrows
    public void addLogo(Bitmap imgBitmap) {
        try {
            if (imgBitmap == null) throw new Exception("Given bitmap is null");
            Bitmap resizedBitmap;
            // Wider logos are scaled to a size from computeScaledSize; narrower or equal ones are
            // padded instead of scaled.
            if (imgBitmap.getWidth() > this.getMaxImgPrintWidth()) {
                Point newSize = NgxImageConverter.computeScaledSize(imgBitmap.getWidth(), imgBitmap.getHeight());
                resizedBitmap = Bitmap.createScaledBitmap(imgBitmap, newSize.x, newSize.y, false);
            } else {
                // Center the logo horizontally on a white canvas of full print width
                resizedBitmap = Bitmap.createBitmap(this.getMaxImgPrintWidth(), imgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resizedBitmap);
                canvas.drawColor(Color.WHITE);
                // The horizontal offset is half the spare width; a logo 100 pixels narrower than
                // the print width starts 50 pixels in.
                canvas.drawBitmap(imgBitmap, ((float) this.getMaxImgPrintWidth() - imgBitmap.getWidth()) / 2.0F, 0.0F, null);
            }

            byte[] data = NgxImageConverter.toThresholdBytes(resizedBitmap);

            for (byte b : data) {
                this.pendingBytes.add(b);
            }
        } catch (Exception ex) {
            this.pendingBytes.clear();
            throw ex;
        }

    }

    @SneakyThrows
    public void print() {
        try {
            // An empty buffer counts as an error.
            if (pendingBytes.size() <= 0) throw new Exception("Nothing to print");
            byte[] data = new byte[this.pendingBytes.size()];
            int index = 0;

            for (Byte b : pendingBytes) {
                data[index++] = b;
            }

            // Cleared before sending, so the buffer is empty even if the send fails; the catch
            // clears it again.
            this.pendingBytes.clear();
            // The whole buffer is framed as one job, with 48-byte blocks cut regardless of where
            // one added item ends and the next begins.
            sendRasterData(data);
        } catch (Exception ex) {
            this.pendingBytes.clear();
            throw ex;
        }

    }
}
