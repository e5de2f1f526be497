package evretec.middleware.emvl2lib;

/**
 * How the EMV L2 kernel reaches the card: power and APDU exchange on the contact slot (ICC) and
 * the contactless reader (RF). An exchange sends the command in the first buffer, copies the
 * card's answer (with SW1 SW2) into the second and returns its length, or a negative error.
 */
public interface EmvDriverCallback {

    int ICCPowerOn();

    int ICCPowerDown();

    /**
     * The returned length counts SW1 SW2, so an answer of only a status word returns 2.
     */
    int ICCApduExchange(byte[] cmd, byte[] resp);

    int RFPowerUp();

    int RFPowerDown();

    int RFApduExchange(byte[] cmd, byte[] resp);
}
