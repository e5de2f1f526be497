/*
 * Exercises CardReader's search for a swiped, an inserted and a tapped card against the K21 that
 * K21TestApp.start answers with. Each test starts a search, makes the K21 see the card, waits for
 * the search callback and then reads tracks or exchanges an APDU. Setup points all three search
 * callbacks at one queue, each adding its arguments as an array, so next() takes them in order.
 * The reader is closed after every test.
 */
package com.evretec.smartposapi.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.icc.Icc;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.smartposapi.magcard.Magcard;
import com.evretec.utils.StringUtil;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;
import devices.k21.MifareCards;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class CardReaderTest {

    /**
     * A command and the answer the presented card is set up to give to it; the chip and
     * contactless tests send the command and expect exactly this answer back.
     */
    private static final String SELECT_PPSE = "00A404000E325041592E5359532E444446303100";
    private static final String PPSE = "6F10840E325041592E5359532E44444630319000";

    private final CardReader reader = CardReader.getInstance();
    /**
     * Holds up to 4 callback results; add throws IllegalStateException if a fifth arrives before
     * any is taken.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        k21 = K21TestApp.start().k21();
        // Each callback wraps its arguments in an Object[], so next() serves the magnetic, contact
        // and contactless searches alike; for RF the array is result, type, UID and ATQA.
        reader.setMagCardSearchCallback(result -> results.add(new Object[]{result}));
        reader.setIcCardSearchCallback(result -> results.add(new Object[]{result}));
        reader.setRfSearchCallback((result, type, snr, atqa) -> results.add(new Object[]{result, type, snr, atqa}));
    }

    @After
    public void stop() {
        // Closes the reader, so a search still running does not carry over into the next test.
        reader.closeCardReader();
    }

    @Test
    public void swipedCardIsFoundAndItsTracksRead() throws Exception {
        // The search is started before the swipe, so the swipe reaches a running search.
        reader.searchCard(CardReader.MAGNETIC_CARD, 10);
        // Only track 2 is given; swipe returns true once the K21 has taken the card.
        assertTrue(k21.magStripe().swipe(null, "4761739001010010=25121011000000000000", null));

        assertEquals(CardReader.SUCCESS, next()[0]);
        // Tracks are read through Magcard after the search reports success; the card number
        // expected is track 2 up to its '='.
        CardInfo card = Magcard.getInstance().readUnEncryptTrack();
        assertEquals("4761739001010010", card.getCardNo());
        assertEquals("4761739001010010=25121011000000000000", card.getTk2());
    }

    @Test
    public void insertedChipCardIsFoundAndAnswersApdus() throws Exception {
        byte[] atr = StringUtil.hexStr2Bytes("3B6800000073C84013009000");
        reader.searchCard(CardReader.IC_CARD, 10);
        // The card answers with this ATR and gives PPSE for the SELECT_PPSE command.
        k21.contactSlot().insert(atr, SELECT_PPSE, PPSE);

        assertEquals(CardReader.SUCCESS, next()[0]);
        Icc icc = Icc.getInstance();
        // Slot 0 is the contact slot, and its init returns the ATR given at insert.
        assertArrayEquals(atr, icc.init((byte) 0));
        assertArrayEquals(StringUtil.hexStr2Bytes(PPSE), icc.IsoCommand((byte) 0, StringUtil.hexStr2Bytes(SELECT_PPSE)));
        assertTrue(icc.close((byte) 0));
    }

    @Test
    public void contactlessCardIsFoundAndAnswersApdus() throws Exception {
        byte[] uid = StringUtil.hexStr2Bytes("04A1B2C3");
        reader.searchCard(CardReader.NON_CONTACT_CARD, 10);
        // Presents a card with this UID that answers SELECT_PPSE with PPSE.
        k21.module(MifareCards.class).presentApdu(uid, SELECT_PPSE, PPSE);

        Object[] found = next();
        assertEquals(CardReader.SUCCESS, found[0]);
        assertEquals(0x14, found[1]); // ISO 14443-4 type A
        assertArrayEquals(uid, (byte[]) found[2]);
        // found[3] is the ATQA reported by the search, expected as bytes 04 00.
        assertArrayEquals(new byte[]{0x04, 0x00}, (byte[]) found[3]);
        assertArrayEquals(StringUtil.hexStr2Bytes(PPSE),
                Icc.getInstance().IsoCommand((byte) 4, StringUtil.hexStr2Bytes(SELECT_PPSE)));
    }

    /** The search's next callback, as its arguments. */
    private Object[] next() throws InterruptedException {
        // Returns null if no callback arrives within 5 seconds, which the next line turns into a
        // failure.
        Object[] result = results.poll(5, TimeUnit.SECONDS);
        assertTrue("no search result", result != null);
        return result;
    }
}
