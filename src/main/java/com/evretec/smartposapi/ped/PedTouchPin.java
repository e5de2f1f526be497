/*
 * Runs a touch-screen PIN entry session. Each startPinInput overload checks the key index, PAN and
 * allowed PIN lengths, calls setTouchPinModel(true), hands the screen to the PIN device through
 * Ped.takeoverTouchScreen, and starts one TouchPinBeepThread that reports to the listener.
 * setPinPadLayout turns raw layout bytes into key rectangles kept in keyCoords, sends them to the
 * device and returns the digit order it chose; that same list is passed to the thread. While a
 * session runs, screen on/off is watched either by a broadcast receiver or by a polling
 * PowerThread, which move touch input away from the PIN device when the screen goes off and back
 * once the panel reports ready. State lives in static fields shared by the singleton, the receiver
 * and these threads.
 */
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
import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is used to start calling the virtual keyboard.
 */
@Deprecated
public class PedTouchPin {

    private static final String TAG = PedTouchPin.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * number of different keys
     */
    private final int keyNum = 13;

    /**
     * Number key
     */
    public static final String TAG_NUM = "N";
    /**
     * Defined Function key
     */
    public static final String TAG_DEF = "Z";
    /**
     * Function key:Delete
     */
    public static final String TAG_DEL = "B";
    /**
     * Function key:Confirm
     */
    public static final String TAG_CONF = "E";
    /**
     * Function key:Cancel
     */
    public static final String TAG_CANCEL = "C";

    /**
     * virtual PIN device class
     */
    private static PedTouchPin self;
    /**
     * Opened once by getInstance on the "PinPadConfig" file; setPinLength and getPinLength store
     * the PIN lengths there.
     */
    private static SharedPreferences mPreferences;
    /**
     * Set only by the first getInstance call; later calls keep the first context. The static
     * helpers and both monitoring paths use it for system services.
     */
    private static Context mContext;

    /**
     * 0xFF is 255, the only positive code in this group.
     */
    public static final int ERROR_CODE_OTHER = 0x000000FF;
    public static final int ERROR_CODE_ENCRYPT_FAIL = -4;
    public static final int ERROR_CODE_PLAIN_NULL = -3;
    public static final int ERROR_CODE_TIME_OUT = -2;
    public static final int ERROR_CODE_INPUT_EXECPTION = -1;
    /**
     * Derived as -4 - 1 = -5, one below ERROR_CODE_ENCRYPT_FAIL.
     */
    public static final int ERROR_CODE_CIPHER_NULL = ERROR_CODE_ENCRYPT_FAIL - 1;

    /**
     * the separator in different coordinate region: |
     * */
    public static final String SEPARATOR_VERTICAL_LINE = "|";
    /**
     * Regex form of "|" for String.split; a bare "|" in a regex is an empty alternation and would
     * split between every character.
     */
    public static final String SEPARATOR_VERTICAL_LINE_DE = "\\|";

    /**
     * the separator in same coordinate region:
     * */
    public static final String SEPARATOR_HORIZONTAL_LINE = "-";

    //List of virtual keyboard button coordinates
    private List<KeyCoord> keyCoords = new ArrayList<KeyCoord>();
    /**
     * Sent to the device in whole seconds: 60000 / 1000 = 60. The field is private and nothing in
     * this class reassigns it.
     */
    private int timeout_ms = 60000;
    /**
     * At most one PIN thread is kept; every startPinInput interrupts the previous one before
     * replacing it, and switchTouchScreen pauses or resumes it.
     */
    private static TouchPinBeepThread mTask;
    /**
     * Status bar state read when a session starts, so setTouchPinModel(false) can put it back.
     */
    private static boolean mStatusBarState ;

    /**
     * Screen state monitoring thread
     */
    private static PedTouchPin.PowerThread mPowerThread;

    /**
     * Full wake lock created by unlockSystemScreen and dropped by releaseScreenLock.
     */
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Chooses the broadcast receiver (true) or PowerThread (false). Only the Bundle overload sets
     * it; the other overloads reuse the last value, false at first. The start and stop calls of
     * setTouchPinModel must see the same value so the matching teardown runs.
     */
    private static boolean isSleepUseBroadcast;

    /**
     * Cleared by getScreenPrepareStatus when the proc file ends without the state marker.
     */
    private static boolean isSupportProcFile = true;// for gt1x proc file;

    /**
     * <font color="red">This constructor has been deprecated!</font>
     */
    public PedTouchPin() {
    }

