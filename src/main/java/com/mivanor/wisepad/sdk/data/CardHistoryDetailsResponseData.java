package com.mivanor.wisepad.sdk.data;

/**
 * Result of a card sale history request: one HistoryData per card transaction, newest first as
 * the gateway sends them.
 */
public class CardHistoryDetailsResponseData extends HistoryResponseData {
}
