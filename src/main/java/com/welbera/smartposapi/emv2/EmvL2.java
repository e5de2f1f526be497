/*
 * Wraps a native EMV level-2 kernel (EmvApi) behind a process-wide singleton that loads AIDs and
 * CAPKs, reads and writes kernel tags, and runs card transactions. The async startProcess runs the
 * kernel on a worker thread. Kernel callbacks then pass through AsyncEmvCallbackAdapter, which
 * posts each question to a main-looper Handler and blocks the kernel thread on a shared monitor
 * until the app answers or a timeout passes. The sync startProcess runs the kernel on the caller's
 * thread, forwards callbacks directly, and completes the online step itself when the kernel
 * returns 3. setDukptParam makes getTag DUKPT-encrypt tags 9F6B and 57. enableVi218Mode installs a
 * separate callback set that uses a semaphore handshake for PIN and AID prompts and reads its
 * settings from text files on external storage.
 */
package com.welbera.smartposapi.emv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.gmalgorithm.Dukpt;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.smartposapi.magcard.Magcard;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.HexDump;
import com.evretec.utils.StringUtil;
import com.welbera.keypos.Util.Util;
import com.welbera.middleware.emvl2lib.EmvAid;
import com.welbera.middleware.emvl2lib.EmvApi;
import com.welbera.middleware.emvl2lib.EmvCallback;
import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import evretec.middleware.emvl2lib.EmvCapk;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;
import evretec.middleware.emvl2lib.EmvRsaPubkey;
import com.welbera.middleware.emvl2lib.EmvStartProcessParam;
import com.welbera.middleware.emvl2lib.EmvTermConfig;
import com.welbera.middleware.emvl2lib.RupayServiceConfig;
import com.welbera.middleware.emvl2lib.Vi218ModeCallBack;
import com.welbera.middleware.emvl2lib.emvl2convert.AidParamConvert;
import com.welbera.middleware.emvl2lib.emvl2convert.CapkConvert;
import com.welbera.middleware.tlv.Tlv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

public class EmvL2 {
    /**
     * Compared against EmvStartProcessParam.mChannelType; only CONTACTLESS_TYPE changes behaviour
     * here, adding RF checks before a run and on reset.
     */
    public static final int CONTACT_TYPE = 0;
    public static final int CONTACTLESS_TYPE = 1;
    /**
     * Returned by the guarded methods when init is false; init is set true together with self
     * inside getInstance and is never reset in this class.
     */
    private static final int ERROR_UNINITIALIZED = -33;
    /**
     * Static state shared by every caller: mEmvApi and mHandler are created once on first
     * getInstance, while mContext and mPackageName are overwritten on every getInstance call.
     */
    private static EmvApi mEmvApi;
    private static boolean init = false;
    private static EmvL2 self;
    private static Context mContext;
    private static String mPackageName;
    private static Handler mHandler;
    /**
     * Non-null once an async run has started; it is never cleared after the run ends, so every
     * later startProcess takes the reset path first.
     */
    private EmvProcessThread mProcessThread = null;
    private SyncEmvCallback mSyncEmvCallback = null;
    private AsyncEmvCallback mAsyncEmvCallback = null;
    private AsyncEmvCallbackAdapter mInserAsyncEmvCallback = null;
    private SyncEmvCallbackAdapter mInserSyncEmvCallback = null;
    private EmvStartProcessParam processParam = null;
    /**
     * Tells the private startProcess which callback receives the result; only the sync mode
     * completes an online request (kernel result 3) by itself.
     */
    private final int SYNC_TYPE_SYNC = 1;
    private final int SYNC_TYPE_ASYNC = 2;
    private boolean mIsSupportEC;
    /**
     * Mailbox fields for AsyncEmvCallbackAdapter: each is reset to -1 (or null) before a question
     * is posted, written by the app's handler on the main thread, and read by the kernel thread
     * after the wait returns, so a timeout yields -1.
     */
    private int panConfirmSelect = -1;
    private int getPinTag = -1;
    private byte[] getPinResult = null;
    private int aidSelect = -1;
    private long termRiskManagerAmount = 0;
    private int termRiskManagerInBlack = -1;
    private int issuerReferenceSelect = -1;
    private int accountTypeSelect = -1;
    private int certConfirmSelect = -1;
    private int lcdMsgSelect = -1;

    private int confirmSelect = -1;
    private String mPan =null;

    /**
     * Set only by setDukptParam and never cleared here; while true, kernel reads in getTag encrypt
     * tags 9F6B and 57.
     */
    private boolean mSecFlag = false;
    /**
     * In seconds; lockObject(int) multiplies it by 1000, so each timed wait lasts at most 62000
     * ms.
     */
    private static final int TIME_OUT = 62;
    private Ped ped = Ped.getInstance();
    /**
     * Single-permit semaphore used only by the VI218 callbacks as a handshake: the callback takes
     * the permit, the UI or PIN listener gives it back, and a second acquire waits for that
     * release.
     */
    private Semaphore semaphore = new Semaphore(1);
    /**
     * Written by the VI218 PIN listener on its own thread and read by getPin after the semaphore
     * handshake completes.
     */
    private byte[] pinblock;
    private int offlinePinResult;
    /**
     * One-based AID choice from the VI218 dialog; it is also passed as the dialog's initially
     * checked item.
     */
    private int checkedItem = 0;
    /**
     * Monitor behind lockObject and notifyObject; every async callback waits on this one object,
     * and close wakes all of them.
     */
    private final Object lock = new Object();
    /**
     * DUKPT settings copied from setDukptParam and passed unchanged to Dukpt.encryptData in
     * getTag.
     */
    private byte mDukptId;
    private byte mDukptEncryptType;
    private byte mDUkptAlgorithmModel;
    private byte[] mCBCInitVec;

    private EmvL2() {
    }

    /**
     * Double-checked creation: only the first call builds the instance, the main-looper Handler
     * and the EmvApi, but every call replaces mContext and mPackageName with its arguments.
     */
    public static EmvL2 getInstance(Context context, String packageName) {
        mContext = context;
        mPackageName = packageName;
        if (null == self) {
            synchronized (EmvL2.class) {
                if (null == self) {
                    self = new EmvL2();
                    init = true;
                    // The Handler is bound to the main looper of the first context, so every async
                    // callback question posted through it runs on the UI thread.
                    Looper looper = mContext.getMainLooper();
                    mHandler = new Handler(looper);
                    mEmvApi = new EmvApi(new NativeEmvDriverCallback());
                }
            }
        }

        return self;
    }


