/*
 * Runs one background polling thread that checks whichever card readers are enabled (magnetic
 * stripe, contact IC, contactless RF and M1) until a card is found, every enabled reader times out
 * or fails, or the caller stops them. The searchCard and searchM1Card overloads set per-reader
 * flags, limits and start times and start the thread if none is running. Each pass of the thread
 * calls the private search methods, which report through the registered callbacks. A search method
 * that finds a card calls endSearch, which clears every flag and the thread reference. The
 * instance's monitor guards the flags and the thread reference.
 */
package com.evretec.smartposapi.card;

import com.evretec.command.scanner.ScannerCommand;
import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.utils.ByteUtil;

/**
 *
 * @Description the class is an api for Card Reader, mainly including the manipulation of Magnetic
 * Card, IC Card and proximity IC Card
 *
 */
public class CardReader {
    /**
     * Result codes passed to the callbacks: OVERTIME when a reader's time limit passes, SUCCESS
     * when a contactless or IC card is detected, FAIL when a status query throws. The magnetic
     * callback also receives the raw swipe status (0 or 0x12), and the IC callback can receive
     * 0x02.
     */
    public final static int OVERTIME = 1;
    public final static int SUCCESS = 0;
    public final static int FAIL = -1;//fail
    public final static byte CARD_TYPE_CPU = 0x01;
    public final static byte CARD_TYPE_M1 = 0x02;

    /**
     * Bit flags that callers combine; each search method tests every bit on its own, so 0x05
     * enables the contactless and magnetic readers but not the IC reader.
     */
    public static final int MAGNETIC_CARD = 0x01;   // bit 1, 1 << 0
    public static final int IC_CARD = 0x02;   // bit 2
    public static final int MAGNETIC_AND_IC_CARD = 0x03;   // bits 1 and 2
    public static final int NON_CONTACT_CARD = 0x04;   // bit 3
    public static final int NON_CONTACT_AND_MAGNETIC_CARD = 0x05;   // bits 1 and 3
    public static final int NON_CONTACT_AND_IC_CARD = 0x06;   // bits 2 and 3
    public static final int NON_CONTACT_AND_MAGNETIC_AND_IC_CARD = 0x07;   // bits 1, 2 and 3

    private static CardReader self;
    /**
     * The search thread reads these flags and other threads write them; volatile makes a change
     * visible on the thread's next 100 ms pass.
     */
    private volatile boolean m1Open = false;
    private volatile boolean magcOpen = false;
    private volatile boolean icOpen = false;
    private volatile boolean rfOpen = false;
    private volatile boolean isStartSearch = false;      // true while the search thread keeps polling
    /**
     * Limits and start times are in milliseconds; a reader times out once the current time minus
     * its start time exceeds its limit.
     */
    private long magTimeout = 0;
    private long icTimeout = 0;
    private long rfTimeout = 0;
    private long m1Timeout = 0;
    private long magStartTime = 0;
    private long icStartTime = 0;
    private long rfStartTime = 0;
    private long m1StartTime = 0;
    /**
     * Non-null while a thread is polling; endSearch or the thread itself sets it back to null, so
     * the next search call starts a new thread.
     */
    private CardSearchThread searchCardThread = null;  // Card Search Thread
    /**
     * Used when the caller passes a timeout of 0: the int overloads multiply it to 9,999,999,000
     * ms, while the long overload keeps it as 9,999,999 ms.
     */
    private final long MAX_TIMEOUT = 9999999;   // seconds
    private MagCardSearchCallback magCardSearchCallback = null;
    private IcCardSearchCallback icCardSearchCallback = null;
    private RfSearchCallback rfSearchCallback = null;
    /**
     * While true, the magnetic and IC checks each check RF first if RF is enabled, so a
     * contactless card found on the first pass takes precedence.
     */
    private boolean firstSearch = false;        // true only during the first polling pass of a search thread
    /**
     * Obtain Magnetic Status whether Card Reader is powered on or off
     *
     * @return true:  card reader open
     * false: card reader close
     */
    public boolean isMagOpen() {
        return magcOpen;
    }

