/*
 * Runs socat to create a raw pty linked at a path in a temporary directory, joined to the
 * process's stdio. A daemon thread copies everything the library writes into a shared buffer, and
 * reply writes to socat's stdin, which comes out on the pty. Callers read the buffer through
 * output, awaitOutput and awaitRows. These share the taken offset, so each byte is consumed once,
 * in order. await polls any condition for up to ten seconds.
 */
package com.renvevel.mp200sdk;

import android.serialport.api.SerialPortParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The printer's stand-in: a socat pseudo-terminal that SerialPortParam.Device points at. What the
 * library writes collects in output(); reply() sends bytes back as the printer.
 */
final class SocatPrinter implements AutoCloseable {
    /**
     * One raster row is 48 bytes of 8 dots each, which makes the 384-dot line.
     */
    static final int ROW_BYTES = 48;
    final String device;
    private final Process socat;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Offset of the first byte not yet taken. It only grows, and output() returns what lies past
     * it.
     */
    private int taken;

    SocatPrinter() throws IOException {
        device = Files.createTempDirectory("printer") + "/ttyPRN";
        // raw and echo=0 keep the pty from translating or echoing bytes, so the buffer holds
        // exactly what was written.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // read returns -1 at end of stream, which ends the loop. Writes are synchronized
                // on output because the test thread copies the buffer at the same time.
                for (int n; (n = socat.getInputStream().read(buffer)) > 0; ) {
                    synchronized (output) {
                        output.write(buffer, 0, n);
                    }
                }
            } catch (IOException ignored) {
                // socat has ended
            }
        });
        // A daemon thread cannot keep the JVM running after the tests finish.
        reader.setDaemon(true);
        reader.start();
        // socat creates the link asynchronously, so the path is published only once it exists.
        await(() -> new File(device).exists());
        SerialPortParam.Device = device;
    }

    /** What the library has written and no await* call has taken yet. */
    byte[] output() {
        synchronized (output) {
            byte[] all = output.toByteArray();
            return Arrays.copyOfRange(all, taken, all.length);
        }
    }

    void reply(int... bytes) throws IOException {
        for (int b : bytes) socat.getOutputStream().write(b);
        socat.getOutputStream().flush();
    }

    /** Waits for the next count bytes written and takes them. */
    byte[] awaitOutput(int count) {
        await(() -> output().length >= count);
        // count is added only after the wait, so taken never runs past what has arrived.
        taken += count;
        synchronized (output) {
            return Arrays.copyOfRange(output.toByteArray(), taken - count, taken);
        }
    }

    /**
     * Waits for the next whole raster job (ESC '1' blocks closed by ESC '2') and takes it. Returns
     * its rows, each block padded back to 48 bytes; rows[y][x] is true for a black dot.
     */
    boolean[][] awaitRows() {
        // A block is ESC '1' (0x1B 0x31), a little-endian two-byte length, then that many row
        // bytes; ESC '2' ends the job. For example, 1B 31 02 00 FF 01 1B 32 is one row with dots 0
        // to 8 black, and jobLength gives 8.
        await(() -> jobLength(output()) > 0);
        byte[] out = output();
        int length = jobLength(out);
        taken += length;
        List<boolean[]> rows = new ArrayList<>();
        // The loop stops before the closing two bytes. Short blocks are zero-padded to 48 bytes,
        // so their missing right side reads as white.
        for (int p = 0; p < length - 2; ) {
            int size = out[p + 2] & 0xFF | (out[p + 3] & 0xFF) << 8;
            byte[] row = Arrays.copyOf(Arrays.copyOfRange(out, p + 4, p + 4 + size), ROW_BYTES);
            p += 4 + size;
            boolean[] dots = new boolean[ROW_BYTES * 8];
            // Dot x is bit x % 8 of byte x / 8, counting from the least significant bit.
            for (int x = 0; x < dots.length; x++) dots[x] = (row[x / 8] & (1 << (x % 8))) != 0;
            rows.add(dots);
        }
        return rows.toArray(new boolean[0][]);
    }

    /** The length of the whole job at the start of out, or 0 while it is not all there. */
    private static int jobLength(byte[] out) {
        int p = 0;
        // Skips whole blocks while a full header is present. A block whose data has not all
        // arrived pushes p past the end, so the final check returns 0 and the caller keeps
        // waiting.
        while (p + 3 < out.length && out[p] == 0x1B && out[p + 1] == 0x31) {
            p += 4 + (out[p + 2] & 0xFF | (out[p + 3] & 0xFF) << 8);
        }
        return p + 1 < out.length && out[p] == 0x1B && out[p + 1] == 0x32 ? p + 2 : 0;
    }

    static void await(BooleanSupplier condition) {
        // Polls every 20 ms until a 10-second deadline, then checks once more, so a timeout fails
        // with 'timed out'.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; polling continues until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Override
    public void close() {
        // Ending socat closes its streams, which ends the reader thread's read.
        socat.destroy();
    }
}
