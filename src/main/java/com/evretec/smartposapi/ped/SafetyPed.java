package com.evretec.smartposapi.ped;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.CommonUtils;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.HardWareInfoUtil;
import com.evretec.utils.StringUtil;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafetyPed {

	private static SafetyPed instance = null;
	private static Context mContext = null;
	private static final String TAG = "SafetyPed";
	private static final boolean D = false;
	private int timeout = 60;
	private static TouchPinThread mTask;
	private Bundle tempParam;
	private static SharedPreferences mPreferences = null;
	private static boolean mIsSupported; // is support touch screen random keyboard
	private List<KeyCoorInfo> keyCoorInfoList = null;
	private static final String SEPARATOR_VERTICAL_LINE = "|"; // vertical line
																// separator
	private static final String SEPARATOR_HORIZONTAL_LINE = "-"; // horizontal
																	// line
																	// separator
	private static final String SEPARATOR_VERTICAL_LINE_DE = "\\|";
	private static final String TAG_CONF = "E"; // confirm tag
	private static final String TAG_CANCEL = "C"; // cancel tag
	private static final String TAG_DEL = "B"; // delete tag
	private static final String TAG_NUM = "N"; // number tag
	private static final String TAG_DEF = "Z"; // default tag
	private static final String TAG_DEL_ALL = "R"; // delete all tag
	
	private static boolean isSupportProcFile = true;  
	
	public static final int PIN_ALGO_MKSK_3DES = 0x01;
	public static final int PIN_ALGO_MKSK_AES = 0x02;
	public static final int PIN_ALGO_MKSK_SM4 = 0x03;
	public static final int PIN_ALGO_DUPKPT_3DES = 0x04;

	public static final int PIN_KEYSTOR_MKSK_DES = 0x01;
	public static final int PIN_KEYSTOR_MKSK_AES = 0x02;
	public static final int PIN_KEYSTOR_MKSK_SM4 = 0x03;
	public static final int PIN_KEYSTOR_DUKPT_DES = 0x04;

	public static final int PIN_BLOCK_FORMAT_0 = 0X03;
	public static final int PIN_BLOCK_FORMAT_1 = 0X04;
	public static final int PIN_BLOCK_FORMAT_2 = 0X05;
	public static final int PIN_BLOCK_FORMAT_3 = 0X06;
	public static final int PIN_BLOCK_CUSTOM_1 = 0X07;
	public static final int PIN_BLOCK_CUSTOM_2 = 0X08;

	public static final int PIN_BLOCK_CUSTOM_3 = 0X83;	
	public static final int PIN_BLOCK_CUSTOM_4 = 0X84;
	public static final int PIN_BLOCK_CUSTOM_5 = 0X85;
	public static final int PIN_BLOCK_CUSTOM_6 = 0X86;

	// screen power off and on
	private static ScreenPowerThread mPowerThread;
	private static PowerManager.WakeLock mWakeLock;

	private static boolean isSleepUseBroadcast = false;
	// store the previous status bar state
	private static boolean mStatusBarState;

	/**
	 * get the SafetyPed instance
	 * @return the SafetyPed instance
	 */
	public static SafetyPed getInstance(Context context) {
		// Not synchronized; the context and preferences come from the first caller until
		// cancelPinInput clears the instance.
		if (instance == null) {
			instance = new SafetyPed();
			SafetyPed.mContext = context;
			if (mPreferences == null) {
				mPreferences = context.getSharedPreferences("PinPadConfig", 0);
			}
		}
		return instance;
	}

	/**
     * compare k21 app version,  is exceed setVersion
     * @param setVersion  like 1.6.4 or 1.4.2
     * @return  true : is exceed setVersion or k21 app info is empty, default return true
     * false : lower than the setVersion
     */
    private static boolean compareK21AppVersion(String setVersion){

        try {
            DeviceInfo deviceInfo = TerminalManager.getInstance().getDeviceInfo();
            if(deviceInfo != null){

                if(!StringUtil.isEmpty(deviceInfo.getAppVersion())) {
                    String appInfo = deviceInfo.getAppVersion();
                    String k21Pro = CommonHelper.getK21Pro(appInfo);

                    com.evretec.utils.Log.v(TAG, "k21 app pro:" + k21Pro);

                    if("X990".equalsIgnoreCase(k21Pro)){
                       if(CommonUtils.cmpVersion(CommonHelper.getK21AppVer(appInfo),setVersion) < 0){
                           com.evretec.utils.Log.v(TAG, "k21 app is lower than " + setVersion);
                           return false;
                       }
                    }
                }
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }

        return true;
    }

	/**
	 * Random Keyboard Initialize
	 * 
	 * @param paramInit
	 *            Random keyboard parameters
	 * @param keyCoorInfos
	 *            the Number keys coordinates
	 * @return The parsed information returned by Random keyboard
	 */
	public Map<String, String> initPed(Bundle paramInit,List<KeyCoorInfo> keyCoorInfos) {
		Log.d(TAG, "initPed---paramInit:" + paramInit);
		
		int[] keyValues = new int[1];
		keyValues[0] =0;
		boolean isDisplayKeyValue = true;
		
		if (keyCoorInfos == null) {
			Log.e(TAG, "keyCoorInfos is null");
			return null;
		}
		this.keyCoorInfoList = keyCoorInfos;
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < keyCoorInfos.size(); i++) {
			String keyId = keyCoorInfos.get(i).getKeyId();
			if (!StringUtil.isEmpty(keyId)) {
				// Key ids must be unique and non-empty because the returned map is keyed by them;
				// a duplicate or empty id makes the call return null.
				if (m.containsKey(keyId)) {
					Log.e(TAG, "keyCoorInfos have more than one of the same key:"
									+ keyId);
					return null;
				} else {
					m.put(keyId, "");
				}
			} else {
				Log.e(TAG, "keyCoorInfos have key is empty");
				return null;
			}
		}
		Bundle param = paramInit;
		int encrypted = 0;
		int mode = 1;
		
		if (param != null) {

			Log.d(TAG, "lenLimit:" + param.getIntArray("lenLimit"));
			Log.d(TAG, "timeout:" + param.getInt("timeout"));

			if (param.containsKey("encrypted")) {
				Log.d(TAG, "encrypted:" + param.getBoolean("encrypted"));
			}
			if (!param.containsKey("lenLimit")) {
				param.putIntArray("lenLimit", new int[] { 0, 6 });
			}

			if (!param.containsKey("timeout")) {
				param.putInt("timeout", 60);
			}

			if (!param.containsKey("encrypted")) {
				param.putBoolean("encrypted", true);
			}
			
			if (param.containsKey("displaykeyvalue")) {
				keyValues =  param.getIntArray("displaykeyvalue");
				// Exactly 10 values select mode 0, one value per number key; any other length
				// keeps the default number tags.
				if (keyValues.length==0  || keyValues.length!=10) {
					isDisplayKeyValue = true;
				}else{
					isDisplayKeyValue = false;
				}
		
			}
		}  else {
			param = new Bundle();
			param.putIntArray("lenLimit", new int[] { 0, 6 });
			param.putInt("timeout", 60);
			param.putBoolean("encrypted", true);
		}

		tempParam = param;

		int[] lenLimit = param.getIntArray("lenLimit");
		String pinLength = "";

		// Sorted ascending before sending, e.g. {6, 0} becomes "0|6". The array from the caller's
		// Bundle is sorted in place.
		Arrays.sort(lenLimit);
		for (int i = 0; i < lenLimit.length; i++) {
			pinLength += lenLimit[i] + "|";

		}
		if (!StringUtil.isEmpty(pinLength)) {
			// Drops the trailing "|". An empty lenLimit leaves pinLength empty.
			pinLength = pinLength.substring(0, pinLength.length() - 1);
		}

		timeout = param.getInt("timeout");
		if (param.getBoolean("encrypted", true)) {
			// Sent as a byte, so 0xff flags encrypted input and 0 plain input.
			encrypted = 0xff;
		}

		Log.v(TAG, "pinLength=" + pinLength);
		try {
			boolean ret = Ped.getInstance().takeoverTouchScreen(
					pinLength.getBytes(), timeout, (byte) encrypted);
			Log.d(TAG, "takeoverTouchScreen=" + ret);
			if (!ret) {
				return null;
			}
			String pinOrder = getAllBtnCoordStr(keyCoorInfos,keyValues,isDisplayKeyValue ==true?(byte)1:(byte)0);
			com.evretec.utils.Log.i(TAG, "button coord str " + pinOrder);
			if (!StringUtil.isEmpty(pinOrder)) {
			    // k21 app from v1.6.4 on takes the key value display mode, older ones always mode 1
			    if(compareK21AppVersion("1.6.4")){
                    mode = isDisplayKeyValue ? 1 : 0;
                }
				// The key count sent is the full list size, including function keys, not only
				// number keys.
				byte[] result = Ped.getInstance().touchScreenPinpad((byte) mode, keyCoorInfoList.size(), pinOrder.getBytes());
				// The reply is expected in the same "type|value|x1|y1|x2|y2-" form as the request;
				// only number keys ("N") are mapped back to their key ids.
				return parseRandomKeyBoard(new String(result));
			} else {
				com.evretec.utils.Log.e(TAG, "k21 return The password order is empty");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * query Random keyboard is support
	 * 
	 * @return returns true is support Random keyboard or false is not
	 */
	public boolean isSupported() {
		Log.d(TAG, "isSupported()");
		boolean ret = false;
		try { 
		    DeviceInfo deviceInfo = TerminalManager.getInstance().getDeviceInfo();
            if(deviceInfo != null){

                if(!StringUtil.isEmpty(deviceInfo.getAppVersion())) {

                    String appInfo = deviceInfo.getAppVersion();
                    String k21Pro = CommonHelper.getK21Pro(appInfo);

                    Log.v(TAG, "k21 app pro:" + k21Pro);

                    if("X990".equalsIgnoreCase(k21Pro)){
                        // X990 firmware older than 1.4.2 does not support the random keyboard,
                        // whatever the hardware reports.
                        if(CommonUtils.cmpVersion(CommonHelper.getK21AppVer(appInfo),"1.4.2") < 0){
                            Log.v(TAG, "k21 app is lower than 1.4.2");
                            mIsSupported = false;
                            return false;
                        }
                    }
                }
            }


            byte[] temp = TerminalManager.getInstance().getHardwareInfo();
		    // Touch support is read from the hardware info only when it parses; otherwise support
		    // is false.
		    if(HardWareInfoUtil.getInstance().init(temp))
		    {
		        ret = HardWareInfoUtil.getInstance().isTouchScreenModel();
		    }

		} catch (SDKException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "isSupported:" + ret);
		// remember the ability to support the pin
		mIsSupported = ret;
		return mIsSupported;
	}

	/**
	 * start enter pin operation Returns the interface to the user, the
	 * interface according to the user's subscription to trigger the result of
	 * the event callback
	 * 
	 * @param param
	 *            param the parameter
	 * @param operationPedListener
	 *            operate the interface callback to notify the user returns the
	 *            result of the operation
	 * @throws PINPADException
	 *             cust throw special exception status
	 */
	public void startPinInput(Bundle param, OperationPedListener operationPedListener) throws PINPADException {
		Log.d(TAG, "startPinInput-------");
		if (param == null || operationPedListener == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
		}

		// init param is null or keyCoorInfos is null, equals call initPed
		if (keyCoorInfoList == null || tempParam == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_NO_INIT);
		}

		// The support result is cached in a static; isSupported is queried only while it is false.
		if (!mIsSupported) {
			if (!isSupported()) { // check the support property
				Log.e(TAG, "please call isSupported() first\uff0c or not support-------");
				throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
			}
		}

		Log.d(TAG, "keyIndex:" + param.getInt("keyIndex"));
		String panForLog = param.getString("pan");
		Log.d(TAG, "pan length:" + (panForLog == null ? 0 : panForLog.length()));
		Log.d(TAG, "algorithmType:" + param.getInt("algorithmType"));
		Log.d(TAG, "pinblockType:" + param.getInt("pinblockType"));
		if (param.containsKey("random")) {
			byte[] randomForLog = param.getByteArray("random");
			Log.d(TAG, "random length:" + (randomForLog == null ? 0 : randomForLog.length));
		}
		Log.d(TAG, "keyStorType:" + param.getInt("keyStorageType"));
		com.evretec.utils.Log.d(TAG, "confirmReturnTag:" + param.getBoolean("confirmReturnTag"));
		
		int keysType;
		int algoStorType = -1;
		
		if (!param.containsKey("keyIndex")) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
		}
		int tmkKeyIndex = param.getInt("keyIndex", 1);

		// Key index must be 1 to 100; a missing key throws before the default of 1 is ever used.
		if (tmkKeyIndex < 1 || tmkKeyIndex > 100) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
		}
		String accountNo = "";
		if (!param.containsKey("pan")) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
		} else {
			accountNo = param.getString("pan");
			if (accountNo != null && !"".equals(accountNo)) {
				// A non-empty PAN must be 13 to 20 characters; null or empty is passed on as "".
				if (accountNo.length() > 20 || accountNo.length() < 13) {
					throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
				}
			} else {
				accountNo = "";
			}
		}

		// set default values for algorithm and pinBlock parameters
		if (!param.containsKey("algorithmType")) {
			param.putInt("algorithmType", PIN_ALGO_MKSK_3DES);
		}

		if (!param.containsKey("pinblockType")) {
			param.putInt("pinblockType", PIN_BLOCK_FORMAT_0);
		}

		// Without an explicit storage type the algorithm picks both the algorithm byte and the key
		// type; with one, algoStorType stays -1 and is passed as (byte) 0xFF.
		if (!param.containsKey("keyStorageType")) {
			int algorithmType = param.getInt("algorithmType");
			switch (algorithmType) {
			case PIN_ALGO_MKSK_3DES:
				algoStorType = 1;
				keysType = 0;
				break;
			case PIN_ALGO_MKSK_AES:
				algoStorType = 3;
				keysType = 6;
				break;
			case PIN_ALGO_MKSK_SM4:
				algoStorType = 2;
				keysType = 3;
				break;
			case  PIN_ALGO_DUPKPT_3DES:
					algoStorType = 1;
					keysType = 1;
				break;
			default:
				algoStorType = 1;
				keysType = 0;
			}
		}else{			
			int algorithmType = param.getInt("keyStorageType");
			switch (algorithmType) {
			case PIN_KEYSTOR_MKSK_DES:
				keysType = 0;
				break;
			case PIN_KEYSTOR_MKSK_AES:
				keysType = 6;
				break;
			case PIN_KEYSTOR_MKSK_SM4:
				keysType = 3;
				break;
			case  PIN_KEYSTOR_DUKPT_DES:
					keysType = 1;
				break;
			default:
				keysType = 0;
			}			
		}
		
		// map to the key storage type passed on to the pin input thread
		if(keysType == 3){
			keysType = 5;
		}else if(keysType == 6){
			keysType = 7;
		}else if (keysType == 0){
			keysType = 4;
		}else if (keysType == 1){
			keysType = 8;
		}
		
		param.putInt("keyStorageType", keysType);
		
		Log.d(TAG, "after desType:" + algoStorType);
		Log.d(TAG, "after keysType:" + param.getInt("keyStorageType"));

		try {
			isSleepUseBroadcast = param.getBoolean("sleepBroadcast", false);
			Log.v(TAG, "sleepBroadcast:" + isSleepUseBroadcast);
			// Takes the touch screen, status bar and home key before the thread starts; on failure
			// endInputPin hands them back.
			setTouchPinModel2(mContext, true);
			if (mTask != null) {
				// Only one pin thread runs at a time; an earlier one is interrupted and replaced.
				mTask.interrupt();
			}
			mTask = null;
			mTask = new TouchPinThread(mContext, tmkKeyIndex, param.getInt(
					"pinblockType", PIN_BLOCK_FORMAT_0), param.getInt("keyStorageType", 0),
					(byte) algoStorType, accountNo, param.getByteArray("random"), tempParam
							.getBoolean("encrypted", true), param.getBoolean("confirmReturnTag"),
					operationPedListener);
			mTask.start();
		} catch (Exception e) {
			e.printStackTrace();
			endInputPin();
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
		}
	}

	/**
	 * this method will stop enter pin transfer API
	 * 
	 * @return true if the pin input was cancelled
	 */
	public boolean endInputPin() {
		Log.d(TAG, "endInputPin()---");
		try {
			cancelPinInput();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void cancelPinInput() {
		Log.d(TAG, "cancelPinInput()----");
		if (mTask != null) {
			mTask.cancel();
			// Thread.interrupted() clears the interrupt flag of the calling thread, not of mTask.
			TouchPinThread.interrupted();
		}
		setTouchPinModel2(mContext, false);
		mTask = null;
		// Clearing the singleton makes the next getInstance build a new object, so initPed must be
		// called again before startPinInput.
		instance = null;
	}
	
	/**
	 * get all button coordinate string
	 * @param keyCoorInfos
	 * @return
	 */
	private String getAllBtnCoordStr(List<KeyCoorInfo> keyCoorInfos) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keyCoorInfos.size(); i++) {
			KeyCoorInfo tempKey = keyCoorInfos.get(i);
			String keyTypeStr = "";
			if (tempKey.getType() == 1) { // default1 confirm button
				keyTypeStr = TAG_CONF;
			} else if (tempKey.getType() == 2) { // default 2 cancel button
				keyTypeStr = TAG_CANCEL;
			} else if (tempKey.getType() == 3) { // default 3 delete button
				keyTypeStr = TAG_DEL;
			} else if (tempKey.getType() == 4) { //  4 ResetClear button
				keyTypeStr = TAG_DEL_ALL;
			} else { //number button
				keyTypeStr = TAG_NUM;
			}

			sb.append(getBtnCoordString(keyTypeStr, keyCoorInfos.get(i))
					+ SEPARATOR_HORIZONTAL_LINE); // button coordinate string
		}

		return sb.toString();
	}

	/**
	 * get all Button coordinates string
	 * @param keyCoorInfos
	 *            the keys coordinates
	 * @param keyValues
	 *            the values shown on the number keys
	 * @param mode
	 *            Mode 1: default tag for the number keys; 0: values taken from keyValues
	 * @return
	 */
	private String getAllBtnCoordStr(List<KeyCoorInfo> keyCoorInfos,int[] keyValues, byte mode) {
		StringBuffer sb = new StringBuffer();
		int count = 0;
		// kept across keys, a key of another type reuses the previous value
		String default_value = "";
		for (int i = 0; i < keyCoorInfos.size(); i++) {
			KeyCoorInfo tempKey = keyCoorInfos.get(i);
			String keyTypeStr = TAG_NUM;

			if (tempKey.getType() == 1) { // default 1 confirm button
				keyTypeStr = TAG_CONF;
				default_value = "13";
			} else if (tempKey.getType() == 2) { // default 2 cancel button
				keyTypeStr = TAG_CANCEL;
				default_value = "27";
			} else if (tempKey.getType() == 3) { // default 3 delete button
				keyTypeStr = TAG_DEL;
				default_value = "08";
			} else if (tempKey.getType() == 4) { //  4 ResetClear button
				keyTypeStr = TAG_DEL_ALL;
				default_value = "24";
			} else if (tempKey.getType() == 0) { // number button
				if (mode == 1) {
					default_value = TAG_DEF;
				} else {
					// decimal character code of the digit
					default_value = "" + (keyValues[count] + 0x30);
					count++;
				}
			}

			sb.append(getBtnCoordString(keyTypeStr, keyCoorInfos.get(i),
					default_value) + SEPARATOR_HORIZONTAL_LINE);
		}
		return sb.toString();
	}

	private String getBtnCoordString(String keyTypeStr, KeyCoorInfo btnCoord) {
		return keyTypeStr + SEPARATOR_VERTICAL_LINE + TAG_DEF
				+ SEPARATOR_VERTICAL_LINE + getBtnCoordinate(btnCoord);
	}

	private String getBtnCoordString(String keyTypeStr, KeyCoorInfo btnCoord, String default_value) {
		return keyTypeStr + SEPARATOR_VERTICAL_LINE + default_value
				+ SEPARATOR_VERTICAL_LINE + getBtnCoordinate(btnCoord);
	}

	private String getBtnCoordinate(KeyCoorInfo btnCoord) {
		return btnCoord.getX1() + SEPARATOR_VERTICAL_LINE + btnCoord.getY1()
				+ SEPARATOR_VERTICAL_LINE + btnCoord.getX2()
				+ SEPARATOR_VERTICAL_LINE + btnCoord.getY2();
	}

	private Map<String, String> parseRandomKeyBoard(String results) {
		Map<String, String> keyMap = new HashMap<String, String>();
		try {
			String[] keyArray = results.split(SEPARATOR_HORIZONTAL_LINE);

			for (int i = 0; i < keyArray.length; i++) {
				String[] keyInfo = keyArray[i].split(SEPARATOR_VERTICAL_LINE_DE);
				for (int j = 0; j < keyCoorInfoList.size(); j++) {
					KeyCoorInfo tempKey = this.keyCoorInfoList.get(j);
					if (tempKey != null
							&& (tempKey.getX1() + "").equals(keyInfo[2])
							&& (tempKey.getY1() + "").equals(keyInfo[3])
							&& (tempKey.getX2() + "").equals(keyInfo[4])
							&& (tempKey.getY2() + "").equals(keyInfo[5])
							&& TAG_NUM.equals(keyInfo[0])) {
						keyMap.put(tempKey.getKeyId(), keyInfo[1]);
						break;
					}
				}
			}
		} catch (Exception e) { // parse error
			e.printStackTrace();
		}

		return keyMap;
	}

	/**
	 * store Random PIN keyboard length param
	 * 
	 * @param pinLength
	 */
	private void setPinLength(byte[] pinLength) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("KeyLength", pinLength.length);
		for (int i = 0; i < pinLength.length; i++) {
			editor.putInt("Length" + i, pinLength[i]);
		}
		editor.commit();
	}

	/**
	 * get stored Random PIN keyboard length param
	 * 
	 * @return
	 */
	private byte[] getPinLength() {
		byte[] tempLength = null;
		if (mPreferences != null) {

			// -1 means no length was stored; a stored count reads each entry back, with -1 bytes
			// for missing ones.
			int keyLength = mPreferences.getInt("KeyLength", -1);
			if (keyLength == (-1)) {
				return tempLength;
			}
			tempLength = new byte[keyLength];

			for (int i = 0; i < keyLength; i++) {
				tempLength[i] = (byte) mPreferences.getInt("Length" + i, -1);
			}
		}
		return tempLength;
	}

	/**
	 * set specified equipment under the random keyboard input
	 * 
	 * @param context
	 */
	protected static void setTouchPinModel2(Context context, boolean flag) {
		Log.v(TAG, "setTouchPinModel(" + flag + ")");
		SoSDKManager mDevices = (SoSDKManager) context.getSystemService("SoSDKService");
		try {
			if (!flag) {
				Ped.getInstance().releaseTouchScreen();
				// Must match the mode used when enabling: isSleepUseBroadcast is read from the
				// current start call, so it decides whether the receiver is unregistered or the
				// polling thread is stopped.
				if (isSleepUseBroadcast) {
					context.unregisterReceiver(mPowerReceiver);
				} else {
					if (mPowerThread != null) {
						// Checked by the loop between steps so it returns without sleeping out the
						// full cycle.
						mPowerThread.stopRequested = true;
						mPowerThread.interrupt();
						mPowerThread = null;
					}
				}
			} else {
				if (isSleepUseBroadcast) {
					context.registerReceiver(mPowerReceiver, getFilter());
				} else {
					if (mPowerThread == null) {
						mPowerThread = new ScreenPowerThread();
						// A running thread is kept; the thread is recreated only after disable
						// sets it to null.
						mPowerThread.start();
					}
				}
			}
			// The status bar state must be read before setStatusbarState overwrites it, so the
			// restore on disable gets the prior value.
			if (flag) {
				getStatusBarState();
			}
			boolean setStatusState = false;
			Log.v(TAG, "set control to :" + flag);
			// On enable the status bar is set to true; on disable it goes back to the state saved
			// by getStatusBarState when input started.
			setStatusState = flag ? flag : mStatusBarState;
			mDevices.setStatusbarState(setStatusState);
			mDevices.setKeyHomeState(flag);
			mDevices.setK21UsingTP(flag);

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}

	/**
	 * unlock system screen
	 */
	private static void unlockSystemScreen() {
		PowerManager power = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		@SuppressWarnings("deprecation")
		PowerManager.WakeLock wl = power.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DPA");
		mWakeLock = wl;
		mWakeLock.acquire();
	}

	/**
	 * release screen lock
	 */
	private static void releaseScreenLock() {
		// Releasing only a held lock avoids the RuntimeException release() throws on an unheld
		// lock.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * get status bar state
	 */
	private static void getStatusBarState() {
		SoSDKManager mDevices = (SoSDKManager) mContext.getSystemService("SoSDKService");
		try {
			mStatusBarState = mDevices.getStatusbarState();
			Log.d(TAG, "status bar state=" + mStatusBarState);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compare the length limit for PIN input is the same
	 * 
	 * @param src
	 * @param dts
	 * @return
	 */
	private boolean comparePinLength(byte[] src, byte[] dts) {
		// Null on either side counts as different.
		if (src == null || dts == null) {
			return false;
		}
		if (src.length != dts.length) {
			return false;
		}

		for (int i = 0; i < src.length; i++) {
			if (src[i] != dts[i]) {
				return false;
			}
		}

		return true;
	}

	private String showLength(byte[] len) {
		String length = "";
		for (int idx = 0; idx < len.length; idx++) {
			length += len[idx] + " ";
		}
		return length;
	}

	private static void switchTouchScreen(boolean show) {
		Log.d(TAG, "switchTouchScreen: isK21Screen=" + show);
		try {
			setK21UsingTP(show);

			// Gives the system time to apply the touch panel ownership change before the PED is
			// told to switch its interrupt; 0 hands the screen to the PED, 1 takes it away.
			Thread.sleep(100);

			Ped.getInstance().switchInterruptTouchScreen(show ? 0 : 1);
			if (mTask != null) {
				// The running pin task is marked finished while the screen is off and unfinished
				// once it is back.
				mTask.setFinished(show ? false : true);
			}
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static void setK21UsingTP(boolean openTP) {
		SoSDKManager mDevices = (SoSDKManager) mContext.getSystemService("SoSDKService");
		try {
			boolean isK21 = mDevices.getK21UsingTPState();
			Log.d(TAG, "setK21UsingTP: isK21Screen=" + openTP + " state=" + isK21);
			mDevices.setK21UsingTP(openTP);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * read the touch screen state from the proc file,
	 * falls back to PowerManager.isScreenOn
	 * 
	 * @return true if the touch screen is ready
	 */
	private static boolean getScreenPrepareStatus() {
		
		boolean state = false;
		
		char [] cbuf = new char[512];
		
		FileReader fr = null;
		try {
			// A missing proc file makes FileReader throw, and the fallback uses
			// PowerManager.isScreenOn instead.
			fr = new FileReader("/proc/gt1x_debug");
		} catch (IOException e) {
			Log.e(TAG, "getScreenPrepareStatus: get state error, use PowerManager.isScreenOn");
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			state = pm.isScreenOn();
			try {
				fr.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}finally{
				return state;
			}
		}
		String strState = null;
		int readLen;
		try{
			while((readLen = fr.read(cbuf)) != -1)
			{
				strState = new String(cbuf, 0, readLen);
				if(strState.contains("EvretecTpState="))
				{
					int index = strState.indexOf("EvretecTpState=");
					// Takes only the single character after "EvretecTpState=", so a multi-digit
					// state is read as its first digit. A marker split across two 512-char reads
					// is not found.
					strState = strState.substring(index+new String("EvretecTpState=").length(),index+new String("EvretecTpState=").length()+1);
					
					Log.d(TAG, "getScreenStatus: state={" + strState + "}");
					fr.close();
					
					// state 0 means the touch screen is ready
					if(strState.equalsIgnoreCase("0"))
						return true;
					else
						return false;
				}
			}
				
			// unsupport proc file
			Log.e(TAG, "getScreenPrepareStatus: unsupport proc gt1x_debug, use PowerManager.isScreenOn");
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			fr.close();
			// Recorded once the proc file has been read to the end without the state marker.
			isSupportProcFile = false;
			return pm.isScreenOn();
		}catch(IOException e){
			Log.e(TAG, "getScreenPrepareStatus: get state error, use PowerManager.isScreenOn");
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			state = pm.isScreenOn();
			try {
				fr.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}finally{
				return state;
			}
		}
	}

	/**
	 * getFilter
	 * 
	 * @return
	 */
	private static IntentFilter getFilter() {

		IntentFilter updateIntentFilter = new IntentFilter();
		updateIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		updateIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		return updateIntentFilter;
	}

	private static BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive: action=" + action);
			// Identity comparison with ==: it matches only when the action string is the same
			// instance as the Intent constant.
			if (action == Intent.ACTION_SCREEN_OFF) {
				Log.e(TAG, "onReceive: screen off");
				// Switching involves a 100 ms sleep and PED calls, so it runs on its own thread
				// rather than inside onReceive.
				new Thread(new Runnable() {
					public void run() {
						switchTouchScreen(false);
					}
				}).start();
			} else if (action == Intent.ACTION_SCREEN_ON) {
				Log.e(TAG, "onReceive: screen on");
				new Thread(new Runnable() {
					int i = 0;
					public void run() {
						setK21UsingTP(true);
						PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
						do {
							if (!pm.isScreenOn()) {
								break;
							}
							// The first pass that sees the touch screen ready only increments i
							// and switches; the loop ends once i reaches 2, so the switch is sent
							// on two ready polls, 280 ms apart, and the thread keeps polling until
							// then or until the screen is off.
							if (getScreenPrepareStatus() && i++ >= 0) {
								switchTouchScreen(true);
							}
							if (i == 2) {
								break;
							}
							try {
								Thread.sleep(280);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}while (true);
					}
				}).start();
			}
		}
	};

	/**
	 * a thread to monitor the screen power off and on
	 */
	static private class ScreenPowerThread extends Thread {
		private boolean screenPrepareState = true;
		private boolean blocked = false;
		private boolean stopRequested = false;
		public void run() {

			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			boolean result;
			boolean state;
			int i = 0;
			while (!stopRequested) {
				result = pm.isScreenOn();
				//check screen power down
				if (!result && !blocked) {
					blocked = true;
					screenPrepareState = false;
					
					switchTouchScreen(false);
					i = 0;
				}
				
				if (stopRequested) {
					return;
				}
				
				//check screen power on, before power on, wait system up
				if (result && !screenPrepareState) {
					state = getScreenPrepareStatus();
					setK21UsingTP(true);
					//enable k21 control screen,screen is prepare
					if (state) {
						// The post-increment is always true; it only advances i. Two ready polls,
						// about 320 ms apart, each call switchTouchScreen(true), and the second
						// also clears blocked and screenPrepareState so the next screen-off is
						// caught again.
						if (i++ >= 0) {
							switchTouchScreen(true);
						}
						if(i == 2) {
							screenPrepareState = true;
							blocked = false;
							i = 0;
						}
					}
				}
				
				if (stopRequested) {
					return;
				}
				
				//wait 1/3second
				try {
					Thread.sleep(320);
				} catch (Exception e) {
				}
			}
		}
	}
}
