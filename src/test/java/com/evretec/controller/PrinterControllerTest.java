/*
 * Checks that PrinterController prints text and feeds paper only while the K21 reports paper, and
 * that the printer records what it received. Two strings, including one with non-ASCII characters,
 * print before paper runs out, then a third is refused.
 */
package com.evretec.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class PrinterControllerTest {

    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
    }

    @Test
    public void printStringPrintsTheTextOnlyWhileThereIsPaper() throws Exception {
        PrinterController printer = PrinterController.getInstance();

        assertTrue(printer.initPrinter());
        assertEquals(0, printer.getPrinterStatus());
        // printString returns 0 when the text was printed.
        assertEquals(0, printer.printString("Table 12  Paneer tikka  x2\n"));
        assertEquals(0, printer.printString("总计 ￥480.00\n"));
        // Feeds 3 lines, which the printer counts at 453.
        assertTrue(printer.takePaperLine(3));

        k21.printer().setPaper(false);
        // With no paper the status is 8, and printString returns that status instead of printing.
        assertEquals(8, printer.getPrinterStatus());
        assertEquals(8, printer.printString("lost\n"));

        // "lost\n" is missing from the list, so nothing reached the printer once paper was out.
        assertEquals(Arrays.asList("Table 12  Paneer tikka  x2\n", "总计 ￥480.00\n"),
                k21.printer().printedText());
        assertEquals(3, k21.printer().linesFed());
        assertEquals(Collections.emptyList(), k21.printer().printedQrCodes());
    }
}
