/*
 * Polls the contactless reader on a background thread until a card is detected, the timeout passes
 * or a query throws, then reports the outcome through OnRfCardSearchCallback. searchCard starts a
 * SearchCardThread only when none is alive. The thread calls RfCardCmd.queryCardStatus about every
 * 100 ms. On detection it may refine the reported type: type M1 and type B cards get extra reader
 * commands, and an ATQA check fills in an unknown detail. It then arms NonContactCardTimer and
 * invokes the callback. The nested constant classes hold the codes compared against reader
 * replies, and RFCardType detail values are built by OR-ing a protocol bit, a family bit and
 * variant bits.
 */
package com.evretec.smartposapi.card;

import android.os.SystemClock;

import com.evretec.command.card.RfCardCmd;
import com.evretec.smartposapi.card.rf.RFSearchResultInfo;
import com.evretec.smartposapi.device.usagerecord.UsageRecordManager;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

public class CardReader2 {

    /**
     * Built lazily by getInstance and never reset.
     */
    private static CardReader2 INSTANCE = null;

    /**
     * Family masks sit in bits 16 to 23. The variant masks below reuse the same low bits across
     * families, so 0x0100 means S50 with the MFC bit but NANO with the MFUL bit. A variant value
     * has meaning only together with its family bit.
     */
    private static final int ISO14443_CARD_TYPE_EMVCO = 0x00010000;
    private static final int ISO14443_CARD_TYPE_ISO = 0x00020000;
    private static final int ISO14443_CARD_TYPE_MFC = 0x00040000;
    private static final int ISO14443_CARD_TYPE_MFC_S50 = 0x0100;
    private static final int ISO14443_CARD_TYPE_MFC_S70 = 0x0200;
    private static final int ISO14443_CARD_TYPE_MFDF = 0x00200000;
    private static final int ISO14443_CARD_TYPE_MFDF_EV1 = 0x0100;
    public static final int ISO14443_CARD_TYPE_MFP = 0x00080000;
    private static final int ISO14443_CARD_TYPE_MFP_S2K = 0x0400;
    private static final int ISO14443_CARD_TYPE_MFP_S4K = 0x0800;
    /**
     * Security-level bits use the low nibble, so they can be OR-ed with a size bit of the same
     * family without overlapping it.
     */
    private static final int ISO14443_CARD_TYPE_MFP_SL0 = 0x01;
    private static final int ISO14443_CARD_TYPE_MFP_SL1 = 0x02;
    private static final int ISO14443_CARD_TYPE_MFP_SL2 = 0x04;
    private static final int ISO14443_CARD_TYPE_MFP_SL3 = 0x08;
    private static final int ISO14443_CARD_TYPE_MFP_X2K = 0x0100;
    private static final int ISO14443_CARD_TYPE_MFP_X4K = 0x0200;
    private static final int ISO14443_CARD_TYPE_MFUL = 0x00100000;
    private static final int ISO14443_CARD_TYPE_MFUL_C = 0x0800;
    private static final int ISO14443_CARD_TYPE_MFUL_EV1_128 = 0x0400;
    private static final int ISO14443_CARD_TYPE_MFUL_EV1_48 = 0x0200;
    private static final int ISO14443_CARD_TYPE_MFUL_NANO = 0x0100;
    private static final int ISO14443_CARD_TYPE_NTAG = 0x00400000;
    private static final int ISO14443_CARD_TYPE_NTAG_213 = 0x0100;
    private static final int ISO14443_CARD_TYPE_NTAG_215 = 0x0200;
    private static final int ISO14443_CARD_TYPE_NTAG_216 = 0x0400;

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * constructing an instance.
     */
    public static CardReader2 getInstance() {
        if (INSTANCE == null) {
            synchronized (CardReader2.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CardReader2();
                }
            }
        }
        return INSTANCE;
    }

    private CardReader2() {
    }

    public static final class CardActivityMode {
        public static final byte RFID_MODE_EMVCO_EMV = 0x00;
        public static final byte RFID_MODE_ISO_ISO = 0x01;
        public static final byte RFID_MODE_AUTO = 0x02;
    }

    public static final class CardActivityType {
        public static final byte ACTIVITY_CARD = 0x0;
        public static final byte CHECK_CARD = 0x1;
    }

    public static final class CardType {
        public static final byte IC_CARD = 0x00;
        public static final byte PSAM1 = 0x01;
        public static final byte PSAM2 = 0x02;
        public static final byte RF_CARD_AB = 0x04;
    }

    /**
     * Compared against getCardStatus of each poll reply; only DETECTED_CARD ends the loop with a
     * card.
     */
    public static final class RfCardState {
        public static final byte NO_DETECTED_CARD = -0x01;
        public static final byte DETECTED_CARD = 0x04;
    }

    /**
     * Passed as retCode; the info argument is non-null only alongside RESULT_SUCCESS in the paths
     * below.
     */
    public static final class SearchResult {
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_TIMEOUT = 1;
        public static final int RESULT_FIND_UNKONW_CARD = 2;
        public static final int RESULT_FAIL = -1;
    }
    public static final class SearchCardType {
        public static final byte MAGNETIC_CARD = 1;//磁条卡
        public static final byte IC_CARD = 2;     //IC 卡
        public static final byte MAGNETIC_AND_IC_CARD = 3;//磁条卡和IC 卡
        public static final byte CONTRACLESS_CARD = 4;//非接触卡
        public static final byte CONTACLESS_AND_MAGNETIC_CARD = 5;//非接触卡和磁条
        public static final byte CONTACLESS_AND_IC_CARD = 6;//非接触卡和IC 卡
        public static final byte CONTACLESS_AND_MAGNETIC_AND_IC_CARD = 7;//非接触卡和磁条和IC 卡
    }
    public static final class RFCardType {
        /**
         * Protocol bits occupy bits 24 to 26. For example, ISO14443_CARD_TYPEA_MFC_S50 is
         * 0x01000000 | 0x00040000 | 0x0100 = 0x01040100.
         */
        public static final int ISO14443_CARD_TYPEA = 0x01000000;

        public static final int ISO14443_CARD_TYPEA_EMVCO = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_EMVCO; //EMV
        public static final int ISO14443_CARD_TYPEA_ISO = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_ISO; //ISO

        public static final int ISO14443_CARD_TYPEA_MFC_S50 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFC | ISO14443_CARD_TYPE_MFC_S50; //MFC
        public static final int ISO14443_CARD_TYPEA_MFC_S70 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFC | ISO14443_CARD_TYPE_MFC_S70; //MFC


        /**
         * Example: 0x01000000 | 0x00080000 | 0x0400 | 0x01 = 0x01080401.
         */
        public static final int ISO14443_CARD_TYPEA_MFP_S2K_SL0 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_S2K | ISO14443_CARD_TYPE_MFP_SL0; //MFP , S2K , SL0
        public static final int ISO14443_CARD_TYPEA_MFP_S2K_SL1 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_S2K | ISO14443_CARD_TYPE_MFP_SL1; //MFP ,S2K , SL1
        public static final int ISO14443_CARD_TYPEA_MFP_S2K_SL3 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_S2K | ISO14443_CARD_TYPE_MFP_SL3; //MFP , S2K , SL3

        public static final int ISO14443_CARD_TYPEA_MFP_S4K_SL0 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_S4K | ISO14443_CARD_TYPE_MFP_SL0; //MFP , S4K , SL0
        public static final int ISO14443_CARD_TYPEA_MFP_S4K_SL1 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_S4K | ISO14443_CARD_TYPE_MFP_SL1; //MFP , S4K , SL1
        public static final int ISO14443_CARD_TYPEA_MFP_S4K_SL3 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_S4K | ISO14443_CARD_TYPE_MFP_SL3; //MFP , S4K , SL3

        public static final int ISO14443_CARD_TYPEA_MFP_X2K_SL0 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_X2K | ISO14443_CARD_TYPE_MFP_SL0; //MFP , X2K , SL0
        public static final int ISO14443_CARD_TYPEA_MFP_X2K_SL1 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_X2K | ISO14443_CARD_TYPE_MFP_SL1; //MFP ,X2K , SL1
        public static final int ISO14443_CARD_TYPEA_MFP_X2K_SL2 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_X2K | ISO14443_CARD_TYPE_MFP_SL2; //MFP , X2K , SL2
        public static final int ISO14443_CARD_TYPEA_MFP_X2K_SL3 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_X2K | ISO14443_CARD_TYPE_MFP_SL3; //MFP , X2K , SL3

        public static final int ISO14443_CARD_TYPEA_MFP_X4K_SL0 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_X4K | ISO14443_CARD_TYPE_MFP_SL0; //MFP , X4K , SL0
        public static final int ISO14443_CARD_TYPEA_MFP_X4K_SL1 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_X4K | ISO14443_CARD_TYPE_MFP_SL1; //MFP ,X4K , SL1
        public static final int ISO14443_CARD_TYPEA_MFP_X4K_SL2 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_X4K | ISO14443_CARD_TYPE_MFP_SL2; //MFP , X4K , SL2
        public static final int ISO14443_CARD_TYPEA_MFP_X4K_SL3 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFP | ISO14443_CARD_TYPE_MFP_X4K | ISO14443_CARD_TYPE_MFP_SL3; //MFP , X4K , SL3

        public static final int CARD_TYPE_MIFARE_ULTRALIGHT_NANO = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFUL | ISO14443_CARD_TYPE_MFUL_NANO; //NANO
        public static final int CARD_TYPE_MIFARE_ULTRALIGHT_EV1_48 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFUL | ISO14443_CARD_TYPE_MFUL_EV1_48; //UL EV1 48
        public static final int CARD_TYPE_MIFARE_ULTRALIGHT_EV1_128 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFUL | ISO14443_CARD_TYPE_MFUL_EV1_128; //UL EV1 128
        public static final int ISO14443_CARD_TYPEA_MFDF_EV1 = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_MFDF | ISO14443_CARD_TYPE_MFDF_EV1; //MFDF EV1

        public static final int ISO14443_CARD_TYPEA_NTAG213_TYPE = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_NTAG | ISO14443_CARD_TYPE_NTAG_213; //CARD_TYPE_NTAG_213
        public static final int ISO14443_CARD_TYPEA_NTAG215_TYPE = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_NTAG | ISO14443_CARD_TYPE_NTAG_215; //CARD_TYPE_NTAG_215
        public static final int ISO14443_CARD_TYPEA_NTAG216_TYPE = ISO14443_CARD_TYPEA | ISO14443_CARD_TYPE_NTAG | ISO14443_CARD_TYPE_NTAG_216; //CARD_TYPE_NTAG_216


        public static final int ISO14443_CARD_TYPEB = 0x02000000;
        public static final int ISO14443_CARD_TYPEB_EMVCO = ISO14443_CARD_TYPEB | ISO14443_CARD_TYPE_EMVCO; //EMV
        public static final int ISO14443_CARD_TYPEB_ISO = ISO14443_CARD_TYPEB | ISO14443_CARD_TYPE_ISO; //ISO

        public static final int ISO14443_CARD_TYPEF = 0x04000000;
        /**
         * Zero is the sentinel that makes the search thread try its ATQA fallback.
         */
        public static final int ISO14443_CARD_TYPE_UNKNOWN = 0;
    }
    /**
     * Matched against the low byte of the reader's card type; the search thread may report
     * CARD_TYPE_ID in place of CARD_TYPE_B.
     */
    public static final class RfSearchCardType {
        public static final byte CARD_TYPE_M1 = 0x44;
        public static final byte CARD_TYPE_ID = 0x11;
        public static final byte CARD_TYPE_A = 0x14;
        public static final byte CARD_TYPE_UNKNOWN = -0x01;
        public static final byte CARD_TYPE_CONFLICT = -0x7C;
        public static final byte CARD_TYPE_F = 0x04;
        public static final byte CARD_TYPE_B = 0x24;//36
    }

    /**
     * Compared as text against info.getCardMode().
     */
    public static final class CardMode {
        public static final String ISO_CARD_MODE_14443_3 = "00";
        public static final String ISO_CARD_MODE_14443_4 = "01";
    }

    private static class SearchCardThread extends Thread {
        /**
         * Cleared by cancel on every exit path. The loop tests it only at the top, so the current
         * iteration, including its sleep, still completes.
         */
        private boolean searching;
        private OnRfCardSearchCallback callback;
        /**
         * Long.MAX_VALUE makes the elapsed-time test never pass, so the search runs until a card
         * is found or a query throws.
         */
        private long timeoutMillis;

        public SearchCardThread(OnRfCardSearchCallback callback, long timeoutMillis) {
            searching = true;
            this.callback = callback;
            this.timeoutMillis = timeoutMillis;
        }

        private void cancel() {
            searching = false;
        }

        @Override
        public void run() {
            // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or extend the
            // timeout.
            long starTime = SystemClock.elapsedRealtime();
            UsageRecordManager.getInstance().updateUsage("RfCardFindCounts", 1);
            while (searching) {
                long endTime = SystemClock.elapsedRealtime();
                // The timeout is checked before each poll, so a 5000 ms limit with 100 ms sleeps
                // allows roughly 50 polls.
                if (endTime - starTime > timeoutMillis) {
                    this.cancel();
                    if (callback != null) {
                        callback.onSearchResult(SearchResult.RESULT_TIMEOUT, null);
                    }
                    break;
                }

                try {
                    // The returned object becomes the callback payload. If it is null, the
                    // getCardStatus call throws, and the catch below reports RESULT_FAIL.
                    RFSearchResultInfo info = RfCardCmd.getInstance().queryCardStatus((byte) 0x00, (byte) 0x01, true);
                    if (info.getCardStatus() == RfCardState.DETECTED_CARD) {
                        this.cancel();
                        // Only the low 8 bits of the type are kept, so a raw 0xFF compares equal
                        // to the negative constant -0x01.
                        byte cardtype = Integer.valueOf(info.getCardType()).byteValue();
                        if (cardtype == RfSearchCardType.CARD_TYPE_M1) {
                            if (info.getInfo() != null && info.getInfo().length > 0) {
                                // The last info byte is sign-extended to int. Shifting then
                                // masking with 0x01 still isolates single bits: for 0x88, the
                                // shifts by 3 and by 7 both yield 1. The variables hold bits 3, 5,
                                // 6 and 7 of re.
                                int re = info.getInfo()[info.getInfo().length - 1];
                                Log.d("m1Path", "re =" + re);
                                byte bit2 = (byte) ((re >> 3) & 0x01);
                                byte bit4 = (byte) ((re >> 5) & 0x01);
                                byte bit5 = (byte) ((re >> 6) & 0x01);
                                byte bit6 = (byte) ((re >> 7) & 0x01);
                                Log.d("m1Path", "bit2 = " + bit2);
                                Log.d("m1Path", "bit4 = " + bit4);
                                Log.d("m1Path", "bit5 = " + bit5);
                                Log.d("m1Path", "bit6 = " + bit6);
                                // If any of those bits is set, polling is enabled and the status
                                // is queried again with second argument 0x00. That reply is
                                // discarded, and cardtype is set back to M1, so the reported type
                                // stays the same.
                                if (bit2 == 1 || bit4 == 1 || bit5 == 1 || bit6 == 1) {
                                    RfCardCmd.getInstance().setPollingEnabled((byte) 0x01);
                                    RfCardCmd.getInstance().queryCardStatus((byte) 0x00, (byte) 0x00, true);
                                    cardtype = RfSearchCardType.CARD_TYPE_M1;
                                }
                            }

                        } else if (cardtype == RfSearchCardType.CARD_TYPE_B) {
                            //NFC卡增加芯片检测
                            try {
                                // readApdu runs only when the card mode is not "01". Any exception
                                // in this block is swallowed, so the card is still reported, as
                                // type B.
                                if (!CardMode.ISO_CARD_MODE_14443_4.equals(info.getCardMode())) {
                                    RfCardCmd.getInstance().readApdu();
                                }
                                NonContactCardTimer.start(NonContactCardTimer.TIME_3_MINUTES); //设置3分钟自动下电时间
                                byte[] nfc_iccmd = StringUtil.hexStr2Bytes("0036000008");
                                // A non-null reply on channel 0x01 reclassifies the card as
                                // CARD_TYPE_ID; a null reply keeps type B.
                                if (RfCardCmd.getInstance().transceive((byte) 0x01, nfc_iccmd) != null) {
                                    cardtype = RfSearchCardType.CARD_TYPE_ID;
                                }
                            } catch (Exception ie) {
                            }

                        }
                        // This runs for every detected card. NonContactCardTimer reuses a single
                        // PendingIntent, so this setExact call replaces any earlier pending alarm
                        // from that timer.
                        NonContactCardTimer.start(NonContactCardTimer.TIME_30_SECOND);
                        if (callback != null) {
                            // Runs only with a callback. Without one, the search still stops and
                            // the timer is armed, but the type is not rewritten and the success
                            // counter is not bumped.
                            info.setCardType(cardtype);
                            // Fallback when the reader gave no detail: the ATQA hex text "4400"
                            // maps to the NANO value, "4403" maps to MFDF EV1, and anything else
                            // stays unknown.
                            if (info.getCardTypeDetail() == RFCardType.ISO14443_CARD_TYPE_UNKNOWN) {
                                if ("4400".equals(StringUtil.byte2HexStr(info.getATQA()))) {
                                    info.setCardTypeDetail(RFCardType.CARD_TYPE_MIFARE_ULTRALIGHT_NANO);
                                } else if ("4403".equals(StringUtil.byte2HexStr(info.getATQA()))) {
                                    info.setCardTypeDetail(RFCardType.ISO14443_CARD_TYPEA_MFDF_EV1);
                                } else {
                                    info.setCardTypeDetail(RFCardType.ISO14443_CARD_TYPE_UNKNOWN);
                                }
                            }
                            UsageRecordManager.getInstance().updateUsage("RfCardSuccFindCounts", 1);
                            callback.onSearchResult(SearchResult.RESULT_SUCCESS, info);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.cancel();
                    if (callback != null) {
                        callback.onSearchResult(SearchResult.RESULT_FAIL, null);
                    }
                }
                // sleep 100 ms
                try {
                    // An interrupt is only printed and the loop goes on, so interrupting the
                    // thread does not stop the search.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the latest search thread; it is used only to refuse a new search while that thread is
     * alive.
     */
    private SearchCardThread mSearchCardThread = null;

    /**
     * Called on the search thread, not on the thread that called searchCard.
     */
    public interface OnRfCardSearchCallback {
        void onSearchResult(int retCode, RFSearchResultInfo cardTypeList);
    }

    /**
     * If a search is still running, the call does nothing and the new callback is never invoked. A
     * timeout of 10 becomes 10000 ms; zero or a negative value means no limit.
     */
    public void searchCard(int timeoutSeconds, OnRfCardSearchCallback callback) {
        if (mSearchCardThread == null || !mSearchCardThread.isAlive()) {
            long timeoutMillis = (long) (timeoutSeconds * 1000);
            // 如果小于等于 0, 当成无限长时间搜寻卡
            if (timeoutMillis <= 0) {
                timeoutMillis = Long.MAX_VALUE;
            }

            mSearchCardThread = new SearchCardThread(callback, timeoutMillis);
            mSearchCardThread.start();
        }
    }


}
