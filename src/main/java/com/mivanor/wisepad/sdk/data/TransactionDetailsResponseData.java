package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Details of one card sale found by date, amount and last four digits (for a void); it carries
 * the same fields as LastTransactionResponseData.
 */
public class TransactionDetailsResponseData extends LastTransactionResponseData implements Serializable {

    /**
     * Adds no fields; it only gives the void lookup its own result type.
     */
    public TransactionDetailsResponseData() {
        super();
    }
}