    public void init() {
        mEmvApi.initFlash();
    }


    public void Vi218_init(){
        mEmvApi.Vi218_InitFlash();
    }

    /**
     * Unlike most methods further down, these forward straight to EmvApi without checking init.
     */
    public int resetAllParam() {
        return mEmvApi.resetAllParam();
    }

    public byte[] doCommand(byte[] data) {
        return mEmvApi.doCommand(data);
    }

    public void setStartTransFiled55P1(byte p1) {
        mEmvApi.setStartTransFiled55P1(p1);
    }

    /**
        * 开启VI218的接口
        */

    public void enableVi218Mode() {
        // Registers the callbacks the kernel uses in VI218 mode; each one runs on the thread that
        // calls it and blocks that thread until user input or the PIN pad returns.
        mEmvApi.set218ModeCallback(new Vi218ModeCallBack() {
            @Override
            public EmvCallbackGetPinResult getPin(int type,int pinAlg, byte[] panBytes) {
                // A missing file leaves num at 0 and random null, so PIN types 3 and 4 fall
                // through to the branch without a random value.
                File dir = new File("/mnt/sdcard/pinInfo.txt");
                boolean exists = dir.exists();
                int num = 0;
                String random = null;
                if (exists){
                    try {
                        FileInputStream is = new FileInputStream(dir);
                        InputStreamReader in = new InputStreamReader(is);
                        BufferedReader bfReader = new BufferedReader(in);
                        String str;
                        int count = 1;

                        // Only the first two lines are used: line one becomes num and line two
                        // becomes the random string; any further lines are read and ignored.
                        while ((str = bfReader.readLine()) != null){
                            if (count == 1){
                                num = Integer.parseInt(str);
                            }
                            if (count == 2){
                                random = str;
                            }
                            count++;
                        }
                        is.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("EmvCallbackGetPinResult","getpin:"+type);
                Bundle bundle = new Bundle();

                // Types 1, 2 and 5 request offline PIN entry and types 3 and 4 online entry; any
                // other type leaves isOnline and pinAlgMode unset in the bundle.
                if (type == 1||type ==2 || type == 5){
                    bundle.putBoolean("isOnline", false);
                    bundle.putInt("pinAlgMode", 8);
                }else if (type == 3 || type ==4){
                    // num equal to 1, from the first line of pinInfo.txt, selects the online mode
                    // that also carries the random value from the file's second line.
                    if (num == 1) {
                        bundle.putBoolean("isOnline", true);
                        bundle.putInt("pinAlgMode", -125);
                        bundle.putByteArray("random", Util.StringToBytes(random));

                    }else{
                        bundle.putBoolean("isOnline", true);
                        bundle.putInt("pinAlgMode", 3);
                    }
                }
                // The PAN string is obtained by turning panBytes into hex and converting that hex
                // back into a string.
                bundle.putString("pan",  StringUtil.hexStr2Str(StringUtil.byte2HexStr(panBytes)));
                bundle.putString("promptString", "Please input the password");
                bundle.putIntArray("pinLimit", new int[]{4, 5, 6, 7, 8, 9, 10});
                bundle.putInt("desType", 1);
                bundle.putInt("keysType", 0);
                bundle.putInt("timeout", 60);
                bundle.putBoolean("randomKeyNum", false);

                try {
                    Log.d("EmvCallbackGetPinResult","sema:"+semaphore.availablePermits());
                    Log.d("semaphoreLog","semaphore1");
                    // Takes the only permit; each listener method below releases it, and the
                    // second acquire further down waits for that release.
                    semaphore.acquire();
                    Ped.getInstance().startPinInput(mContext.getApplicationContext(), 3, bundle, new OperationPinListener() {

                        @Override
                        public void onInput(int len, int key) {

                        }

                        @Override
                        public void onConfirm(byte[] pinBlock, boolean isNonePin) {

                            // On confirm the PIN block is kept as returned and the result is 0.
                            pinblock = null;
                            pinblock = pinBlock;

                            offlinePinResult = 0;
                            semaphore.release();


                        }

                        @Override
                        public void onError(int code) {

                            // The error code is narrowed to one byte, so code 300 is stored as
                            // 0x2C (300 & 0xFF = 44); the result is -4.
                            byte[] errorCode = {(byte) code};
                            pinblock = null;
                            pinblock = errorCode;

                            offlinePinResult = -4;

                            semaphore.release();
                        }

                        @Override
                        public void onCancel() {
                            // Cancel is reported as two zero bytes with result -7.
                            pinblock = null;
                            pinblock = new byte[]{0x00, 0x00};

                            offlinePinResult = -7;
                            semaphore.release();

                        }
                    });
                } catch (SDKException | InterruptedException e) {
                    e.printStackTrace();
                    // If PIN entry cannot start, the result is set to -4 and the permit is
                    // released so the following acquire does not block.
                    pinblock = new byte[]{0x00, 0x00};

                    offlinePinResult = -4;
                    semaphore.release();
                }

                try {
                    Log.d("semaphoreLog", "semaphore2");
                    // Blocks until one listener method has released the permit; the release after
                    // it restores the single permit for the next callback.
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                semaphore.release();
                return new EmvCallbackGetPinResult(offlinePinResult,pinblock);
            }

            @Override
            public int aidSelect(String[] aidList) {

                Log.d("aidSelect", "aidSelect");

                // Copied into a final array so the Runnable posted to the main looper can read it.
                final String[] aidList1 = new String[aidList.length];
                for (int i = 0; i < aidList.length; i++) {
                    aidList1[i] = aidList[i];
                }
                try {
                    Log.d("semaphoreLog", "semaphore3");
                    // Takes the permit before the dialog appears; the item click releases it, and
                    // the second acquire waits for that click.
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // The builder uses the application context rather than an activity, which
                        // is why the window type is set to TYPE_SYSTEM_ALERT before show().
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext.getApplicationContext());
                        builder.setTitle("Please choose the AID\uff1a");
                        builder.setSingleChoiceItems(aidList1, checkedItem, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Stored one-based, so picking the first entry in the list returns
                                // 1 to the kernel.
                                checkedItem = item + 1;
                                dialog.dismiss();
                                semaphore.release();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        alertDialog.show();
                    }
                });
                try {
                    Log.d("semaphoreLog", "semaphore4");
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                semaphore.release();
                return checkedItem;
            }

            @Override
            public byte[] Crypt_DESECB(byte[] flag, byte[] DATA) {

                // The flag bytes are decoded with the platform charset and matched against four
                // names; any other flag leaves data null, which is returned.
                String str = new String(flag);
                byte[]data = null;
                Log.i("Crypt_DESECB",Util.BytesToString(DATA));
                try {
                if ("TRACK_E".equals(str)){
                    // In ECB mode the third argument is 2 for an _E flag and 4 for a _D flag, and
                    // the fourth is 2 for TRACK and 4 for DATA; the last argument is null.
                    data = ped.desEncByWKey((byte)1, (byte)1, (byte)2, (byte)2, DATA, null);

                }else if ("TRACK_D".equals(str)){
                    data = ped.desEncByWKey((byte)1, (byte)1, (byte)4, (byte)2, DATA, null);

                }else if ("DATA_E".equals(str)){
                    data = ped.desEncByWKey((byte)1, (byte)1, (byte)2, (byte)4, DATA, null);

                }else if ("DATA_D".equals(str)){
                    data = ped.desEncByWKey((byte)1, (byte)1, (byte)4, (byte)4, DATA, null);

                }
                } catch (SDKException e) {
                    e.printStackTrace();
                } catch (PINPADException e) {
                    e.printStackTrace();
                }
                Log.i("Crypt_DESECB",Util.BytesToString(data));
                return data;
            }

            @Override
            public byte[] Crypt_DESCBC(byte[] flag, byte[] DATA) {
                // The prefix picks the settings file: trackInfo.txt for TRACK flags and
                // emvInfo.txt for DATA flags. The second line of that file is passed through
                // Util.StringToBytes as the last argument below.
                String str = new String(flag);
                byte[] data = null;
                File dir = null;
                if ("TRACK_E".equals(str) || "TRACK_D".equals(str)){
                    dir = new File("/mnt/sdcard/trackInfo.txt");
                }else if ("DATA_E".equals(str) || "DATA_D".equals(str)){
                    dir = new File("/mnt/sdcard/emvInfo.txt");
                }

                String str3 = null;
                if (dir.exists()) {
                    try {
                        FileInputStream is = new FileInputStream(dir);
                        InputStreamReader in = new InputStreamReader(is);
                        BufferedReader bfReader = new BufferedReader(in);
                        String line;
                        int count = 1;

                        while ((line = bfReader.readLine()) != null){

                            // Only the second line is kept here; getEncryptionMode reads the first
                            // line of the same file.
                            if (count == 2){
                                str3 = line;
                            }
                            count++;
                        }
                        is.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    }

                    try {
                        // In CBC mode the third argument is 1 for an _E flag and 3 for a _D flag;
                        // the fourth keeps the same TRACK/DATA split as the ECB path.
                        if ("TRACK_E".equals(str)){
                            data = ped.desEncByWKey((byte)1, (byte)1, (byte)1, (byte)2, DATA, Util.StringToBytes(str3));

                        }else if ("TRACK_D".equals(str)){
                            data = ped.desEncByWKey((byte)1, (byte)1, (byte)3, (byte)2, DATA, Util.StringToBytes(str3));

                        }else if ("DATA_E".equals(str)){
                            Log.i("Crypt_DESCBC",Util.BytesToString(DATA));
                            data = ped.desEncByWKey((byte)1, (byte)1, (byte)1, (byte)4, DATA, Util.StringToBytes(str3));
                            Log.i("Crypt_DESCBC",Util.BytesToString(data));
                        }else if ("DATA_D".equals(str)){
                            data = ped.desEncByWKey((byte)1, (byte)1, (byte)3, (byte)4, DATA, Util.StringToBytes(str3));

                        }
                    } catch (SDKException e) {
                        e.printStackTrace();
                    } catch (PINPADException e) {
                        e.printStackTrace();
                    }

                    return data;
                }

            @Override
            public CardInfo readMC() {

                try {
                    return Magcard.getInstance().readUnEncryptTrack();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public int getEncryptionMode(byte[] flag) {

                // Returns the integer on the first line of trackInfo.txt or emvInfo.txt. It
                // returns 0 when the flag is neither TRACK nor DATA, or when the file is missing
                // or empty.
                String str = new String(flag);
                int data = 0;
                File dir = null;
                if ("TRACK".equals(str)){
                    dir = new File("/mnt/sdcard/trackInfo.txt");
                    if (dir.exists()) {
                        try {
                            FileInputStream is = new FileInputStream(dir);
                            InputStreamReader in = new InputStreamReader(is);
                            BufferedReader bfReader = new BufferedReader(in);
                            String str1;
                            if ((str1 = bfReader.readLine()) != null){
                                data = Integer.parseInt(str1);
                            }
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }else if ("DATA".equals(str)){
                    dir = new File("/mnt/sdcard/emvInfo.txt");
                    if (dir.exists()) {
                        try {
                            FileInputStream is = new FileInputStream(dir);
                            InputStreamReader in = new InputStreamReader(is);
                            BufferedReader bfReader = new BufferedReader(in);
                            String str1;
                            if ((str1 = bfReader.readLine()) != null){
                                data = Integer.parseInt(str1);
                            }
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


                return data;
            }
        });
    }

    /**
        * form the delete Aid interface
        */

    public int deleteAid(byte[] data) {
        Log.d("EmvL2", "deleteAid()");
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else {
            return mEmvApi.deleteAid(data);
        }
    }

    /**
       *form the clear Aid interface
       */


    public int clearAids() {
        Log.d("EmvL2", "clearAids()");
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else {
            return mEmvApi.clearAids();
        }
    }

    /**
      *form the set add AID interface
      */


    public int addAids(String[] aids) {
        Log.d("EmvL2", "addAids(String[] aids)");
        if (null != aids) {
            Log.d("EmvL2", "aids.length:" + aids.length + "  aids:" + Arrays.toString(aids));
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else if (aids == null) {
            return -2;
        } else {
            int retult = -1;
            for (int i = 0; i < aids.length; i++) {
                Log.i("EmvL2", "" + i);
                retult = getEmvApi().addAid((new AidParamConvert(aids[i])).getData());
                if (retult != 0) {
                    break;
                }
            }
            return retult;
        }
    }

    /**
      *form the set add AID interface
      */


    public int addAids(String[] aids, int op) {
        Log.d("EmvL2", "addAids(String[] aids, int type)");
        if (null != aids) {
            Log.d("EmvL2", "aids.length:" + aids.length + "  aids:" + Arrays.toString(aids));
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else if (aids == null) {
            return -2;
        } else {
            int retult = -1;
            for (int i = 0; i < aids.length; i++) {
                Log.i("EmvL2", "" + i);
                retult = getEmvApi().addAidByType((new AidParamConvert(aids[i])).getData(), op);
                if (retult != 0) {
                    break;
                }
            }
            return retult;
        }
    }

    /**
      *form the set add AID interface
      */


    public int addAids(EmvAid[] aids) {
        Log.d("EmvL2", "addAids(EmvAid[] aids)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else if (aids == null) {
            return -2;
        } else {
            int retult = -1;
            for (int i = 0; i < aids.length; i++) {
                retult = getEmvApi().addAid(aids[i]);
                if (retult != 0) {
                    break;
                }
            }
            return retult;
        }
    }

    /**
     *form the set add AID interface
     */


    public int addAid(EmvAid data) {
        Log.d("EmvL2", "addAid(EmvAid aid)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else if (data == null) {
            return -2;
        } else {
            return getEmvApi().addAid(data);
        }
    }

    /**
     *form the set add CAPK interface
     */


    public int addCapks(String[] capks) {
        Log.d("EmvL2", "addCapks(String[] capks)");
        if (null != capks) {
            Log.d("EmvL2", "capks.length:" + capks.length + "  aids:" + Arrays.toString(capks));
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else if (capks == null) {
            return -2;
        } else {
            int retult = -1;

            for (int i = 0; i < capks.length; i++) {
                CapkConvert convert = new CapkConvert(capks[i].trim());
                EmvCapk capk = convert.getCapk();
                if (null != capk) {
                    // The public key is cast only to log its exponent and modulus; the kernel
                    // receives the EmvCapk and its getRsaKey value.
                    EmvRsaPubkey pubkey = (EmvRsaPubkey)capk.getPubkey();
                    Log.d("EmvL2", "EmvCapk :Rid:" + Util.BytesToString(capk.getRid()) + " index:" +
                          Integer.toHexString(capk.getIndex() & 0xFF) + " pubkey exp:" +
                          Util.BytesToString(pubkey.getPubkeyExp()) + " pubkey modlus:" +
                          Util.BytesToString(pubkey.getPubkeyModulus()));
                    retult = getEmvApi().addCapk(capk, capk.getRsaKey());
                }
                if (retult != 0) {
                    break;
                }
            }

            return retult;
        }
    }

    /**
     *form the set add CAPK interface
     */


    public int addCapks(EmvCapk[] capks) {
        Log.d("EmvL2", "addCapks(EmvCapk[] capks)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else if (capks == null) {
            return -2;
        } else {
            int retult = -1;

            for (int i = 0; i < capks.length; i++) {
                retult = getEmvApi().addCapk(capks[i], capks[i].getRsaKey());
                if (retult != 0) {
                    break;
                }
            }

            return retult;
        }
    }

    /**
     *form the set add CAPK interface
     */


    public int addCapk(EmvCapk data) {
        Log.d("EmvL2", "addCapk(EmvCapk capk)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else if (data == null) {
            return -2;
        } else {
            return getEmvApi().addCapk(data, data.getRsaKey());
        }
    }

    public EmvApi getEmvApi() {
        return mEmvApi;
    }

    /**
     * form the set clear CAPK interface
     */


    public int clearCapks() {
        Log.d("EmvL2", "clearCapks()");
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else {
            return mEmvApi.clearCapk();
        }
    }

    /**
     * Before the service config is sent, the terminal config is read (or a new default is created
     * if none is returned), marked service-based with 1, and written back. So the kernel sees the
     * flag before setRupayServiceConfig runs.
     */
    public int setRupayServiceConfig(RupayServiceConfig data) {
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else if (data == null) {
            return -2;
        } else {
            EmvTermConfig config = getTermConfig();
            if (config == null) {
                config = new EmvTermConfig();
            }

            config.setRupayIsServiceBased((byte)1);
            setTermConfig(config);
            Log.d("Emvl2", "rupayIsServiceBased set 1");
            return mEmvApi.setRupayServiceConfig(data, data.getPrMacqNonLegacies());
        }
    }

    /**
     * Returns null when init is false, otherwise whatever the kernel holds.
     */
    public RupayServiceConfig getRupayServiceConfig() {
        if (!init) {
            return null;
        } else {
            return mEmvApi.getRupayServiceConfig();
        }
    }

    /**
     * form the  startprocess async interface
     */


    public void startProcess(EmvStartProcessParam param, AsyncEmvCallback callback) {
        Log.d("EmvL2", "startProcess async");
        if (!init) {
            callback.processResult(ERROR_UNINITIALIZED);
        } else {
            mAsyncEmvCallback = callback;
            mInserAsyncEmvCallback = new AsyncEmvCallbackAdapter(mAsyncEmvCallback);
            getEmvApi().setCallback(mInserAsyncEmvCallback);
            // A previous run object leads to a kernel reset and, for contactless, an RF card
            // check; that check's result is only logged, with 0x11 treated as true.
            if (mProcessThread != null) {
                mEmvApi.restProcess();
                Log.d("EmvL2", "reset process success 1");
                mProcessThread = null;
                if (param.mChannelType == CONTACTLESS_TYPE) {
                    byte result = Icc.getInstance().checkCardOn((byte) 1);
                    Log.d("EmvL2", "Rf check is " + (result == (byte)0x11));
                }
            }

            processParam = param;
            mIsSupportEC = param.mIsSupportEC;
            // The kernel runs on a new EmvProcessThread, so this call returns immediately and the
            // result arrives later through processResult.
            mProcessThread = new EmvProcessThread();
            mProcessThread.start();
            Log.d("EmvL2", "start process thread 1");
        }
        }

    /**
     * form the  startprocess sync interface
     */


    public void startProcess(EmvStartProcessParam param, SyncEmvCallback callback) {
        Log.d("EmvL2", "startProcess sync");
        if (!init && null != callback) {
            callback.processResult(ERROR_UNINITIALIZED);
        } else {
            mSyncEmvCallback = callback;
            mInserSyncEmvCallback = new SyncEmvCallbackAdapter();
            getEmvApi().setCallback(mInserSyncEmvCallback);
            if (callback == null) {
                throw new RuntimeException(" SLEmvCallback \u56de\u8c03\u4e0d\u80fd\u4e3a\u7a7a");
            } else {
                // mProcessThread is set only by the async path, so this reset branch runs only
                // after an earlier async run.
                if (mProcessThread != null) {
                    mEmvApi.restProcess();
                    Log.d("EmvL2", "reset process success 2");
                    mProcessThread = null;
                    if (param.mChannelType == CONTACTLESS_TYPE) {
                        byte result = Icc.getInstance().checkCardOn((byte) 1);
                        Log.d("EmvL2", "Rf check is " + (result == (byte)0x11));
                    }
                }

                processParam = param;
                mIsSupportEC = param.mIsSupportEC;

                startProcess(SYNC_TYPE_SYNC);
                Log.d("EmvL2", "start process thread 2");
            }
        }
    }


    /**
     * form the reset process interface
     */


    public void resetProcess() {
        Log.d("EmvL2", "resetProcess");
        if (mEmvApi != null) {
            mEmvApi.restProcess();
        }
    }


    /**
     * form the get pin interface calling the Ped
     */

    public void startPinInput(Context context, int type, Bundle bundle, OperationPinListener listener)
    throws SDKException {
        OperationPinListener emvListener = new OperationPinListener() {
            public void onInput(int len, int key) {
                listener.onInput(len, key);
            }

            public void onConfirm(byte[] data, boolean isNonePin) {
                mEmvApi.setCoreData(1, data);
                listener.onConfirm(data, isNonePin);
            }

            public void onCancel() {
                listener.onCancel();
            }

            public void onError(int code) {
                listener.onError(code);
            }
        };
        // When the bundle has no pan, the PAN is read from kernel tag 5A, or from tag 57 if 5A
        // comes back empty. str records which padding nibble to cut at: F for 5A and D for 57.
        if (StringUtil.isEmpty(bundle.getString("pan"))) {
            byte[] data = mEmvApi.getKernelData(new int[]{0x005A, 0x0000}, 1024);
            String str = "F";
            if (data == null || data.length == 0) {
                data = mEmvApi.getKernelData(new int[]{0x0057, 0x0000}, 1024);
                str = "D";
            }
            // The kernel data starts with a one-byte tag and a length byte, so the value is copied
            // from index 2. Example: 5A 08 12 34 56 78 90 12 34 5F gives "123456789012345F", cut
            // at F to "123456789012345".
            byte[] pan = new byte[data[1]];
            System.arraycopy(data, 2, pan, 0, data[1]);
            mPan = StringUtil.byte2HexStr(pan);
            if (mPan.contains("D") || mPan.contains("F")) {
                mPan = mPan.substring(0, mPan.indexOf(str));
            }

            Log.d("EmvL2", "card number set");
            bundle.putString("pan", mPan);
        }

        Ped.getInstance().startPinInput(context, type, bundle, emvListener);
    }

    /**
     * form the get get data interface
     */


    public byte[] getTLVData(byte[] tlv) {
        Log.d("EmvL2", "getTLVData(byte[] tlv)");
        if (null != tlv) {
            Log.d("EmvL2", "tlv:" + StringUtil.byte2HexStr(tlv));
        }
        if (init) {
            return getTag(tlv, 1);
        } else {
            return null;
        }
    }

    /**
     * form the get clear data
     */

    public byte[] getClear9F6B() {
        byte[] data = mEmvApi.getKernelData(new int[]{0x9F6B, 0x0000}, 1024);
        if (data == null) {
            return new byte[]{(byte)0xFF};
        }

        return data;
    }

    /**
     * form the get tag data; type 0 reads from the card, otherwise from the kernel
     * (tags 9F6B and 57 are DUKPT-encrypted once setDukptParam was called)
     */

    public byte[] getTag(byte[] tag, int type) {
        if (null != tag) {
            Log.d("EmvL2", "tag:" + StringUtil.byte2HexStr(tag) + "  type:" + type);
        }
        if (init) {
            if (tag == null) {
                return null;
            } else {
                List<Integer> list = Tlv.getAllTag(tag);
                byte[] rev = null;
                int index = 0;
                if (type == 0) {
                    while (index < list.size()) {
                        rev = ByteUtil.append(rev, mEmvApi.getDataFromIcc(list.get(index)));
                        index += 1;
                    }
                } else if (mSecFlag) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Only slot 0 is filled for each tag; slot 1 stays 0, matching the {tag,
                    // 0x0000} form used by the other kernel reads.
                    int[] cmdTags = new int[2];

                    for (int i = 0; i < list.size(); i++) {
                        cmdTags[0] = list.get(i);
                        byte[] result = mEmvApi.getKernelData(cmdTags, 1024);
                        // The TLV including its header is padded with F bytes to a multiple of 8,
                        // and the length byte (index 2, after the two-byte tag) is raised by the
                        // pad size. Example: 21 bytes with length 0x12 gets 3 pad bytes, length
                        // 0x15, and 48 hex characters in total.
                        if (cmdTags[0] == 0x9F6B && null != result && result.length > 8) {
                            if(result.length%8!=0){
                                result[2]=(byte) (result[2] + 8 - result.length % 8) ;
                            }
                            String str = HexDump.toHexString(result, 0, result.length);
                            if (result.length % 8 != 0) {
                                str += "FFFFFFFFFFFFFFFFFFFF"
                                       .substring(0, (8 - result.length % 8) * 2);
                            }
                            Log.d("EmvL2", "getTag: encrypt data length=" + str.length());
                            Dukpt.EncryptDataResult result1 = null;
                            try {
                                result1 = Dukpt.getInstance()
                                          .encryptData(mDukptId, mDukptEncryptType, mDUkptAlgorithmModel, str,
                                                       mCBCInitVec);
                            } catch (SDKException e) {
                                e.printStackTrace();
                            } catch (PINPADException e) {
                                e.printStackTrace();
                            }

                            // If encryption fails or yields no ciphertext, the tag is skipped and
                            // is missing from the output.
                            if (null == result1 || null == result1.getCiphertext()) {
                                continue;
                            }
                            // The TLV is rebuilt from the ciphertext: 48 hex characters mean 24
                            // bytes, giving "9F6B" + "18" + ciphertext.
                            result = StringUtil.hexStr2Bytes("9F6B" +
                                                             Integer.toHexString((byte)(result1.getCiphertext().length() /
                                                                     2)) +
                                                             result1.getCiphertext());
                        } else if (cmdTags[0] == 0x0057 && null != result && result.length > 8) {
                            // Tag 57 has a one-byte tag, so its length byte is at index 1; the
                            // padding and rebuild otherwise match 9F6B.
                            if(result.length%8!=0){
                                result[1]=(byte) (result[1] + 8 - result.length % 8) ;
                            }
                            String str = HexDump.toHexString(result, 0, result.length);
                            if (result.length % 8 != 0) {
                                str += "FFFFFFFFFFFFFFFFFFFF"
                                       .substring(0, (8 - result.length % 8) * 2);
                            }
                            Log.d("EmvL2", "getTag: encrypt data length=" + str.length());
                            Dukpt.EncryptDataResult result1 = null;
                            try {
                                result1 = Dukpt.getInstance()
                                          .encryptData(mDukptId, mDukptEncryptType, mDUkptAlgorithmModel, str,
                                                       mCBCInitVec);
                            } catch (SDKException e) {
                                e.printStackTrace();
                            } catch (PINPADException e) {
                                e.printStackTrace();
                            }

                            if (null == result1 || null == result1.getCiphertext()) {
                                continue;
                            }
                            result = StringUtil.hexStr2Bytes("57" +
                                                             Integer.toHexString((byte)(result1.getCiphertext().length() /
                                                                     2)) +
                                                             result1.getCiphertext());
                        }
                        // Other tags, and 9F6B or 57 values of 8 bytes or fewer, are written as
                        // the kernel returned them; null reads contribute nothing.
                        if (result != null) {
                            try {
                                stream.write(result);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    rev = stream.toByteArray();
                } else {
                    // Without DUKPT, every tag goes to the kernel in one call and the combined
                    // reply is returned as is.
                    int[] cmdTags = new int[list.size()];
                    while (index < list.size()) {
                        cmdTags[index] = list.get(index);
                        index += 1;
                    }
                    rev = mEmvApi.getKernelData(cmdTags, 1024);
                }

                return rev;
            }
        } else {
            return null;
        }
    }

    /**
     * form the set data interface
     */


    public int setTLV(int tag, byte[] value) {
        Log.d("EmvL2", "setTLV(int tag, byte[] value)");
        if (value != null) {
            Log.d("EmvL2", "tag:" + tag + "  value:" + StringUtil.byte2HexStr(value));
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else {
            return mEmvApi.setKernelData(tag, value);
        }
    }


    /**
     * form set the de-bug-interfaces
     */

    public void setDebugFlag(byte data) {
        if (init) {
            mEmvApi.setDebugFlag(data);
        }
    }

    /**
     * form get the term config
     */

    public EmvTermConfig getTermConfig() {
        Log.d("EmvL2", "getTermConfig()");
        if (!init) {
            return null;
        }
        return mEmvApi.getTermConfig();
    }

    /**
     * form set the term confug
     */

    public void setTermConfig(EmvTermConfig data) {
        Log.d("EmvL2", "setTermConfig");
        if (init) {
            mEmvApi.setTermConfig(data);
        }
    }

    /**
     * form reset the terminal config
     */


    public int resetTermConfig() {
        return mEmvApi.resetTermConfig();
    }

    /**
     * runs the kernel process and reports the result to the sync or async callback
     */


    private synchronized void startProcess(int syncType) {
        if (processParam.mChannelType == CONTACTLESS_TYPE) {
            int result = -1;
            try {
                result = Icc.getInstance().init((byte) 4) != null ? 0 : -2;
            } catch (SDKException e) {
                e.printStackTrace();
            }
            if (result != 0) {
                if (syncType == SYNC_TYPE_ASYNC) {
                    if (mAsyncEmvCallback != null) {
                        mAsyncEmvCallback.processResult(-7788);
                    }
                } else if (syncType == SYNC_TYPE_SYNC) {
                    if (mSyncEmvCallback != null) {
                        mSyncEmvCallback.processResult(-7788);
                    }
                }

                return;
            }
        }

        // Blocks until the kernel finishes; while it runs, the kernel calls back through the
        // adapter installed by the public startProcess.
        int ret = mEmvApi.startProcess(processParam);
        Log.i("", "startProcess ret =" + ret);
        // In async mode the kernel result is reported as is, including 3, so any online step has
        // to be driven separately, for example through twiceAuthorization.
        if (syncType == SYNC_TYPE_ASYNC) {
            if (mAsyncEmvCallback != null) {
                mAsyncEmvCallback.processResult(ret);
            }
        } else if (syncType == SYNC_TYPE_SYNC) {
            if (mSyncEmvCallback != null) {
                // In sync mode a kernel result of 3 triggers onOnlineProc. Its result code 0
                // becomes ASCII "00" (0x30 0x30) and anything else becomes "FF"; the onlineProcess
                // return then replaces ret as the final result.
                if (ret == 3) {
                    EmvOnlineResult onlineResult = mSyncEmvCallback.onOnlineProc();
                    int onlineResultCode = onlineResult.getResultCode();
                    Log.d("EmvL2", "mSyncEmvCallback--intput onlineResult.getResultCode():" +
                          onlineResultCode);
                    byte[] respCode;
                    if (onlineResultCode == 0) {
                        respCode = "00".getBytes();
                    } else {
                        respCode = "FF".getBytes();
                    }

                    int onlineProcessIntput = getEmvApi()
                                              .onlineProcess(respCode, onlineResult.getField55());
                    mSyncEmvCallback.processResult(onlineProcessIntput);
                } else {
                    mSyncEmvCallback.processResult(ret);
                }
            }
        }
        }

    /**
     * form the set online precess
     */


    public TwiceAuthorResult twiceAuthorization(String ret, String field55) throws Exception {
        Log.d("EmvL2", "twiceAuthorization(String respCode, String tlv)   respCode:" + ret +
              "  tlv:" + field55);
        if (!init) {
            return null;
        }
        if (null != ret && ret.length() != 0) {
            byte[] field = new byte[0];
            // A null field55 is sent as an empty byte array.
            if (null != field55) {
                field = StringUtil.hexStr2Bytes(field55);
            }

            int nLen = getEmvApi().onlineProcess(ret.getBytes(), field);
            String respCode = "FF";
            if (nLen == 0) {
                respCode = "01";
            } else if (nLen == 1) {
                respCode = "03";
            } else if (nLen == -1) {
                respCode = "00";
            }

            TwiceAuthorResult result = new TwiceAuthorResult();
            result.setStatus(respCode);
            result.setTlv("");
            result.setResult(nLen);
            return result;
        } else {
            return new TwiceAuthorResult("FF", "");
        }
    }


    /**
     * Turns on encrypted reads in getTag from now on; the values are stored as given, with model
     * kept in mCBCInitVec and passed as encryptData's last argument.
     */
    public void setDukptParam(byte id, byte method, byte method1, byte[] model) {
        mSecFlag = true;
        mDukptId = id;
        mDukptEncryptType = method;
        mDUkptAlgorithmModel = method1;
        mCBCInitVec = model;
    }

    /**
     * form the get aids
     */

    public int getAidsNum(int type) {
        return mEmvApi.getAidsNum(type);
    }

    /**
     * form the get capk-num
     */

    public int getCapksNum() {
        return mEmvApi.getCapksNum();
    }

    /**
     * form the release all waiting threads
     */

    public void close() {
        notifyObjectAll();
    }
    /**
     * form the lock thread until notified
     */
    private void lockObject() {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * form the lock thread
     */
    private void lockObject(int sTime) {
        synchronized (lock) {
            try {
                lock.wait(sTime * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * form the unlock thread
     */

    private void notifyObject() {
        synchronized (lock) {
            lock.notify();
        }
    }
    /**
     * form the unlock all thread
     */

    private void notifyObjectAll() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * form the second tap interface
     */

    public int I80_EMV_SecondTap(){

        return mEmvApi.I80_EMV_SecondTap();
    }

    public interface IssuerReferenceHandler {
        void onIssuerReference(int result);
    }

    /**
     * Runs the async flow off the caller's thread; run calls the synchronized startProcess, which
     * delivers the result through mAsyncEmvCallback.
     */
    private class EmvProcessThread extends Thread {
        public EmvProcessThread() {
        }

        @Override
        public void run() {
            super.run();
            Log.d("EmvL2", "run in emv process thread");
            startProcess(SYNC_TYPE_ASYNC);
        }
    }

    public interface GetPinHandler {
        void onGetPin(int tag, byte[] data);
    }

    public interface AidSelectHandler {
        void onAidSelect(int index);
    }

    public interface AccountTypeSelectHandler {
        void onAccountType(int accountType);
    }

    public interface CertConfirmHandler {
        void onCertConfirm(int result);
    }

    public interface PanConfirmHandler {
        void onPanConfirm(int status);
    }

    public interface ConfirmEcHandler {
        void onConfirmEc(int result);
    }

    public interface TermRiskManageHandler {
        void onTermRiskManager(long amount, int inBlack);
    }

    public interface LcdMsgHandler {
        void onLcdMsg(int result);
    }

    /**
     * Each method resets its mailbox and posts the app's callback to the main Handler, with 100 ms
     * delay in most cases, 200 ms for panConfirm and none for getPin. It then blocks the kernel
     * thread on the lock and returns the mailbox once the handler answers or the wait ends.
     */
    private class AsyncEmvCallbackAdapter implements EmvCallback {
        private final AsyncEmvCallback asyncCallback;

        private AsyncEmvCallbackAdapter(AsyncEmvCallback asyncEmvCallback) {
            asyncCallback = asyncEmvCallback;
        }

        @Override
        public EmvCallbackGetPinResult getPin(final int type, final int op) {
            Log.d("EmvL2", "getPin type =" + type);
            // Uses the untimed wait, so the kernel thread stays blocked until the app calls
            // onGetPin or close runs; in the latter case it returns (-1, null).
            getPinTag = -1;
            getPinResult = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    asyncCallback.getPin(type, op, new GetPinHandler() {
                        @Override
                        public void onGetPin(int tag, byte[] data) {
                            getPinTag = tag;
                            getPinResult = data;
                            notifyObject();
                        }
                    });
                }
            });
            lockObject();
            return new EmvCallbackGetPinResult(getPinTag, getPinResult);
        }

        @Override
        public int issuerReference(final byte[] pan) {
            Log.d("EmvL2", "issuerReference");
            issuerReferenceSelect = -1;
            // The PAN is also kept in mPan, decoded with the platform charset.
            mPan = new String(pan);
            mHandler.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         asyncCallback.issuerReference(pan, new IssuerReferenceHandler() {
                                             @Override
                                             public void onIssuerReference(int result) {
                                                 issuerReferenceSelect = result;
                                                 notifyObject();
                                             }
                                         });
                                     }
                                 }, 100);

            // Returns -1 if the app does not answer within TIME_OUT seconds.
            lockObject(TIME_OUT);
            return issuerReferenceSelect;
        }

        @Override
        public int accountTypeSelect() {
            Log.d("EmvL2", "accountTypeSelect");
            accountTypeSelect = -1;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncCallback.accountTypeSelect(new AccountTypeSelectHandler() {
                        @Override
                        public void onAccountType(int data) {
                            accountTypeSelect = data;
                            notifyObject();
                        }
                    });
                }
            }, 100);

            lockObject(TIME_OUT);

            return accountTypeSelect;
        }

        @Override
        public int certConfirm(final byte[] cert, final byte[] sign) {
            Log.d("EmvL2", "certConfirm");
            certConfirmSelect = -1;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncCallback.certConfirm(cert, sign, new CertConfirmHandler() {
                        @Override
                        public void onCertConfirm(int result) {
                            certConfirmSelect = result;
                            notifyObject();
                        }
                    });
                }
            }, 100);

            lockObject(TIME_OUT);
            return certConfirmSelect;
        }

        @Override
        public int aidSelect(final String[] aids) {
            Log.d("EmvL2", "aidSelect");
            aidSelect = -1;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncCallback.aidSelect(aids, new AidSelectHandler() {
                        @Override
                        public void onAidSelect(int result) {
                            Log.d("EmvL2", "onAidSelect--select index:" + result);
                            aidSelect = result;
                            notifyObject();
                        }
                    });
                }
            }, 100);
            lockObject(TIME_OUT);
            return aidSelect;
        }

        @Override
        public int lcdMsg(final byte[] msgId, final byte[] msg, final boolean clear, final int timeOut) {
            Log.d("EmvL2", "lcdMsg");
            lcdMsgSelect = -1;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncCallback.lcdMsg(msgId, msg, clear, timeOut, new LcdMsgHandler() {
                        @Override
                        public void onLcdMsg(int result) {
                            lcdMsgSelect = result;
                            notifyObject();
                        }
                    });
                }
            }, 100);

            lockObject(TIME_OUT);

            return lcdMsgSelect;
        }

        @Override
        public EmvRiskManageResult termRiskManage(final byte[] pan, final int panSn) {
            Log.d("EmvL2", "termRiskManage panSn =" + panSn);
            // On timeout the kernel receives amount 0 and inBlack -1.
            termRiskManagerAmount = 0;
            termRiskManagerInBlack = -1;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncCallback.termRiskManager(pan, panSn, new TermRiskManageHandler() {
                        @Override
                        public void onTermRiskManager(long amount, int inBlack) {
                            termRiskManagerAmount = amount;
                            termRiskManagerInBlack = inBlack;
                            notifyObject();
                        }
                    });
                }
            }, 100);
            lockObject(TIME_OUT);
            return new EmvRiskManageResult(termRiskManagerAmount, termRiskManagerInBlack);
        }

        @Override
        public int panConfirm(final byte[] pan) {
            Log.d("EmvL2", "panConfirm");
            panConfirmSelect = -1;
            // The PAN shown to the app comes from kernel tag 57 when present: the value after the
            // tag and length bytes is hex-encoded and cut at separator D. Example: 57 0A 12 34 56
            // 78 90 12 34 56 D2 51 gives "1234567890123456".
            byte[] bytes = mEmvApi.getKernelData(new int[]{0x0057, 0x0000}, 1024);
            String data = null;
            if (bytes != null && bytes.length >= 2) {
                byte[] track2 = new byte[bytes[1]];
                System.arraycopy(bytes, 2, track2, 0, bytes[1]);
                data = StringUtil.byte2HexStr(track2);
                if (data.indexOf("D") >= 0) {
                    data = data.substring(0, data.indexOf("D"));
                }
            }
            // The result is the ASCII bytes of those hex digits; if tag 57 is missing or shorter
            // than two bytes, the kernel's own pan argument is used instead.
            final byte[] finalPan = data != null ? data.getBytes() : pan;

            Log.d("EmvL2", "finalPan length=" + finalPan.length);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncCallback.panConfirm(finalPan, new PanConfirmHandler() {
                        @Override
                        public void onPanConfirm(int status) {
                            panConfirmSelect = status;
                            Log.d("EmvL2", "onPanConfirm: " + status);
                            notifyObject();
                        }
                    });
                }
            }, 200);
            lockObject(TIME_OUT);

