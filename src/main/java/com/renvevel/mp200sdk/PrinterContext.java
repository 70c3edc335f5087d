/*
 * Holds the Android Context for the printer; release drops it and clears the printer's queued add*
 * bytes so nothing stale survives a restart.
 */
package com.renvevel.mp200sdk;

import android.content.Context;

final class PrinterContext {
    private NGXAshwaPrinter printer;
    private Context context;


    PrinterContext(NGXAshwaPrinter printer) {
        this.printer = printer;
    }

    final void setContext(Context context) {
        this.context = context;
    }

    final Context getContext() {
        return this.context;
    }

    final void release() {

        this.context = null;
        this.printer.pendingBytes.clear();
    }


}