    /**
     * <font color="red">This method has been deprecated!</font>
     * <p>Return to this class instance
     *
     * @param context application context
     * @return PedTouchPin
     */
    @Deprecated
    public static PedTouchPin getInstance(Context context) {
        // Only the first call creates the instance, stores the context and opens the preferences.
        if (self == null) {
            self = new PedTouchPin();
            mContext = context;

            if (mPreferences == null) {
                mPreferences = context.getSharedPreferences("PinPadConfig", Context.MODE_PRIVATE);
            }

        }

        return self;
    }

    /**
     * <font color="red">This method has been deprecated!</font>
     * Install calling virtual keyboard interface (Multi-parameter version).
     *
     * @param keyIndex         Master key ID
     * @param pan              account number
     * @param pinLength        PIN length range.
     * @param onPinInputResult after PIN is input, data will be returned synchronously or asynchronously.
     * @throws PINPADException throw when a parameter is invalid.
     */
    @Deprecated
    public void startPinInput(int keyIndex, String pan, byte[] pinLength, OperationPinListener onPinInputResult) throws PINPADException {
        Log.d(TAG, "startPinInput=" + keyIndex);

        // Accepts key indexes 1 through 100 (0x64).
        if (keyIndex < 0x1 || keyIndex > 0x64) // Parameter invalid.
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
        if (pan == null)
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
        if (pinLength == null) throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEY_LENGTH);
        if (pinLength == null) throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
        if (timeout_ms < 0) throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
        // Hardware keys are locked and screen monitoring starts before the device takes the
        // screen; the catch below undoes this if the takeover fails.
        setTouchPinModel(mContext, true);

        // Sorts the caller's array in place, e.g. {6, 4, 12} becomes {4, 6, 12} for the caller
        // too.
        Arrays.sort(pinLength);
        Log.i(TAG, "pin max= " + showLength(pinLength));
        // Builds "4|6|12": each length plus "|", then the last "|" is cut. An empty array leaves
        // "" and sends empty bytes.
        String pl = "";
        for (int i = 0; i < pinLength.length; i++) {
            pl += pinLength[i] + "|";
        }
        if (!StringUtil.isEmpty(pl)) {
            pl = pl.substring(0, pl.length() - 1);
        }
        try {
            Log.i(TAG, "pinLength=" + pl);
            // Flag -1 is what the Bundle overload sends when encrypted is true.
            boolean takeover = Ped.getInstance().takeoverTouchScreen(pl.getBytes(), timeout_ms / 1000, (byte) -1);
            Log.d(TAG, "takeoverTouchScreen=" + takeover);
        } catch (SDKException e) {
            e.printStackTrace();
            // Only the touch model is rolled back; the PIN thread below still starts.
            setTouchPinModel(mContext, false);
        }

        // Interrupting the old thread stops two sessions from reading input at once.
        if (mTask != null) {
            mTask.interrupt();
        }
        mTask = null;

