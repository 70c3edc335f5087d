/*
 * Exercises the printer from getNgxPrinterInstance against a socat pseudo-terminal and checks what
 * arrives on the line. Each test gets a new SocatPrinter, which points SerialPortParam.Device at
 * its pty, and initService then opens that line. Output is read back either as raw bytes or as
 * raster rows of 384 dots. Those rows are compared with bitmaps drawn by block, counted as dark
 * dots, or decoded as barcodes with ZXing. Failures are checked through assertFails, which
 * compares the exception message exactly, and through Robolectric's toast and log shadows. connect
 * and release bracket every test, so each test starts on a newly opened line.
 */
package com.renvevel.mp200sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortHelper;
import android.serialport.api.SerialPortParam;
import android.text.Layout.Alignment;
import android.text.TextPaint;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.renvevel.mp200sdk.Enums.NGXBarcodeCommands;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(SerialPortTestRunner.class)
public class PrinterTest {
    private final NGXAshwaPrinter printer = NGXAshwaPrinter.getNgxPrinterInstance();
    private SocatPrinter socat;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void connect() throws Exception {
        // The SocatPrinter must come first: its constructor sets SerialPortParam.Device, and
        // initService opens that path.
        socat = new SocatPrinter();
        printer.initService(RuntimeEnvironment.getApplication());
    }

    @After
    public void release() throws Exception {
        // Order matters: the printer releases its line, then the socat process ends, then the
        // pause below lets the read loop finish before the next test opens a new pty.
        printer.onActivityDestroy();
        socat.close();
        // The closed line's read loop ends at its next read timeout
        Thread.sleep(200);
    }

    @Test
    public void connectsAndReleasesTheLine() {
        // connect already raised this toast, so this only confirms that initService reported
        // success.
        assertEquals("Ashwa printer connected", ShadowToast.getTextOfLatestToast());
        printer.addText("queued");
        // After onActivityDestroy the queued text is gone, so print finds an empty queue, and a
        // direct write such as lineFeed fails because the line is closed.
        printer.onActivityDestroy();
        assertFails("Nothing to print", printer::print);
        assertFails("Printer is not connected", printer::lineFeed);
    }

