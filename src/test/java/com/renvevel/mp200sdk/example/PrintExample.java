/*
 * Prints one receipt through the calls an app makes. A centred title and an EAN-13 barcode print
 * at once. Two lines are then queued and sent together by print, followed by three line feeds, and
 * finally the line is released. The device path comes from the device system property, falling
 * back to the value SerialPortParam.Device already holds.
 */
package com.renvevel.mp200sdk.example;

import android.serialport.api.SerialPortParam;
import android.text.Layout.Alignment;

import com.renvevel.mp200sdk.NGXAshwaPrinter;
import com.renvevel.mp200sdk.SerialPortTestRunner;
import com.renvevel.mp200sdk.Enums.NGXBarcodeCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: prints a short receipt as an app does, on the printer at -Ddevice=PATH. Not part
 * of the test run; README.md shows the command that starts socat and runs it.
 */
@RunWith(SerialPortTestRunner.class)
public class PrintExample {
    @Test
    public void printReceipt() {
        // This has to be set before initService, which opens that path.
        SerialPortParam.Device = System.getProperty("device", SerialPortParam.Device);
        NGXAshwaPrinter printer = NGXAshwaPrinter.getNgxPrinterInstance();
        printer.initService(RuntimeEnvironment.getApplication());
        printer.printText("MP200 receipt", Alignment.ALIGN_CENTER);
        // 13 digits is the upper length JAN13_EAN13 accepts; the barcode is drawn 300 wide and 80
        // high.
        printer.printBarcode("4006381333931", Alignment.ALIGN_CENTER, NGXBarcodeCommands.JAN13_EAN13, 300, 80);
        printer.addText("Tea        2.50");
        printer.addText("Total      2.50");
        printer.print();
        printer.lineFeed(3);
        printer.onActivityDestroy();
    }
}