    /**
     * Constructor
     */
    private CardReader() {

    }

    /**
     * static method to obtain instance of CardReader
     *
     * @return instance
     */
    public static CardReader getInstance() {
        // The instance is created lazily on first call, without a lock.
        if (self == null) {
            self = new CardReader();
        }
        return self;
    }

    /* searchCard---Function: To search for the given card types with a timeout in seconds,
     * and pass searchTimeout (seconds) to the card timer once a card is found.----
     */
    public synchronized void searchCard(int cardType, int timeout, int searchTimeout) {

        // The timeout is given in seconds and is scaled to milliseconds, e.g. timeout 20 gives a
        // 20000 ms limit from now; calling again for a reader that is already enabled restarts its
        // clock.
        if (((cardType & NON_CONTACT_CARD) == NON_CONTACT_CARD)) {
            rfOpen = true;
            rfTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            rfTimeout *= 1000;
            rfStartTime = System.currentTimeMillis();
        }
        if (((cardType & MAGNETIC_CARD) == MAGNETIC_CARD)) {
            try {
                CmdMagcard.getInstance().openMagCardReader();  //Open Magnetic Card Reader

            } catch (SDKException e) {
                e.printStackTrace();
            }

            magcOpen = true;
            magTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            magTimeout *= 1000;
            magStartTime = System.currentTimeMillis();
        }
        if (((cardType & IC_CARD) == IC_CARD)) {
            icOpen = true;
            icTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            icTimeout *= 1000;
            icStartTime = System.currentTimeMillis();
        }

        // If a thread is already polling, only the flags and limits change, and that thread keeps
        // its own searchTimeout; this call's searchTimeout applies only when a new thread is
        // created here.
        if (searchCardThread == null) {
            isStartSearch = true;
            searchCardThread = new CardSearchThread(searchTimeout);
            searchCardThread.start();
        }
    }

    /**
     * @param cardType contained card type which need to be searched
     * @param timeout  search timeout
     */
    public synchronized void searchCard(int cardType, int timeout) {
        // Same as the three-argument overload, except that a new thread uses its default card
        // timer value of 30000 ms.
        if (((cardType & NON_CONTACT_CARD) == NON_CONTACT_CARD)) {
            rfOpen = true;
            rfTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            rfTimeout *= 1000;
            rfStartTime = System.currentTimeMillis();
        }
        if (((cardType & MAGNETIC_CARD) == MAGNETIC_CARD)) {
            try {
                CmdMagcard.getInstance().openMagCardReader();  //Open Magnetic Card Reader

            } catch (SDKException e) {
                e.printStackTrace();
            }

            magcOpen = true;
            magTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            magTimeout *= 1000;
            magStartTime = System.currentTimeMillis();
        }
        if (((cardType & IC_CARD) == IC_CARD)) {
            icOpen = true;
            icTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            icTimeout *= 1000;
            icStartTime = System.currentTimeMillis();
        }

        if (searchCardThread == null) {
            isStartSearch = true;
            searchCardThread = new CardSearchThread();
            searchCardThread.start();
        }
    }

    /**
     * The M1 search has its own flag and clock but reports through rfSearchCallback, the same
     * callback as the contactless search.
     */
    public synchronized void searchM1Card(int timeout, int searchTimeout) {
        m1Open = true;
        m1Timeout = timeout == 0 ? MAX_TIMEOUT : timeout;
        m1Timeout *= 1000;
        m1StartTime = System.currentTimeMillis();
        if (searchCardThread == null) {
            isStartSearch = true;
            searchCardThread = new CardSearchThread(searchTimeout);
            searchCardThread.start();
        }
    }

