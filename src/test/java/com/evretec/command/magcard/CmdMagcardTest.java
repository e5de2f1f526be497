/*
 * Checks that the magnetic card reader only takes a swipe while open and that the swiped tracks
 * come back unencrypted. The test swipes through the K21's mag-stripe, polls the swipe status
 * through CmdMagcard, closes the reader and then reads the stored tracks.
 */
package com.evretec.command.magcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.magcard.CardInfo;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class CmdMagcardTest {

    /**
     * Track 1 and track 2 carry the same card number, which readTrackUnEncrypt must give as the
     * card number.
     */
    private static final String TRACK1 = "B4761739001010010^DOE/JANE^25121011000000000000";
    private static final String TRACK2 = "4761739001010010=25121011000000000000";

    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
    }

    @Test
    public void theTracksOfTheCardSwipedAreRead() throws Exception {
        CmdMagcard reader = CmdMagcard.getInstance();
        // A swipe before openMagCardReader is refused by the K21.
        assertFalse(k21.magStripe().swipe(TRACK1, TRACK2, null));

        reader.openMagCardReader();
        // Status 1 means the open reader is still waiting; after the swipe it reads 0.
        assertEquals(1, reader.getSwipingCardStatus());
        assertTrue(k21.magStripe().swipe(TRACK1, TRACK2, null));
        assertEquals(0, reader.getSwipingCardStatus());
        // The tracks are read after the reader is closed, so they stay available once swiping has
        // stopped.
        reader.colsedMagCardReader();
        CardInfo card = reader.readTrackUnEncrypt(false);

        assertEquals("4761739001010010", card.getCardNo());
        assertEquals(TRACK1, card.getTk1());
        assertEquals(TRACK2, card.getTk2());
        assertEquals(null, card.getTk3());
        // Tracks that were swiped report 1; track 3, passed as null, reports 0 and reads as null.
        assertEquals(1, card.getTk1ValidResult());
        assertEquals(1, card.getTk2ValidResult());
        assertEquals(0, card.getTk3ValidResult());
    }
}
