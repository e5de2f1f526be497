/*
 * Drives a serial link to an attached device: it builds command frames, reads replies delimited by
 * STX and ETX, and keeps the link logged in. Callers reach one shared instance through getInstance
 * and mostly call translate. translate logs in when the mode needs it, advances a shared sequence
 * number, writes a frame built by ProtocolCodec and, depending on the mode, reads the reply
 * through readResponse. login opens the port at a model-specific baud rate and pings the device
 * through translateNoLogin; if that fails it power-cycles the device over GPIO and retries a list
 * of rates for about a second. An I/O failure in translate clears the login flag and closes the
 * port, so the next call starts over.
 */
package com.evretec.command;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.evretec.command.device2.DeviceModel;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.utils.ModifyProductXMLUtil;
import com.evretec.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import evretec.serialport.SerialPort;

public class OldCommandTransfer extends SerialPort{
	
	private final String TAG = "CommandOldTransfer";
	private final int baudRate = 115200;
	private final int fastBaudRate = 1500000;
	private final int fastestBaudRate = 3000000;
	private final long timeoutMillis = 1000;
	/**
	 * True once the port is open and, outside raw mode, the device has answered a ping;
	 * resetConnection and the raw-mode switches clear it so that the next translate runs login
	 * again.
	 */
	private boolean logined = false;

	private final String ttyS1Path = "/dev/ttyS1";
	private final String ttyHslPath = "/dev/ttyHSL1";

	private static OldCommandTransfer instance;
	/**
	 * Frame sequence number shared by translate and translateNoLogin. It is incremented before
	 * each frame and wraps from 256 back to 1, so frames carry 1 to 255 and the first call sends
	 * 1.
	 */
	private static int sequence;
	private Context context = null;
	/**
	 * When set, login only opens the port at currentBaudRate and skips the ping and the
	 * power-cycle recovery.
	 */
	public boolean rawMode = false;
	/**
	 * Rate of the last openPort call; after a successful login it holds the rate that worked,
	 * which raw mode then reuses.
	 */
	public int currentBaudRate = baudRate;

