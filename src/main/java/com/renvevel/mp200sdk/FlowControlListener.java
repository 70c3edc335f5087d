/*
 * Watches bytes arriving on the printer's serial port and keeps a static buffer-full flag on
 * SerialPort in step with the flow-control bytes it finds.
 */
package com.renvevel.mp200sdk;

import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.util.Log;

final class FlowControlListener implements SerialPortDataReceived {
    FlowControlListener(NGXAshwaPrinter ngxAshwaPrinter) {
    }

    // XOFF (0x13) marks the printer buffer as full, XON (0x11) as free again
    @Override
    public final void onDataReceivedListener(byte[] buffer, int size) {
        // Only the first size bytes are scanned; if both bytes arrive in one read, the later one
        // decides the flag.
        for (int i = 0; i < size; i++) {
            if (buffer[i] == 19) {
                SerialPort.isFUll =true;
                Log.i("NGX", "0x13:");
            }else if (buffer[i] == 17){
                SerialPort.isFUll =false;
                Log.i("NGX", "0x11:");
            }


            }

        }
    }
