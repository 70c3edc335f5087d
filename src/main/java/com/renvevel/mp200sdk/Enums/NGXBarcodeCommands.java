/*
 * Names eleven barcode symbologies, from linear UPC-A and Code 128 to two-dimensional QR, PDF417,
 * Aztec and Data Matrix.
 */
package com.renvevel.mp200sdk.Enums;

public enum NGXBarcodeCommands {

    UPCA ,
    JAN13_EAN13 ,
    JAN8_EAN8 ,
    CODE39 ,
    ITF ,
    CODABAR ,
    CODE128 ,
    QRCode ,
    PDF417 ,
    AZTEC ,
    DATAMATRIX

}
