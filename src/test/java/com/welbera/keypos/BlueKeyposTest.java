package com.welbera.keypos;

import static devices.k21.TripleDes.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.StringUtil;
import com.welbera.keypos.Util.Util;
import com.welbera.keypos.exception.MyCommandException;
import com.welbera.smartposapi.emv2.EmvL2;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class BlueKeyposTest {

    /** A RuPay AID record in the keypad's fixed format (same layout as the built-in defaults). */
    private static final String RUPAY_AID_RECORD = "07A000000524101000039F3704039F0206008C"
            + "00000000000102030A46" + "0010000000DC4004F800DC4000A800"
            + "37C04000000000100000000000000000000005000000000005000000";
    /**
     * Built into the scripted card's expected command and its reply in insertVisaCard.
     */
    private static final String AID = "A0000000031010";
    /**
     * The cryptogram in the scripted card's last reply; the transaction answer must begin with it
     * under 9F26.
     */
    private static final String ARQC = "1122334455667788";
    /**
     * Sent as is as the data of the P2 F0 command.
     */
    private static final byte[] MASTER_KEY = StringUtil.hexStr2Bytes("0123456789ABCDEFFEDCBA9876543210");
    /**
     * Also used by the test itself to compute the expected 3DES output and to decrypt the swiped
     * track.
     */
    private static final byte[] TRACK_KEY = StringUtil.hexStr2Bytes("89ABCDEF0123456776543210FEDCBA98");
    /** P2 F1's data for a plain track key: flag 00, key length, key, IV. */
    private static final byte[] TRACK_KEY_DATA = StringUtil.hexStr2Bytes(
            "0010" + StringUtil.byte2HexStr(TRACK_KEY) + "0000000000000000");

    /**
     * Taken anew from K21TestApp.start() before each test; its contact slot and magnetic stripe
     * supply the cards.
     */
    private K21StandIn k21;
    private Context context;

    @Before
    public void start() throws Exception {
        // deleteIfExists lets a first run, when none of these files exist yet, pass without error.
        for (String name : new String[]{"aid", "aidUpdate", "capk", "capkUpdate", "trackInfo", "pinInfo", "emvInfo"}) {
            Files.deleteIfExists(new File("/mnt/sdcard", name + ".txt").toPath()); // the keypad's files of an earlier run
        }
        k21 = K21TestApp.start().k21();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aidUpdateAddsTheAidToTheKernelAfterTheDefaults() throws Exception {
        // startedKeypos returns only after defaultAid.txt ends in 1, so all defaults are in the
        // kernel before they are counted.
        BlueKeypos keypos = startedKeypos();
        EmvL2 emv = EmvL2.getInstance(context, context.getPackageName());
        assertEquals(15, emv.getAidsNum(0)); // the built-in defaults, loaded at start

        // Going from 15 to 16 AIDs shows the record was added alongside the defaults, not in place
        // of one.
        byte[] data = keypos.execute(new UpdateAppID((byte) 0x00, (byte) 0x11,
                Util.StringToBytes(RUPAY_AID_RECORD)), 10);

        assertEquals(0, data.length); // status 9000, no data
        assertEquals(16, emv.getAidsNum(0));
    }

    @Test
    public void startTransactionRunsTheChipCardAndAnswersField55() throws Exception {
        BlueKeypos keypos = startedKeypos();
        // The slot is scripted before the command is sent, so a card is present as soon as the
        // transaction starts.
        insertVisaCard();

        // P1 07: swiped, inserted or tapped card; data: amount 25.00, sale, date, currency
        byte[] data = keypos.execute(new Command((byte) 0x41, (byte) 0x07, (byte) 0x00,
                Util.StringToBytes("9F0206000000002500" + "9C0100" + "9A03251213" + "5F2A020356")), 10);

        // startsWith pins 9F26 and 9F27 as the first elements; the PAN and the amount echoed from
        // this command's 9F02 may appear anywhere after them.
        String tlv = Util.BytesToString(data);
        assertTrue(tlv, tlv.startsWith("9F2608" + ARQC + "9F270180"));
        assertTrue(tlv, tlv.contains("5A084761739001010010"));
        assertTrue(tlv, tlv.contains("9F0206000000002500"));
    }

    @Test
    public void keyDownloadLoadsTheMasterKeyThenAWorkKeyThePedUses() throws Exception {
        BlueKeypos keypos = startedKeypos();
        // This first F1 command comes before any F0, so it is expected to fail with 0x9403 rather
        // than load the key.
        try {
            keypos.execute(new Command((byte) 0x15, (byte) 0x00, (byte) 0xF1, TRACK_KEY_DATA), 10);
            fail("a work key before the master key was expected to be refused");
        } catch (MyCommandException e) {
            assertEquals(0x9403, e.getErrorCode());
        }
        // Once F0 has loaded the master key, the very same F1 data is accepted.
        keypos.execute(new Command((byte) 0x15, (byte) 0x00, (byte) 0xF0, MASTER_KEY), 10);
        keypos.execute(new Command((byte) 0x15, (byte) 0x00, (byte) 0xF1, TRACK_KEY_DATA), 10);

        byte[] track = StringUtil.hexStr2Bytes("4761739001010010D2512201100000FF");
        // 3DES, data key, ECB encrypt, the track key's index 2
        byte[] encrypted = Ped.getInstance().desEncByWKey(Ped.DES_TYPE_3DES, (byte) 1, (byte) 2, (byte) 2,
                track, null);
        // The expected value is the test's own 3DES of the same block with no IV, so the PED must
        // hold exactly TRACK_KEY at index 2 after the F1 download.
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, TRACK_KEY, null, track), encrypted);
    }

    @Test
    public void swipeAfterTheKeyDownloadAnswersTrack2EncryptedUnderTheTrackKey() throws Exception {
        BlueKeypos keypos = startedKeypos();
        try {
            // The card is still swiped here; the refusal comes from the missing key, and the
            // helper joins its swipe thread before the exception reaches this catch.
            swipeDuringTransaction(keypos);
            fail("a swipe before any track key was expected to be refused");
        } catch (MyCommandException e) {
            assertEquals(0x9403, e.getErrorCode());
        }
        keypos.execute(new Command((byte) 0x15, (byte) 0x00, (byte) 0xF0, MASTER_KEY), 10);
        keypos.execute(new Command((byte) 0x15, (byte) 0x00, (byte) 0xF1, TRACK_KEY_DATA), 10);

        String tlv = Util.BytesToString(swipeDuringTransaction(keypos));

        // "5A08" plus the 8-byte PAN is 20 hex characters, and "5718" adds 4 more, so the
        // encrypted track 2 starts at character 24. Its length byte 0x18 means 24 bytes, which is
        // 48 characters and ends at 72.
        assertTrue(tlv, tlv.startsWith("5A084761739001010010" + "5718"));
        byte[] track2 = tdes(Cipher.DECRYPT_MODE, TRACK_KEY, null, StringUtil.hexStr2Bytes(tlv.substring(24, 72)));
        // The swiped "=" comes back as D, and the value is padded with F up to the 24 encrypted
        // bytes.
        assertEquals("4761739001010010D25122011000000000000FFFFFFFFFFF", StringUtil.byte2HexStr(track2));
    }

    @Test
    public void commandAfterAnUnreadableSwipeIsStillCarriedOut() throws Exception {
        BlueKeypos keypos = startedKeypos();
        try {
            swipeDuringTransaction(keypos, null);
            fail("an unreadable stripe was expected to be refused");
        } catch (MyCommandException e) {
            assertEquals(0x9300, e.getErrorCode());
        }

        // The command runs on its own thread, so a hang inside execute fails the 10-second get
        // instead of blocking the test.
        FutureTask<byte[]> next = new FutureTask<>(() -> keypos.execute(new UpdateAppID((byte) 0x00, (byte) 0x11,
                Util.StringToBytes(RUPAY_AID_RECORD)), 10));
        new Thread(next).start();
        try {
            assertEquals(0, next.get(10, TimeUnit.SECONDS).length); // status 9000, not stuck behind the search
        } finally {
            // cancel(true) interrupts the worker if get timed out; after a normal finish it has no
            // effect.
            next.cancel(true);
        }
    }

    /** Starts a transaction (0x41, P1 07, P2 00) and swipes a card once the reader is open. */
    private byte[] swipeDuringTransaction(BlueKeypos keypos) throws Exception {
        return swipeDuringTransaction(keypos, "4761739001010010=25122011000000000000");
    }

    /** As above, with a card whose track 2 is this (null: a stripe that can't be read). */
    private byte[] swipeDuringTransaction(BlueKeypos keypos, String track2) throws Exception {
        // The swipe comes from a second thread because the calling thread is inside execute while
        // the reader waits for a card.
        Thread guest = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            // swipe is retried every 20 ms until it returns true or 10 seconds pass; track2 is
            // passed through unchanged, including null.
            while (!k21.magStripe().swipe(null, track2, null)
                    && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt ends the retries without a swipe.
                    return;
                }
            }
        });
        guest.start();
        try {
            return keypos.execute(new Command((byte) 0x41, (byte) 0x07, (byte) 0x00,
                    Util.StringToBytes("9F0206000000002500" + "9C0100")), 10);
        } finally {
            // Joining in finally makes sure the swipe thread has stopped, swiped or timed out,
            // before the result or exception reaches the test, so no late swipe lands on a later
            // command.
            guest.join();
        }
    }

    /**
     * A keypad as started: it loads its built-in AIDs on a thread and marks them loaded in
     * defaultAid.txt.
     */
    private BlueKeypos startedKeypos() throws Exception {
        // The constructor starts loading the defaults on a thread, so the keypad is returned only
        // after the marker file says they are done.
        BlueKeypos keypos = new BlueKeypos(context);
        File done = new File(context.getFilesDir(), "defaultAid.txt");
        long end = System.currentTimeMillis() + 10000;
        // A file that exists but does not yet end with 1 keeps the loop waiting; the assert fails
        // the test if 10 seconds pass.
        while (!(done.exists() && new String(Files.readAllBytes(done.toPath())).endsWith("1"))) {
            assertTrue("default AIDs not loaded", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return keypos;
    }

    /** A Visa chip card with signature as its only CVM; CDOL1 amount/country/TVR/currency/date/type. */
    private void insertVisaCard() {
        String tvr = "8000008000"; // no offline data authentication, over the floor limit
        // After the first byte array, the strings come in pairs: a command the terminal must send,
        // then the card's reply. The last command embeds tvr, so the kernel must compute exactly
        // that TVR for the card to answer with ARQC.
        k21.contactSlot().insert(StringUtil.hexStr2Bytes("3B6800000073C84013009000"),
                "00A4040007" + AID + "00", "6F1A8407" + AID + "A50F500A564953412044454249548701019000",
                "80A8000002830000", "80061C00080101009000",
                "00B2010C00", "704F5A0847617390010100105F24032512315F34010157134761739001010010"
                        + "D25122011000000000000F8C129F02069F03069F1A0295055F2A029A039C018D048A0295058E0A"
                        + "00000000000000001E039000",
                "80AE800019" + "000000002500" + "000000000000" + "0000" + tvr + "0356" + "251213" + "00" + "00",
                "8012" + "80" + "0001" + ARQC + "06010A03A00000" + "9000");
    }
}
