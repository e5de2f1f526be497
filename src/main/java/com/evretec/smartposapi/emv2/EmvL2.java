package com.evretec.smartposapi.emv2;

import android.content.Context;
import android.util.Log;

import com.level2.ClssKernel;
import com.level2.ClssKernelCallback;
import com.level2.clsskernel.ClssDRLData;
import com.level2.clsskernel.ClssKernelResult;
import com.level2.clsskernel.ClssProcessTypeInfo;
import com.level2.clsskernel.ClssTermParam;
import com.level2.clsskernel.ClssTransParam;
import com.evretec.command.emv.emvl2.CmdEMVL2;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.emvold.emvl2.ICCardLog;
import com.evretec.smartposapi.emvold.emvl2.TwiceAuthorResult;
import com.evretec.smartposapi.gmalgorithm.Dukpt;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.CommonUtil;
import com.evretec.utils.DateUtil;
import com.evretec.utils.HexDump;
import com.evretec.utils.HexUtil;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;
import com.evretec.utils.cipher.Util;
import com.welbera.middleware.emvl2lib.EmvAid;
import com.welbera.middleware.emvl2lib.emvl2convert.AidParamConvert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import evretec.middleware.emvl2lib.EmvAidCandidate;
import evretec.middleware.emvl2lib.EmvApi;
import evretec.middleware.emvl2lib.EmvCallback;
import evretec.middleware.emvl2lib.EmvCallbackGetPinResult;
import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.emvl2lib.EmvDriverCallback;
import evretec.middleware.emvl2lib.EmvRiskManageResult;
import evretec.middleware.emvl2lib.EmvRsaPubkey;
import evretec.middleware.emvl2lib.EmvStartProcessParam;
import evretec.middleware.emvl2lib.EmvTermConfig;
import evretec.middleware.emvl2lib.emvl2convert.AidParamPacket;
import evretec.middleware.emvl2lib.emvl2convert.CapkConvert;
import evretec.middleware.emvl2lib.emvl2convert.CapkPacket;
import com.welbera.middleware.tlv.Tlv;

/**
 * Facade over three engines kept in step: the contact kernel (mEmvApi), the local contactless
 * kernel (clssKernel) and the welbera EmvL2 of the same name. Parameter calls go to all of them,
 * and a transaction first runs on the welbera side.
 */
public class EmvL2
{
    /**
     * Read by init, which hands it to mEmvApi.init as GBK bytes, and by every forwarding call that
     * fetches the welbera EmvL2. getInstance overwrites it on each call, so the value from the
     * most recent caller wins.
     */
    private static String mPackageName;

    /**
     * Single shared instance, built only inside the double-checked block of getInstance, so every
     * caller shares the kernels, step flags and callbacks below.
     */
    private static EmvL2 self;
    private static Context mContext;
    /**
     * Static readiness flag: cleared when the singleton is first built and set true only when
     * mEmvApi.init returns 0. Most public methods test it first and answer with
     * ERROR_UNINITIALIZED, null or nothing while it is false.
     */
    private static boolean init;

    /**
     * Contact kernel, created once with a CardDriverCallback so its power and APDU requests reach
     * the Icc reader; being static, it outlives any single transaction.
     */
    private static EmvApi mEmvApi;
    /**
     * Supplies the channel type and start parameters to the private startProcess(int); the public
     * start methods fill welberaProcessParam instead.
     */
    private EmvStartProcessParam processParam = null;
    /**
     * Rebuilt from the caller's parameters by initEmvProcessParam before each welbera start.
     */
    private com.welbera.middleware.emvl2lib.EmvStartProcessParam welberaProcessParam = null;
    /**
     * App callback of the current synchronous run, read by SyncCallbackDelegate,
     * WelberaSyncCallbackWrapper, startSyncProcess and the private startProcess. Only the sync
     * start sets it, so it keeps its old value when an async run starts.
     */
    private SyncEmvCallback mSyncEmvCallback = null;
    /**
     * App callback of the current asynchronous run. Besides the async paths, both VerifyOfflinePin
     * implementations and clssKernelCallback test it and skip their prompt when it is null.
     */
    private AsyncEmvCallback mAsyncEmvCallback = null;

    private static final String TAG = "EmvL2";
    /**
     * Besides being returned, this value is delivered through processResult when the sync start
     * finds init false or when clssKernel.init fails in a local contactless run.
     */
    private static final int    ERROR_UNINITIALIZED                 = -33;
    /**
     * These instance initializers read the static mContext while the constructor runs, so
     * getInstance must assign mContext before new EmvL2(). The paths are fixed at that moment, and
     * a later getInstance with another context does not move them. All five go to the contactless
     * kernel: every one through clssKernel.init or setDrlFile, and the AID, CAPK and DRL paths
     * also through the add and clear calls.
     */
    private String              aidFile     = mContext.getFilesDir() + "/aid.cfg";
    private String              capkFile    = mContext.getFilesDir() + "/capk.cfg";
    private String              crlFile     = mContext.getFilesDir() + "/crl.cfg";
    private String              cardBlkFile = mContext.getFilesDir() + "/cardBlk.cfg";
    private String              drlFile     = mContext.getFilesDir() + "/drl.cfg";

    /**
     * Private, so the only way to build an instance is getInstance, which also creates the static
     * kernels.
     */
    private EmvL2()
    {

    }

    /**
     * Every call overwrites mContext and mPackageName, even when the instance already exists, so
     * the latest caller's context is used by later file paths and welbera calls. The
     * double-checked block creates the singleton, the contact kernel and the contactless kernel
     * only once.
     */
    public static EmvL2 getInstance(Context context, String packageName)
    {
        // Assigned before the null check because a new instance's field initializers read mContext
        // to build the file paths.
        mContext = context;
        mPackageName = packageName;
        if (self == null)
        {
            synchronized (EmvL2.class)
            {
                if (self == null)
                {
                    self = new EmvL2();
                    init = false;
                    // CardDriverCallback is a static nested class, so it can be created here
                    // without an instance; clssKernel is created in the same block but is
                    // initialised only later, at the start of each local contactless run.
                    mEmvApi = new EmvApi(new CardDriverCallback());
                    clssKernel = new ClssKernel();
                }
            }
        }
        return self;
    }

