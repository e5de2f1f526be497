package devices.k21;

import com.evretec.utils.StringUtil;

/**
 * A chip debit card (AID A0000000031010) whose issuer wants every purchase online, with the
 * terminal parameters and the issuer's answer the EMV tests use. It answers the commands of one
 * purchase of 10.00 EUR: SELECT, GPO without PDOL, one record (PAN 4761739001010010, CVM list
 * "online PIN, else no CVM", CDOL1 amount/currency/type, CDOL2 response code), an ARQC to the
 * first GENERATE AC, EXTERNAL AUTHENTICATE of the issuer's ARPC and a TC to the second.
 */
public final class DebitChipCard {

    public static final String PAN = "4761739001010010";
    /**
     * In minor units: 1000 is 10.00, sent in CDOL1 as the BCD amount 000000001000.
     */
    public static final long AMOUNT = 1000;
    /**
     * The ISO 4217 numeric code for EUR, the same value as 5F2A and 9F1A in AID.
     */
    public static final String CURRENCY = "0978";
    /** The terminal's AID parameters (PBOC TLV). */
    public static final String AID = "9F0607A0000000031010" + "DF010101" + "9F0902008C"
            + "9F1B0400002710" + "DF1906000000000500" + "DF2006000000999999" + "DF2106000000030000"
            + "DF1105D84000A800" + "DF1205D84004F800" + "DF13050010000000"
            + "5F2A020978" + "9F1A020978" + "9F3303E0F8C8" + "9F4005F000F0A001" + "9F350122";
    /**
     * Key index F8 for RID A000000003, exponent 03; CapkConvertTest builds the same record.
     */
    public static final String CAPK = "9F0605A000000003" + "9F2201F8" + "DF050420301231" + "DF070101"
            + "DF0210C696034213D7D8546984579D1D0F0EA5" + "DF040103" + "DF0314EE1511CEC71020A9B90443B37B1D5F6E703030F6";
    /** The issuer's field 55 answer: 91 ARPC and response code "00". */
    public static final String ISSUER_DATA = "910AA1B2C3D4E5F607083030";
    /** The cryptograms the card gives: ARQC to the first GENERATE AC, TC to the second. */
    public static final String ARQC = "1122334455667788";
    /**
     * This is ARQC with its bytes reversed, so a test can tell which GENERATE AC answered.
     */
    public static final String TC = "8877665544332211";

    private DebitChipCard() {
    }

    /** The person inserts the card into the K21's contact slot. */
    public static void insert(K21StandIn k21) {
        // The ATR comes first, then each command is followed by the card's response, in purchase
        // order. The first GENERATE AC carries AMOUNT, CURRENCY and type 00. EXTERNAL AUTHENTICATE
        // sends the 10-byte value of tag 91 from ISSUER_DATA. The second GENERATE AC sends
        // response code 3030 ("00").
        k21.contactSlot().insert(StringUtil.hexStr2Bytes("3B6800000073C84013009000"),
                "00A4040007A000000003101000", "6F1A8407A0000000031010A50F500A54455354204445424954870101" + "9000",
                "80A8000002830000", "80061C0008010100" + "9000",
                "00B2010C00", "704557134761739001010010D30122011000000000000F5A084761739001010010"
                        + "5F24033012315F3401018C089F02065F2A029C018D028A028E0C000000000000000042031F03" + "9000",
                "80AE8000090000000010000978" + "00" + "00", "80128000011122334455667788" + "06010A03A00000" + "9000",
                "008200000A" + "A1B2C3D4E5F607083030", "9000",
                "80AE400002303000", "80124000018877665544332211" + "06010A03600000" + "9000");
    }
}
