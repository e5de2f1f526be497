package com.evretec.smartposapi.printer;

/**
 * One printer parameter stored in the K21 (for example type 0x07, print density): its type and
 * value.
 */
public class PrinterParameter {
    public byte parameterType;
    /**
     * Value of the parameter named by parameterType.
     */
    public int parameterNumber;
}