    /**
     * 初始化Emv
     * 
     * @return 结果
     */
    public int init()
    {
        Log.d(TAG, "init");
        // Only the contact kernel's return value decides the init flag; any nonzero value gives
        // -1.
        int nRet = mEmvApi.init(StringUtil.str2bytesGBK(mPackageName));
        // The welbera engine is initialised on every call as well, but its return value does not
        // affect the flag or the result.
        com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).init();
        if (nRet == 0)
        {
            init = true;
            return 0;
        }
        else
            return -1;
    }

    /**
     * 清空Aid参数
     * 
     * @return 结果
     */
    public int clearAids()
    {
        Log.d(TAG, "clearAids()");
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        // All three clears run even when an earlier one fails, so a -1 result can leave any mix of
        // engines cleared, and the caller is not told which one failed.
        int d_ret = mEmvApi.clearAids();
        int l2_ret = clssKernel.clearAIDs(aidFile);
        int welbera_result = com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).clearAids();
        
        if (d_ret == 0 && l2_ret == 0&&welbera_result == 0)
        {
            return 0;
        }
        else
            return -1;
    }

    /**
     * 增加Aid参数
     * 
     * @param Aids 所有Aid参数
     * @return 结果
     */
    public int addAids(String[] Aids)
    {
        Log.d(TAG, "addAids(String[] aids)");
        if (Aids != null)
        {
            Log.d(TAG, "aids.length:" + Aids.length + "  aids:" + Arrays.toString(Aids));
        }
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        if (Aids == null)
        {
            return -2;
        }
        // Results start at -1, so an empty array makes no engine calls and still returns -1, not
        // 0.
        int d_ret = -1;
        int l2_ret = -1;
        int welbera_result = -1;
        // Each AID goes to welbera, then the contact kernel, then the contactless store, and the
        // loop stops at the first nonzero result. Earlier AIDs stay in all three engines. Example:
        // if the contact kernel rejects the third of five AIDs, the first two are in every engine,
        // the third only in welbera, the last two nowhere, and the method returns -1.
        for (int index = 0; index < Aids.length; index++)
        {
            // welbera and the contact kernel each parse the same AID string with their own
            // AidParamConvert into their own EmvAid type, while the contactless kernel stores the
            // raw string.
            EmvAid welberaAid = new AidParamConvert(Aids[index]).getData();
            welbera_result = com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).addAid(welberaAid);
            if (welbera_result != 0)
            {
                break;
            }
            evretec.middleware.emvl2lib.EmvAid d_aid = new evretec.middleware.emvl2lib.emvl2convert.AidParamConvert(Aids[index]).getData();
            d_ret = getEmvApi().addAid(d_aid);
            if (d_ret != 0)
            {
                break;
            }
            l2_ret = clssKernel.addAID(aidFile, Aids[index]);
            if (l2_ret != 0)
            {
                break;
            }
        }
        if (d_ret == 0 && l2_ret == 0&&welbera_result == 0)
        {
            return 0;
        }
        else
            return -1;
    }

    /**
     * Goes only to the welbera store; the contact and contactless kernels are not updated and the
     * init flag is not checked.
     */
    public int addAids(String[] aid, int aidnum)
    {
        return com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).addAids(aid,aidnum);
    }

    /**
     * 增加Aid参数
     * 
     * @param aids 所有Aid参数
     * @return 结果
     */
    public int addAids(evretec.middleware.emvl2lib.EmvAid[] aids)
    {
        Log.d(TAG, "addAids(EmvAid[] aids)");
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        if (aids == null)
        {
            return -2;
        }
        // As in the string overload, an empty array returns -1. This overload does not touch the
        // welbera engine.
        int d_ret = -1;
        int l2_ret = -1;
        for (int index = 0; index < aids.length; index++)
        {
            d_ret = getEmvApi().addAid(aids[index]);
            if (d_ret != 0)
            {
                break;
            }
            // The contactless store takes the packed string form, so each EmvAid is serialised
            // with AidParamPacket before it is written to aidFile.
            AidParamPacket aidParmasPack = new AidParamPacket(aids[index]);
            l2_ret = clssKernel.addAID(aidFile, aidParmasPack.packet());
            if (l2_ret != 0)
            {
                break;
            }
        }
        if (d_ret == 0 && l2_ret == 0)
        {
            return 0;
        }
        else
            return -1;
    }

    /**
     * 增加Aid参数
     * 
     * @param param Aid参数
     * @return 结果
     */
    public int addAid(evretec.middleware.emvl2lib.EmvAid param)
    {
        Log.d(TAG, "addAid(EmvAid aid)");
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        if (param == null)
        {
            return -2;
        }
        // Both engines are called whatever the other returned; -1 does not say which one failed.
        // The welbera engine is not updated here.
        AidParamPacket aidParmasPack = new AidParamPacket(param);
        int d_ret = getEmvApi().addAid(param);
        int l2_ret = clssKernel.addAID(aidFile, aidParmasPack.packet());
        if (d_ret == 0 && l2_ret == 0)
        {
            return 0;
        }
        else
            return -1;
    }

    /**
     * 增加Capk参数
     * 
     * @param Capks 所有Capk参数
     * @return 结果
     */
    public int addCapks(String[] Capks)
    {
        Log.d(TAG, "addCapks(String[] capks)");
        if (Capks != null)
        {
            Log.d(TAG, "capks.length:" + Capks.length + "  aids:" + Arrays.toString(Capks));
        }
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        // The whole array goes to the welbera engine in one call before the null check below, so a
        // null array reaches welbera first and then returns -2. A welbera failure does not stop
        // the per-key loop; it only turns the final result into -1.
        int welbera_result = com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).addCapks(Capks);
        if (Capks == null)
        {
            return -2;
        }
        // An empty array returns -1 because the loop never runs.
        int d_ret = -1;
        int l2_ret = -1;
        for (int index = 0; index < Capks.length; index++)
        {
            // The contact kernel needs an EmvCapk parsed by CapkConvert, while the contactless
            // kernel gets the same string unchanged; the loop stops at the first key either kernel
            // rejects.
            EmvCapk capk = new CapkConvert(Capks[index]).getCapk();
            d_ret = getEmvApi().addCapk(capk);
            if (d_ret != 0)
            {
                break;
            }
            l2_ret = clssKernel.addCAPK(capkFile, Capks[index]);
            if (l2_ret != 0)
            {
                break;
            }
        }
        if (d_ret == 0 && l2_ret == 0&&welbera_result == 0)
        {
            return 0;
        }
        else
            return -1;
    }

    /**
     * 增加Capk参数
     * 
     * @param capks 所有Capk参数
     * @return 结果
     */
    public int addCapks(EmvCapk[] capks)
    {
        Log.d(TAG, "addCapks(EmvCapk[] capks)");
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        if (capks == null)
        {
            return -2;
        }
        // Only the contact and contactless kernels receive these keys; an empty array returns -1.
        int d_ret = -1;
        int l2_ret = -1;
        for (int index = 0; index < capks.length; index++)
        {
            d_ret = getEmvApi().addCapk(capks[index]);
            if (d_ret != 0)
            {
                break;
            }
            // As on the AID path, the contactless store needs the packed string, so each key is
            // serialised with CapkPacket.
            CapkPacket capkPack = new CapkPacket(capks[index]);
            l2_ret = clssKernel.addCAPK(capkFile, capkPack.packet());
            if (l2_ret != 0)
            {
                break;
            }
        }
        if (d_ret == 0 && l2_ret == 0)
        {
            return 0;
        }
        else
            return -1;
    }

    /**
     * 增加Capk参数
     * 
     * @param capk Capk参数
     * @return 结果
     */
    public int addCapk(EmvCapk capk)
    {
        Log.d(TAG, "addCapk(EmvCapk capk)");
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        if (capk == null)
        {
            return -2;
        }
        // Single-key variant with no welbera call; both kernels are tried even when the first
        // fails.
        CapkPacket capkPack = new CapkPacket(capk);
        int d_ret = getEmvApi().addCapk(capk);
        int l2_ret = clssKernel.addCAPK(capkFile, capkPack.packet());
        if (d_ret == 0 && l2_ret == 0)
        {
            return 0;
        }
        else
            return -1;
    }

    /**
     * 清空全部Capk参数
     * 
     * @return 结果
     */
    public int clearCapks()
    {
        Log.d(TAG, "clearCapks()");
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        // As in clearAids, all three clears run unconditionally and a failure in any of them gives
        // -1.
        int d_ret = mEmvApi.clearCapk();
        int l2_ret = clssKernel.clearCAPKs(capkFile);
        int welbera_result = com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).clearCapks();
        if (d_ret == 0 && l2_ret == 0&&welbera_result == 0)
        {
            return 0;
        }
        else
            return -1;
    }

    /**
     * Writes the DRL entry only to the contactless kernel's drlFile store. It checks neither init
     * nor the other engines, and returns the kernel's code unchanged.
     */
    public int addDrl(ClssDRLData drl)
    {
        return clssKernel.addDrl(drlFile, drl);
    }

    /**
     * Copied into every ClssTransParam built for a local contactless run; it has no effect on
     * welbera runs.
     */
    private boolean seephonetryagain = false;

    /**
     * 单扫重拍
     * 
     * @param value true-可以重新tap false-不可以重新tap
     */
    public void setSeePhonetryagain(boolean value)
    {
        seephonetryagain = value;
        Log.d(TAG, "setSeePhonetryagain----" + value);
    }

    /**
     * Static so it lives as long as the singleton. Created once in getInstance and initialised
     * again, with the file paths and clssKernelCallback, at the start of each local contactless
     * run.
     */
    private static ClssKernel clssKernel;

    private ClssDRLData clssDRLData;

    /**
     * 获取流程控制型
     * 
     * @return 流程控制型
     */
    public ClssProcessTypeInfo getProcessTypeInfo()
    {
        // Reads the contactless kernel directly, with no init check, so it reflects the most
        // recent local contactless run.
        return clssKernel.getProcessTypeInfo();
    }

    /**
     * Used by the add methods and online processing; it returns the static contact kernel even
     * before init has succeeded.
     */
    public EmvApi getEmvApi()
    {
        return mEmvApi;
    }

    /**
     * When true, TLV reads and second authorization go to the welbera engine. Each welbera
     * processResult sets it back to true, and it is set to false only when the welbera run reports
     * deivier_data_error and the local kernel takes over.
     */
    private boolean isUseSydTlvData = true;

    /**
     * 启动Emv流程-异步操作
     */
    public void startProcess(EmvStartProcessParam processParam, AsyncEmvCallback slEmvCallback)
    {
        Log.d(TAG, "startProcess(EmvStartProcessParam processParam, AsyncEmvCallback slEmvCallback) 异步");
        // Stored before the start so the wrapper and the local fallback can reach it. The wrapper
        // also keeps processParam and this callback for a rerun on deivier_data_error.
        this.mAsyncEmvCallback = slEmvCallback;
        initEmvProcessParam(processParam);
        // No init check is made on this path. The run starts on the welbera engine, and its
        // outcome arrives through WelberaAsyncCallbackWrapper.processResult.
        com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).startProcess(welberaProcessParam, new WelberaAsyncCallbackWrapper(processParam, slEmvCallback));
   
    }

    /*------------------------------本地非接内核交易流程------------------------------*/
    private void startAsyncProcess(EmvStartProcessParam processParam, AsyncEmvCallback slEmvCallback)
    {
        // Only channel type 1 runs here; any other channel returns without calling processResult,
        // so the app receives no result for that run.
        if (processParam.mChannelType == 1)// RF
        {
            // Setting sdkType makes later getTag calls read from the contactless kernel.
            sdkType = CONTACTLESS_TYPE;
            // The kernel is initialised for each run from the four file paths and
            // clssKernelCallback; if that fails the app receives ERROR_UNINITIALIZED and nothing
            // else runs.
            if (!clssKernel.init(aidFile, capkFile, crlFile, cardBlkFile, clssKernelCallback))
            {
                mAsyncEmvCallback.processResult(ERROR_UNINITIALIZED);
                return;
            }
            clssKernel.setDrlFile(drlFile);
            ClssTransParam clssTransParam = new ClssTransParam();
            clssTransParam.setTag9cValue(processParam.mTag9CValue);
            clssTransParam.setMandatoryOnline(processParam.mIsQpbocForceOnline);
            clssTransParam.setPreProcess(true);
            clssTransParam.setTransAmt(processParam.mTransAmt);
            clssTransParam.setTransCurrencyCode(processParam.mTransCurrCode);
            clssTransParam.setTransDate(processParam.mTransDate);
            clssTransParam.setTransOtherAmt(processParam.mCashbackAmt);
            clssTransParam.setSeephonetryagain(seephonetryagain);
            // Sixteen random bytes come from the PED. If getRandom throws, the trace is printed,
            // rand stays null, and null is passed on.
            byte[] rand = null;
            try
            {
                rand = Ped.getInstance().getRandom(16);
            }
            catch (SDKException e)
            {
                e.printStackTrace();
            }
            clssTransParam.setTransRandData(rand);
            // The int sequence number is converted with Util.intToBytes for the kernel's counter
            // field.
            byte[] no = Util.intToBytes(processParam.mSeqNo);
            clssTransParam.setTransSequenceCounter(no);
            clssTransParam.setTransTime(processParam.mTransTime);

            // Apart from these two values, clssTermParam holds what setTermConfig copied into it;
            // the IFD serial number and the fixed POS entry value 0x07 are set again for each run.
            clssTermParam.setIfdSerialNum(processParam.mIfdSerialNum);
            clssTermParam.setPosEntry((byte) 0x07);
            // preProcess must succeed before startFlow runs. On failure the app gets the kernel's
            // error code, not its return code.
            ClssKernelResult preProcessResult = clssKernel.preProcess(clssTransParam);
            Log.d(TAG, "startProcess: preProcessResult " + preProcessResult);
            if (preProcessResult.getRetCode() == 0)
            {
                ClssKernelResult startFlowResult = clssKernel.startFlow(clssTermParam, clssTransParam);
                int startFlowRet = startFlowResult.getRetCode();
                Log.d(TAG, "startProcess: startFlowResult " + startFlowRet);
                // Kernel return codes 1/2/3 become 13/14/15, the same outcome values the welbera
                // result mapping produces. Error code -90035 becomes deivier_data_error; every
                // other value passes through unchanged.
                switch (startFlowRet)
                {
                    case 1:
                        startFlowRet = 13;
                        break;
                    case 2:
                        startFlowRet = 14;
                        break;
                    case 3:
                        startFlowRet = 15;
                        break;
                    default:
                        if (startFlowResult.getErrorCode() == -90035)
                        {
                            startFlowRet = deivier_data_error;
                        }
                        break;
                }
                // Example: a startFlow return code of 2 reaches the app as 14, and an unmapped
                // code such as 0 arrives unchanged.
                mAsyncEmvCallback.processResult(startFlowRet);
            }
            else
            {
                mAsyncEmvCallback.processResult(preProcessResult.getErrorCode());
            }
        }
        else
        {
            return;
        }
    }

    public void startProcess(EmvStartProcessParam processParam, SyncEmvCallback syncEmvCallback)
    {
        Log.d(TAG, "startProcess(EmvStartProcessParam processParam, SyncEmvCallback syncEmvCallback) 同步");
        // The uninitialised check reports only when a callback is given; with a null callback the
        // run still goes to the welbera engine.
        if (!init && syncEmvCallback != null)
        {
            syncEmvCallback.processResult(ERROR_UNINITIALIZED);
            return;
        }
        // 设置全局回调
        this.mSyncEmvCallback = syncEmvCallback;
        initEmvProcessParam(processParam);
        // The result arrives through WelberaSyncCallbackWrapper.processResult, which may rerun the
        // card through startSyncProcess.
        com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).startProcess(welberaProcessParam, new WelberaSyncCallbackWrapper(processParam, syncEmvCallback));
    
    }

    /**
     * Copies the start parameters into a new welbera parameter object on every call, so nothing
     * from the previous transaction is reused.
     */
    private void initEmvProcessParam(EmvStartProcessParam processParam)
    {
        welberaProcessParam = new com.welbera.middleware.emvl2lib.EmvStartProcessParam();
        Log.d(TAG, "initEmvProcessParam" + processParam.toString());
        welberaProcessParam.mProcType = processParam.mProcType;
        welberaProcessParam.mTransType = processParam.mTransType;
        welberaProcessParam.mSeqNo = processParam.mSeqNo;
        welberaProcessParam.mTransAmt = processParam.mTransAmt;
        welberaProcessParam.mCashbackAmt = processParam.mCashbackAmt;
        // A 4-byte date is taken as BCD yyyyMMdd; its first byte, holding the first two year
        // digits, is dropped to leave a 3-byte yyMMdd. startGetIccLogProcess builds exactly this
        // 4-byte form. Any other length is passed through unchanged.
        if (processParam.mTransDate.length == 4)
        {
            welberaProcessParam.mTransDate = new byte[3];
            System.arraycopy(processParam.mTransDate, 1, welberaProcessParam.mTransDate, 0, 3);
            Log.d(TAG, "yyMMdd");
        }
        else
        {
            // The caller's array itself is shared here, not copied.
            welberaProcessParam.mTransDate = processParam.mTransDate;
        }
        Log.d(TAG, "Data:"+StringUtil.byte2HexStr(welberaProcessParam.mTransDate)+processParam.mTransDate.length);
        
        welberaProcessParam.mTransTime = processParam.mTransTime;
        welberaProcessParam.mTag9CValue = processParam.mTag9CValue;
        welberaProcessParam.mIsSupportEC = processParam.mIsSupportEC;
        welberaProcessParam.mChannelType = processParam.mChannelType;
        welberaProcessParam.mIsQpbocForceOnline = processParam.mIsQpbocForceOnline;
        welberaProcessParam.mQpbocExceptionT2 = processParam.mQpbocExceptionT2;
        welberaProcessParam.mIsPbocForceOnline = processParam.mIsPbocForceOnline;
        welberaProcessParam.mTransCurrCode = processParam.mTransCurrCode;
        welberaProcessParam.mTermCountryCode = processParam.mTermCountryCode;
        welberaProcessParam.mCap = processParam.mCap;
        welberaProcessParam.mAddCap = processParam.mAddCap;
        welberaProcessParam.mType = processParam.mType;
        welberaProcessParam.mSupportSM = processParam.mSupportSM;
        // Fields are copied one by one, so a field added to either parameter class is not carried
        // over unless it is added here.
        welberaProcessParam.mIfdSerialNum = processParam.mIfdSerialNum;
    }

    private void startSyncProcess(EmvStartProcessParam processParam, SyncEmvCallback syncEmvCallback)
    {

        // Same steps as startAsyncProcess, except that results go to the mSyncEmvCallback field
        // rather than the syncEmvCallback argument.
        if (processParam.mChannelType == 1)// RF
        {
            sdkType = CONTACTLESS_TYPE;
            if (!clssKernel.init(aidFile, capkFile, crlFile, cardBlkFile, clssKernelCallback))
            {
                mSyncEmvCallback.processResult(ERROR_UNINITIALIZED);
                return;
            }
            clssKernel.setDrlFile(drlFile);
            ClssTransParam clssTransParam = new ClssTransParam();
            clssTransParam.setTag9cValue(processParam.mTag9CValue);
            clssTransParam.setMandatoryOnline(processParam.mIsQpbocForceOnline);
            clssTransParam.setPreProcess(true);
            clssTransParam.setTransAmt(processParam.mTransAmt);
            clssTransParam.setTransCurrencyCode(processParam.mTransCurrCode);
            clssTransParam.setTransDate(processParam.mTransDate);
            clssTransParam.setTransOtherAmt(processParam.mCashbackAmt);
            clssTransParam.setSeephonetryagain(seephonetryagain);
            byte[] rand = null;
            try
            {
                rand = Ped.getInstance().getRandom(16);
            }
            catch (SDKException e)
            {
                e.printStackTrace();
            }
            clssTransParam.setTransRandData(rand);
            byte[] no = Util.intToBytes(processParam.mSeqNo);
            clssTransParam.setTransSequenceCounter(no);
            clssTransParam.setTransTime(processParam.mTransTime);

            clssTermParam.setIfdSerialNum(processParam.mIfdSerialNum);
            clssTermParam.setPosEntry((byte) 0x07);
            ClssKernelResult preProcessResult = clssKernel.preProcess(clssTransParam);
            if (preProcessResult.getRetCode() == 0)
            {
                ClssKernelResult startFlowResult = clssKernel.startFlow(clssTermParam, clssTransParam);
                int startFlowRet = startFlowResult.getRetCode();
                Log.d(TAG, "startProcess: startFlowResult " + startFlowRet);
                // Codes 1, 2 and 3 become 13, 14 and 15 as on the async path. Here a return code
                // of 16 becomes deivier_data_error, while the async path tests the error code
                // -90035 instead.
                switch (startFlowRet)
                {
                    case 1:
                        startFlowRet = 13;
                        break;
                    case 2:
                        startFlowRet = 14;
                        break;
                    case 3:
                        startFlowRet = 15;
                        break;
                    default:
                        if(startFlowRet == 16){
                            startFlowRet = deivier_data_error;
                        }
                        break;
                }
                mSyncEmvCallback.processResult(startFlowRet);
            }
            else
            {
                // When preProcess fails the app receives the kernel's error code.
                mSyncEmvCallback.processResult(preProcessResult.getErrorCode());
            }
        }
        else
        {
            return;
        }
    }

    /*
     **
     * 重置交易流程。
     */
    public void resetProcess()
    {
        // Only the contact kernel is reset; the contactless kernel, the welbera engine and the
        // step flags keep their state.
        Log.d(TAG, "resetProcess");
        if (mEmvApi != null)
        {
            mEmvApi.restProcess();
        }
    }

    private StartProcessThread mProcessThread = null;

    /**
     * Runs the private startProcess with mode 2 (SYNC_TYPE_ASYNC) on its own thread. Its emvL2
     * field must be set before start(), since run() calls through it.
     */
    private class StartProcessThread extends Thread
    {
        EmvL2 emvL2;

        @Override
        public void run()
        {
            super.run();
            emvL2.startProcess(2);
        }
    }

    /**
     * Mode values for the private startProcess(int): 1 reports through mSyncEmvCallback and runs
     * the online step, 2 reports through mAsyncEmvCallback.
     */
    private final int SYNC_TYPE_SYNC = 1;

    private final int SYNC_TYPE_ASYNC = 2;

    /**
     * One Timer is shared by all prompts. setTimeoutTask replaces it, and each prompt handler that
     * answers in time cancels it and sets it to null.
     */
    private Timer timer = null;

    /**
     * Each prompt pairs a step flag with a result field. The waiting adapter clears both, sends
     * the request to the app and polls the flag every 100 ms; the app's handler stores the answer
     * and sets the flag, which releases the kernel's thread.
     */
    private boolean stepGetPin = false;

    /**
     * PIN outcome written by the app's handler. A value of 0 makes VerifyOfflinePin send the
     * offline verify command; any other value is returned to the kernel as is, and the local
     * contactless wait writes -3 on timeout.
     */
    private int getPinTag = -1;

    private byte[] getPinResult = null;

    /**
     * PAN read from tag 5A just before a PIN prompt and stored as hex text; getPanOfPinPad returns
     * it and clearPanOfPinPad clears it. When the tag is missing, the previous value stays.
     */
    private String mPan = null;

    private boolean stepIssuerReference = false;

    private int issuerReferenceSelect = -1;

    private boolean stepAccountType = false;

    private int accountTypeSelect = -1;

    private boolean stepCertConfirm = false;

    private int certConfirmSelect = -1;

    private boolean stepLcdMsg = false;

    private int lcdMsgSelect = -1;

    private boolean stepAidSelect = false;

    private int aidSelect = -1;

    private boolean stepTermRiskManager = false;

    /**
     * Defaults returned to the kernel when the risk prompt times out: amount 0 and inBlack -1.
     */
    private long termRiskManagerAmount = 0;

    private int termRiskManagerInBlack = -1;

    private boolean stepConfirmEC = false;

    private int confirmSelect = -1;

    private boolean stepPanConfirm = false;

    private int panConfirmSelect = -1;

    private boolean stepConfirmTransType = false;

    /**
     * The async adapter seeds this with the kernel's own second argument rather than -1, so a
     * timeout returns that value.
     */
    private int confirmTransType = -1;

    private TimeoutTask timeoutTask = null;

    /**
     * Set by TimeoutTask on the Timer's thread and cleared by setTimeoutTask; the wait loops end
     * once it turns true.
     */
    private boolean isTimeout = false;

    /**
     * Starts at -1. Local contactless starts set it to CONTACTLESS_TYPE, and getIccLogNumber sets
     * either type. getTag and getIccLogWithIndex test only for CONTACT_TYPE, so -1 behaves like
     * contactless.
     */
    private int sdkType = -1;

    /**
     * Filled by getIccLogNumber and read by index in getIccLogWithIndex.
     */
    private List<byte[]> logsList = new ArrayList<byte[]>();

    /**
     * Log type of the last getIccLogNumber call; getIccLogWithIndex returns null for any other
     * type.
     */
    private int logType = 0;

    public static final int CONTACT_TYPE = 0;

    public static final int CONTACTLESS_TYPE = 1;

    /**
     * Terminal parameters for the local contactless kernel. setTermConfig fills the merchant and
     * terminal fields, and each local run adds the IFD serial number and POS entry.
     */
    private ClssTermParam clssTermParam = new ClssTermParam();

    /*
     **
     * 所有异步回调处理，然后用同步方式调用同步接口
     */
    private AsyncCallbackAdapter mInserAsyncEmvCallback = null;

    /*
     **
     * 同步Emv回调处理
     */
    private SyncCallbackDelegate mInserSyncEmvCallback = null;

    /*-------------------------------------同步接口实现------------------------------*/
    private class SyncCallbackDelegate implements EmvCallback
    {
        /**
         * Must be set before the contact kernel calls any method; every forward uses
         * mSyncEmvCallback without a null check.
         */
        EmvL2 emvL2;

        @Override
        public EmvCallbackGetPinResult getPin(int pin, int lastCount)
        {
            return emvL2.mSyncEmvCallback.getPin(pin, lastCount);
        }

        @Override
        public int issuerReference(byte[] arg0)
        {
            return emvL2.mSyncEmvCallback.issuerReference(arg0);
        }

        @Override
        public int accountTypeSelect()
        {
            return emvL2.mSyncEmvCallback.accountTypeSelect();
        }

        @Override
        public int certConfirm(int certType, byte[] certNumber)
        {
            return emvL2.mSyncEmvCallback.certConfirm(certType, certNumber);
        }

        @Override
        public int aidSelect(EmvAidCandidate[] candidates, int candidate_nu)
        {
            return emvL2.mSyncEmvCallback.aidSelect(candidates, candidate_nu);
        }

        @Override
        public int lcdMsg(byte[] msg1, byte[] msg2, boolean no_interact, int wait_time)
        {
            return emvL2.mSyncEmvCallback.lcdMsg(msg1, msg2, no_interact, wait_time);
        }

        @Override
        public EmvRiskManageResult termRiskManage(byte[] panSN, int logAmount)
        {
            return emvL2.mSyncEmvCallback.termRiskManager(panSN, logAmount);
        }

        @Override
        public int panConfirm(byte[] pan)
        {
            return emvL2.mSyncEmvCallback.panCofirm(pan);
        }

        @Override
        public int confirmEC()
        {
            return emvL2.mSyncEmvCallback.confirmEC();
        }

        @Override
        public int ConfirmTransType(byte[] trans_type, int amount_type)
        {
        	// Answers with the kernel's own amount_type and shows no prompt to the app.
        	return amount_type;
        }

        @Override
        public int VerifyOfflinePin(int type, EmvRsaPubkey pubkey, int retry_times)
        {
            // This delegate's offline PIN prompt depends on mAsyncEmvCallback. When that field is
            // null the method skips the prompt and returns -4.
            Log.d(TAG, "VerifyOfflinePin: type="+type+", pubkey="+StringUtil.byte2HexStr(pubkey.getPubkeyExp())+", "+StringUtil.byte2HexStr(pubkey.getPubkeyModulus())+", retry_times="+retry_times);
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.stepGetPin = false;
                // This getInstance call also replaces the static mPackageName with the context's
                // own package name. Tag 5A is read as TLV: with 5A 08 and eight value bytes the
                // array has 10 bytes, the check 8 <= 8 passes, and bytes 2 to 9 become a 16-digit
                // hex PAN in mPan.
                byte[] tag = getInstance(mContext,mContext.getPackageName()).getTag(new byte[]{(byte)0x5A},1);
                if(null != tag && tag.length > 2 && (tag[1] & 0xFF) <= tag.length - 2) {
                    int panLen = tag[1] & 0xFF;
                    byte[] pan = new byte[panLen];
                    System.arraycopy(tag, 2, pan, 0, panLen);

                    emvL2.mPan = StringUtil.byte2HexStr(pan);
                }
                // PIN type for the app: type / 128 == 1 holds for 128 to 255, giving 5, and any
                // other type gives 6. Example: 0x80 gives 5, 0x00 gives 6.
                emvL2.mAsyncEmvCallback.getPin((byte) (type / 128 == 1 ? 5 : 6), retry_times, new GetPinHandler()
                {
                    @Override
                    public void onGetPin(int tag, byte[] resultData)
                    {
                        emvL2.getPinTag = tag;
                        emvL2.getPinResult = resultData;
                        emvL2.stepGetPin = true;
                    }
                });
                // There is no timeout here: the thread sleeps in 100 ms steps until the app's
                // handler sets stepGetPin.
                while (!emvL2.stepGetPin)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                Log.d(TAG, "VerifyOfflinePin: onPin="+ emvL2.getPinTag);

                if (emvL2.getPinTag == 0)
                {
                    // The verify command gets flag 1 for types 128 to 255 and 0 otherwise,
                    // together with the public key exponent and modulus supplied by the kernel.
                    CmdEMVL2 cmdEmvl2 = new CmdEMVL2();
                    byte[] resultData = new byte[0];
                    try
                    {
                        resultData = cmdEmvl2.verifyOffLinePIN((byte) (type / 128 == 1 ? 1 : 0), pubkey.getPubkeyExp(), pubkey.getPubkeyModulus());
                    }
                    catch (SDKException e)
                    {
                        e.printStackTrace();
                    }
                    // The response bytes are read as one hex number: a response of 90 00 gives
                    // "9000", which equals 0x9000 and is returned as is; any other response
                    // becomes -4.
                    int res = Integer.parseInt(StringUtil.bytesToHexString(resultData), 16);
                    Log.e(TAG, "VerifyOfflinePin: result="+ res);
                    if (res == 0x9000) {
                        return res;
                    }else{
                        return -4;
                    }
                }
                else
                {
                    // A nonzero PIN outcome from the app goes back to the kernel unchanged.
                    return emvL2.getPinTag;
                }
            }
            return -4;
        }

		@Override
		public int deleteOfflineFailRec(byte[] arg0) {
			// Reports success without doing anything.
			return 0;
		}

    }

    /*-----------------------------------异步回调实现---------------------------------*/
    private class AsyncCallbackAdapter implements EmvCallback
    {
        /**
         * Must be set before use. Every prompt here blocks the kernel's thread until the app
         * answers, or, for all prompts but getPin and VerifyOfflinePin, until 60 seconds pass.
         */
        EmvL2 emvL2;

        @Override
        public EmvCallbackGetPinResult getPin(int pin, int lastCount)
        {
            Log.d(TAG, "getPin type =" + pin);
            // Reset first, so a missing async callback yields the pair (-1, null).
            emvL2.stepGetPin = false;
            emvL2.getPinTag = -1;
            emvL2.getPinResult = null;
            if (emvL2.mAsyncEmvCallback != null)
            {
                byte[] tag = getInstance(mContext,mContext.getPackageName()).getTag(new byte[]{(byte)0x5A},1);
                if(null != tag && tag.length > 2 && (tag[1] & 0xFF) <= tag.length - 2) {
                    int panLen = tag[1] & 0xFF;
                    byte[] pan = new byte[panLen];
                    System.arraycopy(tag, 2, pan, 0, panLen);

                    emvL2.mPan = StringUtil.byte2HexStr(pan);
                }

                // getPin has no timeout; the thread waits until the app's handler fires.
                emvL2.mAsyncEmvCallback.getPin(pin, lastCount, new GetPinHandler()
                {
                    @Override
                    public void onGetPin(int tag, byte[] resultData)
                    {
                        emvL2.getPinTag = tag;
                        emvL2.getPinResult = resultData;
                        emvL2.stepGetPin = true;
                    }
                });
                while (!emvL2.stepGetPin)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return new EmvCallbackGetPinResult(emvL2.getPinTag, emvL2.getPinResult);
        }

        @Override
        public int issuerReference(byte[] pan)
        {
            Log.d(TAG, "issuerReference");
            emvL2.stepIssuerReference = false;
            emvL2.issuerReferenceSelect = -1;
            if (emvL2.mAsyncEmvCallback != null)
            {
                // Arms a 60-second timeout. If it fires first, the loop ends and the -1 set above
                // is returned. An answer in time cancels and clears the Timer from inside the
                // handler.
                emvL2.setTimeoutTask(60);
                emvL2.mAsyncEmvCallback.issuerReference(pan, new IssuerReferenceHandler()
                {
                    @Override
                    public void onIssuerReference(int tag)
                    {
                        emvL2.issuerReferenceSelect = tag;
                        emvL2.timer.cancel();
                        emvL2.timer = null;
                        emvL2.stepIssuerReference = true;
                    }
                });
                while (!emvL2.stepIssuerReference && !emvL2.isTimeout)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return emvL2.issuerReferenceSelect;
        }

        @Override
        public int accountTypeSelect()
        {
            Log.d(TAG, "accountTypeSelect");
            emvL2.stepAccountType = false;
            // Reset to -1, so a timeout or a missing callback returns -1.
            emvL2.accountTypeSelect = -1;
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.setTimeoutTask(60);
                emvL2.mAsyncEmvCallback.accountTypeSelect(new AccountTypeSelectHandler()
                {
                    @Override
                    public void onAccountType(int tag)
                    {
                        emvL2.accountTypeSelect = tag;
                        emvL2.timer.cancel();
                        emvL2.timer = null;
                        emvL2.stepAccountType = true;
                    }
                });
                while (!emvL2.stepAccountType && !emvL2.isTimeout)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return emvL2.accountTypeSelect;
        }

        @Override
        public int certConfirm(int certType, byte[] certNumber)
        {
            Log.d(TAG, "certConfirm");
            emvL2.stepCertConfirm = false;
            // certConfirm follows the same pattern: -1 after a timeout or without a callback.
            emvL2.certConfirmSelect = -1;
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.setTimeoutTask(60);
                emvL2.mAsyncEmvCallback.certConfirm(certType, certNumber, new CertConfirmHandler()
                {
                    @Override
                    public void onCertConfirm(int tag)
                    {
                        emvL2.certConfirmSelect = tag;
                        emvL2.timer.cancel();
                        emvL2.timer = null;
                        emvL2.stepCertConfirm = true;
                    }
                });
                while (!emvL2.stepCertConfirm && !emvL2.isTimeout)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return emvL2.certConfirmSelect;
        }

        @Override
        public int aidSelect(EmvAidCandidate[] candidates, int candidate_nu)
        {
            Log.d(TAG, "aidSelect");
            // The app's index goes to the contact kernel unchanged, and -1 after a timeout; the
            // welbera wrappers add 1 instead.
            emvL2.aidSelect = -1;
            emvL2.stepAidSelect = false;
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.setTimeoutTask(60);
                emvL2.mAsyncEmvCallback.aidSelect(candidates, candidate_nu, new AidSelectHandler()
                {
                    @Override
                    public void onAidSelect(int tag)
                    {
                        Log.d(TAG, "onAidSelect--select index:" + tag);
                        emvL2.timer.cancel();
                        emvL2.timer = null;
                        emvL2.aidSelect = tag;
                        emvL2.stepAidSelect = true;
                    }
                });
                while (!emvL2.isTimeout && !emvL2.stepAidSelect)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return emvL2.aidSelect;
        }

        @Override
        public int lcdMsg(byte[] msg1, byte[] msg2, boolean no_interact, int wait_time)
        {
            Log.d(TAG, "lcdMsg");
            // no_interact and wait_time reach the app as given; the 60-second timeout applies
            // regardless of wait_time.
            emvL2.lcdMsgSelect = -1;
            emvL2.stepLcdMsg = false;
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.setTimeoutTask(60);
                emvL2.mAsyncEmvCallback.lcdMsg(msg1, msg2, no_interact, wait_time, new LcdMsgHandler()
                {
                    @Override
                    public void onLcdMsg(int tag)
                    {
                        emvL2.lcdMsgSelect = tag;
                        emvL2.timer.cancel();
                        emvL2.timer = null;
                        emvL2.stepLcdMsg = true;
                    }
                });
                while (!emvL2.isTimeout && !emvL2.stepLcdMsg)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return emvL2.lcdMsgSelect;
        }

        @Override
        public EmvRiskManageResult termRiskManage(byte[] panSN, int logAmount)
        {
            Log.d(TAG, "termRiskManage panSn ="+logAmount);
            // Defaults sent back on timeout or without a callback: amount 0 and inBlack -1.
            emvL2.termRiskManagerAmount = 0L;
            emvL2.termRiskManagerInBlack = -1;
            emvL2.stepTermRiskManager = false;
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.setTimeoutTask(60);
                Log.e(TAG, "test11 ");
                emvL2.mAsyncEmvCallback.termRiskManager(panSN, logAmount, new TermRiskManageHandler()
                {
                    @Override
                    public void onTermRiskManager(long logAmount, int inBlack)
                    {
                        Log.e(TAG, "test6 ");
                        emvL2.timer.cancel();
                        emvL2.timer = null;
                        emvL2.termRiskManagerAmount = logAmount;
                        emvL2.termRiskManagerInBlack = inBlack;
                        emvL2.stepTermRiskManager = true;
                    }
                });
                Log.e(TAG, "test22 ");
                while (!emvL2.isTimeout && !emvL2.stepTermRiskManager)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return new EmvRiskManageResult(emvL2.termRiskManagerAmount, emvL2.termRiskManagerInBlack);
        }

        @Override
        public int panConfirm(byte[] pan)
        {
            Log.d(TAG, "panConfirm");
            // -1 is returned if the app does not confirm within 60 seconds.
            emvL2.stepPanConfirm = false;
            emvL2.panConfirmSelect = -1;
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.setTimeoutTask(60);
                emvL2.mAsyncEmvCallback.panCofirm(pan, new PanConfirmHandler()
                {
                    @Override
                    public void onPanConfirm(int tag)
                    {
                        emvL2.panConfirmSelect = tag;
                        emvL2.timer.cancel();
                        emvL2.timer = null;
                        emvL2.stepPanConfirm = true;
                    }
                });
                while (!emvL2.isTimeout && !emvL2.stepPanConfirm)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return emvL2.panConfirmSelect;
        }

        @Override
        public int confirmEC()
        {
            Log.d(TAG, "confirmEC ");
            emvL2.stepConfirmEC = false;
            // -1 is returned on timeout or without a callback.
            emvL2.confirmSelect = -1;
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.setTimeoutTask(60);
                emvL2.mAsyncEmvCallback.confirmEC(new ConfirmEcHandler()
                {
                    @Override
                    public void onConfirmEc(int tag)
                    {
                        emvL2.confirmSelect = tag;
                        emvL2.timer.cancel();
                        emvL2.timer = null;
                        emvL2.stepConfirmEC = true;
                    }
                });
                while (!emvL2.isTimeout && !emvL2.stepConfirmEC)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return emvL2.confirmSelect;
        }

        @Override
        public int ConfirmTransType(byte[] Trantype, int Trantype_min_len)
        {
            Log.d(TAG, "ConfirmTransType ");
            emvL2.stepConfirmTransType = false;
            // Seeded with Trantype_min_len rather than -1, so a timeout or a missing async
            // callback returns the kernel's own value.
            emvL2.confirmTransType = Trantype_min_len;
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.setTimeoutTask(60);
                emvL2.mAsyncEmvCallback.confirmTransType(Trantype, Trantype_min_len, new ConfirmTransTypeHandler()
                {
                    @Override
                    public void onConfirmTransType(int tag)
                    {
                        emvL2.confirmTransType = tag;
                        emvL2.timer.cancel();
                        emvL2.timer = null;
                        emvL2.stepConfirmTransType = true;
                    }
                });
                while (!emvL2.isTimeout && !emvL2.stepConfirmTransType)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return emvL2.confirmTransType;
        }

        @Override
        public int VerifyOfflinePin(int type, EmvRsaPubkey pubkey, int retry_times)
        {
            // Same flow as the delegate's VerifyOfflinePin. stepGetPin is cleared, but getPinTag
            // keeps its old value until the handler overwrites it.
            Log.d(TAG, "VerifyOfflinePin: type="+type+", pubkey="+StringUtil.byte2HexStr(pubkey.getPubkeyExp())+", "+StringUtil.byte2HexStr(pubkey.getPubkeyModulus())+", retry_times="+retry_times);
            if (emvL2.mAsyncEmvCallback != null)
            {
                emvL2.stepGetPin = false;
                byte[] tag = getInstance(mContext,mContext.getPackageName()).getTag(new byte[]{(byte)0x5A},1);
                if(null != tag && tag.length > 2 && (tag[1] & 0xFF) <= tag.length - 2) {
                    int panLen = tag[1] & 0xFF;
                    byte[] pan = new byte[panLen];
                    System.arraycopy(tag, 2, pan, 0, panLen);

                    emvL2.mPan = StringUtil.byte2HexStr(pan);
                }
                emvL2.mAsyncEmvCallback.getPin((byte) (type / 128 == 1 ? 5 : 6), retry_times, new GetPinHandler()
                {
                    @Override
                    public void onGetPin(int tag, byte[] resultData)
                    {
                        emvL2.getPinTag = tag;
                        emvL2.getPinResult = resultData;
                        emvL2.stepGetPin = true;
                    }
                });
                while (!emvL2.stepGetPin)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                Log.d(TAG, "VerifyOfflinePin: onPin="+ emvL2.getPinTag);

                if (emvL2.getPinTag == 0)
                {
                    CmdEMVL2 cmdEmvl2 = new CmdEMVL2();
                    byte[] resultData = new byte[0];
                    try
                    {
                        resultData = cmdEmvl2.verifyOffLinePIN((byte) (type / 128 == 1 ? 1 : 0), pubkey.getPubkeyExp(), pubkey.getPubkeyModulus());
                    }
                    catch (SDKException e)
                    {
                        e.printStackTrace();
                    }
                    int res = Integer.parseInt(StringUtil.bytesToHexString(resultData), 16);
                    Log.i(TAG, "VerifyOfflinePin: result="+ res);
                    if (res == 0x9000) {
                        return res;
                    }else{
                        return -4;
                    }
                }
                else
                {
                    return emvL2.getPinTag;
                }
            }
            // Without an async callback the kernel gets -4.
            return -4;
        }

		@Override
		public int deleteOfflineFailRec(byte[] arg0) {
			// Always 0; no record is touched.
			return 0;
		}
    }

    /**
     * Handed to clssKernel.init for local contactless runs, so its prompts run on the local
     * kernel's thread and use the same shared step fields as the adapters.
     */
    public ClssKernelCallback clssKernelCallback = new ClssKernelCallback()
    {

        // PIN entry for the local contactless kernel: the app is asked with type 0 and count 0,
        // and the wait ends on the handler or on the 60-second timeout. Without an async callback
        // it returns -1.
        public int getPIN()
        {
            stepGetPin = false;
            getPinTag = -1;
            getPinResult = null;
            if (mAsyncEmvCallback != null)
            {
                setTimeoutTask(60);
                mAsyncEmvCallback.getPin(0, 0, new GetPinHandler()
                {
                    @Override
                    public void onGetPin(int tag, byte[] resultData)
                    {
                        getPinTag = tag;
                        getPinResult = resultData;
                        stepGetPin = true;
                    }
                });
                while (!stepGetPin)
                {
                    if (isTimeout)
                    {
                        // A timeout here is reported as -3 rather than the reset value -1.
                        getPinTag = -3;
                        break;
                    }
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return getPinTag;
        }

        public int panConfirm(String pan)
        {
            Log.d(TAG, "panConfirm");
            stepPanConfirm = false;
            panConfirmSelect = -1;
            if (mAsyncEmvCallback != null)
            {
                setTimeoutTask(60);
                // The kernel supplies the PAN as hex text. StringToBytes packs it and pads an odd
                // digit count with F, so a 19-digit PAN becomes 10 bytes ending in F.
                mAsyncEmvCallback.panCofirm(StringToBytes(pan), new PanConfirmHandler()
                {
                    @Override
                    public void onPanConfirm(int tag)
                    {
                        panConfirmSelect = tag;
                        timer.cancel();
                        timer = null;
                        stepPanConfirm = true;
                    }
                });
                while (!isTimeout)
                {
                    if (stepPanConfirm)
                    {
                        break;
                    }
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // -1 after a timeout or when there is no async callback.
            return panConfirmSelect;
        }

    };

    /**
     * Packs hex text at two characters per byte. The input is upper-cased and trimmed first, and
     * an odd length gets a trailing F. Example: "1234567" becomes "1234567F" and then 12 34 56 7F.
     * Any character outside 0-9 and A-F makes the whole result null.
     */
    private static byte[] StringToBytes(String inHex)
    {
        byte[] result;
        inHex = inHex.toUpperCase().trim();
        int hexlen = inHex.length();
        if (hexlen % 2 != 0)
        {
        	inHex = inHex +  "F" ;
        }
        result = new byte[inHex.length() / 2];

        int j = 0;
        for (int i = 0; i < inHex.length(); i++)
        {
            int hightByte = 0, lowByte = 0;
            // Digits 0x30 to 0x39 give 0 to 9; letters 0x41 to 0x46 give 10 to 15 after
            // subtracting 0x37, so 'C' (0x43) gives 12.
            if (inHex.charAt(i) >= 0x30 && inHex.charAt(i) <= 0x39)
                hightByte = (inHex.charAt(i)) - 0x30;
            else if (inHex.charAt(i) >= 0x41 && inHex.charAt(i) <= 0x46)
                hightByte = (inHex.charAt(i)) - 0x37;
            else
                return null;

            // The index is advanced inside the body so each pass consumes one character pair; the
            // padding above guarantees the second character exists.
            i++;
            if (inHex.charAt(i) >= 0x30 && inHex.charAt(i) <= 0x39)
                lowByte = (inHex.charAt(i)) - 0x30;
            else if (inHex.charAt(i) >= 0x41 && inHex.charAt(i) <= 0x46)
                lowByte = (inHex.charAt(i)) - 0x37;
            else
                return null;
            // High nibble times 16 plus low nibble: '7' and 'F' give 7*16+15 = 127.
            result[j++] = (byte) (hightByte * 16 + lowByte);
        }
        return result;
    }

    /**
     * Timer task whose only effect is to raise isTimeout for the waiting adapter.
     */
    private class TimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            isTimeout = true;
        }
    }

    /**
     * isTimeout is cleared before arming, so a flag left from an earlier prompt cannot end this
     * wait at once, and any previous Timer and task are cancelled. Example: 60 schedules the task
     * 60000 ms ahead.
     */
    private void setTimeoutTask(int second)
    {
        isTimeout = false;
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null)
        {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        timer = new Timer();
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, second * 1000);
    }

    /**
     * Driver for the contact kernel over the Icc reader: the RF methods use slot value 4 and the
     * ICC methods slot value 0. Power-up returns 0, or -2 when init gives null, and keeps -1 on an
     * SDKException; APDU exchange returns the response length or a code from -2 to -5.
     */
    private static class CardDriverCallback implements EmvDriverCallback
    {

        public int RFPowerDown()
        {
            // Reports -1 without touching the reader.
            return -1;
        }

        public int RFPowerUp()
        {
            int nRet = -1;
            try
            {
                Icc icc = Icc.getInstance();

                if (icc.init((byte) 4) != null)
                {
                    nRet = 0;
                }
                else
                {
                    nRet = -2;
                }

            }
            catch (SDKException e)
            {
                e.printStackTrace();
            }

            return nRet;
        }

        public int RFApduExchange(byte[] cmd, byte[] resp)
        {
            int nRet = -1;
            // -2 for null or empty buffers, -3 when the reader returns null, -4 when resp is too
            // small, -5 on SDKException. Example: a 20-byte reply into a 256-byte resp is copied
            // and 20 is returned; a 300-byte reply into the same buffer gives -4.
            if (resp == null || cmd == null || cmd.length == 0 || resp.length == 0)
            {
                nRet = -2;
            }
            else
            {
                try
                {
                    Icc icc = Icc.getInstance();
                    byte[] recvBuf = icc.IsoCommand((byte) 4, cmd);
                    if (recvBuf == null)
                    {
                        nRet = -3;
                    }
                    else
                    {
                        int recvLen = recvBuf.length;
                        int rspLen = resp.length;

                        if (rspLen < recvLen)
                        {
                            nRet = -4;
                        }
                        else
                        {
                            // Only recvLen bytes are written; the rest of resp keeps its earlier
                            // contents, so the kernel has to rely on the returned length.
                            System.arraycopy(recvBuf, 0, resp, 0, recvLen);
                            nRet = recvLen;
                        }
                    }
                }
                catch (SDKException e)
                {
                    e.printStackTrace();
                    nRet = -5;
                }
            }

            return nRet;
        }

        public int ICCPowerOn()
        {
            int nRet = -1;
            try
            {
                Icc icc = Icc.getInstance();

                if (icc.init((byte) 0) != null)
                {
                    nRet = 0;
                }
                else
                {
                    nRet = -2;
                }

            }
            catch (SDKException e)
            {
                e.printStackTrace();
            }

            return nRet;
        }

        public int ICCApduExchange(byte[] cmd, byte[] resp)
        {
            int nRet = -1;

            if (resp == null || cmd == null || cmd.length == 0 || resp.length == 0)
            {
                nRet = -2;
            }
            else
            {
                try
                {
                    Icc icc = Icc.getInstance();
                    byte[] recvBuf = icc.IsoCommand((byte) 0, cmd);

                    if (recvBuf == null)
                    {
                        nRet = -3;
                    }
                    else
                    {
                        int recvLen = recvBuf.length;
                        int rspLen = resp.length;
                        Log.e("IsoCommand", "recvLen:" + recvLen);
                        Log.e("IsoCommand", "rspLen:" + rspLen);

                        if (rspLen < recvLen)
                        {
                            nRet = -4;
                        }
                        else
                        {
                            System.arraycopy(recvBuf, 0, resp, 0, recvLen);
                            nRet = recvLen;
                        }
                    }
                }
                catch (SDKException e)
                {
                    e.printStackTrace();
                    nRet = -5;
                }
            }

            return nRet;
        }

        public int ICCPowerDown()
        {
            int nRet = -1;
            try
            {
                Icc icc = Icc.getInstance();

                // close reports success as true, mapped to 0; false gives -2, and an SDKException
                // leaves -1.
                boolean closeStatus = icc.close((byte) 0);

                if (closeStatus)
                {
                    nRet = 0;
                }
                else
                {
                    nRet = -2;
                }

            }
            catch (SDKException e)
            {
                e.printStackTrace();
            }
            return nRet;
        }

    }

    /**
     * Internal code that makes a welbera run fall back to the local contactless kernel with
     * isUseSydTlvData set to false.
     */
    private static final int deivier_data_error = -1334;

    /**
     * setDukptParam sets it to true and nothing in this class sets it back. While it is true,
     * getTag on the local kernels encrypts tag 57 with the stored DUKPT values.
     */
    boolean mSecFlag = false;

    /**
     * 设置DUKPT加密参数，设置后磁道数据(57)加密返回
     *
     * @param dukptid        密钥索引
     * @param type           加密类型
     * @param AlgorithmModel 算法模式
     * @param CBCInitVec     CBC初始向量
     */
    public void setDukptParam(byte dukptid , byte type , byte AlgorithmModel , byte[] CBCInitVec){
        mSecFlag = true;

        // Kept here for getTag's local-kernel paths; the welbera engine receives the same values
        // for its own reads.
        this.mDukptId = dukptid;
        this.mDukptEncryptType = type;
        this.mDUkptAlgorithmModel = AlgorithmModel;
        this.mCBCInitVec = CBCInitVec;
        com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).setDukptParam(dukptid, type, AlgorithmModel, CBCInitVec);
    }
    byte mDukptId;
    byte mDukptEncryptType;
    byte mDUkptAlgorithmModel;
    byte[] mCBCInitVec;


    /**
     * 根据DF35中的标签列表获取TLV数据
     *
     * @param tags
     * @return 返回TLV结构
     */
    public byte[] getTLVData(byte[] tags) {
        if (!init) {
            return null;
        }
        // tags is itself TLV data whose DF35 value is the hex list of tags to fetch; the map
        // values are hex strings.
        Map tlvMap = TlvUtil.tlvToMap(tags);
        Log.d(TAG, "DF35:"+(String) tlvMap.get("DF35"));
        if(!isUseSydTlvData){
            // After a fallback the DF35 list goes to getTag as kernel data (nDataEle 1), so the
            // local kernels answer.
            return getTag(StringUtil.hexStr2Bytes((String) tlvMap.get("DF35")),1);
        }
        String df_35_value = (String) tlvMap.get("DF35");
        // For welbera the list must end with byte 00: "9F269F27" becomes "9F269F2700", and a list
        // already ending in "00" is sent unchanged.
        String df_35_value_end = df_35_value.substring(df_35_value.length()-2,df_35_value.length());
        if(!"00".equals(df_35_value_end)){
            df_35_value += "00";
        }
        return com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).getTLVData(StringUtil.hexStr2Bytes(df_35_value));
    }


    /**
     * A null tag list returns null. In welbera mode the welbera engine handles the request.
     * Otherwise, on contact, nDataEle 0 reads from the card and other values read from kernel
     * data. Contactless always reads from the local kernel.
     */
    public byte[] getTag(byte[] szTags, int nDataEle)
    {
        Log.d(TAG, "getTag(byte[] tag, int type)");
        if (szTags != null)
        {
            Log.d(TAG, "tag:" + StringUtil.byte2HexStr(szTags) + "  type:" + nDataEle);
        }
        byte[] bytes = null;
        int[] szTag;
        if (szTags == null)
        {
            return null;
        }
        if (isUseSydTlvData)
        {
            return com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).getTag(szTags, nDataEle);
        }

        // The request is split into individual tag numbers for the contact kernel and the
        // encrypted paths; the plain contactless path passes szTags unchanged.
        List<Integer> tagList = Tlv.getAllTag(szTags);
        if (sdkType == CONTACT_TYPE)
        {
            if (!init)
            {
                return null;
            }
            // nDataEle 0 reads each tag from the card itself and concatenates the answers; other
            // values read the kernel's stored data.
            if (nDataEle == 0)
            {
                for (int i = 0; i < tagList.size(); i++)
                {
                    byte[] data = mEmvApi.getDataFromIcc(tagList.get(i));
                    bytes = ByteUtil.append(bytes, data);
                }
            }else{
                if(mSecFlag){
                    ByteArrayOutputStream baos=new ByteArrayOutputStream();
                    // With encryption on, tags are read one at a time so tag 57 can be replaced
                    // before it is appended.
                    szTag =new int[1] ;
                    for (int i = 0; i < tagList.size(); i++) {
                        szTag[0] = tagList.get(i);
                        byte[] data = mEmvApi.getKernelData(szTag, 1024);
                        try
                        {
                            if (szTag[0] == 0x57) {
                                // Only a tag 57 TLV longer than 8 bytes is encrypted, and the
                                // whole TLV, tag and length bytes included, is padded with FF to a
                                // multiple of 8. The length byte is raised by the pad size first.
                                // Example: a 19-byte TLV gets 5 pad bytes, its length byte rises
                                // by 5, and 24 bytes (48 hex digits) are encrypted.
                                if(data!=null&&data.length >8){
                                    if(data.length%8!=0){
                                        data[1] += (8-(data.length%8));
                                    }
                                    String cipStr = HexDump.toHexString(data, 0, data.length);

                                        if(data.length%8!=0){
                                            cipStr += "FFFFFFFFFFFFFFFFFFFF".substring(0, (8-(data.length%8))*2);
                                        }

                                    Log.d(TAG, "getTag: encrypt data length="+cipStr.length());
                                    Dukpt.EncryptDataResult result = null;
                                    try {
                                        result = Dukpt.getInstance().encryptData(mDukptId, mDukptEncryptType, mDUkptAlgorithmModel, cipStr, mCBCInitVec);
                                    } catch (SDKException e) {
                                        e.printStackTrace();
                                    } catch (PINPADException e) {
                                        e.printStackTrace();
                                    }
                                    // When encryption fails or returns no ciphertext, continue
                                    // skips the write, so tag 57 is left out of the result.
                                    if(result==null||result.getCiphertext()==null){continue;}
                                    int len= result.getCiphertext().length()/2;
                                    // The ciphertext is wrapped as a new 57 TLV: 24 bytes of
                                    // ciphertext give length 24, written as "18", followed by the
                                    // ciphertext hex.
                                    data=StringUtil.hexStr2Bytes("57"+ Integer.toHexString((byte)len)+result.getCiphertext());
                                }
                            }
                            if(data!=null){
                                baos.write(data);
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                    }
                    bytes = baos.toByteArray();
                }else{
                    // Without encryption all tags are fetched in one call with a 1024-byte limit.
                    szTag = new int[tagList.size()];
                    for (int i = 0; i < tagList.size(); i++) {
                        szTag[i] = tagList.get(i);
                    }
                    bytes = mEmvApi.getKernelData(szTag, 1024);
                }
            }
        }
        else
        {
            // Same encryption steps against the contactless kernel, whose getKernelData takes the
            // tag array without a size argument.
            if(mSecFlag){
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                String CARD_NUM = "57";
                szTag =new int[1] ;
                for (int i = 0; i < tagList.size(); i++) {
                    szTag[0] = tagList.get(i);
                    byte[] data = null;
                    data=clssKernel.getKernelData(szTag);
                    try
                    {
                        if (szTag[0] == 0x57) {
                            if(data!=null&&data.length >8){
                                if(data.length%8!=0){
                                    data[1] += (8-(data.length%8));
                                }
                                String cipStr = HexDump.toHexString(data, 0, data.length);

                                    if(data.length%8!=0){
                                        cipStr += "FFFFFFFFFFFFFFFFFFFF".substring(0, (8-(data.length%8))*2);
                                    }

                                Log.d(TAG, "getTag: encrypt data length="+cipStr.length());
                                Dukpt.EncryptDataResult result = null;
                                try {
                                    result = Dukpt.getInstance().encryptData(mDukptId, mDukptEncryptType, mDUkptAlgorithmModel, cipStr, mCBCInitVec);
                                } catch (SDKException e) {
                                    e.printStackTrace();
                                } catch (PINPADException e) {
                                    e.printStackTrace();
                                }
                                if(result==null||result.getCiphertext()==null){continue;}
                                int len= result.getCiphertext().length()/2;
                                data=StringUtil.hexStr2Bytes(CARD_NUM+ Integer.toHexString((byte)len)+result.getCiphertext());
                            }
                        }
                        if(data!=null){
                            baos.write(data);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                }
                bytes = baos.toByteArray();
            }else{
                // Plain contactless reads pass the original tag bytes straight to the kernel.
                bytes = clssKernel.getKernelData(szTags);
            }
        }
        return bytes;
    }

    public List<byte[]> getAids()
    {
        Log.d(TAG, "getAids()");
        List<byte[]> Aidlist = null;
        if (!init)
        {
            return null;
        }
        // Lists the contact kernel's AIDs only. Zero AIDs gives null rather than an empty list,
        // and null entries are skipped, so the list can be shorter than the count.
        int aidsNum = mEmvApi.getAidsNum();
        if (aidsNum > 0)
        {
            Aidlist = new ArrayList<byte[]>();
            for (int i = 0; i < aidsNum; i++)
            {
                Log.i("", " i =" + i);
                evretec.middleware.emvl2lib.EmvAid emvAid = mEmvApi.getAid(i);
                Log.i("", "aid =" + emvAid);
                if (emvAid != null)
                {
                    // Each AID is returned in the packed form that addAid writes to the
                    // contactless store.
                    AidParamPacket aidParmasPack = new AidParamPacket(emvAid);
                    Aidlist.add(aidParmasPack.packet());
                }
            }
        }
        return Aidlist;
    }

    public List<byte[]> getCapks()
    {
        Log.d(TAG, "getCapks()");
        List<byte[]> Capklist = null;
        if (!init)
        {
            return null;
        }
        // Same rules as getAids: contact kernel only, null for zero keys, null entries skipped.
        int capksNum = mEmvApi.getCapksNum();
        if (capksNum > 0)
        {
            Capklist = new ArrayList<byte[]>();
            for (int i = 0; i < capksNum; i++)
            {
                EmvCapk emvCapk = mEmvApi.getCapk(i);
                if (emvCapk != null)
                {
                    CapkPacket capkPack = new CapkPacket(emvCapk);
                    Capklist.add(capkPack.packet());
                }
            }
        }
        return Capklist;
    }

    /**
     * The tag is set in the contact kernel and the welbera engine; only the contact kernel's
     * result is returned. The contactless kernel is not updated.
     */
    public int setTLV(int tagName, byte[] tagValue)
    {
        Log.d(TAG, "setTLV(int tag, byte[] value)");
        if (tagValue != null)
        {
            Log.d(TAG, "tag:" + tagName + "  value:" + StringUtil.byte2HexStr(tagValue));
        }
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        int d_ret = mEmvApi.setKernelData(tagName, tagValue);
        com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).setTLV(tagName,tagValue);
        return d_ret;
    }

    /**
     * Does nothing when not initialised; the contactless kernel's debug state is not changed.
     */
    public void setDebugFlag(byte ucDebugFlag)
    {
        if (!init)
        {
            return;
        }
        mEmvApi.setDebugFlag(ucDebugFlag);
        com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).setDebugFlag(ucDebugFlag);
    }

    /**
     * The welbera config is fetched only for logging; the value returned comes from the contact
     * kernel.
     */
    public EmvTermConfig getTermConfig()
    {
        Log.d(TAG, "getTermConfig()");
        if (!init)
        {
            return null;
        }
        com.welbera.middleware.emvl2lib.EmvTermConfig env_config = com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).getTermConfig();
        if(env_config != null){
            Log.d(TAG, "getTermConfig :" + env_config.toString());
        }
        return mEmvApi.getTermConfig();
    }

    public void setTermConfig(EmvTermConfig config)
    {
        Log.d(TAG, "setTermConfig(EmvTermConfig config)");
        if (!init)
        {
            return;
        }
        // The contact kernel gets the object as given; the same fields are then copied into
        // clssTermParam for later local contactless runs and into the welbera config.
        mEmvApi.setTermConfig(config);

        clssTermParam.setMerCategoryCode(config.getMerchCateCode());
        clssTermParam.setMerchantId(config.getMerchId());
        clssTermParam.setMerchantName(config.getMerchName());
        clssTermParam.setTermAddCap(config.getExtCapability());
        clssTermParam.setTermCap(config.getCapability());
        clssTermParam.setTermCountryCode(config.getCountryCode());
        clssTermParam.setTerminalId(config.getTermId());
        clssTermParam.setType((byte) config.getTermType());
        // The current welbera config is read and updated, so fields not set here keep their
        // values; a null config is replaced by a new default object.
        com.welbera.middleware.emvl2lib.EmvTermConfig env_config =  com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext,mPackageName).getTermConfig();
        if(env_config==null){
            env_config = new com.welbera.middleware.emvl2lib.EmvTermConfig() ;
        }
        env_config.setMerchantCategoryCode(config.getMerchCateCode());
        env_config.setMerchantID(config.getMerchId());
        env_config.setMerchantName(config.getMerchName());
        env_config.setAdditionalTermCap(config.getExtCapability());
        env_config.setTermCap(config.getCapability());

        //country code
        String countryCode = StringUtil.byte2HexStr(config.getCountryCode());
        int len = countryCode.length();
        if(len > 3){
            countryCode = countryCode.substring(len - 3,len);
        }
        env_config.setTermCountryCode(countryCode.getBytes());

        env_config.setTermID(config.getTermId());
        env_config.setTermType((byte) config.getTermType());


        Log.d(TAG, "setTermConfig : " + env_config.toString());
        // The updated config is written back to the welbera engine as a whole, after logging.
        com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext,mPackageName).setTermConfig(env_config);
        
    }

    public int getIccLogNumber(int logtype)
    {
        Log.d(TAG, "getIccLogNumber(int type)  type:" + logtype);
        // The reader state picks the kernel: contact state 0x01 or 0x02 with RF state 0x10 selects
        // the contact kernel, and RF state 0x11 with contact state 0x00 selects the contactless
        // one.
        Icc icc = Icc.getInstance();
        byte iccstatus = icc.checkCardOn((byte) 0);
        byte rfstatus = Icc.getInstance().checkCardOn((byte) 1);
        // The list is replaced before branching, so a reader state matching neither branch returns
        // 0 and leaves sdkType unchanged.
        logsList = new ArrayList<byte[]>();
        if (rfstatus == 0x10 && (iccstatus == 0x01 || iccstatus == 0x02))
        {
            sdkType = CONTACT_TYPE;
            if (!init)
            {
                return ERROR_UNINITIALIZED;
            }
            // startGetIccLog returns the record count. Reading stops early at a null record or at
            // a record equal to 6A83, and that record is not stored.
            int lognumber = mEmvApi.startGetIccLog(logtype);
            for (int i = 0; i < lognumber; i++)
            {
                byte[] log = mEmvApi.readIccLog(logtype, i);
                Log.e(TAG, "log:" + StringUtil.byte2HexStr(log));
                if (log == null)
                {
                    break;
                }
                else if (StringUtil.byte2HexStr(log).equalsIgnoreCase("6A83"))
                {
                    break;
                }
                else
                {
                    logsList.add(log);
                }
            }
        }
        else if (rfstatus == 0x11 && iccstatus == 0x00)
        {
            sdkType = CONTACTLESS_TYPE;
            // A null result from the contactless kernel leaves the list empty.
            byte[][] ret = clssKernel.getUnionOfflineLog(logtype);
            if (ret == null)
            {
            }
            else
            {
                for (byte[] log : ret)
                {
                    Log.e(TAG, "log:" + StringUtil.byte2HexStr(log));
                    logsList.add(log);
                }
            }
        }

        // Stored even when no log was read, since getIccLogWithIndex compares against it.
        logType = logtype;
        return logsList.size();
    }

    public byte[] getIccLogWithIndex(int type, int index)
    {
        Log.d(TAG, "getIccLogWithIndex(int type, int index)  type:" + type + "  index:" + index);
        byte[] icclog = null;
        // The init check applies only when sdkType is CONTACT_TYPE; contactless logs come from the
        // list without it.
        if (sdkType == CONTACT_TYPE)
        {
            if (!init)
            {
                return null;
            }
        }
        if (logType != type)
        {
            return null;
        }
        // An index at or past the list size gives null: with 3 logs, index 3 gives null.
        if (index > logsList.size() - 1)
        {
            return null;
        }
        icclog = logsList.get(index);
        return icclog;
    }

    private ICCardLog parseBytesToICCardLog(byte[] logdata)
    {
        ICCardLog log = new ICCardLog();

        // The log bytes are parsed as one TLV block; a tag that is missing comes back from the map
        // as null.
        String hexStr = StringUtil.bytesToHexString(logdata);

        HashMap<String, byte[]> tag_maps = new HashMap<String, byte[]>();

        Map<String, String> s_tag_maps = TlvUtil.tlvToMap(hexStr);

        // 交易金额
        String transAmount = s_tag_maps.get("9F02");
        // Both amounts, 9F02 and 9F03, go through CommonUtil.unformatAmount before they are
        // stored.
        transAmount = CommonUtil.unformatAmount(transAmount);
        log.setTransAmount(transAmount);

        // 其他金额
        String otherAmount = s_tag_maps.get("9F03");
        otherAmount = CommonUtil.unformatAmount(otherAmount);
        log.setOtherAmount(otherAmount);

        // 交易日期
        String transDate = s_tag_maps.get("9A");
        log.setTransDate(transDate);

        // 交易时间
        String transTime = s_tag_maps.get("9F21");
        log.setTransTime(transTime);

        // 终端国家代码
        String termCountryCode = s_tag_maps.get("9F1A");
        log.setTermCountryCode(termCountryCode);

        // 交易货币代码
        String transCurrencyCode = s_tag_maps.get("5F2A");
        log.setTransCurrencyCode(transCurrencyCode);

        // 交易计数
        String transCount = s_tag_maps.get("9F36");
        log.setTransCount(transCount);

        // 交易类型
        String transByte = s_tag_maps.get("9C");
        if (transByte != null)
        {
            // Only the first byte of 9C is stored as the transaction type.
            byte[] bytes = StringUtil.hexStr2Bytes(transByte);
            log.setTransTypeInt(bytes[0]);
        }

        // 商户名称
        String merchantName = s_tag_maps.get("9F4E");
        // Every "00" pair is removed from the hex text, so "414200" becomes "4142"; the rest is
        // converted to bytes with HexUtil.toBCD and decoded as GBK. An encoding or argument error
        // leaves the name unset.
        merchantName = merchantName.replace("00", "");
        // 商户名称
        if (!StringUtil.isEmpty(merchantName))
        {
            try
            {
                log.setMerchantName(new String(HexUtil.toBCD(merchantName), "GBK"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            log.setMerchantName("");
        }

        return log;
    }

    // 获取IC卡日志过程
    public void startGetIccLogProcess(int channelType, int transTpye, SyncEmvCallback syncEmvCallback)
    {
        Log.d(TAG, "startGetIccLogProcess(int channelType, int transTpye, SyncEmvCallback syncEmvCallback)");
        if (!init && syncEmvCallback != null)
        {
            syncEmvCallback.processResult(ERROR_UNINITIALIZED);
            return;
        }
        // A zero-amount process: channel 0 gives mProcType 0 and any other channel 2. The date is
        // the 4-byte BCD of yyyyMMdd, which initEmvProcessParam trims to yyMMdd, and seqNo is
        // fixed at 100.
        EmvStartProcessParam processParam = new EmvStartProcessParam();
        processParam.mCashbackAmt = 0;
        processParam.mChannelType = channelType;
        processParam.mIsQpbocForceOnline = false;
        processParam.mIsSupportEC = false;
        processParam.mProcType = (channelType != 0) ? 2 : 0;
        processParam.mTransAmt = 0;
        processParam.mTransDate = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("yyyyMMdd"));
        processParam.mTransTime = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("HHmmss"));
        processParam.mTransType = transTpye;
        processParam.mSeqNo = 100;
        // Goes through the sync startProcess, so the welbera engine runs it and the init check
        // there runs again.
        startProcess(processParam, syncEmvCallback);
    }

    public void startGetIccLogProcess(int channelType, int transTpye, AsyncEmvCallback asyncEmvCallback)
    {
        Log.d(TAG, "startGetIccLogProcess(int channelType, int transTpye, SyncEmvCallback syncEmvCallback)");
        // Async twin of the method above: it builds the same parameters and reports -33 at once
        // when uninitialised.
        if (!init && asyncEmvCallback != null)
        {
            asyncEmvCallback.processResult(ERROR_UNINITIALIZED);
            return;
        }
        EmvStartProcessParam processParam = new EmvStartProcessParam();
        processParam.mCashbackAmt = 0;
        processParam.mChannelType = channelType;
        processParam.mIsQpbocForceOnline = false;
        processParam.mIsSupportEC = false;
        processParam.mProcType = (channelType != 0) ? 2 : 0;
        processParam.mTransAmt = 0;
        processParam.mTransDate = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("yyyyMMdd"));
        processParam.mTransTime = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("HHmmss"));
        processParam.mTransType = transTpye;
        processParam.mSeqNo = 100;
        startProcess(processParam, asyncEmvCallback);
    }

    // 查询ecBalance
    public long getECBalance(boolean BCDformat)
    {
        Log.d(TAG, "getECBalance(boolean second)  second:" + BCDformat);
        if (!init)
        {
            return ERROR_UNINITIALIZED;
        }
        // Reads from the contact kernel only; while uninitialised it returns -33 in place of a
        // balance.
        return mEmvApi.getECBalance(BCDformat);
    }

    // 查询ecbalance过程
    public void startQueryECBalanceProcess(int channelType, SyncEmvCallback callback)
    {
        Log.d(TAG, "startQueryECBalanceProcess(int channelType, SyncEmvCallback syncEmvCallback)");
        if (!init && callback != null)
        {
            callback.processResult(ERROR_UNINITIALIZED);
            return;
        }
        // Same zero-amount parameters as the log process, with transaction type 1.
        EmvStartProcessParam processParam = new EmvStartProcessParam();
        processParam.mCashbackAmt = 0;
        processParam.mChannelType = channelType;
        processParam.mIsQpbocForceOnline = false;
        processParam.mIsSupportEC = false;
        processParam.mProcType = (channelType != 0) ? 2 : 0;
        processParam.mTransAmt = 0;
        processParam.mTransDate = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("yyyyMMdd"));
        processParam.mTransTime = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("HHmmss"));
        processParam.mTransType = 1;
        processParam.mSeqNo = 100;
        startProcess(processParam, callback);
    }

    // 获取交易货币代码
    public byte[] getCurrencyCode(boolean BCDformat)
    {
        Log.d(TAG, "getCurrencyCode(boolean second)  second:" + BCDformat);
        if (!init)
        {
            return null;
        }
        // Contact kernel only; null while uninitialised.
        return mEmvApi.getCurrencyCode(BCDformat);
    }

    private void startProcess(int processMode)
    {
        // For contactless, the RF reader slot is powered first. A null init gives -2 and an
        // exception -1, and either is reported as -7788 through the callback of the chosen mode.
        if (processParam.mChannelType == CONTACTLESS_TYPE)
        {
            int nRet = 0;
            try
            {
                if (Icc.getInstance().init((byte) 4) == null)
                {
                    nRet = -2;
                }
            }
            catch (SDKException e)
            {
                e.printStackTrace();
                nRet = -1;
            }
            if (nRet != 0)
            {
                if (processMode == SYNC_TYPE_ASYNC)
                {
                    if (mAsyncEmvCallback != null)
                    {
                        mAsyncEmvCallback.processResult(-7788);
                    }
                }
                else if (processMode == SYNC_TYPE_SYNC)
                {
                    if (mSyncEmvCallback != null)
                    {
                        mSyncEmvCallback.processResult(-7788);
                    }
                }
                return;
            }
        }
        // The contact kernel's result goes to the app; in sync mode a result of 3 first runs the
        // online step below.
        int ret = mEmvApi.startProcess(processParam);
        Log.i("", "startProcess ret =" + ret);
        if (processMode == SYNC_TYPE_ASYNC)
        {
            if (mAsyncEmvCallback != null)
            {
                mAsyncEmvCallback.processResult(ret);
            }
        }
        else if (processMode == SYNC_TYPE_SYNC)
        {
            if (mSyncEmvCallback != null)
            {
                // ret == 3 时联机
                // 联机处理
                if (ret == 3)
                {
                    EmvOnlineResult onlineResult = mSyncEmvCallback.onOnlineProc();
                    int result = 0;
                    int resultCode = onlineResult.getResultCode();
                    Log.d("EmvL2", "mSyncEmvCallback--intput onlineResult.getResultCode():" + resultCode);
                    // The app's online result code becomes the onlineProcess input: 0 gives 1, -1
                    // gives 2, -2 gives 0, -3 gives 3, and anything else gives 2. Example: the app
                    // returns -1, the kernel gets 2 with field 55, and its new result goes to
                    // processResult.
                    switch (resultCode)
                    {
                        case 0:
                            result = 1; // 联机成功
                            break;
                        case -1:
                            result = 2; // 联机失败
                            break;
                        case -2:
                            result = 0;
                            break;
                        case -3:
                            result = 3;
                            break;
                        default:
                            result = 2; // 联机失败
                            break;

                    }
                    ret = getEmvApi().onlineProcess(result, onlineResult.getField55());
                    mSyncEmvCallback.processResult(ret);
                }
                else
                {
                    mSyncEmvCallback.processResult(ret);
                }
            }
        }
    }

    /**
     * Adapts welbera sync callbacks to the app's SyncEmvCallback and maps the welbera result codes
     * to this API's codes.
     */
    private class WelberaSyncCallbackWrapper implements com.welbera.smartposapi.emv2.SyncEmvCallback
    {

        /**
         * Held for the fallback: processResult passes both to startSyncProcess when the welbera
         * run reports deivier_data_error.
         */
        EmvStartProcessParam  startParam;
        SyncEmvCallback callback;
        WelberaSyncCallbackWrapper(EmvStartProcessParam par, SyncEmvCallback emvCallback){
            startParam=par;
            callback = emvCallback;

        }

        @Override
        public int panCofirm(byte[] pan)
        {
            panConfirmSelect = -1;
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaSyncEmvCallback panCofirm");
                panConfirmSelect = mSyncEmvCallback.panCofirm(pan);
            }
            // Without a sync callback the value returned is -1.
            return panConfirmSelect;
        }

        @Override
        public com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult getPin(int pinType, int triesLastNum)
        {
            // The app's EmvCallbackGetPinResult is unpacked into the shared fields and rebuilt as
            // the welbera type; without a callback welbera gets (-1, null).
            getPinTag = -1;
            getPinResult = null;
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaSyncEmvCallback getPin");
                EmvCallbackGetPinResult emvCallbackGetPinResult = mSyncEmvCallback.getPin(pinType, triesLastNum);
                getPinTag = emvCallbackGetPinResult.getErrorCode();
                getPinResult = emvCallbackGetPinResult.getResult();
            }
            return new com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult(getPinTag, getPinResult);
        }

        @Override
        public int aidSelect(String[] app_names)
        {
            aidSelect = -1;
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaSyncEmvCallback aidSelect");
                EmvAidCandidate[] candidates = new EmvAidCandidate[app_names.length];
                for (int i = 0 ; i < app_names.length ; i++) {
                    candidates[i] = new EmvAidCandidate(app_names[i].getBytes(), "00".getBytes(), "00".getBytes(), (byte) i, (byte) 1);
                }
                // Candidates are built from the names alone, with index i and fixed "00" fields.
                // The returned value is aidSelect + 1, so welbera receives a 1-based index.
                aidSelect = mSyncEmvCallback.aidSelect(candidates , 0);
            }
            return aidSelect+1;
        }

        @Override
        public com.welbera.middleware.emvl2lib.EmvRiskManageResult termRiskManager(byte[] panSN, int logAmount)
        {
            termRiskManagerAmount = 0L;
            termRiskManagerInBlack = -1;
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaSyncEmvCallback termRiskManager");
                EmvRiskManageResult emvRiskManageResult = mSyncEmvCallback.termRiskManager(panSN, logAmount);
                // The app's risk result is converted to the welbera type; without a callback it is
                // amount 0 and inBlack -1.
                termRiskManagerAmount = emvRiskManageResult.getLogAmount();
                termRiskManagerInBlack = emvRiskManageResult.isInBlack();
            }
            return new com.welbera.middleware.emvl2lib.EmvRiskManageResult(termRiskManagerAmount, termRiskManagerInBlack);
        }

        @Override
        public int issuerReference(byte[] msg)
        {
            issuerReferenceSelect = -1;
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaSyncEmvCallback issuerReference");
                // The app's answer is passed through unchanged, or -1 without a callback.
                issuerReferenceSelect = mSyncEmvCallback.issuerReference(msg);
            }
            return issuerReferenceSelect;
        }

        @Override
        public int accountTypeSelect()
        {
            accountTypeSelect = -1;
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaSyncEmvCallback accountTypeSelect");
                // Same pattern: the app's account type, or -1 without a callback.
                accountTypeSelect = mSyncEmvCallback.accountTypeSelect();
            }
            return accountTypeSelect;
        }

        @Override
        public int certConfirm(byte[] certType, byte[] certNumberContent)
        {
            certConfirmSelect = -1;
            if (mSyncEmvCallback != null)
            {
                // The type name is decoded with the platform's default charset before it is
                // matched.
                String certTypeStr = new String(certType);
                int idTypeSelect = -1;
                // Maps the welbera certificate type names to the numeric ids expected by the app;
                // an unknown name becomes -1.
                switch (certTypeStr) {
                    case "军官证":
                        idTypeSelect = 1;
                        break;
                    case "护照":
                        idTypeSelect = 2;
                        break;
                    case "入境证":
                        idTypeSelect = 3;
                        break;
                    case "临时身份证":
                        idTypeSelect = 4;
                        break;
                    case "其他":
                        idTypeSelect = 5;
                        break;
                    case "身份证":
                        idTypeSelect = 0;
                        break;
                    default:
                        idTypeSelect = -1;
                        break;
                }
                Log.d(TAG, "certType:" + certTypeStr + " certTypeSelect:" + idTypeSelect);
                certConfirmSelect = mSyncEmvCallback.certConfirm(idTypeSelect, certNumberContent);
            }
            return certConfirmSelect;
        }

        @Override
        public int lcdMsg(byte[] line1, byte[] line2, boolean clean, int without_used)
        {
            lcdMsgSelect =  -1;
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaSyncEmvCallback lcdMsg");
                // All four arguments go to the app unchanged.
                lcdMsgSelect = mSyncEmvCallback.lcdMsg(line1, line2, clean, without_used);
            }
            return lcdMsgSelect;
        }

        @Override
        public int confirmEC()
        {
            confirmSelect = -1;
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaSyncEmvCallback confirmEC");
                confirmSelect = mSyncEmvCallback.confirmEC();
            }
            return confirmSelect;
        }

        @Override
        public com.welbera.smartposapi.emv2.EmvOnlineResult onOnlineProc()
        {
            // Without a sync callback welbera gets an empty result object; otherwise fields 39 and
            // 55 and the result code are copied from the app's answer.
            com.welbera.smartposapi.emv2.EmvOnlineResult emvOnlineResult = new com.welbera.smartposapi.emv2.EmvOnlineResult();
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaAsyncEmvCallback onOnlineProc");
                EmvOnlineResult res = mSyncEmvCallback.onOnlineProc();
                emvOnlineResult.setField39(res.getField39());
                emvOnlineResult.setField55(res.getField55());
                emvOnlineResult.setResultCode(res.getResultCode());
            }
            return emvOnlineResult;
        }

        @Override
        public void processResult(int resultCode)
        {
            if (mSyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaSyncEmvCallback processResult");

                // A welbera data error reruns the transaction on the local contactless kernel with
                // local TLV reads. Otherwise the codes map as -1 to 2, 0 to 13, 1 to 3, 2 to 15, 4
                // to 14 and 5 to 6, and other codes pass through.
                if (resultCode == deivier_data_error)
                {
                    // Cleared before the rerun, so getTag and getTLVData calls made during and
                    // after the local run read the local kernels.
                    isUseSydTlvData = false;
                    startSyncProcess( startParam,  callback);
                }
                else
                {
                    // Any other code means the welbera result stands, so later reads go back to
                    // the welbera engine.
                    isUseSydTlvData = true;
                    Log.d(TAG, "SunyardsyncEmvCallback processResult : " + resultCode);
                    if (resultCode == deivier_data_error)
                    {
                        startSyncProcess(startParam, mSyncEmvCallback);
                        isUseSydTlvData = false;
                    }
                    else
                    {
                        isUseSydTlvData = true;
                        Log.d(TAG, "isUseSydTlvData is" + isUseSydTlvData);
                        switch (resultCode)
                        {
                            case -1:
                                mSyncEmvCallback.processResult(2);
                                break;
                            case 0:
                                mSyncEmvCallback.processResult(13);
                                break;
                            case 1:
                                mSyncEmvCallback.processResult(3);
                                break;
                            case 2:
                                mSyncEmvCallback.processResult(15);
                                break;
                            case 4:
                                mSyncEmvCallback.processResult(14);
                                break;
                            case 5:
                                mSyncEmvCallback.processResult(6);
                                break;
                            default:
                                mSyncEmvCallback.processResult(resultCode);
                                break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Adapts welbera async callbacks to the app's AsyncEmvCallback. Each app handler is wrapped so
     * that its answer is forwarded to the welbera handler.
     */
    private class WelberaAsyncCallbackWrapper implements com.welbera.smartposapi.emv2.AsyncEmvCallback {

        /**
         * Held for the fallback: processResult passes both to startAsyncProcess when the welbera
         * run reports deivier_data_error.
         */
        EmvStartProcessParam  startParam;
        AsyncEmvCallback callback;
        WelberaAsyncCallbackWrapper(EmvStartProcessParam par, AsyncEmvCallback emvCallback){
            startParam=par;
            callback = emvCallback;

        }
        @Override
        public void panConfirm(byte[] pan, com.welbera.smartposapi.emv2.EmvL2.PanConfirmHandler panConfirmHandler) {
            if(pan == null){
                Log.d(TAG, "pan is null");
            }else {
                Log.d(TAG, "pan is not null");
            }
            // Each method here wraps the welbera handler in this class's handler type, so the
            // app's single answer is forwarded. Nothing waits, and without an async callback the
            // welbera handler is never called.
            com.welbera.smartposapi.emv2.EmvL2.PanConfirmHandler handler = panConfirmHandler;
            if (mAsyncEmvCallback != null)
            {
                // The PAN passes through StringUtil.byteToStr and then StringToBytes, which packs
                // two hex characters per byte and pads an odd length with F.
                String panStr = StringUtil.byteToStr(pan);
                Log.d(TAG, "WelberaAsyncEmvCallback panConfirm");
                mAsyncEmvCallback.panCofirm(StringToBytes(panStr),new PanConfirmHandler() {
                    public void onPanConfirm(int i) {
                        handler.onPanConfirm(i);
                    }
                });
            }
        }
        @Override
        public void getPin(int pinType, int triesLastNum, com.welbera.smartposapi.emv2.EmvL2.GetPinHandler getPinHandler) {
            com.welbera.smartposapi.emv2.EmvL2.GetPinHandler getPinHandler1 = getPinHandler;
            if (mAsyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaAsyncEmvCallback type" + pinType );
                // The PIN type and remaining tries reach the app unchanged, and the app's tag and
                // data go straight back to welbera.
                mAsyncEmvCallback.getPin(pinType, triesLastNum ,new GetPinHandler() {
                    public void onGetPin(int i, byte[] bytes) {
                        getPinHandler1.onGetPin(i, bytes);
                    }
                });
            }
        }
        @Override
        public void aidSelect(String[] app_names, com.welbera.smartposapi.emv2.EmvL2.AidSelectHandler aidSelectHandler) {
            com.welbera.smartposapi.emv2.EmvL2.AidSelectHandler handler = aidSelectHandler;
            if (mAsyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaAsyncEmvCallback aids" + Arrays.toString(app_names) );
                // Candidates are built from the names alone, with index i and fixed "00" fields,
                // as in the sync wrapper.
                EmvAidCandidate[] candidates = new EmvAidCandidate[app_names.length];
                for (int i = 0 ; i < app_names.length ; i++) {
                    candidates[i] = new EmvAidCandidate(app_names[i].getBytes(), "00".getBytes(), "00".getBytes(), (byte) i, (byte) 1);
                }

                mAsyncEmvCallback.aidSelect(candidates , 0 ,new AidSelectHandler() {
                    public void onAidSelect(int chooseAID) {
                        // The app's 0-based choice is sent to welbera as a 1-based index.
                        handler.onAidSelect(chooseAID + 1);
                    }
                });
            }
        }
        @Override
        public void termRiskManager(byte[] panSN, int logAmount, com.welbera.smartposapi.emv2.EmvL2.TermRiskManageHandler termRiskManageHandler) {
            if (mAsyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaAsyncEmvCallback termRiskManager");
                com.welbera.smartposapi.emv2.EmvL2.TermRiskManageHandler handler = termRiskManageHandler;
                // The app's amount and blacklist answer are forwarded as given.
                mAsyncEmvCallback.termRiskManager(panSN , logAmount ,new TermRiskManageHandler() {
                    public void onTermRiskManager(long l, int i) {
                        handler.onTermRiskManager(l, i);
                    }
                });
            }
        }

        @Override
        public void issuerReference(byte[] msg, com.welbera.smartposapi.emv2.EmvL2.IssuerReferenceHandler issuerReferenceHandler) {
            if (mAsyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaAsyncEmvCallback issuerReference");
                com.welbera.smartposapi.emv2.EmvL2.IssuerReferenceHandler handler = issuerReferenceHandler;
                mAsyncEmvCallback.issuerReference(msg, new IssuerReferenceHandler() {
                    public void onIssuerReference(int i) {
                        handler.onIssuerReference(i);
                    }
                });
            }
        }

        @Override
        public void accountTypeSelect(com.welbera.smartposapi.emv2.EmvL2.AccountTypeSelectHandler accountTypeSelectHandler) {
            if (mAsyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaAsyncEmvCallback accountTypeSelect");
                com.welbera.smartposapi.emv2.EmvL2.AccountTypeSelectHandler handler = accountTypeSelectHandler;
                mAsyncEmvCallback.accountTypeSelect(new AccountTypeSelectHandler() {
                    public void onAccountType(int i) {
                        handler.onAccountType(i);
                    }
                });
            }
        }

        @Override
        public void certConfirm(byte[] certType, byte[] certNumberContent, com.welbera.smartposapi.emv2.EmvL2.CertConfirmHandler certConfirmHandler) {
            if (mAsyncEmvCallback != null)
            {
                String certTypeStr = new String(certType);
                int idTypeSelect = -1;
                // Same name-to-id mapping as in the sync wrapper; an unknown name becomes -1.
                switch (certTypeStr) {
                    case "军官证":
                        idTypeSelect = 1;
                        break;
                    case "护照":
                        idTypeSelect = 2;
                        break;
                    case "入境证":
                        idTypeSelect = 3;
                        break;
                    case "临时身份证":
                        idTypeSelect = 4;
                        break;
                    case "其他":
                        idTypeSelect = 5;
                        break;
                    case "身份证":
                        idTypeSelect = 0;
                        break;
                    default:
                        idTypeSelect = -1;
                        break;
                }
                Log.d(TAG, "certType:" + certTypeStr + " certTypeSelect:" + idTypeSelect);
                com.welbera.smartposapi.emv2.EmvL2.CertConfirmHandler handler = certConfirmHandler;
                mAsyncEmvCallback.certConfirm(idTypeSelect, certNumberContent, new CertConfirmHandler() {
                    public void onCertConfirm(int i) {
                        handler.onCertConfirm(i);
                    }
                });
            }
        }

        @Override
        public void lcdMsg(byte[] msg1, byte[] msg2, boolean msgbox, int wait_time, com.welbera.smartposapi.emv2.EmvL2.LcdMsgHandler lcdMsgHandler) {
            if (mAsyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaAsyncEmvCallback lcdMsg");
                com.welbera.smartposapi.emv2.EmvL2.LcdMsgHandler handler = lcdMsgHandler;
                mAsyncEmvCallback.lcdMsg(msg1, msg2 , msgbox , wait_time , new LcdMsgHandler() {
                    public void onLcdMsg(int i) {
                        handler.onLcdMsg(i);
                    }
                });
            }
        }

        @Override
        public void confirmEC(com.welbera.smartposapi.emv2.EmvL2.ConfirmEcHandler confirmEcHandler) {
            if (mAsyncEmvCallback != null)
            {
                Log.d(TAG, "WelberaAsyncEmvCallback pan" );
                com.welbera.smartposapi.emv2.EmvL2.ConfirmEcHandler handler = confirmEcHandler;
                mAsyncEmvCallback.confirmEC(new ConfirmEcHandler() {
                    public void onConfirmEc(int i) {
                        handler.onConfirmEc(i);
                    }
                });
            }
        }

        @Override
        public void processResult(int resultCode) {
            //回调ResultCode
            AsyncEmvCallback processResultHandler = mAsyncEmvCallback;
            // With no async callback the result is dropped and no fallback runs.
            if (processResultHandler != null)
            {
                Log.d(TAG, "WelberaAsyncEmvCallback processResult : " + resultCode);
                if (resultCode == deivier_data_error)
                {
                    // The rerun on the local contactless kernel reports through mAsyncEmvCallback,
                    // and TLV reads now go to the local kernels.
                    isUseSydTlvData = false;
                    startAsyncProcess( startParam,  callback);
                }
                else
                {
                    isUseSydTlvData = true;
                    Log.d(TAG, "isUseSydTlvData is" + isUseSydTlvData );
                    // Mapped as in the sync wrapper; for example, a welbera 0 reaches the app as
                    // 13.
                    switch (resultCode)
                    {
                        case -1:
                            mAsyncEmvCallback.processResult(2);
                            break;
                        case 0:
                            mAsyncEmvCallback.processResult(13);
                            break;
                        case 1:
                            mAsyncEmvCallback.processResult(3);
                            break;
                        case 2:
                            mAsyncEmvCallback.processResult(15);
                            break;
                        case 4:
                            mAsyncEmvCallback.processResult(14);
                            break;
                        case 5:
                            mAsyncEmvCallback.processResult(6);
                            break;
                        default:
                            mAsyncEmvCallback.processResult(resultCode);
                            break;
                    }
                }
            }
        }
    }

    /**
     * 清除卡号
     */
    public void clearPanOfPinPad()
    {
        mPan = null;
    }

    /**
     * In welbera mode the welbera result is copied over. Otherwise the reader state picks the
     * kernel, as in getIccLogNumber. Contact: code 00 becomes 1, 01 becomes 3, FFFF becomes 0 and
     * any other code becomes 2; result 1 or 13 gives status 01 and 2 or 14 gives 02. Contactless:
     * only code 00 counts as approved; kernel result 1 gives 01 and 2 gives 02. Any other result
     * keeps status FF, and a reader state matching neither branch returns null.
     */
    public TwiceAuthorResult twiceAuthorization(String code, String tlvData) throws Exception
    {
        if (isUseSydTlvData)
        {
            // The welbera result's status, TLV and result are copied into this package's
            // TwiceAuthorResult.
            com.welbera.smartposapi.emv2.TwiceAuthorResult tResult = com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext,mPackageName).twiceAuthorization(code,tlvData);
            Log.d(TAG, "mTwiceAuthorResult :" + (tResult != null));
            TwiceAuthorResult res = new TwiceAuthorResult();
            res.setStatus(tResult.getStatus());
            res.setTlv(tResult.getTlv());
            res.setResult(tResult.getResult());
            return res;
        }
        else
        {
            Log.e(TAG, "twiceAuthorization(String respCode, String tlv)" + "   respCode:" + code + "  tlv:" + tlvData);
            Icc icc = Icc.getInstance();
            byte iccstatus = icc.checkCardOn((byte) 0);
            // Slot 0 and slot 1 states are tested with the same values that getIccLogNumber uses.
            byte rfstatus = Icc.getInstance().checkCardOn((byte) 1);

            String response = "FF";
            if (rfstatus == 0x10 && (iccstatus == 0x01 || iccstatus == 0x02))
            {
                if (!init)
                {
                    return null;
                }
                int defaultResult;
                // Example: code "00" sends 1 to onlineProcess; if the kernel answers 13, the
                // status becomes "01".
                if ("00".equals(code))
                {
                    defaultResult = 1;
                }
                else if ("01".equals(code))
                {
                    defaultResult = 3;
                }
                else if ("FFFF".equals(code))
                {
                    defaultResult = 0;
                }
                else
                {
                    defaultResult = 2;
                }

                byte[] tlvDataByte = new byte[0];
                if (tlvData != null)
                {
                    // The issuer TLV hex becomes bytes, and null sends an empty array.
                    tlvDataByte = StringUtil.hexStr2Bytes(tlvData);
                }
                int result = getEmvApi().onlineProcess(defaultResult, tlvDataByte);
                if (result == 1 || result == 13)
                {
                    response = "01";
                }
                else if (result == 2 || result == 14)
                {
                    response = "02";
                }
                TwiceAuthorResult twiceAuthorResult = new TwiceAuthorResult();
                twiceAuthorResult.setStatus(response);
                // The contact branch returns an empty TLV and leaves result unset; only the
                // contactless branch sets result.
                twiceAuthorResult.setTlv("");
                return twiceAuthorResult;
            }
            else if (rfstatus == 0x11 && iccstatus == 0x00)
            {

                byte[] tlvDataByte = new byte[0];
                if (tlvData != null)
                {
                    tlvDataByte = StringUtil.hexStr2Bytes(tlvData);
                }
                int onlineRet = 0;
                // Only "00" counts as approved (0); every other code, "01" included, is sent as 1.
                if ("00".equals(code))
                {
                    onlineRet = 0;//联机批准
                }
                else
                {
                    onlineRet = 1;//联机拒绝
                }
                ClssKernelResult ret = clssKernel.onlinePostProcessing(onlineRet, tlvDataByte);
                int endProcessRet = ret.getRetCode();
                if (endProcessRet == 1)
                {
                    response = "01";
                }
                else if (endProcessRet == 2)
                {
                    response = "02";
                }
                TwiceAuthorResult twiceAuthorResult = new TwiceAuthorResult();
                twiceAuthorResult.setStatus(response);
                twiceAuthorResult.setTlv("");
                twiceAuthorResult.setResult(ret.getRetCode());
                return twiceAuthorResult;
            }
        }

        // Reached when the reader state matches neither branch.
        return null;
    }

    /**
     * Forwarded only to the welbera engine, with no init check; the local kernels are not
     * involved.
     */
    public int I80_EMV_SecondTap()
    {
        return com.welbera.smartposapi.emv2.EmvL2.getInstance(mContext, mPackageName).I80_EMV_SecondTap();
    }

    /**
     * Returns the PAN captured at the last PIN prompt; it persists across transactions until
     * clearPanOfPinPad runs.
     */
    public String getPanOfPinPad()
    {
        return mPan;
    }

    /**
     * The app calls a handler once to answer a prompt. In the blocking adapters that call stores
     * the answer and releases the waiting thread; in the welbera wrappers it is forwarded to the
     * welbera handler.
     */
    public interface ConfirmTransTypeHandler
    {
        /**
         * transType replaces the value the async adapter seeded from the kernel.
         */
        void onConfirmTransType(int transType);
    }

    public interface ConfirmEcHandler
    {
        void onConfirmEc(int result);
    }

    public interface LcdMsgHandler
    {
        void onLcdMsg(int result);
    }

    public interface CertConfirmHandler
    {
        void onCertConfirm(int result);
    }

    public interface AccountTypeSelectHandler
    {
        void onAccountType(int accountType);
    }

    public interface IssuerReferenceHandler
    {
        void onIssuerReference(int result);
    }

    public interface TermRiskManageHandler
    {
        /**
         * logAmount and inBlack become the EmvRiskManageResult returned to the kernel.
         */
        void onTermRiskManager(long logAmount, int inBlack);
    }

    public interface AidSelectHandler
    {
        /**
         * 0-based index of the chosen candidate; the welbera wrappers add 1 before forwarding it.
         */
        void onAidSelect(int index);
    }

    public interface GetPinHandler
    {
        /**
         * tag 0 makes VerifyOfflinePin send the offline verify command, and getPin returns tag and
         * resultData to the kernel.
         */
        void onGetPin(int tag, byte[] resultData);
    }

    public interface PanConfirmHandler
    {
        /**
         * result is returned to the kernel as the PAN confirmation answer.
         */
        void onPanConfirm(int result);
    }
    
}
