/*
 * Writes and reads Mifare Ultralight pages through UltralightDriver on a card the K21 presents
 * with a 7-byte UID, then checks that both calls fail once the card is removed. The driver reports
 * a failure as false from write and null from read, not as an exception.
 */
package com.evretec.smartposapi.card.rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evretec.utils.StringUtil;

import devices.k21.K21TestApp;
import devices.k21.MifareCards;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Mifare Ultralight pages through the SDK: 4-byte pages written, 16 bytes read from a page on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class UltralightDriverTest {

    private final UltralightDriver driver = UltralightDriver.getInstance();
    /**
     * Kept from setup so a test can remove the card it presented.
     */
    private MifareCards cards;

    @Before
    public void presentCard() throws Exception {
        cards = K21TestApp.start().k21().module(MifareCards.class);
        cards.presentUltralight(StringUtil.hexStr2Bytes("04C3A51B7E2980"));
    }

    @Test
    public void writtenPagesReadBack() throws Exception {
        byte[] ticket = "Table 7: 2 menus".getBytes(StandardCharsets.US_ASCII);

        // The 16-byte ticket is split over pages 6 to 9: page 6+p gets bytes 4p to 4p+3, so page 7
        // gets bytes 4 to 7.
        for (int page = 0; page < 4; page++) {
            assertTrue(driver.write((byte) (6 + page), Arrays.copyOfRange(ticket, 4 * page, 4 * page + 4)));
        }
        // One read from page 6 returns pages 6 to 9, which together make the whole ticket.
        assertArrayEquals(ticket, driver.read((byte) 6));
    }

    @Test
    public void cardTakenAwayIsNeitherWrittenNorRead() throws Exception {
        cards.remove();

        // With no card present the write returns false and the read returns null.
        assertFalse(driver.write((byte) 6, "gone".getBytes(StandardCharsets.US_ASCII)));
        assertNull(driver.read((byte) 6));
    }
}
