/*
 * Static helpers that print on the device's built-in printer through the Printer2 singleton. init
 * must be called once with a context to initialise DeviceMaster before any printing. Each
 * StartPrinting variant splits its text at every "<br>" tag, appends one text entity per piece,
 * then starts the print and returns its response code.
 */
package com.mivanor.wisepad.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.printer.Align;
import com.evretec.smartposapi.printer.FontLattice;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.Printer2;
import com.evretec.smartposapi.printer.TextEntity;

public abstract class Print {
    private static Printer2 printer;

    public static void init(Context appContext) {
        DeviceMaster deviceMaster = DeviceMaster.getInstance();
        deviceMaster.init(appContext);
    }
    public static PrintRespCode StartPrinting(String text, FontLattice font, Boolean bold, Align alignment, Boolean justification) {
        printer = Printer2.getInstance();
        // Example: "A<br>B" becomes two entities, "A" and "B"; text without the tag gives a single
        // entity, and null text throws.
        String[] textArray = text.split("<br>");
        for (int i = 0; i < textArray.length; i++) {
            printer.appendTextEntity2(new TextEntity(textArray[i], font, bold, alignment, justification));
        }
        return printer.startPrint();
    }

    public static PrintRespCode StartPrinting(String text) {
        printer = Printer2.getInstance();
        String[] textArray = text.split("<br>");
        for (int i = 0; i < textArray.length; i++) {
            // Defaults: font TWENTY_FOUR, not bold, left aligned, justification on.
            printer.appendTextEntity2(new TextEntity(textArray[i], FontLattice.TWENTY_FOUR, false, Align.LEFT, true));
        }
        return printer.startPrint();
    }
    public static PrintRespCode StartPrinting() {
        printer = Printer2.getInstance();
        // Appends a single empty entity in the SIXTEEN font and prints it.
        Printer2.getInstance().appendTextEntity2(new TextEntity("", FontLattice.SIXTEEN, false, Align.LEFT, true));
        return printer.startPrint();
    }

    public static PrintRespCode StartPrintingImage(Bitmap printerData, Align alignment) {
        printer = Printer2.getInstance();
        // Only the image is appended here; no text entity is added before printing.
        printer.appendImage(printerData, alignment);
        return printer.startPrint();
    }
}