    @Test
    public void reportsAMissingDevice() {
        printer.onActivityDestroy();
        // A path inside the empty temporary folder cannot be opened; initService reports this with
        // a toast rather than an exception.
        SerialPortParam.Device = folder.getRoot() + "/none";
        printer.initService(RuntimeEnvironment.getApplication());
        assertEquals("Ashwa printer not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printsTextWithWholeLetters() {
        printer.printText("Hello World");
        // The printed dots match the dark pixels of the same text drawn as a picture
        Bitmap drawn = Bitmap.createBitmap(384, 40, Bitmap.Config.ARGB_8888);
        new Canvas(drawn).drawColor(Color.WHITE);
        TextPaint paint = new TextPaint();
        paint.setTextSize(16);
        new Canvas(drawn).drawText("Hello World", 0, 20, paint);
        int dark = 0;
        // A pixel counts as dark when its red channel is below 128. The text is drawn at size 16
        // on baseline 20, so it fits in the 40 rows.
        for (int y = 0; y < 40; y++) for (int x = 0; x < 384; x++) if (Color.red(drawn.getPixel(x, y)) < 128) dark++;
        int dots = dots(socat.awaitRows(), 0, 384);
        // The dot count must lie within a quarter of the dark-pixel count. For example, 400 dark
        // pixels allow 301 to 499 dots, which tolerates a different font rendering but catches
        // missing letters.
        assertTrue(dots + " dots for " + dark + " dark pixels", Math.abs(dots - dark) < dark / 4);

        printer.printText("Hi", Alignment.ALIGN_OPPOSITE);
        boolean[][] rows = socat.awaitRows();
        // Opposite alignment puts every dot in the last 84 columns and leaves the first 300 empty.
        assertEquals(0, dots(rows, 0, 300));
        assertTrue(dots(rows, 300, 384) > 0);
    }

    @Test
    public void feedsPaper() {
        printer.lineFeed();
        printer.lineFeed(2);
        printer.lineFeed(0);
        assertArrayEquals(new byte[]{10, 10, 10}, socat.awaitOutput(3));
    }

    @Test
    public void printsABlackAndWhiteBitmapAsItIs() {
        Bitmap bitmap = block(384, 30, 8, 16);
        // A 384-wide bitmap needs no scaling. The height argument caps the job at 10 of its 30
        // rows, while the one-argument call below prints all 30.
        printer.printTextImage(bitmap, 10);
        boolean[][] rows = socat.awaitRows();
        assertEquals(10, rows.length);
        assertBlock(rows, 8, 16);
        printer.printTextImage(bitmap);
        assertEquals(30, socat.awaitRows().length);
        // A row whose only dots are its first eight
        printer.printTextImage(block(384, 2, 0, 8));
        // This checks the first byte of a row on its own: dots 0 to 7 are bits 0 to 7 of byte 0,
        // as SocatPrinter decodes them.
        assertBlock(socat.awaitRows(), 0, 8);
    }

    @Test
    public void printsAnImageCentredByThreshold() {
        printer.printImage(block(200, 40, 0, 200));
        boolean[][] rows = socat.awaitRows();
        assertEquals(40, rows.length);
        // A 200-dot image is centred on the 384-dot line: (384 - 200) / 2 = 92, so its band covers
        // columns 92 to 291.
        assertBlock(rows, 92, 292);
        printer.printImage(block(200, 40, 0, 200), 10);
        assertEquals(10, socat.awaitRows().length);
    }

    @Test
    public void printsAPhotoDithered() {
        Bitmap grey = Bitmap.createBitmap(384, 40, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        printer.printRasterImage(grey);
        int dots = dots(socat.awaitRows(), 0, 384);
        // Mid-grey dithered should blacken about half of the 15360 dots. The test accepts more
        // than 40% (6144) and fewer than 60% (9216).
        assertTrue(dots + " dots", dots > 384 * 40 * 4 / 10 && dots < 384 * 40 * 6 / 10);
        assertFails("Given bitmap is null", () -> printer.printRasterImage(null));
    }

    @Test
    public void printsEveryBarcodeType() throws Exception {
        // Each type gets content valid for it. UPCA gets 11 digits and EAN13 gets 12, so the
        // decoded text may carry one more digit than the input; this is why startsWith is used
        // below.
        Map<NGXBarcodeCommands, String> contents = Map.ofEntries(
                Map.entry(NGXBarcodeCommands.UPCA, "01234567890"),
                Map.entry(NGXBarcodeCommands.JAN13_EAN13, "590123412345"),
                Map.entry(NGXBarcodeCommands.JAN8_EAN8, "96385074"),
                Map.entry(NGXBarcodeCommands.CODE39, "NGX39"),
                Map.entry(NGXBarcodeCommands.ITF, "12345678"),
                Map.entry(NGXBarcodeCommands.CODABAR, "123456"),
                Map.entry(NGXBarcodeCommands.CODE128, "Ngx-128"),
                Map.entry(NGXBarcodeCommands.QRCode, "https://example.com/mp200"),
                Map.entry(NGXBarcodeCommands.PDF417, "PDF417 on MP200"),
                Map.entry(NGXBarcodeCommands.AZTEC, "Aztec on MP200"),
                Map.entry(NGXBarcodeCommands.DATAMATRIX, "DataMatrix"));
        for (NGXBarcodeCommands type : NGXBarcodeCommands.values()) {
            // Width 300 and height 100 lie inside the limits tested in
            // rejectsBarcodesOutsideTheLimits.
            printer.printBarcode(contents.get(type), Alignment.ALIGN_CENTER, type, 300, 100);
            String read = read(socat.awaitRows());
            assertTrue(type + " read as " + read, read.startsWith(contents.get(type)));
        }
        // The one-argument overload uses its own type and size, and the 8 digits must decode back
        // exactly.
        printer.printBarcode("12345678");
        assertEquals("12345678", read(socat.awaitRows()));
    }

    @Test
    public void rejectsBarcodesOutsideTheLimits() {
        // Each call here must fail before anything is written; the output check at the end
        // confirms that no byte reached the line.
        assertFails("Barcode Width should be less than 385, but got 385",
                () -> printer.printBarcode("1", NGXBarcodeCommands.CODE128, 385, 100));
        assertFails("Minimum Barcode/QR code Width should be 1, but got 0",
                () -> printer.printBarcode("1", NGXBarcodeCommands.CODE128, 0, 100));
        // The zero-width rejection is also shown to the user as a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Width should be 1"));
        assertFails("Barcode Height should be between 1 and 255, but got 256",
                () -> printer.printBarcode("1", NGXBarcodeCommands.CODE128, 300, 256));
        // Two-dimensional types take heights up to 384, the width of the line, instead of 255.
        assertFails("QR Code height should be between 1 and  384, but got 385",
                () -> printer.printBarcode("1", NGXBarcodeCommands.QRCode, 300, 385));
        assertFails("Requested contents should be 11 or 12 digits long, but got 10",
                () -> printer.printBarcode("0123456789", NGXBarcodeCommands.UPCA, 300, 100));
        assertFails("Requested contents should be 12 or 13 digits long, but got 11",
                () -> printer.printBarcode("01234567890", NGXBarcodeCommands.JAN13_EAN13, 300, 100));
        assertFails("Requested contents should be 8 digits long, but got 7",
                () -> printer.printBarcode("9638507", NGXBarcodeCommands.JAN8_EAN8, 300, 100));
        assertEquals(0, socat.output().length);
    }

    @Test
    public void printsALogoFile() throws Exception {
        printer.printLogo(png(block(100, 20, 0, 100)));
        boolean[][] rows = socat.awaitRows();
        assertEquals(20, rows.length);
        // A 100-wide logo is centred like an image: (384 - 100) / 2 = 142, so its band covers
        // columns 142 to 241.
        assertBlock(rows, 142, 242);
        assertFails("Image is not present in given path or Image is not at proper size.",
                () -> printer.printLogo(folder.getRoot() + "/none.png"));
    }

    @Test
    public void printsAQueuedJobAtOnce() throws Exception {
        printer.addText("Queued");
        printer.addImage(png(block(100, 20, 0, 100)));
        printer.addImage(block(200, 40, 0, 200));
        printer.addLogo(block(64, 10, 0, 64));
        // The four queued items print as one raster job, in the order they were added.
        printer.print();
        boolean[][] rows = socat.awaitRows();
        // The text rows have no fixed height, so they are taken as everything before the last 70
        // rows: 20 rows of logo file, then 40 rows of image, then 10 rows of logo.
        int text = rows.length - 70;
        assertTrue(dots(java.util.Arrays.copyOf(rows, text), 0, 384) > 0);
        assertBlock(java.util.Arrays.copyOfRange(rows, text, text + 20), 142, 242);
        assertBlock(java.util.Arrays.copyOfRange(rows, text + 20, text + 60), 92, 292);
        // The 64-wide logo lands at (384 - 64) / 2 = 160.
        assertBlock(java.util.Arrays.copyOfRange(rows, text + 60, text + 70), 160, 224);
        // print empties the queue, so a second print has nothing left to send.
        assertFails("Nothing to print", printer::print);
    }

    @Test
    public void dropsTheQueueOnAFailedAdd() {
        printer.addImage(folder.getRoot() + "/none.png");
        // A missing image file is reported by a toast, not an exception.
        assertEquals("Image is not present in given path", ShadowToast.getTextOfLatestToast());
        printer.addText("lost");
        // Each invalid add below throws and also discards the text queued just before it, so print
        // finds nothing.
        assertFails("No text is provided to add", () -> printer.addText("", Alignment.ALIGN_NORMAL, null));
        assertFails("Nothing to print", printer::print);
        printer.addText("lost");
        assertFails("Image Path is not valid", () -> printer.addImage(""));
        assertFails("Nothing to print", printer::print);
        printer.addText("lost");
        assertFails("Given bitmap is null", () -> printer.addLogo(null));
        assertFails("Nothing to print", printer::print);
    }

    @Test
    public void readsTheFirmwareVersionReply() throws Exception {
        printer.printPrinterFirmwareVersion();
        // printPrinterFirmwareVersion only sends GS '(' (29, 40). The reply comes back through the
        // port's read loop into SerialPort's own buffer.
        assertArrayEquals(new byte[]{29, 40}, socat.awaitOutput(2));
        socat.reply('V', '1', '.', '2');
        // The helper field is private, so reflection is used to reach its SerialPort and inspect
        // the receive buffer.
        Field helper = NGXAshwaPrinter.class.getDeclaredField("serialPortHelper");
        helper.setAccessible(true);
        SerialPort port = ((SerialPortHelper) helper.get(printer)).mSerialPort;
        // All four reply bytes must be buffered before reading. Read(2) then takes the first two,
        // and Reada takes the rest, which leaves the buffer empty.
        SocatPrinter.await(() -> port.GetSize() == 4);
        assertArrayEquals("V1".getBytes(), port.Read(2));
        assertArrayEquals(".2".getBytes(), port.Reada());
        assertEquals(0, port.GetSize());
    }

    @Test
    public void holdsALongWriteFromXoffToXon() throws Exception {
        Bitmap bitmap = block(384, 20, 0, 384);
        // 0x13 is XOFF. Once the read loop sees it, SerialPort.isFUll is set and the library's
        // writes wait.
        socat.reply(0x13);
        SocatPrinter.await(() -> SerialPort.isFUll);
        // The print runs on its own thread so that the test can observe that nothing is written
        // during the 300 ms pause.
        Thread job = new Thread(() -> printer.printTextImage(bitmap));
        job.start();
        Thread.sleep(300);
        assertEquals(0, socat.output().length);
        // XON (0x11) releases the write, and all 20 rows then arrive.
        socat.reply(0x11);
        assertEquals(20, socat.awaitRows().length);
        job.join();
    }

    @Test
    public void tracesOnlyInDebugMode() {
        printer.setDebugService(true);
        printer.printTextImage(block(384, 8, 0, 8));
        printer.setDebugService(false);
        printer.printTextImage(block(384, 8, 0, 8));
        // Only the print made in debug mode logs the image height, so exactly one 'img h : 8' line
        // is expected. Turning debug on logs a message; turning it off does not.
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.endsWith("img h : 8")).count());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("Debug - ON")));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("Debug - OFF")));
    }

    /** A white bitmap with a black band from column left to right, all rows high. */
    private static Bitmap block(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // right is exclusive, so block(384, 2, 0, 8) blackens columns 0 to 7.
        for (int y = 0; y < height; y++) for (int x = left; x < right; x++) bitmap.setPixel(x, y, Color.BLACK);
        return bitmap;
    }

    /**
     * Writes the bitmap as a lossless PNG in the test's temporary folder and returns its path, for
     * the calls that take an image path.
     */
    private String png(Bitmap bitmap) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Every row is black from left to right and white elsewhere. */
    private static void assertBlock(boolean[][] rows, int left, int right) {
        for (boolean[] row : rows) {
            // right is exclusive, as in block, and the message names the first column that is
            // wrong.
            for (int x = 0; x < row.length; x++) assertEquals("dot " + x, x >= left && x < right, row[x]);
        }
    }

    /**
     * Counts black dots in columns from left up to, but not including, right across all rows.
     */
    private static int dots(boolean[][] rows, int left, int right) {
        int dots = 0;
        for (boolean[] row : rows) for (int x = left; x < right; x++) if (row[x]) dots++;
        return dots;
    }

    /**
     * Rebuilds a 384-wide ARGB image from the rows, black for each dot, and decodes it with ZXing
     * using TRY_HARDER. decode throws when it finds no barcode, which fails the test.
     */
    private static String read(boolean[][] rows) throws Exception {
        int[] pixels = new int[rows.length * 384];
        for (int y = 0; y < rows.length; y++) for (int x = 0; x < 384; x++) pixels[y * 384 + x] = rows[y][x] ? 0xFF000000 : 0xFFFFFFFF;
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(384, rows.length, pixels)));
        return new MultiFormatReader().decode(image, Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    /**
     * Passes only when job throws and its message matches exactly. fail throws an AssertionError,
     * which is not an Exception, so it escapes the catch.
     */
    private static void assertFails(String message, Runnable job) {
        try {
            job.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
