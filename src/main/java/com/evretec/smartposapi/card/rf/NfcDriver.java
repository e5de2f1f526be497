package com.evretec.smartposapi.card.rf;

import android.os.SystemClock;

import com.evretec.command.card.RfCardCmd;
import com.evretec.exception.SDKException;
import com.evretec.utils.Log;

/**
 * Contactless (NFC) card driver over the K21's RF commands (RfCardCmd): field and card power,
 * card presence, exchanges with the card, and a background card search told to an
 * NfcSearchCallback.
 */
public class NfcDriver {

    private static final String TAG = "NfcDriver";

    /** D1 0A card status: a card is in the field. */
    private static final byte CARD_FOUND = 0x04;
    /** D1 0A operations: activate the card, or only check that it is there. */
    private static final byte ACTIVATE_CARD = 0x00;
    private static final byte CHECK_CARD = 0x01;
    /** Activation mode of the search: ISO 14443 rather than EMVCo (an ID card is no payment card). */
    private static final byte MODE_ISO = 0x01;

    /**
     * These values are the retCode of NfcSearchCallback; changing them changes what apps receive.
     */
    private static final int RESULT_FOUND = 0;
    private static final int RESULT_TIMEOUT = 1;
    private static final int RESULT_FAIL = -1;

    private static final long POLL_INTERVAL_MS = 100;

    /**
     * Created lazily under the class lock, so the process has one driver and one searchThread
     * slot.
     */
    private static NfcDriver instance;

    /**
     * Guarded by this driver's lock. finish clears it only while it still points at the finishing
     * thread, so a newer search is never dropped.
     */
    private SearchThread searchThread;

    private NfcDriver() {
    }

    public static synchronized NfcDriver getInstance() {
        if (instance == null) {
            instance = new NfcDriver();
        }
        return instance;
    }

    /**
     * Turns the field on and activates the card in it.
     *
     * @param cardMode activation mode: 0 EMVCo, 1 ISO 14443
     * @return true when a card answered
     */
    public boolean nfcPowerOn(byte cardMode) throws SDKException {
        RfCardCmd rf = RfCardCmd.getInstance();
        // The field must be on before activation; if enabling it fails, no card query is sent.
        if (!rf.setRfEnabled((byte) 0x01)) {
            return false;
        }
        // ACTIVATE_CARD both checks for the card and activates it.
        return rf.queryCardStatus(ACTIVATE_CARD, cardMode, true).getCardStatus() == CARD_FOUND;
    }

    /**
     * Ends the operation with the card in the field (the card is put to sleep).
     *
     * @param mode the K21's end-of-operation mode
     * @return true when the reader confirmed it
     */
    public boolean nfcPowerOff(byte mode) throws SDKException {
        return RfCardCmd.getInstance().setCardSleep(mode);
    }

    /**
     * @param cardMode mode the card is looked for in: 0 EMVCo, 1 ISO 14443
     * @return true when a card is in the field
     */
    public boolean nfcCardexist(byte cardMode) throws SDKException {
        // CHECK_CARD only asks whether a card is there and does not activate it.
        return RfCardCmd.getInstance().queryCardStatus(CHECK_CARD, cardMode, true).getCardStatus() == CARD_FOUND;
    }

    /**
     * One exchange with the card.
     *
     * @param commandCode exchange type (1: a command for the card itself, e.g. an APDU)
     * @return the card's result code (0 success) and, on success, its answer
     */
    public NfcCommInfo nfcComm(byte commandCode, byte[] data) throws SDKException {
        return RfCardCmd.getInstance().nfcCommand(commandCode, data);
    }

    /**
     * Starts looking for a card in ISO 14443 mode, polling the reader every 100 ms on a thread of
     * its own; the callback is told once, on that thread. A search still running is stopped
     * first, without telling its callback.
     *
     * @param timeoutSeconds how long to search; 0 or less searches until stopSearch
     */
    public synchronized void checkCard(int timeoutSeconds, NfcSearchCallback callback) {
        // The old thread is only flagged, not joined. It may finish one more query, but its finish
        // sees searching false and stays silent.
        if (searchThread != null) {
            searchThread.cancel();
        }
        // Seconds are turned into a long so that large values cannot overflow an int; 30 gives
        // 30000 ms. Long.MAX_VALUE makes the elapsed check never trip.
        long timeoutMillis = timeoutSeconds > 0 ? timeoutSeconds * 1000L : Long.MAX_VALUE;
        searchThread = new SearchThread(timeoutMillis, callback);
        searchThread.start();
    }

    /**
     * Stops a running search (its callback is not told) and ends the operation with any card a
     * search left active.
     *
     * @param mode the K21's end-of-operation mode, as for nfcPowerOff
     */
    public void stopSearch(int mode) {
        // Only the thread bookkeeping runs under the lock. setCardSleep runs outside it, so a slow
        // reader call does not block checkCard or a finishing search.
        synchronized (this) {
            if (searchThread != null) {
                searchThread.cancel();
                searchThread = null;
            }
        }
        try {
            // This is sent even when no search was running, so a card activated by an earlier
            // search is also ended.
            RfCardCmd.getInstance().setCardSleep((byte) mode);
        } catch (SDKException e) {
            Log.e(TAG, "stopSearch: " + e.getMessage());
        }
    }

    private class SearchThread extends Thread {
        private final long timeoutMillis;
        private final NfcSearchCallback callback;
        /**
         * volatile because cancel runs on other threads and the loop must see it at its next
         * check.
         */
        private volatile boolean searching = true;

        SearchThread(long timeoutMillis, NfcSearchCallback callback) {
            this.timeoutMillis = timeoutMillis;
            this.callback = callback;
        }

        void cancel() {
            searching = false;
        }

        @Override
        public void run() {
            long start = SystemClock.elapsedRealtime();
            while (searching) {
                // The timeout is checked before each query, so it can trip up to one poll interval
                // plus one query late.
                if (SystemClock.elapsedRealtime() - start > timeoutMillis) {
                    finish(RESULT_TIMEOUT, 0, null, null, null);
                    return;
                }
                try {
                    // The same activation as nfcPowerOn, always in ISO mode, so a card that is
                    // found is left activated for the caller.
                    RFSearchResultInfo info = RfCardCmd.getInstance().queryCardStatus(ACTIVATE_CARD, MODE_ISO, true);
                    if (info.getCardStatus() == CARD_FOUND) {
                        // The & 0xFF keeps type bytes above 0x7F positive in the int the callback
                        // receives.
                        finish(RESULT_FOUND, info.getCardType() & 0xFF, info.getSerialNumber(), info.getATQA(),
                                info.getInfo());
                        return;
                    }
                } catch (SDKException e) {
                    // A reader error ends the search at once without a retry.
                    Log.e(TAG, "card search: " + e.getMessage());
                    finish(RESULT_FAIL, 0, null, null, null);
                    return;
                }
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread without telling the callback.
                    return;
                }
            }
        }

        /** Tells the callback, unless the search was stopped meanwhile. */
        private void finish(int retCode, int cardType, byte[] uid, byte[] atqa, byte[] info) {
            // The test and the clear happen under the same lock that cancel runs under, so either
            // the callback is told or the search counts as stopped, never both.
            synchronized (NfcDriver.this) {
                if (!searching) {
                    return;
                }
                searching = false;
                if (searchThread == this) {
                    searchThread = null;
                }
            }
            // The callback is called outside the lock, so a slow callback does not hold up
            // checkCard or stopSearch on other threads.
            if (callback != null) {
                callback.onSearchResult(retCode, cardType, uid, atqa, info);
            }
        }
    }
}