            return panConfirmSelect;
        }

        @Override
        public int confirmEC() {
            Log.d("EmvL2", "confirmEC ");
            confirmSelect = -1;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncCallback.confirmEC(new ConfirmEcHandler() {
                        @Override
                        public void onConfirmEc(int result) {
                            confirmSelect = result;
                            notifyObject();
                        }
                    });
                }
            }, 100);
            lockObject(TIME_OUT);

            // The app is asked and waited for in every case, but when EC support was off in the
            // start parameters the kernel always receives 1.
            return !mIsSupportEC ? 1 : confirmSelect;
        }

        /**
         * The kernel's request to delete an offline failure record is answered with 0 without
         * consulting the app.
         */
        @Override
        public int deleteOfflineFailRec(byte[] pan) {
            return 0;
        }
    }

    /**
     * Forwards each kernel callback directly, on the thread running the kernel, to
     * mSyncEmvCallback. The field is read at call time, so a later sync startProcess changes the
     * target.
     */
    private class SyncEmvCallbackAdapter implements EmvCallback {
        @Override
        public EmvCallbackGetPinResult getPin(int type, int op) {
            return mSyncEmvCallback.getPin(type, op);
        }

        @Override
        public int issuerReference(byte[] pan) {
            return mSyncEmvCallback.issuerReference(pan);
        }

        @Override
        public int accountTypeSelect() {
            return mSyncEmvCallback.accountTypeSelect();
        }

        @Override
        public int certConfirm(byte[] cert, byte[] sign) {
            return mSyncEmvCallback.certConfirm(cert, sign);
        }

        @Override
        public int aidSelect(String[] aids) {
            return mSyncEmvCallback.aidSelect(aids);
        }

        @Override
        public int lcdMsg(byte[] msgId, byte[] msg, boolean clear, int timeOut) {
            return mSyncEmvCallback.lcdMsg(msgId, msg, clear, timeOut);
        }

        @Override
        public EmvRiskManageResult termRiskManage(byte[] pan, int panSn) {
            return mSyncEmvCallback.termRiskManager(pan, panSn);
        }

        @Override
        public int panConfirm(byte[] pan) {
            // The PAN is recorded in mPan, decoded with the platform charset, before the app is
            // asked to confirm it.
            mPan = new String(pan);
            return mSyncEmvCallback.panCofirm(pan);
        }

        @Override
        public int confirmEC() {
            return mSyncEmvCallback.confirmEC();
        }

        @Override
        public int deleteOfflineFailRec(byte[] pan) {
            return 0;
        }
    }
}
