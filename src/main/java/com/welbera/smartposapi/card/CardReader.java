/*
 * Polls up to three card readers (magnetic stripe, inserted chip card and contactless) from one
 * background thread and reports each outcome through a per-type callback. searchCard enables
 * readers by the bits of mode and records a start time and a timeout for each. It also starts the
 * poll thread if none is running, and that thread then checks each enabled reader about every 100
 * ms. The enable flags, the thread reference and isStartSearch are shared between caller threads
 * and the poll thread; searchCard, endSearch and the loop's exit check all lock the instance. The
 * first card detected on any reader calls endSearch, which disables all readers at once, while a
 * timeout or an error disables only that reader, and the thread stops once no reader is left
 * enabled. A callback that is still null when its result arrives means that result is dropped.
 */
package com.welbera.smartposapi.card;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.IcCardSearchCallback;
import com.evretec.smartposapi.card.MagCardSearchCallback;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.card.RfSearchCallback;

public class CardReader{
	/**
	 * 失败。
	 */
	public final static int FAIL = -1;
	/**
	 * 成功。
	 */
	public final static int SUCCESS = 0;
	/**
	 * 查找卡 超时。
	 */
	public final static int OVERTIME = 1;
	/**
	 * IC卡。
	 */
	public final static int IC_CARD = 2;
	/**
	 * 磁卡和IC卡。
	 */
	public final static int MAGNETIC_AND_IC_CARD = 3;
	/**
	 * 非接触卡。
	 */
	public final static int NON_CONTACT_CARD = 4;
	/**
	 * 非接触卡和磁卡。
	 */
	public final static int NON_CONTACT_AND_MAGNETIC_CARD = 5;
	/**
	 * 非接触和IC卡。
	 */
	public final static int NON_CONTACT_AND_IC_CARD = 6;
	/**
	 * 非接触和磁卡和IC卡。
	 */
	public final static int NON_CONTACT_AND_MAGNETIC_AND_IC_CARD = 7;

	/**
	 * Enable flags, one per reader type. searchCard sets them; a timeout, an error or stopSearch
	 * clears one, and a detection clears all three through endSearch. They are volatile because
	 * the poll thread also reads them outside the lock.
	 */
	private volatile boolean magcOpen = false;
	private volatile boolean icOpen = false;
	private volatile boolean rfOpen = false;
	/**
	 * Keeps the poll loop running; endSearch and the loop's own exit check clear it.
	 */
	private volatile boolean isStartSearch = false;
	/**
	 * Per-type timeouts in milliseconds, each compared against the current time minus the matching
	 * start time.
	 */
	private long magTimeout = 0;
	private long icTimeout = 0;
	private long rfTimeout = 0;
	private long magStartTime = 0;
	private long icStartTime = 0;
	private long rfStartTime = 0;
	/**
	 * Non-null while a poll thread runs; searchCard starts a new thread only when this is null,
	 * and endSearch or the loop's exit resets it.
	 */
	private CardPollThread searchCardThread = null;
	private final long MAX_TIMEOUT = 9999999L;

	private static CardReader self;
	/**
	 * 磁条卡寻卡回调。
	 */
	private MagCardSearchCallback magCardSearchCallback = null;
	/**
	 * 插入式芯片卡寻卡回调。
	 */
	private IcCardSearchCallback icCardSearchCallback = null;
	/**
	 * 非接触式卡寻卡回调。
	 */
	private RfSearchCallback rfSearchCallback = null;

	/**
	 * 磁条卡。
	 */

	public final int MAGNETIC_CARD = 1;
	/**
	 * True until the end of the poll thread's first pass; during that pass the contactless reader
	 * is checked again before the magnetic and chip checks.
	 */
	private boolean firstSearch = false;

	private CardReader() {
	}

	// 磁条卡读卡器是否打开
	public boolean isMagOpen(){
		return magcOpen;
	}

	/**
	 * Lazily creates the single shared instance on the first call.
	 */
	public static CardReader getInstance() {
		if (self == null) {
			self = new CardReader();
		}
		return self;
	}

