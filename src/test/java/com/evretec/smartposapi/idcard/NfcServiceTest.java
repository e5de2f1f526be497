/*
 * Runs one contactless session through NfcService against a scripted card: search, presence check,
 * one APDU exchange and power-off. The card is scripted with its UID and a single command with its
 * answer, and transmit must return that answer byte for byte. The search result comes back on a
 * listener and is handed to the test thread through a queue.
 */
package com.evretec.smartposapi.idcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evretec.idreader.remote.nfc.aidl.INfcSearchListener;
import com.evretec.utils.StringUtil;

import devices.k21.K21TestApp;
import devices.k21.MifareCards;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class NfcServiceTest {

    private static final String GET_UID = "0036000008";
    private static final String UID_ANSWER = "5A3C00E1F0A1B2C39000";

    @Test
    public void searchFindsTheCardHeldToTheReaderAndExchangesWithIt() throws Exception {
        byte[] uid = StringUtil.hexStr2Bytes("04A1B2C3");
        K21TestApp.start().k21().module(MifareCards.class).presentApdu(uid, GET_UID, UID_ANSWER);
        NfcService service = new NfcService();
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(2);

        service.searchCard(5, new INfcSearchListener.Stub() {
            @Override
            public void onSearchResult(int retCode, int cardType, byte[] cardUid, byte[] atqa, byte[] info) {
                results.add(new Object[]{retCode, cardType, cardUid, atqa});
            }
        });

        // A null here means the listener never ran within 5 s.
        Object[] found = results.poll(5, TimeUnit.SECONDS);
        assertNotNull("no search result", found);
        assertEquals(0, found[0]);
        assertEquals(0x14, found[1]); // ISO 14443 type A
        assertArrayEquals(uid, (byte[]) found[2]);
        // The ATQA is expected as the two bytes 04 00.
        assertArrayEquals(StringUtil.hexStr2Bytes("0400"), (byte[]) found[3]);

        // The same slot number, 1, is passed to the presence check, the exchange and the
        // power-off.
        assertTrue(service.cardExists(1));
        assertArrayEquals(StringUtil.hexStr2Bytes(UID_ANSWER), service.transmit(1, StringUtil.hexStr2Bytes(GET_UID)));
        assertTrue(service.powerOff(1));
    }
}
