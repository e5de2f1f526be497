package com.mivanor.wisepad.sdk.data;

/**
 * Result of a cash sale history request: the sales of the day, one HistoryData each.
 */
public class CashHistoryDetailsResponseData extends HistoryResponseData {
}