	/**
	 *
	 * 【功能简介】 寻卡。
	 * @param mode 卡类型标识（磁卡、插入式卡、非接触卡的按位组合）
	 * @param timeoutSec 查找卡超时时间，单位为秒，0表示不限时。
	 */
	public synchronized void searchCard(int mode, int timeoutSec) {
		// Bits of mode: 4 contactless, 1 magnetic, 2 chip; e.g. mode 5 enables contactless and
		// magnetic, matching NON_CONTACT_AND_MAGNETIC_CARD.
		if ((mode & NON_CONTACT_CARD) == NON_CONTACT_CARD) {
			rfOpen = true;
			// Zero becomes MAX_TIMEOUT seconds; the next line turns seconds into milliseconds, so
			// timeoutSec 30 gives rfTimeout 30000.
			rfTimeout = timeoutSec == 0 ? MAX_TIMEOUT : timeoutSec;
			rfTimeout *= 1000;
			rfStartTime = System.currentTimeMillis();
		}
		if ((mode & MAGNETIC_CARD) == MAGNETIC_CARD) {
			try {
				// An SDKException from opening the reader is only printed, and magcOpen is still
				// set, so polling goes ahead.
				CmdMagcard.getInstance().openMagCardReader();
			} catch (SDKException e) {
				e.printStackTrace();
			}
			magcOpen = true;
			magTimeout = timeoutSec == 0 ? MAX_TIMEOUT : timeoutSec;
			magTimeout *= 1000;
			magStartTime = System.currentTimeMillis();
		}
		if ((mode & IC_CARD) == IC_CARD) {
			icOpen = true;
			icTimeout = timeoutSec == 0 ? MAX_TIMEOUT : timeoutSec;
			icTimeout *= 1000;
			icStartTime = System.currentTimeMillis();
		}

		// If a thread is already polling, this call only updates flags, timeouts and start times,
		// which the running loop picks up on its next pass.
		if (searchCardThread == null) {
			isStartSearch = true;
			searchCardThread = new CardPollThread();
			searchCardThread.start();
		}
	}

