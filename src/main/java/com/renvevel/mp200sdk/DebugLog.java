/*
 * Static logging helpers: logTrace writes the caller's class and method only when debug mode is
 * on, logException always logs an exception with its caller, and bytesToHex formats bytes as
 * spaced uppercase hex.
 */
package com.renvevel.mp200sdk;

import android.util.Log;

public class DebugLog {


    /**
     * Off by default, so logTrace does nothing until setDebugMode(true) is called.
     */
    private static boolean debugMode = false;
    public static void logTrace() {
        if(debugMode) {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            // Frame 3 is taken as the caller, so logTrace must be called directly from the method
            // to be traced, not through another helper.
            Log.d(ste[3].getClassName(), ste[3].getMethodName());
        }
    }

    public static void logTrace(String message) {
        if(debugMode) {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            Log.d(ste[3].getClassName(), ste[3].getMethodName() + " --- " + message);
        }
    }

    public static void logException(Exception exception) {
        //Extract useful info from stack trace and log
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        Log.d(ste[3].getClassName(), ste[3].getMethodName() + " --- " + exception.toString());
        // Logs twice: a debug line tagged with the caller's class, and an error line tagged with
        // its method name that carries the stack trace.
        Log.e(ste[3].getMethodName() + " --- ", exception.toString(), exception);
    }

    public static void logException(String message, Exception exception) {
        //Extract useful info from stack trace and log
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        Log.d(ste[3].getClassName(), ste[3].getMethodName() + " --- " + exception.toString());
        Log.e(ste[3].getMethodName() + " --- ", message, exception);
    }


    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        // Three chars per byte, e.g. {0x0A, (byte) 0xFF} gives "0A FF " with a trailing space;
        // masking with 0xFF stops negative bytes sign-extending, so -1 maps to FF.
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_CHARS[v >>> 4];
            hexChars[j * 3 + 1] = HEX_CHARS[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    public static String bytesToHex(byte b) {
        char[] hexChars = new char[3];
        int v = b & 0xFF;
        hexChars[0] = HEX_CHARS[v >>> 4];
        hexChars[1] = HEX_CHARS[v & 0x0F];
        hexChars[2] = ' ';
        return new String(hexChars);
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        DebugLog.debugMode = debugMode;
    }
}
