package com.evretec.smartposapi.magcard;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;

/**
 * Magnetic stripe reader API: reads the tracks of the card just swiped and stops the card search,
 * both through the K21 card commands of CmdMagcard.
 */
public class Magcard {

    private static Magcard self;

    private Magcard() {
    }

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized Magcard getInstance() {
        if (self == null) {
            self = new Magcard();
        }
        return self;
    }

    /**
     * Reads the three tracks of the last swiped card in plain text (no menu on the reader).
     *
     * @return card number, tracks and their validity
     */
    public CardInfo readUnEncryptTrack() throws SDKException {
        // false asks the reader for no menu, as the method comment says.
        return CmdMagcard.getInstance().readTrackUnEncrypt(false);
    }

    /**
     * Switches the stripe reader off and stops the card search.
     *
     * @return true when the reader confirmed the stop
     */
    public boolean stopSearchCard() throws SDKException {
        CmdMagcard cmd = CmdMagcard.getInstance();
        // The close result is not checked; only stopSearch decides the return value.
        cmd.colsedMagCardReader();
        return cmd.stopSearch();
    }
}