        // 3 is the same algorithm mode the Bundle overload uses when "pinAlgMode" is absent.
        // keyCoords is passed as the live list filled by setPinLength's sibling setPinPadLayout.
        mTask = new TouchPinBeepThread(mContext, keyIndex, 3, pan, true, keyCoords, onPinInputResult);
        mTask.start();
    }

    /**
     * <font color="red">This method has been deprecated!</font>
     * Install calling virtual keyboard interface (Multi-parameter version).
     *
     * @param keyIndex         Master key ID
     * @param pan              account number
     * @param pinLength        PIN length range
     * @param onPinInputResult after PIN is input, data will be returned synchronously or asynchronously.
     * @throws PINPADException throw when a parameter is invalid.
     */
    @Deprecated
    public void startPinInput(int keyIndex, String pan, byte[] pinLength, boolean encryptMode, OperationPinListener onPinInputResult) throws PINPADException {
        // Same flow as the first overload, but encryptMode is forwarded to the thread;
        // takeoverTouchScreen still gets -1 whatever encryptMode is.
        com.evretec.utils.Log.d(TAG, "startPinInput=" + keyIndex);

        if (keyIndex < 0x1 || keyIndex > 0x64) // Parameter invalid.
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
        if (pan == null)
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
        if (pinLength == null) throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEY_LENGTH);
        if (pinLength == null) throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
        if (timeout_ms < 0) throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
        setTouchPinModel(mContext, true);

        Arrays.sort(pinLength);
        com.evretec.utils.Log.i(TAG, "pin max= " + showLength(pinLength));
        String pl = "";
        for (int i = 0; i < pinLength.length; i++) {
            pl += pinLength[i] + "|";
        }
        if (!StringUtil.isEmpty(pl)) {
            pl = pl.substring(0, pl.length() - 1);
        }
        try {
            com.evretec.utils.Log.i(TAG, "pinLength=" + pl);
            boolean takeover = Ped.getInstance().takeoverTouchScreen(pl.getBytes(), timeout_ms / 1000, (byte) -1);
            com.evretec.utils.Log.d(TAG, "takeoverTouchScreen=" + takeover);
        } catch (SDKException e) {
            e.printStackTrace();
            setTouchPinModel(mContext, false);
        }

        if (mTask != null) {
            mTask.interrupt();
        }
        mTask = null;

        mTask = new TouchPinBeepThread(mContext, keyIndex, 3, pan, true, encryptMode, keyCoords, onPinInputResult);
        mTask.start();
    }

    /**
     * <font color="red">This method has been deprecated!</font>
     * Install calling virtual keyboard interface (Multi-parameter version).
     *
     * @param keyIndex         Master key ID
     * @param pan              Account number
     * @param pinLength        PIN length range
     * @param bundle           start PIN input parameters
     * @param onPinInputResult after PIN is input, data will be returned synchronously or asynchronously.
     * @throws PINPADException throw when a parameter is invalid.
     */
    @Deprecated
    public void startPinInput(int keyIndex, String pan, byte[] pinLength, Bundle bundle, OperationPinListener onPinInputResult) throws PINPADException {
        Log.d(TAG, "startPinInput=" + keyIndex + ", " + showLength(pinLength));

        if (keyIndex < 0x1 || keyIndex > 0x64) // Parameter invalid.
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
        if (pan == null)
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
        if (pinLength == null) throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEY_LENGTH);
        if (pinLength == null) throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
        if (timeout_ms < 0) throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
        // Read before setTouchPinModel so the chosen monitoring path is the one that gets started.
        isSleepUseBroadcast = bundle.getBoolean("sleepBroadcast", false);
        Log.d(TAG, "sleepBroadcast:" + isSleepUseBroadcast);
        setTouchPinModel(mContext, true);

        Arrays.sort(pinLength);

        // getInt without a default returns 0 when the key is missing, so these logs can show 0
        // while the thread below gets 3, 4 and 1.
        int pinAlgMode = bundle.getInt("pinAlgMode");
        Log.d(TAG, "pinAlgMode:" + pinAlgMode);

        int keysType = bundle.getInt("keysType");
        Log.d(TAG, "keysType:" + keysType);

        byte[] random = bundle.getByteArray("random");
        if (random != null) {
            Log.d(TAG, "random:" + StringUtil.byte2HexStr(random));
        }

        int desType = bundle.getInt("desType");
        Log.d(TAG, "desType:" + desType);

        String pl = "";
        for (int i = 0; i < pinLength.length; i++) {
            pl += pinLength[i] + "|";
        }
        if (!StringUtil.isEmpty(pl)) {
            pl = pl.substring(0, pl.length() - 1);
        }
        // Defaults to true; true maps to -1 (all bits set) and false to 0 for the device.
        boolean encrypt = bundle.getBoolean("encrypted", true);
        Log.d(TAG, "encrypted:" + encrypt);
        byte encryptFlag = (byte) (encrypt ? -1 : 0);
        try {
            Log.i(TAG, "pinLength=" + pl);
            boolean takeOverTouchScreen = Ped.getInstance().takeoverTouchScreen(pl.getBytes(), timeout_ms / 1000, encryptFlag);
            Log.d(TAG, "takeoverTouchScreen=" + takeOverTouchScreen);
        } catch (SDKException e) {
            e.printStackTrace();
            setTouchPinModel(mContext, false);
        }

        if (mTask != null) {
            mTask.interrupt();
        }
        mTask = null;

        // Values are read again with defaults: pinAlgMode 3, keysType 4, desType 1 cut to a byte.
        mTask = new TouchPinBeepThread(mContext, keyIndex, bundle.getInt("pinAlgMode", 3), bundle.getInt
                ("keysType", 4), (byte) bundle.getInt("desType", 1), pan, bundle.getByteArray("random"), encrypt, keyCoords, onPinInputResult);
        mTask.start();
    }

    /**
     * <font color="red">This method has been deprecated!</font><br>
     * Install cancel virtual keyboard input interface
     */
    @Deprecated
    public void cancelPinInput() {
        Log.d(TAG, "cancelPinInput()");
        /**
         * cancel PIN input thread
         */
        if (mTask != null) {
            // Stopping is left to the thread's own cancel.
            mTask.cancel();
            // Thread.interrupted() clears the interrupt flag of the calling thread, not of mTask.
            Thread.interrupted();
        }
        mTask = null;

    }

    /**
     * <font color="red">This method has been deprecated!</font><br>
     * Set virtual keyboard layout.(Random virtual keyboard) <br>
     *
     * @param layout keypad layout coordinates
     * @return Return virtual keyboard layout Data.
     * @throws PINPADException layout is null or the layout coordinates could not be obtained.
     */
    @Deprecated
    public byte[] setPinPadLayout(byte[] layout) throws PINPADException {
        Log.d(TAG, "setPinPadLayout=" + StringUtil.byte2HexStr(layout));

        if (layout == null)
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
        // Pairs the bytes into 16-bit values, then builds the key rectangles, which also fills
        // keyCoords.
        int[] indexs = obtainButtonIndexs(layout);
        String coord = getAllBtnCoordStr(indexs);
        if (!StringUtil.isEmpty(coord)) {
            byte[] retData;
            try {
                Log.i(TAG, "touchScreenPinpad=" + coord);
                //input the virtual keyboard coordinates, the keys being random virtual keyboard.
                byte[] touchPinRandom = Ped.getInstance().touchScreenPinpad((byte) 1, 13, coord.getBytes());
                // Decoded with the platform default charset.
                String keyVal = new String(touchPinRandom);
                retData = parseRandomKeyBoard(keyVal);
                if (retData != null) {
                    return retData;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including parse errors in parseRandomKeyBoard, is reported as
                // PINPAD_CODE_ERR_OTHER.
                throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
            }

        } else {
            throw new NullPointerException();
        }

        return null;
    }

    //coordinates:array of left/top coordinate
    private int[] obtainButtonIndexs(byte[] layoutData) {
        // Reads big-endian 16-bit values, e.g. bytes {0x01, 0x2C, 0x00, 0x40} give {300, 64}. An
        // odd length makes layoutData[++i] read past the end and throw
        // ArrayIndexOutOfBoundsException, outside setPinPadLayout's try.
        int itemNum = layoutData.length / 2;
        int[] buttons = new int[itemNum];
        // i moves two steps per pass, once by ++i and once by the loop, so i / 2 on the odd index
        // gives 0, 1, 2 and so on.
        for (int i = 0; i < layoutData.length; i++) {
            int tem = 0;
            // Masking keeps only the high byte; a byte 0x80 shifted is negative, and the mask
            // turns it into 0x8000.
            tem |= 0x0000FF00 & (layoutData[i] << 8);
            // Masking stops sign extension, so byte 0xC8 (-56) adds 200, not -56.
            tem |= 0x000000FF & layoutData[++i];
            int index = i / 2;
            if (index < itemNum) {
                buttons[index] = tem;
            }
        }
        return buttons;
    }

    //Build virtual keyboard coordinate string form
    private String getAllBtnCoordStr(int[] indexs) {
        // The layout is read as cells of four values. Digits use cells 0-2, 4-6, 8-10 and 12;
        // cancel is 3, delete 7, confirm 14, and cells 11 and 13 are skipped. Cell 14 needs values
        // 56-59, so at least 60 values (120 bytes) are required or an index error is thrown.
        StringBuffer buff = new StringBuffer();

        String num1Coord = getBtnCoordString(TAG_NUM, indexs, 0);
        addKeyCoordToList(num1Coord);
        buff.append(num1Coord + SEPARATOR_HORIZONTAL_LINE);

        String num2Coord = getBtnCoordString(TAG_NUM, indexs, 1);
        addKeyCoordToList(num2Coord);
        buff.append(num2Coord + SEPARATOR_HORIZONTAL_LINE);

        String num3Coord = getBtnCoordString(TAG_NUM, indexs, 2);
        addKeyCoordToList(num3Coord);
        buff.append(num3Coord + SEPARATOR_HORIZONTAL_LINE);

        String num4Coord = getBtnCoordString(TAG_NUM, indexs, 4);
        addKeyCoordToList(num4Coord);
        buff.append(num4Coord + SEPARATOR_HORIZONTAL_LINE);

        String num5Coord = getBtnCoordString(TAG_NUM, indexs, 5);
        addKeyCoordToList(num5Coord);
        buff.append(num5Coord + SEPARATOR_HORIZONTAL_LINE);

        String num6Coord = getBtnCoordString(TAG_NUM, indexs, 6);
        addKeyCoordToList(num6Coord);
        buff.append(num6Coord + SEPARATOR_HORIZONTAL_LINE);

        String num7Coord = getBtnCoordString(TAG_NUM, indexs, 8);
        addKeyCoordToList(num7Coord);
        buff.append(num7Coord + SEPARATOR_HORIZONTAL_LINE);

        String num8Coord = getBtnCoordString(TAG_NUM, indexs, 9);
        addKeyCoordToList(num8Coord);
        buff.append(num8Coord + SEPARATOR_HORIZONTAL_LINE);

        String num9Coord = getBtnCoordString(TAG_NUM, indexs, 10);
        addKeyCoordToList(num9Coord);
        buff.append(num9Coord + SEPARATOR_HORIZONTAL_LINE);

        String num0Coord = getBtnCoordString(TAG_NUM, indexs, 12);
        addKeyCoordToList(num0Coord);
        buff.append(num0Coord + SEPARATOR_HORIZONTAL_LINE);

        String numBcspCoord = getBtnCoordString(TAG_DEL, indexs, 7);
        addKeyCoordToList(numBcspCoord);
        buff.append(numBcspCoord + SEPARATOR_HORIZONTAL_LINE);

        String numEnterCoord = getBtnCoordString(TAG_CONF, indexs, 14);
        addKeyCoordToList(numEnterCoord);
        buff.append(numEnterCoord + SEPARATOR_HORIZONTAL_LINE);

        String numCancelCoord = getBtnCoordString(TAG_CANCEL, indexs, 3);
        addKeyCoordToList(numCancelCoord);
        buff.append(numCancelCoord + SEPARATOR_HORIZONTAL_LINE);


        // Every entry, the last included, ends with "-".
        return buff.toString();
    }

    //add virtual keyboard coordinate to List
    private void addKeyCoordToList(String coord) {
        // KeyCoord keeps fields 2 to 5 of the string as its rectangle.
        keyCoords.add(new KeyCoord(coord));
    }

    //According to array index to read each of the button coordinates
    private String getBtnCoordString(String type, int[] indexs, int begin) {
        //Returns a value similar to this: "N|Z|0|0|64|64"
        Log.i(TAG, "getBtnCoordString: " + getBtnCoordinate(indexs, begin));
        // Fields are the key type, the fixed TAG_DEF marker, then the four values KeyCoord reads
        // as left, top, right and bottom.
        return type + SEPARATOR_VERTICAL_LINE + TAG_DEF + SEPARATOR_VERTICAL_LINE + getBtnCoordinate(indexs, begin);
    }

    //According to array index to read button coordinate
    private String getBtnCoordinate(int[] indexs, int index) {
        // Each cell takes four consecutive values, so cell 14 reads values 56 to 59.
        int start = index * 4;
        StringBuilder builder = new StringBuilder();

        return builder.append(indexs[start] + "|").append(indexs[start + 1] + "|").append(indexs[start + 2] + "|").append(indexs[start +
                3]).toString();
    }

    //parse coordinates of virtual keyboard.
    private byte[] parseRandomKeyBoard(String keyVal) {
        // The reply is "-"-separated records of "tag|digit|left|top|right|bottom".
        Log.d(TAG, "parseRandomKeyBoard=" + keyVal);
        byte[] coord_byte = new byte[keyNum];
        List<Integer> coord_bef = new ArrayList<Integer>();
        // String.split drops trailing empty strings, so a trailing "-" adds no empty record.
        String[] coord = keyVal.split(SEPARATOR_HORIZONTAL_LINE);

        Log.i(TAG, "coord nums:" + coord.length);

        for (int i = 0; i < coord.length; i++) {
            // A record with fewer than six fields makes itemArr[5] throw, which setPinPadLayout
            // turns into PINPAD_CODE_ERR_OTHER.
            String[] itemArr = coord[i].split(SEPARATOR_VERTICAL_LINE_DE);

            //Match the coordinate
            for (int k = 0; k < keyCoords.size(); k++) {
                KeyCoord entity = keyCoords.get(k);
                String left = entity.getLeft();
                String top = entity.getTop();
                String right = entity.getRight();
                String bottom = entity.getBottom();
                // Rectangles match as text, so "064" would not equal "64". Records that are not
                // digits add nothing.
                if (left.equals(itemArr[2]) && top.equals(itemArr[3]) && right.equals(itemArr[4]) && bottom.equals(itemArr[5])) {
                    if (TAG_NUM.equals(itemArr[0])) {
                        coord_bef.add(Integer.parseInt(itemArr[1]));
                        // Stores the digit on the matched rectangle so the thread sharing
                        // keyCoords can see it.
                        keyCoords.get(k).setKeyValue((byte) Integer.parseInt(itemArr[1]));
                        Log.d(TAG, "coord=" + itemArr[1]);
                        break;
                    }

                }

            }

        }
        // function key position
        coord_bef.add(3, 11);

        // function key position
        coord_bef.add(7, 11);

        // function key position
        coord_bef.add(11, 11);

        /*
         * Returns the coordinates for a random sequence of virtual keyboard.
         */
        for (int j = 0; j < keyNum; j++) {
            // Adding 0x30 turns digits into ASCII '0'-'9' and 11 into ';'. Example: matched digits
            // 5,2,9,1,... become 5,2,9,11,1,... and then "529;1...". With fewer than ten matched
            // digits the list is too short and an index error is thrown.
            coord_byte[j] = (byte) (coord_bef.get(j) + 0x30);
        }
        Log.i(TAG, "return coords=" + StringUtil.byteToStr(coord_byte));
        return coord_byte;
    }

    /**
     * <font color="red">This method has been deprecated!</font><br>
     * Save PIN length.
     *
     * @param pinLength PIN length
     */
    @Deprecated
    public void setPinLength(byte[] pinLength) {
        // Stores the count under "KeyLength" and each value under "Length0", "Length1", and so on.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("KeyLength", pinLength.length);

        for (int i = 0; i < pinLength.length; i++) {
            editor.putInt("Length" + i, pinLength[i]);
        }

        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Reverses setPinLength: null if preferences were never opened or no count was saved, and -1
     * for any missing single entry.
     */
    private byte[] getPinLength() {
        byte[] pinLength = null;

        if (mPreferences != null) {
            int keyLength = mPreferences.getInt("KeyLength", -1);

            if (keyLength == -1)
                return null;

            pinLength = new byte[keyLength];
            for (int k = 0; k < keyLength; k++) {
                pinLength[k] = (byte) mPreferences.getInt("Length" + k, -1);
            }
        }

        return pinLength;
    }


    /**
     * <font color="red">This method has been deprecated!</font>
     * Switch initial state of PED to calling virtual keyboard state, include the following:<br>
     * 1. lock hardware keys of device. Set top statusbar or homekey state.<br>
     * 2. monitor the screen state, by broadcast or by a polling thread.<br>
     *
     * @param context   context
     * @param isTouched PED to calling virtual keyboard state
     */
    @Deprecated
    public static void setTouchPinModel(Context context, boolean isTouched) {
        // With isTouched true, this locks keys and starts monitoring; with false, it releases the
        // screen and stops monitoring by the same path.
        Log.d(TAG, "setTouchPinModel(" + isTouched + ")");
        // Returns an object only if the system registers a service under this name.
        SoSDKManager sdkManager = (SoSDKManager) context.getSystemService("SoSDKService");
        try {
            if (!isTouched) {
                Ped.getInstance().releaseTouchScreen();
                if (isSleepUseBroadcast) {
                    // unregisterReceiver throws IllegalArgumentException when the receiver was
                    // never registered, and neither catch clause handles it.
                    context.unregisterReceiver(mPowerReceiver);
                } else {
                    if (mPowerThread != null) {
                        // The flag is set before interrupting, so the sleeping thread wakes, sees
                        // it, and leaves its loop.
                        mPowerThread.stopRequested = true;
                        mPowerThread.interrupt();
                        mPowerThread = null;
                    }
                }
            } else {
                if (isSleepUseBroadcast) {
                    context.registerReceiver(mPowerReceiver, getFilter());
                } else {
                    // Keeps a single polling thread even if a session starts twice.
                    if (mPowerThread == null) {
                        mPowerThread = new PowerThread();
                        mPowerThread.start();
                    }
                }
            }
            // The current state is read before the status bar is changed, so the value saved is
            // the one from before the session.
            if (isTouched) getStatusBarState();

            // Starting always passes true; stopping passes back the state saved at start.
            sdkManager.setStatusbarState(isTouched ? isTouched : mStatusBarState);
            sdkManager.setKeyHomeState(isTouched);

            sdkManager.setK21UsingTP(isTouched);

        } catch (RemoteException e) {
            // If releaseTouchScreen throws, the status bar, home key and touch settings are left
            // unchanged.
            e.printStackTrace();
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    private static void unlockSystemScreen() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Each call makes a new lock and replaces the reference.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DPA");
        mWakeLock.acquire();
    }

    private static void releaseScreenLock() {
        if (mWakeLock != null) {
            // The reference is dropped only after a held lock is released.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLock = null;
            }
        }

    }

    private static void getStatusBarState() {

        SoSDKManager sdkManager = (SoSDKManager) mContext.getSystemService("SoSDKService");
        try {
            // On RemoteException the earlier saved value stays.
            mStatusBarState = sdkManager.getStatusbarState();
            Log.d(TAG, "status bar state=" + mStatusBarState);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Element-by-element equality; a null on either side gives false.
     */
    private boolean comparePinLength(byte[] pinLengthBefore, byte[] pinLengthAfter) {
        if (pinLengthBefore == null || pinLengthAfter == null)
            return false;
        if (pinLengthBefore.length != pinLengthAfter.length)
            return false;

        for (int i = 0; i < pinLengthBefore.length; i++) {
            if (pinLengthBefore[i] != pinLengthAfter[i]) return false;
        }

        return true;
    }

    /**
     * Space-separated with a trailing space, e.g. "4 6 12 ".
     */
    private String showLength(byte[] length) {
        String len = "";
        for (int i = 0; i < length.length; i++) {
            len += length[i] + " ";
        }
        return len;
    }

    private static void switchTouchScreen(boolean isVirtualPin) {
        Log.d(TAG, "switchTouchScreen: isK21Screen=" + isVirtualPin);
        try {
            // The manager is told first and given 100 ms before the touch interrupt is switched.
            setK21UsingTP(isVirtualPin);
            Thread.sleep(100);
            //0 for K21, 1 otherwise
            Ped.getInstance().switchInterruptTouchScreen(isVirtualPin ? 0 : 1);
            // The PIN thread pauses while touch input is away from the device side.
            if (mTask != null) mTask.setPaused(!isVirtualPin);
        } catch (SDKException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // An interrupt during the sleep skips both the switch and the pause.
            e.printStackTrace();
        }
    }

    private static void setK21UsingTP(boolean isVirtualPin) {
        SoSDKManager sdkManager = (SoSDKManager) mContext.getSystemService("SoSDKService");
        try {
            // The current state is read only for the log.
            boolean state = sdkManager.getK21UsingTPState();
            Log.d(TAG, "setK21UsingTP: isK21Screen=" + isVirtualPin + " state=" + state);
            sdkManager.setK21UsingTP(isVirtualPin);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * <font color="red">This method has been deprecated!</font><br>
     * Get screen status
     *
     * @return boolean	screen is ready, return true. Not ready, return false
     */
    @Deprecated
    public static boolean getScreenPrepareStatus() {
        String gt801File = "/proc/gt1x_debug";
        FileReader reader = null;
        // The proc file is read in chunks of up to 512 (0x200) chars, stopping at the first chunk
        // that holds the marker.
        char []state = new char[0x200];
        String gtScreenStat = null;
        try {
            reader = new FileReader(gt801File);

            int len = -1;
            while ((len = reader.read(state)) != -1) {
                gtScreenStat = new String(state, 0, len);
                if (gtScreenStat.contains("EvretecTpState=")) {
                    break;
                }
            }
            // len is -1 only when the file ended without the marker, so the screen-on state is
            // used instead.
            if (len == -1) {
                Log.e(TAG, "getScreenPrepareStatus: unsupport proc gt1x_debug, use PowerManager.isScreenOn");
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                reader.close();
                isSupportProcFile = false;
                return pm.isScreenOn();
            }
            int stateTag = gtScreenStat.indexOf("EvretecTpState=");
            // This takes the single character after "EvretecTpState=".
            // "0" means ready.
            int valueAt = stateTag + "EvretecTpState=".length();
            String screenStat = gtScreenStat.substring(valueAt, Math.min(valueAt + 1, gtScreenStat.length()));
            Log.d(TAG, "getScreenStatus: state={" + screenStat + "}");
            reader.close();
            // True only for "0"; a marker at the very end gives an empty string and false.
            return screenStat.equalsIgnoreCase("0") ? true : false;
        } catch (IOException e) {
            // Reached when the file cannot be opened or read; reader is then still null if opening
            // failed.
            Log.e(TAG, "getScreenPrepareStatus: get state error, use PowerManager.isScreenOn");
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            try {
                reader.close();
            } catch (IOException be) {
                be.printStackTrace();
            } finally {
               // A return inside finally discards any exception from close, so this path always
               // returns isScreenOn().
               return pm.isScreenOn();
            }
        }
    }

    private static IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        return filter;
    }

    /**
     * A single static receiver shared by all sessions, registered and unregistered by
     * setTouchPinModel.
     */
    private static BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.e(TAG, "onReceive: screen off");
                // Work runs on a new thread because onReceive runs on the main thread and
                // switchTouchScreen sleeps for 100 ms.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        switchTouchScreen(false);
                    }
                }).start();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.e(TAG, "onReceive: screen on");
                new Thread(new Runnable() {

                    private int count = 0;

                    @Override
                    public void run() {

                        // Touch is claimed right away, then the loop waits for the panel to report
                        // ready.
                        setK21UsingTP(true);
                        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                        boolean isScreenOn = false;
                        do {
                            // Stops if the screen turns off again before the panel is ready.
                            if (!pm.isScreenOn()) {
                                break;
                            }
                            isScreenOn = getScreenPrepareStatus();
                            Log.d(TAG, "run: getScreenStat=" + isScreenOn);
                            // count++ >= 0 always holds, so the switch is applied on each ready
                            // poll. The loop stops after the second ready poll, about 280 ms
                            // apart. It also stops once the screen is off.
                            if (isScreenOn && count++ >= 0) {
                                //ui is ready!
                                switchTouchScreen(true);
                                if (count == 2) {
                                    break;
                                }
                            }
                            try {
                                Thread.sleep(280);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (true);
                    }
                }).start();

            }
        }
    };

    /**
     * Starting the thread is used to monitor the screen
     */
    private static class PowerThread extends Thread {

        /**
         * isK21ScreenOn means touch has been switched back and confirmed; isK21ScreenOff means it
         * was switched away.
         */
        private boolean isK21ScreenOn = true;
        private boolean isK21ScreenOff = false;
        private boolean stopRequested = false;

        @Override
        public void run() {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            int count = 0;
            while (!stopRequested) {
                boolean isScreenOn = pm.isScreenOn();
                Log.d(TAG, "run: isScreenOn=" + isScreenOn);
                // Only the first off poll switches, so a screen that stays off is not switched
                // again.
                if (!isScreenOn && !isK21ScreenOff) {
                    //screen off
                    isK21ScreenOff = true;
                    isK21ScreenOn = false;
                    switchTouchScreen(false);
                    count = 0;
                }
                // Checked between steps so a stop request cuts the cycle short.
                if (stopRequested) {
                    break;
                }
                if (isScreenOn && !isK21ScreenOn) {
                    // Polls readiness every 320 ms once the screen is on; polls that are not ready
                    // leave count unchanged.
                    boolean isScreenReady = getScreenPrepareStatus();
                    Log.d(TAG, "run: getScreenStat=" + isScreenReady);
                    setK21UsingTP(true);
                    if (isScreenReady) {
                        //ui is ready!
                        Log.e(TAG, "run: cnt=" + count);
                        // Trace: screen off sets count to 0; first ready poll gives 1 and
                        // switches; second gives 2, switches again and resets the flags and count.
                        count++;
                        if (count >= 0) {
                            //state of screen stay for two observation cycle
                            switchTouchScreen(true);
                            if (count == 2) {
                                isK21ScreenOn = true;
                                isK21ScreenOff = false;
                                count = 0;
                            }
                        }
                    }
                }
                Log.e(TAG, "run: isScreenOn=" + isK21ScreenOn + " isScreenOff=" + isK21ScreenOff);
                if (stopRequested) {
                    break;
                }
                try {
                    // The interrupt from setTouchPinModel(false) wakes this sleep early; the loop
                    // then sees stopRequested.
                    Thread.sleep(320);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * virtual keyboard coordinates class.
     *
     */
    @Deprecated
    class KeyCoord {

        /**
         * Coordinates stay as text and are compared as strings in parseRandomKeyBoard.
         */
        private String left;
        private String top;
        private String right;
        private String bottom;
        /**
         * Digit the device put on this rectangle; 0 until parseRandomKeyBoard sets it.
         */
        private byte keyValue = 0;

        public KeyCoord(String coord) {
            super();
            // Needs at least six "|" fields; fewer throws ArrayIndexOutOfBoundsException.
            String[] itemArr = coord.split(SEPARATOR_VERTICAL_LINE_DE);
            this.left = itemArr[2];
            this.top = itemArr[3];
            this.right = itemArr[4];
            this.bottom = itemArr[5];
        }

        public String getLeft() {
            return left;
        }

        public String getTop() {
            return top;
        }

        public String getRight() {
            return right;
        }

        public String getBottom() {
            return bottom;
        }

        public void setKeyValue(byte keyValue) {
            this.keyValue = keyValue;
        }
    }
}