	private OldCommandTransfer() {
		gpioController = new K21GpioController();
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Picks the device node by model: HI96 and the two ZW models use /dev/ttyS1, every other model
	 * uses /dev/ttyHSL1. The requested rate is stored in currentBaudRate even when opening fails,
	 * and security or I/O errors become a false return.
	 */
	public boolean  openPort(int driverBaudRate) {
		try{
			currentBaudRate = driverBaudRate;
			String ttyPath = ttyHslPath;

			if (DeviceModel.matchesModel("HI96") || DeviceModel.matchesModel("ZW-DT200")|| DeviceModel.matchesModel("ZW-WT200")) {
				ttyPath = ttyS1Path;
			} else if (DeviceModel.matchesModel("X990")
					|| DeviceModel.matchesModel("A9")
					|| DeviceModel.matchesModel("i80")
					|| DeviceModel.matchesModel("i50")
					|| DeviceModel.matchesModel("M60")
					|| DeviceModel.matchesModel("S300") ) {
				ttyPath = ttyHslPath;
			} else if (DeviceModel.matchesModel("P990-XD")){
				ttyPath = ttyHslPath;
			}

			return openSerialPort(new File(ttyPath), driverBaudRate);
		}catch(SecurityException e){
			e.printStackTrace();
			return false;
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Lazily creates the single instance with a double-checked test under a lock on the Transfer
	 * class.
	 */
	public static OldCommandTransfer getInstance(){
		if(instance == null){
			synchronized (Transfer.class) {
				if(instance == null){
					instance = new OldCommandTransfer();
				}
			}
		}
		return instance;
	}

	/**
	 * MODE_SEND and MODE_QUERY write a full frame and wait for the reply; MODE_SEND_RECEIVE writes
	 * a send-only frame and returns status 0 without reading; MODE_RECEIVE only reads a frame; any
	 * other value throws. Every mode except MODE_QUERY logs in first, so MODE_QUERY needs the link
	 * to be open already. Two seconds are added to the caller's timeout, so 3000 becomes 5000 ms
	 * for the first reply byte.
	 */
	public synchronized TransferResponse translate(byte[] cmdCode, byte[] commdData, int timeoutMillis, int runMode)
			throws SDKException {
		Log.d(TAG, "send >>> cmd:" + StringUtil.byte2HexStr(cmdCode));
		Log.d(TAG, "send >>> params:" + StringUtil.byte2HexStr(commdData));
		timeoutMillis += 2000;//加上安全延迟
		Log.d(TAG, "translate cmd:" + StringUtil.byte2HexStr(cmdCode));
		// In PCBA test mode every command is refused before the port is touched.
		if(ModifyProductXMLUtil.isPcbaTest()) {
			Log.d(TAG, "isPcbaTest cmd:" + StringUtil.byte2HexStr(cmdCode));
			throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
		}

		if(runMode!=MODE_QUERY){
			login();
			if(!logined){
				Log.d(TAG, "isLogined=false cmd:" + StringUtil.byte2HexStr(cmdCode));
				throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
			}
		}
		if(++sequence > 255) {
			sequence = 1;
		}

		if (runMode==MODE_SEND || runMode==MODE_QUERY) {
			byte[] frame = codec.buildFrame((byte) sequence, cmdCode, commdData);
			lastFrame = frame;			
			try {
				write(frame);
				return readResponse(cmdCode, timeoutMillis, MODE_SEND);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				// Dropping the login and closing the port makes the next call reopen the link and
				// ping it again.
				resetConnection();
				throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
			}
		} else if (runMode == MODE_SEND_RECEIVE) {
			byte[] frame = codec.buildSendOnlyFrame((byte) sequence, cmdCode, commdData);
			lastFrame = frame;
			try {
				write(frame);
				TransferResponse resp = new TransferResponse();
				resp.setStatus(0);
				
				return resp;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				resetConnection();
				throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
			}
		} else if (runMode == MODE_RECEIVE) {
			try {
				return readResponse(null, timeoutMillis, MODE_RECEIVE);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				resetConnection();
				throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
			}
		} else {
			throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER);
		}
	}

	private void resetConnection() {
		logined = false;
		closeSerialPort();
	}

	private TransferResponse readResponse(byte[] cmdCode, int timeout, int runMode) throws IOException,
			SDKException {
		StringBuffer tempTraceCod = new StringBuffer();
		byte[] inputBuffer = { 51 };

		// The wait for the first byte is never shorter than 300 ms; the later reads use fixed
		// limits of 1000 and 2000 ms.
		if (timeout < 300) {
			timeout = 300;
		}
		int readNum = read2(inputBuffer, 1, timeout);
		tempTraceCod.append(StringUtil.byte2HexStr(inputBuffer));
		if (readNum < 0) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		} else if (readNum != 1) {
			// Only a timeout on the first byte closes the connection; short reads later in the
			// frame just throw.
			resetConnection();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
		}

		// a leading zero byte may precede STX
		if (inputBuffer[0] == 0) {
			readNum = read2(inputBuffer, 1, 1000);
			tempTraceCod.append(StringUtil.byte2HexStr(inputBuffer));
			if (readNum < 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
			} else if (readNum != 1) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			}
		}

		// The frame must start with STX (0x02), optionally after the single zero byte skipped
		// above.
		if (inputBuffer[0] != 2) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_STX_ERROR);
		}

		byte[] dLen = new byte[2];
		readNum = read2(dLen, 2, 2000);
		tempTraceCod.append(StringUtil.byte2HexStr(dLen));
		if (readNum < 0) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		} else if (readNum != 2) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
		}
		// length is BCD encoded, so its hex form reads as a decimal number
		int dataLen = Integer.valueOf(StringUtil.byte2HexStr(dLen)).intValue();

		// data followed by ETX and one check byte
		int totalLen = dataLen + 1 + 1;
		// With dataLen 5, seven bytes are read and data[5] must be ETX (0x03); the whole array,
		// including the check byte at data[6], goes to the codec.
		byte[] data = new byte[totalLen];
		readNum = read2(data, totalLen, 2000);
		tempTraceCod.append(StringUtil.byte2HexStr(data));
		if (readNum < 0) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		} else if (readNum != totalLen) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
		}

		if (data[data.length - 2] != 3) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_ETX_ERROR);
		}
		// Frames in MODE_RECEIVE have no sent command to match, so they go to parseReceivedFrame;
		// other replies are parsed against the command code that was sent.
		if (runMode == MODE_RECEIVE) {
			return codec.parseReceivedFrame(data);
		} else {
			return codec.parseResponse(data, cmdCode);
		}
	}

	private K21GpioController gpioController=null;
	/**
	 * Returns at once when already logged in. Outside raw mode it first tries the model's default
	 * rate from getBaudRate together with a ping, and only falls back to power cycling when that
	 * fails.
	 */
	private synchronized boolean login() {
		if (logined) {
			return true;
		}
		if (rawMode) {
			if (openPort(currentBaudRate)) {
				logined = true;
				return true;
			}
			return false;
		}
		if (openPort(getBaudRate()) && checkConnection()) {
			logined = true;
			return true;
		}

		// reset the terminal by power cycling it
		gpioController.K21PowerOff();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gpioController.K21PowerOn();
		// After power-on, P990-XD, i80, M60, i50 and S300 wait 3000 ms before probing, while other
		// models wait 1000 ms; the probe window starts after this delay.
		if (DeviceModel.matchesModel("P990-XD")
				|| DeviceModel.matchesModel("i80")
				|| DeviceModel.matchesModel("M60")
				|| DeviceModel.matchesModel("i50")
				|| DeviceModel.matchesModel("S300")) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		long openingTime = SystemClock.elapsedRealtime();
		// Rates to retry after the power cycle: P990-XD and HI96 try 1500000, 115200 and 3000000
		// in that order, the ZW models try only 1500000, and all other models try only 3000000.
		int baudRates[] = {fastestBaudRate};
		if (DeviceModel.matchesModel("P990-XD")||DeviceModel.matchesModel("HI96")) {
			int temp[] = {fastBaudRate, baudRate, fastestBaudRate};
			baudRates = temp;
		} else if(DeviceModel.matchesModel("ZW-WT200")
				|| DeviceModel.matchesModel("ZW-DT200")) {
			int temp[] = {fastBaudRate};
			baudRates = temp;
		}
		// Full passes over the rate list repeat until one second has passed. The time is checked
		// only between passes, so a pass that starts just before the limit still runs to its end.
		while ((SystemClock.elapsedRealtime() - openingTime) < 1000) {
			for (int i = 0; i < baudRates.length; i++) {
				if (openPort(baudRates[i])) {
					logined = checkConnection();
					if (logined) {
						return true;
					}
					// A port that opened but did not answer the ping is closed, followed by a 200
					// ms pause, before the next rate is tried.
					closeSerialPort();
                	try {
                		Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}			
			}
			if (logined) {
				break;
			}
		}

		// Reaching this point means no rate answered within the window, and logined stays false.
		return false;
	}

	/**
	 * Default first-try rate: 1500000 for HI96, P990-XD and the ZW models, 3000000 for every other
	 * model.
	 */
	public int getBaudRate() {
		int baudRate = fastestBaudRate;
		if (DeviceModel.matchesModel("HI96")
				|| DeviceModel.matchesModel("P990-XD")
				|| DeviceModel.matchesModel("ZW-DT200")
				|| DeviceModel.matchesModel("ZW-WT200")
				) {
			baudRate = fastBaudRate;
		} else if(DeviceModel.matchesModel("X990")
				|| DeviceModel.matchesModel("i80")
				|| DeviceModel.matchesModel("M60")
				|| DeviceModel.matchesModel("i50")
				|| DeviceModel.matchesModel("A9")
				|| DeviceModel.matchesModel("S300")
				) {
			baudRate = 3000000;
		}
		return baudRate;
	}

	/**
	 * Both raw-mode switches clear logined, so the next non-query translate goes through login
	 * again under the new mode.
	 */
	public void enterRawMode() {
		rawMode = true;
		logined = false;
	}

	public void exitRawMode() {
		rawMode = false;
		logined = false;
	}
	
	public boolean checkConnection() {
		return pingDevice();
	}

	/**
	 * Sends command 0xF1 0x01 without logging in and treats the link as up only when the reply
	 * status is 0; any exception, including a timeout, counts as down. readResponse raises the 200
	 * ms timeout to 300 ms.
	 */
	private boolean pingDevice() {
		try {
			TransferResponse resp = translateNoLogin(new byte[] { -15, 1 }, null, 200);
			if (resp.getStatus() == 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Sends a full frame and reads the reply with no login step, no PCBA test check and no
	 * two-second margin, and it leaves the port open on an I/O error. It shares the sequence
	 * counter with translate but does not update lastFrame.
	 */
	public synchronized TransferResponse translateNoLogin(byte[] cmdCode, byte[] commdData, int timeoutMillis) throws SDKException {

		if(++sequence > 255) {
			sequence = 1;
		}
		byte[] frame = codec.buildFrame((byte) sequence, cmdCode, commdData);		
		try {
			write(frame);
			return readResponse(cmdCode, timeoutMillis, MODE_SEND);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		}
	}



	/**
	 * Returns the name of the running process with the given pid, or an empty string when none
	 * matches, and needs setContext to have been called first. A matching process whose package
	 * lookup throws is skipped, because the exception is swallowed before its name is taken.
	 */
	private String getProcessName(int pid) {
		List<ActivityManager.RunningAppProcessInfo> runningApps = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningAppProcesses();

		PackageManager pm = context.getPackageManager();

		String processName = "";

		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			try {
				if (procInfo.pid == pid) {
					pm.getApplicationLabel(pm.getApplicationInfo(procInfo.processName, PackageManager.GET_META_DATA));

					processName = procInfo.processName;
				}
			} catch (Exception e) {}
		}

		return processName;
	}

	/**
	 * Last frame written by translate; translateNoLogin leaves it unchanged.
	 */
	private byte[] lastFrame = null;
	private ProtocolCodec codec = new ProtocolCodec();
	/**
	 * readResponse receives MODE_SEND for every reply to a sent frame, MODE_QUERY replies
	 * included.
	 */
	private final int MODE_SEND = 0;
	private final int MODE_SEND_RECEIVE = 1;
	private final int MODE_RECEIVE = 2;
	private final int MODE_QUERY = 3;
	private final int ERR_NONE = 0;
	private final int ERR_IO = -1;
	private final int ERR_TIMEOUT = -2;
	private final int ERR_STX = -4;
	private final int ERR_ETX = -5;
	private final int ERR_LRC = -6;
	private final int ERR_LENGTH = -7;
	private final int ERR_STATE = -8;
	private final int ERR_BUSY = -9;
	private final int ERR_UNKNOWN = -10;

}
