/*
 * Manages one USB serial link on Android. It searches for serial ports on a background thread and
 * hands them to a callback. It opens a chosen port through the system UsbManager, then reads from
 * and writes to that port. Bytes that reach the listener are appended to a fixed cache, guarded by
 * locking on the cache array, and readCache drains them from the front. read returns data only
 * after connect has succeeded, because it uses the port that connect remembers; without one it
 * returns 0.
 */
package com.evretec.smartposapi.device.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.evretec.smartposapi.device.usbserial.driver.UsbSerialDriver;
import com.evretec.smartposapi.device.usbserial.driver.UsbSerialPort;
import com.evretec.smartposapi.device.usbserial.driver.UsbSerialProber;
import com.evretec.utils.StringUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialManager {
	private String TAG = "UsbSerialManager";

	private static final int BUFSIZ = 4096;

	private static final int READ_WAIT_MILLIS = 200;

	private SerialInputOutputManager mSerialIoManager;
	private final ExecutorService mExecutor = Executors
			.newSingleThreadExecutor();

	private ArrayList<Byte> bufferArray = new ArrayList<Byte>();

	/**
	 * The cache holds at most 10240 bytes, and onNewData drops any incoming bytes beyond that.
	 */
	private final byte[] mCacheData = new byte[10240];// 缓存buffer

	/**
	 * Number of valid bytes at the front of mCacheData; onNewData and readCache change it while
	 * holding the mCacheData lock.
	 */
	private int cacheLength = 0;

	private UsbSerialPort mConnectedPort = null;

	/**
	 * 串口数据监听
	 */
	private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {

		@Override
		public void onRunError(Exception e) {
			Log.d(TAG, "Runner stopped.");
		}

		@Override
		public void onNewData(byte[] data) {
			Log.d("onNewData"," data = "+StringUtil.byte2HexStr(data));
			Log.d(TAG, "onNewData cacheLength start ="	+ cacheLength);
			if (data != null) {
				synchronized (mCacheData) {
					// Copies only what still fits: with cacheLength 10000 and 500 new bytes,
					// copyLength is 240 and 260 bytes are dropped.
					int copyLength = Math.min(data.length, mCacheData.length - cacheLength);
					if (copyLength < data.length) {
						Log.w(TAG, "onNewData cache full, dropped " + (data.length - copyLength) + " bytes");
					}
					if (copyLength > 0) {
						System.arraycopy(data, 0, mCacheData, cacheLength, copyLength);
						cacheLength += copyLength;
					}
				}
			}
			Log.d(TAG, "onNewData cacheLength end =" + cacheLength);
		}
	};

	private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);

	private List<UsbSerialPort> mEntries = new ArrayList<>();

	private FindThread mFindThread = null;

	private FindUsbSerialCallback mFindCallback;

	public boolean connect(UsbSerialPort driver, Context context) {
		Log.d(TAG, "Resumed, port=" + driver);
		if (driver == null) {
			return false;
		}
		// A null connection means the device could not be opened, so the port is never opened.
		UsbDeviceConnection connection = ((UsbManager) context
				.getSystemService(Context.USB_SERVICE)).openDevice(driver
				.getDriver().getDevice());
		if (connection == null) {
			return false;
		}

		try {
			driver.open(connection);
		} catch (IOException e) {
			Log.e(TAG, "Error setting up device: " + e.getMessage(), e);

			// The port is closed after a failed open so it is not left half set up; errors from
			// that close are ignored.
			try {
				driver.close();
			} catch (IOException e2) {
				// Ignore.
			}
			return false;
		}
		// Kept so that read can use this port without being passed it again.
		mConnectedPort = driver;
		return true;
	}

	private void stopIoManager() {
		if (mSerialIoManager != null) {
			Log.i(TAG, "Stopping io manager ..");
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
	}

	public void clearBuffer() {
		// The zero fill only wipes old contents; setting cacheLength to 0 is what makes the cache
		// read as empty.
		Arrays.fill(mCacheData, (byte) 0);
		cacheLength = 0;
	}

	public void disconnect(UsbSerialPort driver, Context context) {
		stopIoManager();
		try {
			driver.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeData(UsbSerialPort driver, byte[] data) throws IOException {
		// Every write uses a fixed 200 ms timeout.
		driver.write(data, 200);
	}

	public int readAtomic(UsbSerialPort driver, byte[] data, int timeout)
			throws IOException {
		return driver.read(data, timeout);
	}

	private int readCache(byte[] dest, int offset, int length) {
		int num = 0;
		synchronized (mCacheData) {
			num = cacheLength < length ? 0 : length;
			// take at most the cached amount
			num = cacheLength < length ? cacheLength : length;
			System.arraycopy(mCacheData, 0, dest, offset, num);
			cacheLength -= num;
			// Shifts the bytes that remain to index 0, so the next append and the next read both
			// start from the front.
			System.arraycopy(mCacheData, num, mCacheData, 0,
					mCacheData.length - num);
		}
		return num;
	}

	public int read(byte[] dest, int mTimeout, long timeout) throws IOException {
		if (mConnectedPort != null) {
			// The long timeout is narrowed to int and passed to the port's own read; the mTimeout
			// argument plays no part.
			return mConnectedPort.read(dest, (int) timeout);
		}
		return 0;
	}

	public void findAllUsbSerialPort(Context context,
			FindUsbSerialCallback callback) {
		UsbManager manager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		mFindCallback = callback;
		if (mFindThread != null) {
			mFindThread = null;
		}
		// Earlier results are cleared so that repeated searches do not pile up ports.
		mEntries.clear();
		mFindThread = new FindThread(manager);
		mFindThread.start();
	}

	/**
	 * Searches for drivers off the caller's thread, collects every port of every driver into
	 * mEntries, then reports the list.
	 */
	class FindThread extends Thread {
		UsbManager usbManager = null;

		public FindThread(UsbManager manager) {
			usbManager = manager;
		}

		@Override
		public void run() {
			List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber()
					.findAllDrivers(usbManager);

			final List<UsbSerialPort> result = new ArrayList<>();
			for (final UsbSerialDriver driver : drivers) {
				final List<UsbSerialPort> ports = driver.getPorts();
				Log.d(
						TAG,
						String.format("+ %s: %s port%s", driver,
								Integer.valueOf(ports.size()),
								ports.size() == 1 ? "" : "s"));
				mEntries.addAll(ports);
			}
			if (mFindCallback != null) {
				// The callback runs on this search thread, not on the thread that started the
				// search, and it receives mEntries itself.
				mFindCallback.onFind(mEntries);
			}
		}
	}

	/**
	 * Receives the ports found by findAllUsbSerialPort.
	 */
	public static interface FindUsbSerialCallback {

		public void onFind(List<UsbSerialPort> msg);

	}

}
