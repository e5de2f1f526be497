/*
 * Lists barcode symbology constants; most are upper snake case, while the DataBar variants and
 * MicroPDF417 are camel case.
 */
package com.jalvedor.sdk.mosaicsdk;

public enum BarcodeFormat {
    AZTEC,
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    MAXICODE,
    PDF_417,
    QR_CODE,
    DataBar,
    DataBarExpanded,
    UPC_A,
    UPC_E,
    DataBarLimited,
    MicroPDF417
}
