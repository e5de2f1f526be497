package com.welbera.middleware.emvl2lib;

/**
 * The card-reader driver the welbera kernel runs the transaction through: power, presence and
 * APDU exchange for the contact slot (ICC) and the contactless reader (RF / PICC).
 * Results are 0 or a positive length on success and a negative value on failure.
 */
public interface EmvDriverCallback {

    /** Powers the contact card down; 0 when done. */
    int ICCPowerDown();

    /** Powers the contact card up; 0 when it answered with an ATR. */
    int ICCPowerOn();

    /**
     * Sends one APDU to the contact card.
     *
     * @param out receives the card's answer with SW1 SW2
     * @return the answer's length, or a negative value on failure
     */
    int ICCApduExchange(byte[] in, byte[] out);

    /** As ICCApduExchange, for the card in the contactless field. */
    int RFApduExchange(byte[] in, byte[] out);

    /** Puts the contactless card to sleep; 0 when done. */
    int RFPowerDown();

    /** Activates the contactless card; 0 when done. */
    int RFPowerUp();

    /** 1 when a card is in the contact slot, 0 when not. */
    int ICCardPresent();

    /** 1 when a card is in the contactless field, 0 when not. */
    int PiccPresent();

    /** Activates the card in the contactless field; 0 when done. */
    int PiccActivate();

    /** Deselects the contactless card; 0 when done. */
    int PiccDeselect();
}
