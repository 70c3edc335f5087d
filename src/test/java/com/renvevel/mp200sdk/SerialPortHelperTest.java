/*
 * Drives SerialPortHelper directly over a socat pseudo-terminal. A new helper is made for each
 * test, and its SerialPort is kept so the receive buffer can be inspected. The line is opened
 * inside the test, not in setup. Teardown closes the port, then ends socat, then waits for the
 * read loop to finish.
 */
package com.renvevel.mp200sdk;

import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortHelper;
import android.serialport.api.SerialPortParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(SerialPortTestRunner.class)
public class SerialPortHelperTest {
    private final SerialPortHelper helper = new SerialPortHelper();
    private final SerialPort port = helper.mSerialPort;
    private SocatPrinter socat;

    @Before
    public void start() throws Exception {
        socat = new SocatPrinter();
    }

    @After
    public void stop() throws Exception {
        helper.CloseSerialPort();
        socat.close();
        // The closed line's read loop ends at its next read timeout
        Thread.sleep(200);
    }

    @Test
    public void writesAndReadsTheLine() throws Exception {
        assertTrue(helper.OpenSerialPort(socat.device, 115200));
        helper.Write("AT");
        // Flow-control and control bytes, including 0, are written out unaltered.
        helper.Write(new byte[]{0x11, 0x13, 0x0D, 0x0A, 0});
        assertArrayEquals(new byte[]{'A', 'T', 0x11, 0x13, 0x0D, 0x0A, 0}, socat.awaitOutput(7));

        // Stopping and restarting the reading at once leaves a single reader
        helper.StopRead();
        // StopRead followed at once by Read must leave exactly one ReadThread. Threads are counted
        // by class name.
        helper.Read();
        Thread.sleep(300);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("ReadThread")).count());

        helper.StopRead();
        Thread.sleep(300);
        socat.reply(0x0D, 0x13, 0x0A);
        Thread.sleep(300);
        // While reading is stopped, bytes from the line stay out of the port buffer, even XOFF
        // (0x13). They are picked up once Read restarts.
        assertEquals(0, port.GetSize());
        helper.Read();
        SocatPrinter.await(() -> port.GetSize() == 3);
        assertArrayEquals(new byte[]{0x0D, 0x13, 0x0A}, port.Reada());

        assertTrue(helper.CloseSerialPort());
        try {
            helper.Write("late");
            fail();
        } catch (Exception e) {
            // Once the port is closed, writes fail with the not-connected message.
            assertEquals("Printer is not connected", e.getMessage());
        }
    }

    @Test
    public void refusesAnUnknownBaudRateOrDevice() {
        // An unknown baud rate makes OpenSerialPort return false rather than throw. The
        // no-argument overload opens SerialPortParam.Device.
        assertFalse(helper.OpenSerialPort(socat.device, 12345));
        SerialPortParam.Device = socat.device + ".none";
        assertFalse(helper.OpenSerialPort());
    }
}