    public synchronized void searchM1Card(int timeout) {
        m1Open = true;
        m1Timeout = timeout == 0 ? MAX_TIMEOUT : timeout;
        m1Timeout *= 1000;
        m1StartTime = System.currentTimeMillis();
        if (searchCardThread == null) {
            isStartSearch = true;
            searchCardThread = new CardSearchThread();
            searchCardThread.start();
        }
    }

    /**
     * The timeout here is used directly as milliseconds with no scaling, so 5000 means five
     * seconds.
     */
    public synchronized void searchCard(int cardType, long timeout) {
        if (((cardType & NON_CONTACT_CARD) == NON_CONTACT_CARD)) {
            rfOpen = true;
            rfTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            rfStartTime = System.currentTimeMillis();
        }
        if (((cardType & MAGNETIC_CARD) == MAGNETIC_CARD)) {
            try {
                CmdMagcard.getInstance().openMagCardReader();  //Open Magnetic Card Reader

            } catch (SDKException e) {
                e.printStackTrace();
            }

            magcOpen = true;
            magTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            magStartTime = System.currentTimeMillis();
        }
        if (((cardType & IC_CARD) == IC_CARD)) {
            icOpen = true;
            icTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            icStartTime = System.currentTimeMillis();
        }

        if (searchCardThread == null) {
            isStartSearch = true;
            searchCardThread = new CardSearchThread();
            searchCardThread.start();
        }
    }

