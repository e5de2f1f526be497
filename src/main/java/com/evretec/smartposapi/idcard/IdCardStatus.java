package com.evretec.smartposapi.idcard;

/**
 * Outcome of an ID-card read, as IdCardReader tells it to its IdCardCallback.
 */
public enum IdCardStatus {
    /** The card was read: the person's data, the card's UID and its photo follow. */
    SUCCESS,
    /** A second-generation ID card was found and is being read. */
    READING,
    /** The card found is not an ID card (not ISO 14443 type B). */
    INVALID,
    /** No card came within the timeout. */
    TIME_OUT,
    /** The reader failed while searching. */
    ERROR,
    /** The card answered with too little data for a second-generation ID card. */
    ERROR_DATA,
    /** Reading failed with an exception. */
    ERROR_EXCEPTION,
    /** No NFC service to read with. */
    ERROR_SERVICE,
    /** The ID-card licence is missing and authorization failed; its error code follows. */
    NOT_ACTIVITED
}
