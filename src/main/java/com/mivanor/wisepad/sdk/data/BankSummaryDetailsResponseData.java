package com.mivanor.wisepad.sdk.data;

/**
 * Result of a bank (cheque) sale summary request: per day the count and amount of the sales
 * (HistoryData TrxDate, TrxCount, TrxAmount), and the totals of the range.
 */
public class BankSummaryDetailsResponseData extends SummaryDetailsResponseData {
}