	/**
	 *
	 * 【功能简介】 寻卡。
	 * @param mode 卡类型标识（磁卡、插入式卡、非接触卡的按位组合）
	 * @param timeoutMs 查找卡超时时间，单位为毫秒，0表示不限时。
	 */
	public synchronized void searchCard(int mode, long timeoutMs) {
		// Works like the seconds overload, but the timeout is used as milliseconds without
		// conversion, so zero becomes MAX_TIMEOUT milliseconds.
		if ((mode & NON_CONTACT_CARD) == NON_CONTACT_CARD) {
			rfOpen = true;
			rfTimeout = timeoutMs == 0 ? MAX_TIMEOUT : timeoutMs;
			rfStartTime = System.currentTimeMillis();
		}
		if ((mode & MAGNETIC_CARD) == MAGNETIC_CARD) {
			try {
				CmdMagcard.getInstance().openMagCardReader();
			} catch (SDKException e) {
				e.printStackTrace();
			}
			magcOpen = true;
			magTimeout = timeoutMs == 0 ? MAX_TIMEOUT : timeoutMs;
			magStartTime = System.currentTimeMillis();
		}
		if ((mode & IC_CARD) == IC_CARD) {
			icOpen = true;
			icTimeout = timeoutMs == 0 ? MAX_TIMEOUT : timeoutMs;
			icStartTime = System.currentTimeMillis();
		}

		if (searchCardThread == null) {
			isStartSearch = true;
			searchCardThread = new CardPollThread();
			searchCardThread.start();
		}
	}
	/**
	 * Returns true only for swipe status 0 or 18: it closes the reader, ends the whole search and
	 * passes that raw status to the callback. A timeout or an exception disables only the magnetic
	 * reader and reports OVERTIME or FAIL.
	 */
	private boolean searchMagCard(long curTime) {
		// Expires once the elapsed time exceeds the timeout; e.g. start 1000 with timeout 5000
		// expires at curTime 6001.
		if (curTime - magStartTime > magTimeout) {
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
				int status = CmdMagcard.getInstance().getSwipingCardStatus();
				if(status == 0 || status == 18 ){
					CmdMagcard.getInstance().colsedMagCardReader();
					endSearch();
					if (magCardSearchCallback != null) {
						magCardSearchCallback.onSearchResult(status);
					}
					return true;
				}
			} catch(Exception e) {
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
	 * A non-null RFSearchResult means a card was found: the reader is closed, the search ended and
	 * SUCCESS passed with card type, SNR and ATQA. A timeout or an error passes type 0 and null
	 * arrays instead.
	 */
	private boolean searchRFCard(long curTime){
		if (curTime - rfStartTime > rfTimeout) {
			rfOpen = false;
			if (rfSearchCallback != null) {
				byte[] snr = null, atqa = null;
				rfSearchCallback.onSearchResult(OVERTIME, 0, snr, atqa);
			}
		} else {
			try {
				RFSearchResult result = CmdMagcard.getInstance().getRFCardStatus();
				if (result != null) {
					CmdMagcard.getInstance().colsedMagCardReader();
					byte cardType = result.getCaryType();
					endSearch();
					if (rfSearchCallback != null){
						rfSearchCallback.onSearchResult(SUCCESS, cardType, result.getSNR(), result.getATQA());
					}
					return true;
				}
			} catch(Exception e) {
				e.printStackTrace();
				rfOpen = false;
				if (rfSearchCallback != null) {
					byte[] snr = null, atqa = null;
					rfSearchCallback.onSearchResult(FAIL, 0, snr, atqa);
				}
			}
		}

		return false;
	}
	/**
	 * Status 2 reports SUCCESS and status 4 reports IC_CARD, and both end the search; any other
	 * status keeps polling until the timeout.
	 */
	private boolean searchInsertCard(long curTime) {
		if (curTime - icStartTime > icTimeout) {
			icOpen = false;
			if (icCardSearchCallback != null) {
				icCardSearchCallback.onSearchResult(OVERTIME);
			}
		} else {
			try {
				int status = CmdMagcard.getInstance().getInsertCardStatus();
				if(status == 2){
					CmdMagcard.getInstance().colsedMagCardReader();
					endSearch();
					if (icCardSearchCallback != null) {
						icCardSearchCallback.onSearchResult(SUCCESS);
					}
					return true;
				}else if(status == 4){
					CmdMagcard.getInstance().colsedMagCardReader();
					endSearch();
					if (icCardSearchCallback != null) {
						icCardSearchCallback.onSearchResult(IC_CARD);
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
	 * Locks the same monitor as searchCard, so a new search cannot interleave with this reset;
	 * clearing searchCardThread lets the next searchCard start a fresh thread.
	 */
	private synchronized void endSearch() {
		icOpen = false;
		rfOpen = false;
		magcOpen = false;
		isStartSearch = false;
		searchCardThread = null;
	}

	/**
	 * Inner thread that reads and writes the outer reader's fields directly.
	 */
	private class CardPollThread extends Thread{
		public CardPollThread() {
			// Runs on the caller's thread inside the locked searchCard, before start.
			firstSearch = true;
		}
		@Override
		public void run() {
			while (isStartSearch) {
				// With every flag false the shared state is cleared and the loop exits at once.
				synchronized (CardReader.this) {
					// Timeouts, errors and stopSearch only clear flags; this check is what then
					// stops the thread.
					if (!magcOpen && !icOpen && !rfOpen) {
						isStartSearch = false;
						searchCardThread = null;
						break;
					}
				}

				// One timestamp per pass is shared by every timeout check in that pass.
				long curTime = System.currentTimeMillis();

				if (rfOpen) {
					// A true result means endSearch has already run, so the loop leaves without
					// sleeping.
					if (searchRFCard(curTime)) {
						break;
					}
				}
				if (magcOpen) {
					if (firstSearch && rfOpen) { //第一次开启磁卡时需要先判断RF卡，然后再判断磁卡
						if(searchRFCard(curTime)) {
							break;
						}
					}
					if (searchMagCard(curTime)) {
						break;
					}
				}
				if (icOpen) {
					if (firstSearch && rfOpen) { //第一次开启插入卡时需要先判断RF卡，然后再判断插入卡
						if(searchRFCard(curTime)) {
							break;
						}
					}
					if (searchInsertCard(curTime)) {
						break;
					}
				}

				// From the second pass on, the contactless reader is checked only once per pass.
				firstSearch = false;
				try {
					// Poll interval: a 30 s timeout spans about 300 passes.
					sleep(100);
				} catch (InterruptedException e) {
					// An interrupt does not stop the loop; only the flags do.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 停止寻卡。
	 */
	public void stopSearch(int type) {
		// Not synchronized and fires no callback. Only the magnetic reader is closed in hardware,
		// and the poll thread exits on its next pass once all three flags are false.
		if ((type & MAGNETIC_CARD) == MAGNETIC_CARD) {
			magcOpen = false;
			try {
				CmdMagcard.getInstance().colsedMagCardReader();
			} catch (SDKException e) {
				e.printStackTrace();
			}
		}
		if ((type & IC_CARD) == IC_CARD) {
			icOpen = false;
		}
		if ((type & NON_CONTACT_CARD) == NON_CONTACT_CARD) {
			rfOpen = false;
		}
	}

	/**
	 * 【功能简介】 关闭读卡器模块。
	 */
	public void closeCardReader() {
		try {
            // Calls only the SDK's stopSearch; the enable flags and the poll thread are left as
            // they are.
            CmdMagcard.getInstance().stopSearch();
        } catch (SDKException e) {
            e.printStackTrace();
        }
	}

	/**
	 * 【功能简介】 设置检查磁卡回调函数。
	 */
	public void setMagCardSearchCallback(
			MagCardSearchCallback magCardSearchCallback) {
		// Read by the poll thread each time a magnetic result is reported; null means those
		// results are not delivered.
		this.magCardSearchCallback = magCardSearchCallback;
	}

	/**
	 * 【功能简介】 设置检查插入式卡回调函数。
	 */
	public void setIcCardSearchCallback(
			IcCardSearchCallback icCardSearchCallback) {
		// Read by the poll thread on each chip card result; null means no notification.
		this.icCardSearchCallback = icCardSearchCallback;
	}

	/**
	 * 【功能简介】 设置检查非接触卡回调函数。
	 */
	public void setRfSearchCallback(RfSearchCallback rfSearchCallback) {
		// Read by the poll thread on each contactless result; null means no notification.
		this.rfSearchCallback = rfSearchCallback;
	}
}
