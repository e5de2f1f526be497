package com.mivanor.wisepad.sdk.data;

/**
 * Result of a bank (cheque) sale history request: the sales of the day, one HistoryData each.
 */
public class BankHistoryDetailsResponseData extends HistoryResponseData {
}