    /**
     * Called on each polling pass. It returns true only when a swipe result ends the whole search.
     * A timeout or exception clears only magcOpen and returns false, so the other enabled readers
     * keep polling.
     */
    private boolean searchMagCard(long mCurrent) {
        if ((mCurrent - magStartTime) > magTimeout) {
            try {
                CmdMagcard.getInstance().colsedMagCardReader();
            } catch (Exception e) {
                e.printStackTrace();
            }
            magcOpen = false;
            if (magCardSearchCallback != null) {
                magCardSearchCallback.onSearchResult(OVERTIME);
            }
        } else {
            try {
                int ret = CmdMagcard.getInstance().getSwipingCardStatus();
                if (ret == 0 || ret == 0x12) {      // swipe successfully or stripe missing
                    // The search is ended before the callback runs on this thread, so a callback
                    // that calls searchCard again starts a new thread instead of reusing this one.
                    endSearch();
                    if (magCardSearchCallback != null) {
                        magCardSearchCallback.onSearchResult(ret);
                    }
                    if (icOpen) {
                        Icc.getInstance().close((byte) 0);
                    }
                    if (rfOpen) {
                        Icc.getInstance().close((byte) 4);
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                magcOpen = false;
                if (magCardSearchCallback != null) {
                    magCardSearchCallback.onSearchResult(FAIL);
                }
            }
        }
        return false;
    }

    /**
     * A non-null status result means a card was found. The magnetic reader is closed, and IC slot
     * 0 too if IC is enabled. A card timer on slot 4 is started with the thread's searchTimeout
     * unless that is 0. The card type byte is converted to an int for the callback, along with the
     * SNR and ATQA.
     */
    private boolean searchRFCard(long mCurrent, int timout) {
        if ((mCurrent - rfStartTime) > rfTimeout) {
            rfOpen = false;
            if (rfSearchCallback != null) {
                rfSearchCallback.onSearchResult(OVERTIME, 0, null, null);
            }
            try {
                Icc.getInstance().close((byte) 4);
            } catch (SDKException e) {
                e.printStackTrace();
            }
        } else {
            try {
                RFSearchResult cardStatus = CmdMagcard.getInstance().getRFCardStatus();
                if (cardStatus != null) {
                    CmdMagcard.getInstance().colsedMagCardReader();
                    if (icOpen) {
                        Icc.getInstance().close((byte) 0);
                    }
                    byte type = cardStatus.getCaryType();
                    endSearch();
                    if (timout != 0) {
                        CardTimerTask.start(timout, 4);
                    }
                    if (rfSearchCallback != null) {
                        rfSearchCallback.onSearchResult(SUCCESS, ByteUtil.byteToInt(type), cardStatus.getSNR(),cardStatus.getATQA());
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                rfOpen = false;
                if (rfSearchCallback != null) {
                    rfSearchCallback.onSearchResult(FAIL, 0, null, null);
                }
            }
        }
        return false;
    }

    /**
     * Mirrors searchRFCard but uses m1Open, m1StartTime and the M1 status query. It also closes
     * slot 4 on timeout and reports through rfSearchCallback.
     */
    private boolean searchM1Card(long mCurrent, int timout) {
        if ((mCurrent - m1StartTime) > m1Timeout) {
            m1Open = false;
            if (rfSearchCallback != null) {
                rfSearchCallback.onSearchResult(OVERTIME, 0, null, null);
            }
            try {
                Icc.getInstance().close((byte) 4);
            } catch (SDKException e) {
                e.printStackTrace();
            }
        } else {
            try {
                RFSearchResult cardStatus = CmdMagcard.getInstance().getM1CardStatus();
                if (cardStatus != null) {
                    CmdMagcard.getInstance().colsedMagCardReader();
                    if (icOpen) {
                        Icc.getInstance().close((byte) 0);
                    }
                    byte type = cardStatus.getCaryType();
                    endSearch();
                    if (timout != 0) {
                        CardTimerTask.start(timout, 4);
                    }
                    if (rfSearchCallback != null) {
                        rfSearchCallback.onSearchResult(SUCCESS, ByteUtil.byteToInt(type), cardStatus.getSNR(),cardStatus.getATQA());
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                m1Open = false;
                if (rfSearchCallback != null) {
                    rfSearchCallback.onSearchResult(FAIL, 0, null, null);
                }
            }
        }
        return false;

    }

    /**
     * The insert status 0x02 counts as success. The status 0x04 ends the search and reports 0x02
     * to the callback. Any other value leaves the IC search running for the next pass.
     */
    private boolean searchInsertCard(long mCurrent, int timout) {
        if ((mCurrent - icStartTime) > icTimeout) {
            icOpen = false;
            if (icCardSearchCallback != null) {
                icCardSearchCallback.onSearchResult(OVERTIME);
            }
            try {
                Icc.getInstance().close((byte) 0);
            } catch (SDKException e) {
                e.printStackTrace();
            }
        } else {
            try {
                int ret = CmdMagcard.getInstance().getInsertCardStatus();
                if (ret == 0x02) {
                    CmdMagcard.getInstance().colsedMagCardReader();
                    if (rfOpen) {
                        Icc.getInstance().close((byte) 4);
                    }
                    endSearch();
                    if (timout != 0) {
                        CardTimerTask.start(timout, 0);
                    }
                    if (icCardSearchCallback != null) {
                        icCardSearchCallback.onSearchResult(SUCCESS);
                    }
                    return true;
                } else if (ret == 0x04) {
                    CmdMagcard.getInstance().colsedMagCardReader();
                    endSearch();
                    // This branch always starts the timer with 30000 on slot 0, whatever timout
                    // holds, even when it is 0.
                    CardTimerTask.start(30000, 0);
                    if (icCardSearchCallback != null) {
                        icCardSearchCallback.onSearchResult(0x02);//not support
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                icOpen = false;
                if (icCardSearchCallback != null) {
                    icCardSearchCallback.onSearchResult(FAIL);
                }
            }
        }
        return false;
    }

    /**
     * Synchronized on the instance, like the search entry points and the thread's exit check, so a
     * concurrent searchCard sees either all flags cleared together with the thread reference or
     * neither.
     */
    private synchronized void endSearch() {
        icOpen = false;
        m1Open = false;
        rfOpen = false;
        magcOpen = false;
        isStartSearch = false;
        searchCardThread = null;
    }

    /**
     * stop search card
     *
     * @param cardType the card type needs to be stopped
     */
    public void stopSearch(int cardType) {
        // Not synchronized, and it only clears flags; the thread ends on its next pass if no flag
        // remains set. Only the magnetic reader is closed at once, while the IC and RF flags are
        // just cleared.
        if (((cardType & MAGNETIC_CARD) == MAGNETIC_CARD)) {
            magcOpen = false;
            try {
                CmdMagcard.getInstance().colsedMagCardReader();
            } catch (SDKException e) {
                e.printStackTrace();
            }
        }

        if (((cardType & IC_CARD) == IC_CARD)) {
            icOpen = false;
        }

        if (((cardType & NON_CONTACT_CARD) == NON_CONTACT_CARD)) {
            rfOpen = false;
        }
        // The reader-wide stop is sent only when no card timer is running.
        if (!CardTimerTask.isStart()) {
            closeCardReader();
        }
    }
    /**
     * Any SDKException is printed and swallowed, so callers get no failure signal.
     */
    public void closeCardReader(){
        try {
            CmdMagcard.getInstance().stopSearch();
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }
    /**
     * Callbacks are invoked on the search thread; a null callback means that reader's results are
     * dropped.
     */
    public void setMagCardSearchCallback(MagCardSearchCallback callback) {
        this.magCardSearchCallback = callback;
    }

    public void setIcCardSearchCallback(IcCardSearchCallback callback) {
        this.icCardSearchCallback = callback;
    }

    public void setRfSearchCallback(RfSearchCallback callback) {
        this.rfSearchCallback = callback;
    }

    /**
     * set pre search rf card type
     *
     * @param type the rf card type to search for
     */
    public boolean setPreSearchRfCardType(byte type) {
        // Returns the result of the scanner command, or false when it throws.
        try {
            return ScannerCommand.getInstance().setPreSearchCardType(type);
        } catch (SDKException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Polls the enabled readers every 100 ms. searchTimeout holds the card timer value in
     * milliseconds that the RF, M1 and IC searches pass on after a card is found.
     */
    private class CardSearchThread extends Thread {
        private int searchTimeout = 0;
        /**
         * Both constructors set the outer firstSearch field, so every new thread begins with one
         * pass that checks contactless first.
         */
        public CardSearchThread() {
            firstSearch = true;
            searchTimeout = 30000;
        }
        /**
         * The value is in seconds and is stored as milliseconds, e.g. 5 becomes 5000.
         */
        public CardSearchThread(int timeout){
            firstSearch = true;
            searchTimeout = timeout*1000;
        }

        @Override
        public void run() {
            while (isStartSearch) {
                // When every reader flag is cleared (timeouts, failures or stopSearch), the loop
                // ends and the thread reference is released, so the next searchCard call starts a
                // fresh thread.
                synchronized (CardReader.this) {
                    if (!magcOpen && !icOpen && !rfOpen && !m1Open) {
                        isStartSearch = false;
                        searchCardThread = null;
                        break;
                    }
                }
                // One timestamp per pass is shared by every reader check, so all timeouts in a
                // pass are judged against the same moment.
                long mCurrent = System.currentTimeMillis();
                // Checks run in a fixed order: M1, RF, magnetic, then IC. The first check that
                // returns true ends the thread, so a later reader is not polled on that pass.
                if (m1Open && searchM1Card(mCurrent, searchTimeout)) {
                    break;
                }
                if (rfOpen && searchRFCard(mCurrent, searchTimeout)) {
                    break;
                }
                // On the first pass only, with RF enabled, RF is checked again before the magnetic
                // check. Short-circuit evaluation skips the swipe query when RF reports a card.
                if (magcOpen && (firstSearch && rfOpen && searchRFCard(mCurrent, searchTimeout) || searchMagCard(mCurrent))) {
                    break;
                }
                if (icOpen && (firstSearch && rfOpen && searchRFCard(mCurrent, searchTimeout) || searchInsertCard(mCurrent, searchTimeout))) {
                    break;
                }
                firstSearch = false;        // only search one time
                try {
                    // The 100 ms sleep sets the polling period, so a timeout is noticed up to one
                    // pass plus the query time late.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
