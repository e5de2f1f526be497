/*
 * Drives EMV card transactions through a single kernel wrapper held in a process-wide singleton.
 * It also loads and lists AID and CA public key parameters and turns kernel prompts into Bundle
 * events for an EMVL2Callback listener. startNewProcess registers an asynchronous callback; each
 * kernel prompt stores its handler in a field, and the caller later answers through chooseAid,
 * cardNoCheck, inputPin, confirmEC and similar methods, which forward the answer and clear the
 * handler. The fields inProcess, resetPboc, tempProcess and the temp* values coordinate restarts:
 * a new begin call during a live flow cancels the pending prompts, and the kernel's processResult
 * then resets and starts the queued flow. Terminal tags passed to setParam are remembered and take
 * precedence at the next flow start, and kernel return codes are turned into two-character result
 * strings by escape.
 */
package com.evretec.smartposapi.emvold.emvflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.CardTimerTask;
import com.evretec.smartposapi.emv2old.AsyncEmvCallback;
import com.evretec.smartposapi.emv2old.EmvL2;
import com.evretec.smartposapi.emv2old.EmvOnlineResult;
import com.evretec.smartposapi.emv2old.SyncEmvCallback;
import com.evretec.smartposapi.emvold.emvl2.EMVL2Callback;
import com.evretec.smartposapi.emvold.emvl2.ICCardLog;
import com.evretec.smartposapi.emvold.emvl2.PBOCData;
import com.evretec.smartposapi.emvold.emvl2.TwiceAuthorResult;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.CommonUtil;
import com.evretec.utils.FileUtils;
import com.evretec.utils.HexUtil;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import evretec.middleware.emvl2lib.EmvAid;
import evretec.middleware.emvl2lib.EmvAidCandidate;
import evretec.middleware.emvl2lib.EmvApi;
import evretec.middleware.emvl2lib.EmvCallbackGetPinResult;
import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.emvl2lib.EmvRiskManageResult;
import evretec.middleware.emvl2lib.EmvStartProcessParam;
import evretec.middleware.emvl2lib.EmvTermConfig;
import evretec.middleware.emvl2lib.emvl2convert.AidParamConvert;
import evretec.middleware.emvl2lib.emvl2convert.AidParamPacket;
import evretec.middleware.emvl2lib.emvl2convert.CapkConvert;
import evretec.middleware.emvl2lib.emvl2convert.CapkPacket;
import com.welbera.middleware.tlv.Tlv;
import com.welbera.middleware.tlv.TlvUnit;

/**
 * CALLBACKRESULT_CODE_* values tell the listener which prompt or result a Bundle carries.
 * RESULT_CODE_* strings are what escape produces from kernel return values, and they are placed
 * under tag DF75 in the first-result TLV.
 */
public class EMVL2 {
    private static final String TAG = EMVL2.class.getSimpleName();
    /**
     * 回调结果 首次返回
     */
    public final static int CALLBACKRESULT_CODE_FIRST_RESULT = 0;
    /**
     * 回调结果 选择AID
     */
    public final static int CALLBACKRESULT_CODE_CHOOSE_AID = 1;
    /**
     * 回调结果 银行卡号确认
     */
    public final static int CALLBACKRESULT_CODE_CARDNO_CHECK = 2;
    /**
     * 回调结果 输入PIN
     */
    public final static int CALLBACKRESULT_CODE_INPUT_PIN = 3;
    /**
     * 回调结果 身份证号输入
     */
    public final static int CALLBACKRESULT_CODE_ID_CHECK = 4;
    /**
     * 回调结果 风控
     */
    public final static int CALLBACKRESULT_CODE_RISK_MANAGE = 5;
    /**
     * 获取交易日志
     */
    public final static int CALLBACKRESULT_CODE_GET_CARDLOG = 6;
    /**
     *  confirm EC
     */
    public final static int CALLBACKRESULT_CODE_USE_EC = 7;
    /**
     *  confirm TransType
     */
    public final static int CALLBACKRESULT_CODE_CONFIRM_TRANS_TYPE = 8;


    /**
     * 交易结果 接受
     */
    public final static String RESULT_CODE_ACCEPT = "01";
    /**
     * 交易结果 拒绝
     */
    public final static String RESULT_CODE_REFUSE = "02";
    /**
     * 交易结果 IC卡联机
     */
    public final static String RESULT_CODE_IC_ONLINE = "03";
    /**
     * 交易结果 终端不接收ARPC
     */
    public final static String RESULT_CODE_AAC = "04";
    /**
     * PBOC 19标准对应的成功ECQ_EC放行 脱机
     */
    public final static  String RESULT_CODE_SUCCESS_EC_OFFLINE_ACCEPT = "0D";
    /**
     * PBOC 19标准对应的成功ECQ_EC拒绝 脱机
     */
    public final static  String RESULT_CODE_SUCCESS_EC_OFFLINE_REFUSE = "0E";
    /**
     * PBOC 19标准对应的成功ECQ_EC余额  脱机
     */
    public final static  String RESULT_CODE_SUCCESS_IC_BALANCE = "0C";
    /**
     * PBOC 19标准对应的成功ECQ_PBOC放行联机
     */
    public final static  String RESULT_CODE_RF_PBOC_ONLINE= "0A";
    /**
     * PBOC 19标准对应的成功ECQ_QPBOC放行联机
     */
    public final static  String RESULT_CODE_RF_QPBOC_ONLINE= "0F";
    /**
     * PBOC 19标准对应的成功ECQ_PBOC余额
     */
    public final static  String RESULT_CODE_SUCCESS_RF_BALANCE= "11";
    /**
     * 交易结果 其它界面处理
     */
    public final static String RESULT_CODE_OTHER_INTERFACE = "FE";
    /**
     * 交易结果 失败
     */
    public final static String RESULT_CODE_FAILD = "FF";
    /**
     * 交易结果 成功
     */
    public final static String RESULT_CODE_SUCCESS = "00";
    /**
     * 交易结果 获取交易日志成功
     */
    public final static String RESULT_CODE_SUCCESS_CARDLOG = "09";
    /**
     * 交易结果 主机多次拒绝
     */
    public final static String RESULT_CODE_AUTH_FAIL = "F6";
    /**
     * 交易结果 候选列表为空
     */
    public final static String RESULT_CODE_CANDIDATELIST_EMPTY = "F8";
    /**
     * 交易结果 卡片已弹出
     */
    public final static String RESULT_CODE_CARD_REMOVED = "FD";
    /**
     * 交易结果 参数错误
     */
    public final static String RESULT_CODE_PARA_ERR= "F9";
    /**
     * 交易结果 交易取消
     */
    public final static  String RESULT_CODE_CANCEL = "FC";
    /**
     * 交易结果 ARPC不成功
     */
    public final static String RESULT_CODE_ARPC_FAIL = "F2";
    /**
     * 交易结果 应用被阻塞
     */
    public final static String RESULT_CODE_APP_BLOCK = "F7";
    /**
     * 交易结果 流程顺序错误
     */
    public final static String RESULT_INVALID_SEQ = "E1";
    /**
     * 交易结果 脚本执行错误
     */
    public final static String RESULT_CODE_SCRIPT_FAIL = "F1";
    /**
     * 交易结果 GPO执行错误
     */
    public final static String RESULT_CODE_GPO_FAIL = "F0";
    /**
     * 交易结果 命令执行错误
     */
    public final static String RESULT_CODE_COMMAND_FAIL = "FB";
    /**
     * 交易结果 卡片被锁定
     */
    public final static String RESULT_CODE_CARD_BLOCK = "FA";

    /**
     * 交易结果 应用已过有效期
     */
    public final static String RESULT_CODE_APP_EXPIRED = "F4";
    /**
     * 交易结果 应用尚未生效
     */
    public final static String RESULT_CODE_APP_INEFFECT = "F5";
    /**
     * 交易结果 CVM 校验错误
     */
    public final static String RESULT_CODE_CVM_FAIL = "F3";
    /**
     * pin明文校验
     */
    public final static String PINTYPE_CODE_OFFLINE = "01";
    /**
     * pin脱机密文校验
     */
    public final static String PINTYPE_CODE_LASTOFFLINE = "02";
    /**
     * pin联机校验
     */
    public final static String PINTYPE_CODE_ONLINE = "03";
    /**
     * 电子现金联机输pin
     */
    public final static String PINTYPE_CODE_EC_ONLINE = "04";

    /**
     * get pin 输入的通讯码
     */
    public final static String KEY_PIN_TYPE="key_pin_type";
    /**
     * get pin 输入的通讯码  超时时间
     */
    public final static String KEY_PIN_TIMEOUT="key_pin_timeout";
    /**
     * get pin 输入的通讯码  剩余次数
     */
    public final static String KEY_LEFT_TIME="key_left_times";
    /**
     * 返回数据关键字 第一次返回
     */
    public final static String KEY_FIRST_RESULT = "key_first_result";
    /**
     * 返回数据关键字 第一次返回结果码
     */
    public final static String KEY_FIRST_RESULT_NUMBER = "key_first_result_number";
    /**
     * 返回数据关键字 AID选择
     */
    public final static String KEY_CHOOSE_APP = "key_choose_app";
    /**
     * 返回数据关键字 AID选择————APP名字
     */
    public final static String KEY_CHOOSE_APP_LABEL = "key_choose_app_label";
    /**
     * 返回数据关键字 AID选择————APP首选名字
     */
    public final static String KEY_CHOOSE_APP_PREFER_NAME = "key_choose_app_prefer_name";
    /**
     * 返回数据关键字 AID选择————APP aid
     */
    public final static String KEY_CHOOSE_APP_AID = "key_choose_app_aid";
    /**
     * 返回数据关键字 AID选择————APP 是否可选
     */
    public final static String KEY_CHOOSE_APP_ENABLE = "key_choose_app_enable";
    /**
     * 返回数据关键字 银行卡号确认
     */
    public final static String KEY_CARDNO_CHECK = "key_cardno_check";
    /**
     * 返回数据关键字 身份证号输入
     */
    public final static String KEY_ID_CHECK = "key_id_check";
    /**
     * 返回数据关键字 风控
     */
    public final static String KEY_RISK_MANAGE = "key_risk_manage";
    /**
     * 返回数据关键字 AID
     */
    public final static String KEY_AID = "key_aid";
    /**
     * 返回数据关键字 获取交易日志
     */
    public final static String KEY_GET_CARDLOG = "key_get_cardlog";
    /**
     * 返回数据关键字 是否是应用选择界面的第一次
     */
    public final static String KEY_IS_FIRST = "key_is_first";
    /**
     * 返回数据关键字 交易结果码
     */
    public final static String KEY_RESP_TPYE = "key_resp_type";
    /**
     * confirm TransType
     */
    public final static String KEY_DEFAULT_TRANS_TYPE = "key_default_transtype";

    /**
     * Created lazily by getInstance. All flow state below lives on this one object, so at most one
     * card flow is tracked per process.
     */
    private static EMVL2 self;
    /**
     * Saved by init so that operateAID, operateRID and setParam can re-run init after changing
     * parameters; those methods return false while either of these fields is still null.
     */
    private String packageName = null;
    private Context context = null;
    /**
     * Raised by resetPboc() when the pending prompts are cancelled. processResult uses it to tell
     * a cancelled flow from a finished one, so a cancelled flow never sends a first-result event
     * to its listener.
     */
    private boolean resetPboc = false;

    /**
     * Each handler field is filled when the kernel asks a question and set back to null once it is
     * answered, so a non-null value means that question is still waiting. resetPboc() answers the
     * waiting ones with cancel values.
     */
    private EmvL2.PanConfirmHandler panConfirmHandler = null;
    private EmvL2.GetPinHandler getPinHandler = null;
    private EmvL2.AidSelectHandler aidSelectHandler = null;
    private EmvL2.TermRiskManageHandler termRiskManageHandler = null;
    private EmvL2.LcdMsgHandler lcdMsgHandler = null;
    private EmvL2.CertConfirmHandler certConfirmHandler = null;
    private EmvL2.AccountTypeSelectHandler accountTypeSelectHandler = null;
    private EmvL2.IssuerReferenceHandler issuerReferenceHandler = null;
    private EmvL2.ConfirmEcHandler confirmEcHandler = null;
    private EmvL2.ConfirmTransTypeHandler confirmTransTypeHandler = null;

    /**
     * Copy of PBOCData.isSupportEC taken at flow start. It is used when the EC question is
     * answered automatically: 0 is sent when EC is supported, 1 otherwise.
     */
    private boolean mIsSupportEC;
    /**
     * Set when the kernel asks for PIN type 3. inputPin only keeps or encrypts a PIN block while
     * this is true.
     */
    private boolean onlinePin = false;
    /**
     * PIN block kept by inputPin for an online PIN. processResult adds it under DF36 to the
     * first-result TLV, and every new flow clears it.
     */
    private String  encryptPin = null ;

    /**
     * True from startNewProcess until the kernel calls processResult. While it is set,
     * beginExecuteProcess queues instead of starting, and setParam defers its data.
     */
    private boolean inProcess = false;
    /**
     * Flow queued by beginExecuteProcess while another one was running. tempProcess tells
     * processResult to start it once the running flow has been reset.
     */
    private PBOCData tempPbocdata = null;
    private EMVL2Callback tempEmvl2Callback = null;
    private boolean tempProcess = false;
    /**
     * Both flags are copied from PBOCData at flow start. They decide whether the EC and
     * transaction-type questions go to the listener or are answered automatically.
     */
    private boolean callBackEC = false;
    private boolean callbackConfirmTransType = false;
    /**
     * Transaction type the kernel proposed in its last confirmTransType call. resetPboc() echoes
     * it back as the cancel answer, because that question has no separate cancel value, and then
     * resets it to -1.
     */
    private int oldTransType = -1;
    /**
     * Parameter data handed to setParam during a running flow. processResult applies it before
     * starting a queued flow and then clears it.
     */
    private byte[] tempParam = null;
    /**
     * Up to five terminal tags saved by keepParam. The next startNewProcess consumes them once and
     * nulls the map; cleanTempParam also drops them.
     */
    private Map<String, String> keepMap = null;
    /**
     * Filled by the processResult of getECBalance's callback. getECBalance returns it right after
     * startQueryECBalanceProcess, so it holds whatever processResult had stored by then.
     */
    private Map<String, String> balanceMap = null;

    /**
     * Kernel wrapper, null until init has run. Most public methods check it and return false, null
     * or -1 instead of calling into it.
     */
    private static EmvL2 mEmvL2;

    private EMVL2() {
    }

    public static EMVL2 getInstance() {
        if (self == null) {
            self = new EMVL2();
        }
        return self;
    }

    /**
     * Stores the context and package path, moves any staged files, then obtains the kernel wrapper
     * and initialises it. The kernel's init code is returned unchanged; callers in this class
     * treat 0 as success.
     */
    public int init(Context mContext, String packageName) {
        this.packageName = packageName;
        this.context = mContext;
        // Runs before the kernel is obtained and initialised, so any staged files are already at
        // their final location by then.
        copyAbc(packageName);
        mEmvL2 = EmvL2.getInstance(mContext, packageName);
        int ret = mEmvL2.init();
        return ret;
    }

    /**
     * For each of the two file names, looks for a file at packageName followed directly by the
     * name, with no separator. If found, it copies the file to packageName + "/" + name and
     * deletes the source only when the copy succeeded, so a failed copy leaves the source to be
     * retried on the next init. Example: "/data/x" moves "/data/xca.pk" to "/data/x/ca.pk".
     */
    private void copyAbc(String packageName){
        String caPath = packageName + "ca.pk";
        if(FileUtils.isFileExists(caPath)){
            boolean isCacopyOk = FileUtils.copyFile(caPath,packageName+"/"+"ca.pk");
            if(isCacopyOk){
                FileUtils.deleteFile(caPath);
            }
        }

        String appPath = packageName + "kernel_52.app";
        if(FileUtils.isFileExists(appPath)){
            boolean isAppcopyOk = FileUtils.copyFile(appPath,packageName+"/"+"kernel_52.app");
            if(isAppcopyOk){
                FileUtils.deleteFile(appPath);
            }
        }


    }


    /**
     * Returns null before init; callers such as setTag then work on the null result.
     */
    public EmvApi getEmvApi(){

        if(mEmvL2!=null){
            return mEmvL2.getEmvApi();
        }
        return null;
    }

    /**
     * EMV公钥参数、AID参数操作
     *
     * @param emvCmd 1清空 2添加 3删除
     * @param aidorCapk
     * @return
     */
    public boolean operateAID(byte emvCmd, String aidorCapk) throws SDKException {

        // Starts at -1 so that any path that never reaches a kernel call counts as failure.
        // Command 1 clears, 2 adds and 3 deletes; any other command returns false.
        int ret =-1;
        if(mEmvL2 == null){
            return false;
        }
        // Only the add command demands data and throws on empty input. Delete checks its own input
        // and returns false instead, and clear ignores the argument.
        if(emvCmd == 2 && StringUtil.isEmpty(aidorCapk))
        {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        switch (emvCmd) {
            case 2:
                // The string is parsed into an EmvAid by AidParamConvert before it is added to the
                // kernel.
                EmvAid aid = new AidParamConvert(aidorCapk).getData();
                ret = mEmvL2.addAid(aid);

                break;
            case 1:
                ret = mEmvL2.clearAids();
                break;
            case 3:
                if (StringUtil.isEmpty(aidorCapk))
                    return false;
                // For delete, the string is the hex text of the AID itself, and its bytes are
                // passed straight to the kernel's deleteAid.
                byte[] aidnumber = StringUtil.hexStr2Bytes(aidorCapk);
                ret = mEmvL2.getEmvApi().deleteAid(aidnumber);
                break;
            default:
                return false;
        }

        // After a successful change the kernel is initialised again, and that init result becomes
        // the method's answer. If init was never called, this returns false even though the kernel
        // change itself succeeded.
        if (ret == 0) {
            if (this.context == null || packageName == null)
                return false;
            ret = init(context, packageName);
        }


        return ret == 0 ? true:false;



    }

    /**
     * 获取AID参数
     *
     * @return 返回AID参数列表
     * @throws SDKException
     */
    public String[] getAID() throws SDKException {

        // Returns null both before init and when the kernel holds zero AIDs, because the array is
        // only created for a positive count. Otherwise each entry is the hex text of that AID
        // packed by AidParamPacket, in the kernel's index order.
        if(mEmvL2!=null){
            String[] rtnAIDList = null;
            int aidNum = mEmvL2.getEmvApi().getAidsNum();
            EmvAid aid;
            if(aidNum>0){
                rtnAIDList = new String[aidNum];
                for (int i = 0; i < aidNum; i++) {
                    aid = mEmvL2.getEmvApi().getAid(i);
                    rtnAIDList[i]=(StringUtil.byte2HexStr(new AidParamPacket(aid).packet()));
                }
            }
            return rtnAIDList;

        }
        return null;



    }

    /***
     * 获取公钥列表
     *
     * @return
     * @throws SDKException
     */
    public String[] getRID() throws SDKException {

        // Mirrors getAID for CA public keys: null before init or when no key is loaded, otherwise
        // one hex string per key packed by CapkPacket.
        if(mEmvL2!=null){
            String[] rtnRIDList = null;
            int capkCount = mEmvL2.getEmvApi().getCapksNum();
            EmvCapk capk;
            if(capkCount>0){
                rtnRIDList = new String[capkCount];
                for (int i = 0; i < capkCount; i++) {
                    capk = mEmvL2.getEmvApi().getCapk(i);
                    rtnRIDList[i]=(StringUtil.byte2HexStr(new CapkPacket(capk).packet()));
                }
            }
            return rtnRIDList;
        }
        return null;

    }


    /**
     * 公钥参数操作
     *
     * @param capkCmd 1清空 2添加 3删除
     * @param tlvData
     * @return
     */
    public boolean operateRID(byte capkCmd, String tlvData) throws SDKException {
        // Same command scheme as operateAID (1 clear, 2 add, 3 delete), with the same re-init
        // after success; the add data is parsed by CapkConvert.
        int ret=-1;
        if(mEmvL2 == null){
            return false;
        }
        if(capkCmd == 2 && StringUtil.isEmpty(tlvData))
        {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        switch (capkCmd) {
            case 2:
                EmvCapk capk = new CapkConvert(tlvData).getCapk();
                ret = mEmvL2.addCapk(capk);
                break;
            case 1:
                ret = mEmvL2.clearCapks();
                break;
            case 3:
                if (StringUtil.isEmpty(tlvData))
                    return false;
                // Delete needs a TLV string holding both the RID (9F06) and the key index (9F22);
                // if either is missing or empty, it returns false. The index is read as hex, so
                // "09" gives 9 and "0A" gives 10.
                Map<String, String> map = TlvUtil.tlvToMap(tlvData);
                String rid = map.get("9F06");
                String capkIndex = map.get("9F22");
                if (TextUtils.isEmpty(rid) || TextUtils.isEmpty(capkIndex))
                    return false;
                EmvApi emvApi = mEmvL2.getEmvApi();
                ret = emvApi.deleteCapk(StringUtil.hexStr2Bytes(rid), Integer.parseInt(capkIndex, 16));
                break;
            default:
                return false;
        }


        if (ret == 0) {
            if (this.context == null || packageName == null)
                return false;
            ret = init(context, packageName);
        }
        return ret == 0 ? true:false;

    }

    /**
     * 二次授权
     *
     * @param authCode
     * @param tlvData
     * @return
     */
    public TwiceAuthorResult twiceAuthorization(String authCode, String tlvData) throws Exception {
        // Returns null before init. Otherwise it sends the host answer to the kernel's second
        // stage and returns the kernel's code, its escape form and a fixed set of kernel tags read
        // afterwards.
        if(mEmvL2 == null)
            return null;
        // Picks the script command from the authorisation code: "00" gives 1, "01" gives 3, "FFFF"
        // gives 0, and any other code keeps the default 2 (for example "05" gives 2).
        int scriptCmd = 2;
        if ("00".equals(authCode)) {
            scriptCmd = 1;
        } else if ("01".equals(authCode)) {
            scriptCmd = 3;
        } else if ("FFFF".equals(authCode)) {
            scriptCmd = 0;
        }
        Map<String, String> map;
        // An empty TLV string starts an empty map, so the kernel then receives only tag 8A.
        if (StringUtil.isEmpty(tlvData)) {
            map = new HashMap<>();
        } else {
            map = TlvUtil.tlvToMap(tlvData);
        }
        try {
            // The code's GBK bytes go in as hex under 8A and replace any 8A already in tlvData.
            // For example, "00" gives bytes 0x30 0x30, stored as "3030".
            map.put("8A", StringUtil.byte2HexStr(authCode.getBytes("GBK")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] b = TlvUtil.mapToTlv(map);
        // The rebuilt TLV and the script command go to onlineProcess. Its return value becomes the
        // result, and escape turns it into the status, for example 1 becomes "01".
        int rtnValue = mEmvL2.getEmvApi().onlineProcess(scriptCmd, b);
        // After online processing, the fixed hex tag list is read from kernel data (flag 1), and
        // the TLV reply is returned as hex in the result.
        b = getTag(StringUtil.hexStr2Bytes("9F33959F379F1E9F109F269F3682DF319F1A9A5F344F9B9F79509F129F279C9F025F2A9F039F359F34849F098A9F74917172"), 1);
        TwiceAuthorResult rtnTwiceResult = new TwiceAuthorResult();
        rtnTwiceResult.setResult(rtnValue);
        rtnTwiceResult.setStatus(escape(rtnValue));
        rtnTwiceResult.setTlv(StringUtil.byte2HexStr(b));
        return rtnTwiceResult;
    }



    /**
     * 中断PBOC流程
     *
     * @throws SDKException
     * @return
     */
    public boolean endPBOC() throws SDKException {
        // Returns false only before init. While a flow runs, it only cancels the pending prompts;
        // the kernel reset and the card channel close then happen in that flow's processResult.
        // When idle, it resets and closes at once.
        if(mEmvL2 == null)
            return false;
        if (inProcess) {
            resetPboc();
        } else {
            inProcess = false;
            mEmvL2.resetProcess();
            // Closes the same card channel number that processResult closes after a cancelled
            // flow.
            Icc.getInstance().close((byte) 4);
        }
        return true;
    }

    /**
     * Raises the resetPboc flag first, so the processResult that follows is treated as a cancel.
     * It then answers each waiting handler so the kernel stops waiting: -1 for PAN, AID, account
     * type, issuer referral and EC, and -7 for PIN, which escape maps to RESULT_CODE_CANCEL.
     */
    private void resetPboc() {
        Log.d(TAG, "resetPboc");
        resetPboc = true;
        if (panConfirmHandler != null) {
            panConfirmHandler.onPanConfirm(-1);
            panConfirmHandler = null;
        }
        if (getPinHandler != null) {
            getPinHandler.onGetPin(-7, null);
            getPinHandler = null;
        }
        if (aidSelectHandler != null) {
            aidSelectHandler.onAidSelect(-1);
            aidSelectHandler = null;
        }
        if (accountTypeSelectHandler != null) {
            accountTypeSelectHandler.onAccountType(-1);
            accountTypeSelectHandler = null;
        }
        if (issuerReferenceHandler != null) {
            issuerReferenceHandler.onIssuerReference(-1);
            issuerReferenceHandler = null;
        }
        if (confirmEcHandler != null) {
            confirmEcHandler.onConfirmEc(-1);
            confirmEcHandler = null;
        }
        if (confirmTransTypeHandler != null) {
            // Transaction type has no cancel value, so the type the kernel proposed earlier is
            // returned unchanged.
            confirmTransTypeHandler.onConfirmTransType(oldTransType);
            oldTransType = -1;
            confirmTransTypeHandler = null;
        }
    }

    /**
     * 获取流程运行状态
     *
     * @return true运行中false无运行流程
     */
    public boolean getProcessState() {
        return inProcess;
    }


    /**
     * 开始流程
     *
     * @param pbocdata      流程参数
     * @param emvl2Callback emv各类事件回调接口
     * @throws SDKException
     */
    public void beginExecuteProcess(final PBOCData pbocdata, final EMVL2Callback emvl2Callback)
            throws SDKException {

        // Before init it only logs and returns, without a callback or exception; a null pbocdata
        // throws RuntimeException.
        if(mEmvL2 == null){
            Log.e(TAG, "beginExecuteProcess mEmvL2 not inited");
            return ;
        }

        if (pbocdata == null) {
            throw new RuntimeException("pbocData not null");
        }
        Log.d(TAG, "beginExecuteProcess inProcess=" + inProcess);
        // When a flow is live, the new request is stored and the live flow is cancelled. The new
        // one is started later from the cancelled flow's processResult. A second call before that
        // replaces the stored request, so only the latest one runs.
        if (inProcess) {
            this.tempPbocdata = pbocdata;
            this.tempEmvl2Callback = emvl2Callback;
            tempProcess = true;
            resetPboc();
        } else {
            // Clears any stale cancel flag, so this flow's processResult reports its result to the
            // listener.
            resetPboc = false;
            startNewProcess(pbocdata, emvl2Callback);

        }

    }

    /**
     * Resets the per-flow state, copies PBOCData into an EmvStartProcessParam, and starts the
     * kernel with an asynchronous callback. All prompts of the flow come back through that
     * callback.
     */
    private void startNewProcess(final PBOCData pbocData, final EMVL2Callback callback) {
        inProcess = true;
        onlinePin = false;
        encryptPin = null;
        callBackEC = false;
        callbackConfirmTransType =false;
        oldTransType = -1;
        Log.d(TAG, "startNewProcess resetPboc = "+resetPboc);
        Log.d(TAG, "startNewProcess");
        Log.d(TAG, "isSupportEC:" + pbocData.isSupportEC());
        Log.d(TAG, "mTransAmt:" + pbocData.getAmount());
        Log.d(TAG, "mTransType:" + (int) pbocData.getProcessType());
        Log.d(TAG, "mTag9CValue:" + (int) pbocData.getTransType());
        EmvStartProcessParam startProcessParam = new EmvStartProcessParam();
        startProcessParam.mCashbackAmt = pbocData.getOtherAmount();
        // Input type 2 maps to channel 0 and every other input type maps to 1. panCofirm uses the
        // same input type 2 test.
        startProcessParam.mChannelType =pbocData.getInputType()==2? 0:1;
        startProcessParam.mIsQpbocForceOnline =pbocData.isMandatoryOnline();

        startProcessParam.mIsSupportEC = pbocData.isSupportEC();
        startProcessParam.mProcType =pbocData.getTransFlow();
        startProcessParam.mTransAmt = pbocData.getAmount();
        // Date and time arrive as hex text and are packed two characters per byte, so "1234"
        // becomes 0x12 0x34.
        startProcessParam.mTransDate = StringUtil.hexStr2Bytes(pbocData.getTradeDate());
        startProcessParam.mTransTime = StringUtil.hexStr2Bytes(pbocData.getTradeTime());
        startProcessParam.mTransType =pbocData.getProcessType();
        startProcessParam.mTag9CValue =pbocData.getTransType();
        startProcessParam.mSeqNo = pbocData.getSerialNumber();
        // The boolean becomes a single byte flag, 0x01 or 0x00.
        startProcessParam.mSupportSM = pbocData.isSupportGM()? (byte)0x01:(byte)0x00;

        startProcessParam.mIsPbocForceOnline = pbocData.isPbocForceOnline();

        startProcessParam.mIfdSerialNum = pbocData.getIfdSerialNum();

        // 支持EC时是否回调
        callBackEC = pbocData.isCallbackEC();
        callbackConfirmTransType = pbocData.isCallbackConfirmTransType();

        // 优先使用setParam保存的终端参数，用后清除
        if(keepMap!=null && !keepMap.isEmpty()){
            Log.d(TAG,"keepMap no empty");
            String keepTransCurrCode= keepMap.get("5F2A");
            if(!TextUtils.isEmpty(keepTransCurrCode)){
                startProcessParam.mTransCurrCode=StringUtil.hexStr2Bytes(keepTransCurrCode);
            }
            String keepTermCountryCode= keepMap.get("9F1A");
            if(!TextUtils.isEmpty(keepTermCountryCode)){
                startProcessParam.mTermCountryCode=StringUtil.hexStr2Bytes(keepTermCountryCode);
            }
            String keepCap= keepMap.get("9F33");
            if(!TextUtils.isEmpty(keepCap)){
                startProcessParam.mCap=StringUtil.hexStr2Bytes(keepCap);
            }
            String keepAddCap= keepMap.get("9F40");
            if(!TextUtils.isEmpty(keepAddCap)){
                startProcessParam.mAddCap=StringUtil.hexStr2Bytes(keepAddCap);
            }
            String keepType= keepMap.get("9F35");
            if(!TextUtils.isEmpty(keepType)){
                startProcessParam.mType=StringUtil.hexStr2Bytes(keepType);
            }
            keepMap=null;
        }else {

            startProcessParam.mTransCurrCode = pbocData.getmTransCurrCode();
            startProcessParam.mTermCountryCode = pbocData.getmTermCountryCode();
            startProcessParam.mCap = pbocData.getmCap();
            startProcessParam.mAddCap = pbocData.getmAddCap();
            startProcessParam.mType = pbocData.getmType();
        }

        // Saved for confirmEC, which may answer the EC question automatically from it.
        mIsSupportEC = pbocData.isSupportEC();
        // Each callback method below stores the kernel's handler before it notifies the listener.
        // An answer sent from the listener's thread, such as a chooseAid call, therefore finds the
        // handler waiting.
        mEmvL2.startProcess(startProcessParam, new AsyncEmvCallback() {
            @Override
            public void panCofirm(byte[] maskPAN, EmvL2.PanConfirmHandler handler) {
                panConfirmHandler = handler;
                // For input types other than 2, tag FF68 is read from kernel data. When the whole
                // TLV matches the fixed value, a 30-second card timer (30 × 1000 ms) is started on
                // channel 4; a read error is only printed.
                if(pbocData.getInputType()!=2){
                    try {
                        byte[] flag = getTag(StringUtil.hexStr2Bytes("FF68"),1);
                        Log.d("emv", "value = "+ StringUtil.byte2HexStr(flag));
                        if(flag!= null && "FF680402FF0000".equalsIgnoreCase(StringUtil.byte2HexStr(flag))){
                            CardTimerTask.TIME=30*1000;
                            CardTimerTask.start(CardTimerTask.TIME, 4);
                        }

                    } catch (SDKException e) {
                        e.printStackTrace();
                    }

                }
                // The masked PAN is hex-encoded and every 'F' character is removed. For example,
                // bytes 0x62 0x12 0x3F give "62123F" and then "62123". A null PAN is sent as an
                // empty string.
                if (null != callback) {
                    String strPam = "";
                    if (maskPAN != null) {
                        strPam = StringUtil.byte2HexStr(maskPAN).replace("F", "");
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_CARDNO_CHECK, strPam);
                    callback.callback(CALLBACKRESULT_CODE_CARDNO_CHECK, bundle);
                }

            }

            @Override
            public void getPin(int pinType, int tryCounter, EmvL2.GetPinHandler handler) {
                getPinHandler = handler;


                if (null != callback) {
                    if(pinType == 3){
                        onlinePin = true;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_PIN_TYPE, String.format(Locale.US, "%02d", pinType));
                    bundle.putInt(KEY_PIN_TIMEOUT, 60);
                    bundle.putInt(KEY_LEFT_TIME, tryCounter);
                    callback.callback(CALLBACKRESULT_CODE_INPUT_PIN, bundle);
                }

            }

            @Override
            public void aidSelect(EmvAidCandidate[] aidList, int reserved, EmvL2.AidSelectHandler handler) {
                aidSelectHandler = handler;

                if (null != callback) {
                    Bundle bundle = new Bundle();
                    StringBuffer choose_App = new StringBuffer();
                    ArrayList<String> strAIDs = new ArrayList<>();
                    for (int i = 0; i < aidList.length; i++) {
                        if (aidList[i].mPreferredName != null)
                            choose_App.append(new String(aidList[i].mPreferredName) + "|");
                        else if (aidList[i].mLabel != null)
                            choose_App.append(new String(aidList[i].mLabel) + "|");
                        else if (aidList[i].mAid != null)
                            choose_App.append(new String(aidList[i].mAid) + "|");
                        strAIDs.add(StringUtil.byte2HexStr(aidList[i].mAid));

                    }

                    bundle.putStringArrayList(KEY_CHOOSE_APP_AID, strAIDs);
                    bundle.putString(KEY_CHOOSE_APP, choose_App.toString());
                    // A reserved value of 0 marks the first selection screen; any other value
                    // marks a repeated selection.
                    if (0 == reserved) {
                        bundle.putBoolean(KEY_IS_FIRST, true);
                    } else {
                        bundle.putBoolean(KEY_IS_FIRST, false);
                    }
                    callback.callback(CALLBACKRESULT_CODE_CHOOSE_AID, bundle);
                }

            }

            @Override
            public void termRiskManager(byte[] pan, int panSeqNum, EmvL2.TermRiskManageHandler handler) {
                termRiskManageHandler = handler;


                if (null != callback) {
                    Bundle bundle = new Bundle();
                    Map<String, String> tagValue = new HashMap<>();
                    tagValue.put("5A", StringUtil.byte2HexStr(pan));
                    if (panSeqNum >= 0)
                        tagValue.put("5F34", String.format(Locale.US, "%02d", panSeqNum));

                    bundle.putString(KEY_RISK_MANAGE, TlvUtil.mapToTlvStr(tagValue));
                    callback.callback(CALLBACKRESULT_CODE_RISK_MANAGE, bundle);
                }

            }

            @Override
            public void issuerReference(byte[] data, EmvL2.IssuerReferenceHandler handler) {//授权转人工
                issuerReferenceHandler = handler;
                issuerReferenceHandler.onIssuerReference(1);
            }

            @Override
            public void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler) {//账户类型选择
                // Answered at once with 1 and never shown to the listener.
                accountTypeSelectHandler = handler;
                accountTypeSelectHandler.onAccountType(1);
            }

            @Override
            public void certConfirm(int certType, byte[] certInfo, EmvL2.CertConfirmHandler handler) {
                certConfirmHandler = handler;

                if (null != callback) {
                    Bundle bundle = new Bundle();
                    Map<String, String> tagValue = new HashMap<>();
                    tagValue.put("9F62", "" + certType);
                    tagValue.put("9F61", StringUtil.byte2HexStr(certInfo));
                    bundle.putString(KEY_ID_CHECK, TlvUtil.mapToTlvStr(tagValue));
                    callback.callback(CALLBACKRESULT_CODE_ID_CHECK, bundle);
                }

            }

            @Override
            public void lcdMsg(byte[] bytes, byte[] bytes1, boolean disp, int displayLen, EmvL2.LcdMsgHandler handler) {
                // Display requests are acknowledged at once with 1, and nothing is passed to the
                // listener.
                lcdMsgHandler = handler;
                lcdMsgHandler.onLcdMsg(1);
            }

            @Override
            public void confirmEC(EmvL2.ConfirmEcHandler handler) {
                // When the flow asked for the EC callback, the listener gets
                // CALLBACKRESULT_CODE_USE_EC with an empty Bundle and must answer through
                // confirmEC(boolean). Otherwise the answer is 0 when EC was enabled for this flow
                // and 1 when not.
                confirmEcHandler = handler;
                if (callBackEC){
                    Bundle bundle = new Bundle();
                    callback.callback(CALLBACKRESULT_CODE_USE_EC, bundle);
                }else {
                    confirmEcHandler.onConfirmEc(mIsSupportEC ? 0 : 1);
                    confirmEcHandler = null;
                }
            }

            @Override
            public void confirmTransType(byte[] aid, int transType, EmvL2.ConfirmTransTypeHandler handler) {
                // The proposed type is stored before anything else, so a cancel arriving while the
                // listener decides can echo it back. Without the callback option, the kernel's own
                // type is confirmed unchanged.
                oldTransType = transType;
                confirmTransTypeHandler = handler;
                if (callbackConfirmTransType){
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_DEFAULT_TRANS_TYPE, transType);
                    bundle.putByteArray(KEY_AID, aid);
                    callback.callback(CALLBACKRESULT_CODE_CONFIRM_TRANS_TYPE, bundle);
                }else {
                    confirmTransTypeHandler.onConfirmTransType(transType);
                    confirmTransTypeHandler = null;
                }
            }

            @Override
            public void processResult(int ret) {
                Log.d(TAG, "processResult,inProcess："+inProcess);
                Log.d(TAG, "processResult,tempProcess："+tempProcess);
                Log.d(TAG, "processResult,resetPboc："+resetPboc);
                inProcess = false;
                // A cancelled flow resets the kernel and closes the card channel, with no
                // first-result event. If a flow was queued, deferred parameters go through
                // setParam, which also stores them in keepMap for that flow's start, and then the
                // queued flow begins.
                if (resetPboc) {
                    resetPboc = false;
                    mEmvL2.resetProcess();
                    try {
                        Icc.getInstance().close((byte) 4);
                    } catch (SDKException e) {
                        e.printStackTrace();
                    }
                    if (tempProcess) {
                        if(tempParam != null){
                            try {
                                setParam(tempParam);
                            } catch (SDKException e) {
                                e.printStackTrace();
                            }
                            tempParam = null;
                        }

                        startNewProcess(tempPbocdata, tempEmvl2Callback);
                        tempProcess = false;
                    }

                } else {
                    // A finished flow sends the result code under DF75 (for example 3 becomes
                    // "03", IC online), the online PIN block under DF36 when one was kept, and the
                    // card's 5F34 value. The raw kernel number is also sent under
                    // KEY_FIRST_RESULT_NUMBER.
                    Log.d(TAG, "processResult-ret:" + ret);
                    String str = escape(ret);
                    Bundle bundle = new Bundle();

                    Map<String, String> tagValue = new HashMap<>();
                    tagValue.put("DF75", str);
                    if (encryptPin != null) {
                        tagValue.put("DF36", encryptPin);
                    }
                    byte[] b;
                    try {
                        // getTag returns TLV bytes, so they are parsed back into a map to pull out
                        // the bare 5F34 value; a read error only leaves the tag out.
                        b = getTag(StringUtil.hexStr2Bytes("5F34"), 1);
                        if (b != null) {
                            String str1 = TlvUtil.tlvToMap(b).get("5F34");
                            if (!TextUtils.isEmpty(str1))
                                tagValue.put("5F34", str1);
                        }

                    } catch (SDKException e) {
                        e.printStackTrace();
                    }
                    bundle.putString(KEY_FIRST_RESULT, TlvUtil.mapToTlvStr(tagValue));
                    bundle.putInt(KEY_FIRST_RESULT_NUMBER, ret);
                    if (callback != null) {
                        callback.callback(CALLBACKRESULT_CODE_FIRST_RESULT, bundle);
                    }
                }

            }

            @Override
            public int onVerifyOfflinePin(byte pinType, int tryCounter) {
                if (null != callback) {
                    if(pinType == 3){
                        onlinePin = true;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_PIN_TYPE, String.format(Locale.US, "%02d", pinType));
                    bundle.putInt(KEY_PIN_TIMEOUT, 60);
                    bundle.putInt(KEY_LEFT_TIME, tryCounter);
                    callback.callback(CALLBACKRESULT_CODE_INPUT_PIN, bundle);
                }
                return 0;
            }
        });

    }

    /**
     * EMV参数配置，TLV格式的终端配置数据
     *
     * @param paramData tlv参数
     * @throws SDKException
     */
    public boolean setParam(byte[] paramData) throws SDKException {

        // Returns false before init or for null data. During a flow, the data is held in tempParam
        // and true is returned at once; only the latest such call is kept.
        if (mEmvL2 == null){
            Log.e(TAG, "setParam mEmvL2 not inined");
            return false;
        }
        if(paramData ==null){
            return false;
        }
        if (inProcess) {
            tempParam = paramData;
            return true;
        } else {
            // Saves the five start tags first, so the next flow start uses them even though the
            // kernel config is rebuilt below.
            keepParam(paramData);
            Map<String, String> tlvMap = TlvUtil.tlvToMap(paramData);
            EmvTermConfig termConfig = new EmvTermConfig();
            // This fixed country code is replaced later in this method by the 9F1A value.
            termConfig.setCountryCode(StringUtil.hexStr2Bytes("0156"));
            String emvCap = tlvMap.get("9F33");
            // Tags 9F33, 9F15, 9F3C, 5F2A, 9F1A and 9F40 are converted and set unconditionally.
            // 9F16, 9F4E, 9F1C, 9F35, 9F3D and 5F36 are set only when present and non-empty.
            termConfig.setCapability(StringUtil.hexStr2Bytes(emvCap));
            String merCateCode = tlvMap.get("9F15");
            termConfig.setMerchCateCode(StringUtil.hexStr2Bytes(merCateCode));
            String merId = tlvMap.get("9F16");
            if (!TextUtils.isEmpty(merId)) {
                termConfig.setMerchId(StringUtil.hexStr2Bytes(merId));
            }
            String merName = tlvMap.get("9F4E");
            if (!TextUtils.isEmpty(merName)) {
                termConfig.setMerchName(StringUtil.hexStr2Bytes(merName));
            }
            String termId = tlvMap.get("9F1C");
            if (!TextUtils.isEmpty(termId)) {
                termConfig.setTermId(StringUtil.hexStr2Bytes(termId));
            }
            String termType = tlvMap.get("9F35");
            // Only the first byte of the terminal type is used, so "22" gives 0x22.
            byte[] bytes = StringUtil.hexStr2Bytes(termType);
            if (!TextUtils.isEmpty(termType)) {
                termConfig.setTermType(bytes[0]);
            }
            String termCountryCode = tlvMap.get("9F3C");
            termConfig.setReferCurrCode(StringUtil.hexStr2Bytes(termCountryCode));
            String referExp = tlvMap.get("9F3D");
            if (!TextUtils.isEmpty(referExp)) {
                // Both exponent tags are read as decimal, so "02" gives 2. A value containing a
                // hex letter such as "0A" throws NumberFormatException.
                termConfig.setReferCurrExp(Integer.valueOf(referExp));
            }
            String transCurrCode = tlvMap.get("5F2A");
            termConfig.setTransCurrCode(StringUtil.hexStr2Bytes(transCurrCode));
            String transExp = tlvMap.get("5F36");
            if (!TextUtils.isEmpty(transExp)) {
                termConfig.setTransCurrExp(Integer.valueOf(transExp));
            }
            String rtnCountryCode = tlvMap.get("9F1A");
            termConfig.setCountryCode(StringUtil.hexStr2Bytes(rtnCountryCode));
            String extCapability = tlvMap.get("9F40");
            termConfig.setExtCapability(StringUtil.hexStr2Bytes(extCapability));
            Log.d("EMVL2", "setTermConfig:" + termConfig.toString());
            mEmvL2.setTermConfig(termConfig);



            // The kernel is initialised again so the new configuration takes effect, and the
            // answer is that init's result. This is false when init was never called.
            int ret = -1;
            if (this.context != null && packageName != null)
                ret = init(context, packageName);
            return ret == 0 ? true:false;
        }


    }

    /**
     * Drops the tags saved by setParam, so the next flow takes currency, country, capabilities and
     * terminal type from its PBOCData.
     */
    public void cleanTempParam(){
        keepMap = null;
    }

    // 保存终端参数，供下一次流程开始时使用
    private void keepParam(byte[] paramData ){
        // Replaces any previous saved set with a new map holding only those of the five tags that
        // are present and non-empty.
        Map<String, String> tlvMap = TlvUtil.tlvToMap(paramData);
        keepMap = new HashMap<>();
        setMapValue(tlvMap, keepMap,"9F35");
        setMapValue(tlvMap, keepMap,"9F33");
        setMapValue(tlvMap, keepMap,"9F40");
        setMapValue(tlvMap, keepMap,"5F2A");
        setMapValue(tlvMap, keepMap,"9F1A");

    }

    private  void  setMapValue(Map<String, String> tlvMap, Map<String, String> keepMap, String tag){
        // Skips null or empty values, so an empty tag never overrides the PBOCData value at flow
        // start.
        String keepType= tlvMap.get(tag);
        if(!TextUtils.isEmpty(keepType)){
            keepMap.put(tag,keepType);
        }
    }

    /**
     * 获取EMV流程中的TLV格式数据
     *
     * @param tag 取值范围DF35
     * @throws SDKException
     */
    public byte[] getTLVData(byte[] tag) throws SDKException {
        // The argument is itself TLV; the value of its DF35 entry is the tag list to read from
        // kernel data. For example, DF35 holding "9F26" reads 9F26.
        Map<String, String> tlvMap = TlvUtil.tlvToMap(tag);
        String tagStr = tlvMap.get("DF35");
        byte[] tagList = StringUtil.hexStr2Bytes(tagStr);
        return getTag(tagList, 1);
    }

    /**
     * AID选择结果返回
     *
     * @param success 1选择 其他取消
     * @param index   AID列表下标
     * @return
     */
    public boolean chooseAid(byte success, int index) throws SDKException {
        // A success value of 1 forwards the index chosen from the list order sent in the aidSelect
        // event; any other value sends -1 to cancel. True is returned even when no selection was
        // waiting.
        if (aidSelectHandler != null) {

            if(success ==1){
                aidSelectHandler.onAidSelect(index);
            }else{
                aidSelectHandler.onAidSelect(-1);
            }


            aidSelectHandler = null;
        }
        return true;
    }

    /**
     * 银行卡号确认结果返回
     *
     * @param confirm 确认结果
     * @return
     */
    public boolean cardNoCheck(byte confirm) throws SDKException {

        // The confirmation byte is passed to the kernel unchanged; true is returned whether or not
        // a prompt was waiting.
        if (panConfirmHandler != null) {
            panConfirmHandler.onPanConfirm(confirm);
            panConfirmHandler = null;
        }


        return true;
    }

    /**
     * 支持PBOC+EC时选择结果返回
     *
     * @param isECTrans true:执行EC交易，false:执行PBOC交易
     */
    public boolean confirmEC(boolean isECTrans) {
        // true is sent as 0 (EC) and false as 1 (PBOC), the same encoding the automatic answer in
        // the flow callback uses.
        if (confirmEcHandler != null) {
            confirmEcHandler.onConfirmEc(isECTrans ? 0 : 1);
            confirmEcHandler = null;
        }
        return true;
    }

    /**
     * 获取到交易类型
     */
    public boolean confirmTransType(int transType) {
        // Forwards the listener's chosen type; with no pending question, the call only returns
        // true.
        if (confirmTransTypeHandler != null) {
            confirmTransTypeHandler.onConfirmTransType(transType);
            confirmTransTypeHandler = null;
        }
        return true;
    }

    /**
     * EMV输入PIN结果返回
     *
     * @param keyType      密钥类型
     * @param keyIndex     密钥索引
     * @param pinMode      PIN加密方式 0-9
     * @param encryptMode  加密参数
     * @param pinencrypted 加密后的PIN
     * @param inputStatus  1输入PIN 2不输入PIN 其他取消
     * @return
     * @throws SDKException
     */
    public boolean inputPin(byte keyType, byte keyIndex,
                            byte pinMode, String encryptMode, String pinencrypted, byte inputStatus) throws SDKException {
        // A PIN mode outside 0–9 returns false before the handler is touched, so the PIN prompt
        // stays waiting for a valid answer.
        if (pinMode < 0 || pinMode > 9)
            return false;

        if (getPinHandler != null) {

            int err = 0;
            // Status 1 with an empty PIN sends -2, the same as status 2. For an online PIN, mode 8
            // keeps nothing, mode 9 keeps the given block as it is, and other modes encrypt
            // through the PIN pad; an encryption failure sends -7. Any status other than 1 or 2
            // sends -7, which escape reports as cancel.
            switch (inputStatus) {
                case 1:
                    if (TextUtils.isEmpty(pinencrypted)) {
                        err = -2;
                    } else {
                        if(onlinePin && pinMode != (byte) 0x08){
                            if (pinMode == (byte) 0x09) {
                                encryptPin = pinencrypted;
                            } else {
                                Ped ped = Ped.getInstance();
                                try {
                                    encryptPin = ped.encryptPIN(keyType, keyIndex, pinMode, encryptMode.getBytes(), pinencrypted);
                                } catch (PINPADException e) {
                                    e.printStackTrace();
                                    err = -7;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    err = -2;
                    break;
                default:
                    err = -7;
            }
            // Whatever the error code, the given PIN string is passed to the kernel as GBK bytes,
            // and the handler is released.
            getPinHandler.onGetPin(err, StringUtil.str2bytesGBK(pinencrypted));
            getPinHandler = null;
        }

        return true;
    }

    /**
     * 身份证号输入结果返回
     *
     * @param confirm 0成功，其他值直接传给内核
     * @throws SDKException
     */
    public boolean identityCheck(byte confirm) throws SDKException {
        // Success (0) is sent to the kernel as 1; any other value goes through unchanged, so 2
        // stays 2.
        if (certConfirmHandler != null) {
            if (confirm == 0)
                certConfirmHandler.onCertConfirm(1);
            else
                certConfirmHandler.onCertConfirm(confirm);
            certConfirmHandler = null;
        }
        return true;
    }

    /**
     * 风控结果返回
     *
     * @param riskManageResult 风控结果
     * @param offlineSum       脱机累计金额
     * @return
     */
    public boolean riskManage(byte riskManageResult, long offlineSum) throws SDKException {
        if (termRiskManageHandler != null) {
            // The kernel handler takes the offline total first and the result byte second, the
            // reverse of this method's parameter order.
            termRiskManageHandler.onTermRiskManager(offlineSum, riskManageResult);

            termRiskManageHandler = null;
        }
        return true;
    }

    /**
     * 获取EMV流程中的数据
     *
     * @param tagList 标签列表
     * @param flag    0从卡片读取，1读取内核数据，2读取终端配置
     * @throws SDKException
     */
    public byte[] getTag(byte[] tagList, int flag) throws SDKException {
        // Returns null before init or for a null list. Flag 0 reads each tag from the card one by
        // one, skips missing tags and joins the found ones as TLV, returning null if none was
        // found. Flag 1 asks the kernel for all tags in one call with a 1024 limit. Flag 2 goes to
        // getTermConfig. Any other flag returns null.
        if(mEmvL2 == null){
            Log.e(TAG, "getTag mEmvL2 not inited");
            return null;
        }
        if(tagList==null){
            return null;
        }
        // Splits the concatenated tag bytes into one integer per tag; both read modes iterate this
        // list.
        List<Integer> tags = Tlv.getAllTag(tagList);
        byte[] selectTagData = null;

        if (flag == 0) {
            for (int i = 0; i < tags.size(); i++) {
                int value = tags.get(i);
                byte[] currValue = mEmvL2.getEmvApi().getDataFromIcc(value);
                if (currValue != null) {
                    Tlv tlv = new Tlv();
                    TlvUnit unit = new TlvUnit(value, currValue.length, currValue);
                    tlv.add(unit);
                    selectTagData = ByteUtil.append(selectTagData, tlv.packet());
                }
            }
        } else if (flag == 1) {
            int[] tagArry = new int[tags.size()];
            for (int i = 0; i < tags.size(); i++) {
                tagArry[i] = tags.get(i);
            }
            selectTagData = mEmvL2.getEmvApi().getKernelData(tagArry, 1024);
        } else if (flag == 2){
            // The whole input is compared to a single tag name, so flag 2 answers only one tag per
            // call; when nothing matches, null is returned.
            byte[] rtnValue = getTermConfig(tagList);
            if(rtnValue !=null)
                return rtnValue;
        }
        return selectTagData;
    }

    /**
     * 获取EMV流程中的config TLV数据
     *
     * @param tlvdata 标签
     */
    private byte[] getTermConfig(byte[] tlvdata) {
        // Hex-encodes the whole input and compares it, ignoring case, to twelve tag names. The
        // first match with a value returns a one-entry TLV; "9F335F2A" matches none and gives
        // null. 9F35, 9F3D and 5F36 use the number's decimal text, so a stored 0x22 would give
        // "34", and that text is never empty.
        if (mEmvL2 == null) {
            Log.e(TAG, "mEmvL2 not inited");
            return null;
        }
        EmvTermConfig emvTermConfig = mEmvL2.getEmvApi().getTermConfig();
        String strTag = StringUtil.byte2HexStr(tlvdata);
        Map<String, String> tempMap = new HashMap<>();
        Log.d("EMVL2", "getTermConfig:" + emvTermConfig.toString());
        Log.d("EMVL2", "configTag:" + strTag);
        if (emvTermConfig != null) {
            if ("9F33".equalsIgnoreCase(strTag)) {
                byte[] temp = emvTermConfig.getCapability();
                if (null != temp) {
                    String strRtn = StringUtil.byte2HexStr(temp);
                    if (!TextUtils.isEmpty(strRtn)) {
                        tempMap.put("9F33", strRtn);
                        return TlvUtil.mapToTlv(tempMap);
                        }
                    }
                }
            if ("9F15".equalsIgnoreCase(strTag)) {
                byte[] temp = emvTermConfig.getMerchCateCode();
                if (null != temp) {
                    String strRtn = StringUtil.byte2HexStr(temp);
                    if (!TextUtils.isEmpty(strRtn)) {
                        tempMap.put("9F15", strRtn);
                        return TlvUtil.mapToTlv(tempMap);
                        }
                    }
                }
            if ("9F16".equalsIgnoreCase(strTag)) {
                byte[] temp = emvTermConfig.getMerchId();
                if (null != temp) {
                    String strRtn = StringUtil.byte2HexStr(temp);
                    if (!TextUtils.isEmpty(strRtn)) {
                        tempMap.put("9F16", strRtn);
                        return TlvUtil.mapToTlv(tempMap);
                        }
                    }
                }
            if ("9F4E".equalsIgnoreCase(strTag)) {
                byte[] temp = emvTermConfig.getMerchName();
                if (null != temp) {
                    String strRtn = StringUtil.byte2HexStr(temp);
                    if (!TextUtils.isEmpty(strRtn)) {
                        tempMap.put("9F4E", strRtn);
                        return TlvUtil.mapToTlv(tempMap);
                        }
                    }
                }
            if ("9F1C".equalsIgnoreCase(strTag)) {
                byte[] temp = emvTermConfig.getTermId();
                if (null != temp) {
                    String strRtn = StringUtil.byte2HexStr(temp);
                    if (!TextUtils.isEmpty(strRtn)) {
                        tempMap.put("9F1C", strRtn);
                        return TlvUtil.mapToTlv(tempMap);
                        }
                    }
                }
            if ("9F35".equalsIgnoreCase(strTag)) {
                String strRtn = emvTermConfig.getTermType() + "";
                if (!TextUtils.isEmpty(strRtn)) {
                    tempMap.put("9F35", strRtn);
                    return TlvUtil.mapToTlv(tempMap);
                    }
                }
            if ("9F3C".equalsIgnoreCase(strTag)) {
                byte[] temp = emvTermConfig.getReferCurrCode();
                if (null != temp) {
                    String strRtn = StringUtil.byte2HexStr(temp);
                    if (!TextUtils.isEmpty(strRtn)) {
                        tempMap.put("9F3C", strRtn);
                        return TlvUtil.mapToTlv(tempMap);
                        }
                    }
                }
            if ("9F3D".equalsIgnoreCase(strTag)) {
                String strRtn = emvTermConfig.getReferCurrExp() + "";
                if (!TextUtils.isEmpty(strRtn)) {
                    tempMap.put("9F3D", strRtn);
                    return TlvUtil.mapToTlv(tempMap);
                    }
                }
            if ("5F2A".equalsIgnoreCase(strTag)) {
                byte[] temp = emvTermConfig.getTransCurrCode();
                if (null != temp) {
                    String strRtn = StringUtil.byte2HexStr(temp);
                    if (!TextUtils.isEmpty(strRtn)) {
                        tempMap.put("5F2A", strRtn);
                        return TlvUtil.mapToTlv(tempMap);
                        }
                    }
                }
            if ("5F36".equalsIgnoreCase(strTag)) {
                String strRtn = emvTermConfig.getTransCurrExp() + "";
                if (!TextUtils.isEmpty(strRtn)) {
                    tempMap.put("5F36", strRtn);
                    return TlvUtil.mapToTlv(tempMap);
                    }
                }
            if ("9F1A".equalsIgnoreCase(strTag)) {
                byte[] temp = emvTermConfig.getCountryCode();
                if (null != temp) {
                    String strRtn = StringUtil.byte2HexStr(temp);
                    if (!TextUtils.isEmpty(strRtn)) {
                        tempMap.put("9F1A", strRtn);
                        return TlvUtil.mapToTlv(tempMap);
                        }
                    }
                }
            if ("9F40".equalsIgnoreCase(strTag)) {
                byte[] temp = emvTermConfig.getExtCapability();
                if (null != temp) {
                    String strRtn = StringUtil.byte2HexStr(temp);
                    if (!TextUtils.isEmpty(strRtn)) {
                        tempMap.put("9F40", strRtn);
                        return TlvUtil.mapToTlv(tempMap);
                        }
                    }
                }
            }


        return null;
    }

    /**
     * 设置EMV流程中的数据
     *
     * @param tagList 标签列表
     * @param value   对应的数据
     * @throws SDKException
     */
    public boolean setTag(byte[] tagList, byte[] value) throws SDKException {


        // The same value is written to every tag in the list, and the loop stops at the first
        // non-zero kernel code. An empty list leaves ret at -1 and returns false; a null list also
        // returns false.
        List<Integer> tags = Tlv.getAllTag(tagList);
        if (tags == null) {
            return false;
        }
        int ret = -1;
        EmvApi emvApi;
        emvApi = getEmvApi();
        for (int i = 0; i < tags.size(); i++) {
            ret = emvApi.setKernelData(tags.get(i), value);
            if (ret != 0)
                break;
        }

        return ret==0? true:false;
    }

    public void setDebugFlag(byte debug) {
        if(mEmvL2 == null) {
            Log.e(TAG, "mEmvL2 not inited");
            return;
        }
        mEmvL2.setDebugFlag((debug));
    }

    /**
     * Returns -1 before init; otherwise the kernel's count for the given log type is returned
     * unchanged.
     */
    public int getIccLogNumber(int type) {
        if(mEmvL2 == null) {
            Log.e(TAG, "mEmvL2 not inited");
            return -1;
        }
        return mEmvL2.getIccLogNumber(type);
    }


    /**
     * Returns null before init; otherwise the kernel's record for that index is passed straight
     * through.
     */
    public ICCardLog getICCardMedelWithIndex(int index, int mLogNumber) {
        if(mEmvL2 == null) {
            Log.e(TAG, "mEmvL2 not inited");
            return null;
        }
        return mEmvL2.getICCardMedelWithIndex(index,mLogNumber);
    }


    /**
     * 获取电子现金余额
     *
     * @param flag 查询标志
     * @throws SDKException
     */

    public Map<String, String> getECBalance(byte flag) throws SDKException {

        // Cleared first, so a query that does not yield a balance returns null. The synchronous
        // callback answers every prompt at once with 0 or null, so no listener is involved.
        balanceMap = null;
        mEmvL2.startQueryECBalanceProcess(flag, new SyncEmvCallback() {
            @Override
            public EmvCallbackGetPinResult getPin(int pinType, int tryCounter) {
                return null;
            }

            @Override
            public int aidSelect(EmvAidCandidate[] aidList, int reserved) {
                return 0;
            }

            @Override
            public int onVerifyOfflinePin(byte pinType, int tryCounter) {
                return 0;
            }

            @Override
            public EmvOnlineResult onOnlineProc() {
                return null;
            }

            @Override
            public EmvRiskManageResult termRiskManager(byte[] pan, int panSeqNum) {
                return null;
            }

            @Override
            public int panCofirm(byte[] maskPAN) {
                return 0;
            }

            @Override
            public int issuerReference(byte[] data) {
                return 0;
            }

            @Override
            public int accountTypeSelect() {
                return 0;
            }

            @Override
            public int certConfirm(int certType, byte[] certInfo) {
                return 0;
            }

            @Override
            public int lcdMsg(byte[] bytes, byte[] bytes1, boolean disp, int displayLen) {
                return 0;
            }

            @Override
            public int confirmEC() {
                return 0;
            }

            @Override
            public void processResult(int result) {
                // Only kernel results 17 (0x11) and 12 (0x0C) read balances; escape maps them to
                // the RF and IC balance codes. The first balance goes under 9F79 with its currency
                // under 9F51, and the second under DF79 with DF71. Amounts are padded to 12
                // digits, so 1500 becomes "000000001500".
                if(result == 17||result == 12){
                    balanceMap = new HashMap<>();
                    long amount1 = mEmvL2.getECBalance(false);
                    // A negative amount means that balance is absent, and its two tags are left
                    // out.
                    if (amount1>=0) {
                        byte[] curry1 = mEmvL2.getCurrencyCode(false);
                        String balance1 = String.format(Locale.US, "%012d", amount1);
                        balanceMap.put("9F79", balance1);
                        balanceMap.put("9F51", StringUtil.byte2HexStr(curry1));
                    }else {
                        Log.d("","第一电子现金不存在");
                    }

                    long amount2= mEmvL2.getECBalance(true);
                    if (amount2>=0) {
                        String balance2 = String.format(Locale.US, "%012d", amount2);
                        byte[] curry2 = mEmvL2.getCurrencyCode(true);
                        balanceMap.put("DF79", balance2);
                        balanceMap.put("DF71", StringUtil.byte2HexStr(curry2));
                    }else {
                        Log.d("","第二电子现金不存在");
                    }
                }
                // A query that found neither balance returns null rather than an empty map.
                if(balanceMap != null && balanceMap.isEmpty()){
                    balanceMap = null;
                }

            }
        });


        return balanceMap;
    }


    // 将内核返回码转换为交易结果码
    private String  escape(int data){
        // Maps kernel return codes to two-character result strings. For example, 0x11 gives "11",
        // -1321 gives "FD" (card removed), and -7 gives "FC" (cancel). Any value not listed, -1
        // included, gives "FF".
        switch (data){
            case 0:
                return RESULT_CODE_SUCCESS;
            case 1:
                return RESULT_CODE_ACCEPT;
            case 2:
                return  RESULT_CODE_REFUSE;
            case 3:
                return RESULT_CODE_IC_ONLINE;
            case 9:
               return  RESULT_CODE_SUCCESS_CARDLOG;
            case 0x0C:
                return  RESULT_CODE_SUCCESS_IC_BALANCE;
            case 0x0D:
                return  RESULT_CODE_SUCCESS_EC_OFFLINE_ACCEPT;
            case 0x0E:
                return RESULT_CODE_SUCCESS_EC_OFFLINE_REFUSE;
            case 0x0F:
                return  RESULT_CODE_RF_QPBOC_ONLINE;
            case 0x11:
                return  RESULT_CODE_SUCCESS_RF_BALANCE;
            case -3:
                return  RESULT_CODE_PARA_ERR;
            case -7:
            case -13:
            case -1326:
            case -1703:
            case -3310:
                return  RESULT_CODE_CANCEL;
            case -14:
            case -2105:
                return RESULT_CODE_OTHER_INTERFACE;
            case -1321:
                return RESULT_CODE_CARD_REMOVED;
            case -1322:
            case -1328:
                return RESULT_CODE_CANDIDATELIST_EMPTY;
            case -1332:
                return RESULT_CODE_CARD_BLOCK;
            case -1333:
                return RESULT_CODE_APP_BLOCK;
            case -1444:
                return RESULT_CODE_GPO_FAIL;
            case -1504:
                return RESULT_CODE_COMMAND_FAIL;
            case -1904:
                return RESULT_CODE_SCRIPT_FAIL;
            case -3312:
                return  RESULT_INVALID_SEQ;//流程顺序错误
            case -1:
                return  RESULT_CODE_FAILD;//错误
            default:
                return  RESULT_CODE_FAILD;//错误


        }
    }


    /**
     * Returns false without a listener and true once the log read has started. The order is passed
     * through with fixed mode 2. Only AID selection reaches the listener, without the hex AID
     * list; EC is answered -1 and the transaction type is echoed. The final event carries the
     * escape code and, on result 9, the parsed log records.
     */
    public boolean getTranLog(int order,byte tranLogCount,final EMVL2Callback callback) {
        if(callback == null){
            return false;
        }
        mEmvL2.startGetIccLogProcess(order, 2, new AsyncEmvCallback() {
            @Override
            public void aidSelect(EmvAidCandidate[] aidList, int reserved, EmvL2.AidSelectHandler handler) {
                // Stored in the shared field so the listener's chooseAid call can answer this
                // selection.
                aidSelectHandler = handler;
                Bundle bundle = new Bundle();
                StringBuffer choose_App = new StringBuffer();
                for (int i = 0; i < aidList.length; i++) {
                    if (aidList[i].mPreferredName != null)
                        choose_App.append(new String(aidList[i].mPreferredName) + "|");
                    else if (aidList[i].mLabel != null)
                        choose_App.append(new String(aidList[i].mLabel) + "|");
                    else if (aidList[i].mAid != null)
                        choose_App.append(new String(aidList[i].mAid) + "|");
                }
                bundle.putString(KEY_CHOOSE_APP, choose_App.toString());
                if (0 == reserved) {
                    bundle.putBoolean(KEY_IS_FIRST, true);
                } else {
                    bundle.putBoolean(KEY_IS_FIRST, false);
                }
                callback.callback(CALLBACKRESULT_CODE_CHOOSE_AID, bundle);


            }

            @Override
            public void panCofirm(byte[] maskPAN, EmvL2.PanConfirmHandler handler) {

            }

            @Override
            public void getPin(int pinType, int pinDataLen, EmvL2.GetPinHandler handler) {

            }

            @Override
            public void termRiskManager(byte[] pan, int seqNum, EmvL2.TermRiskManageHandler handler) {

            }

            @Override
            public int onVerifyOfflinePin(byte pinType, int tryCounter) {
                return 0;
            }

            @Override
            public void issuerReference(byte[] data, EmvL2.IssuerReferenceHandler handler) {

            }

            @Override
            public void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler) {

            }

            @Override
            public void certConfirm(int certType, byte[] certInfo, EmvL2.CertConfirmHandler handler) {

            }

            @Override
            public void lcdMsg(byte[] bytes, byte[] bytes1, boolean disp, int displayLen, EmvL2.LcdMsgHandler handler) {

            }

            @Override
            public void confirmEC(EmvL2.ConfirmEcHandler handler) {
                handler.onConfirmEc(-1);
            }

            @Override
            public void confirmTransType(byte[] aid, int transType, EmvL2.ConfirmTransTypeHandler handler) {
                handler.onConfirmTransType(transType);
            }

            @Override
            public void processResult(int ret) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_RESP_TPYE, escape(ret));
                // Result 9 is the code escape maps to RESULT_CODE_SUCCESS_CARDLOG. Records are
                // counted and fetched with log type 10, one parsed ICCardLog per index.
                if (ret == 9) {
                    int IccLogNumber = mEmvL2.getIccLogNumber(10);
                    List<ICCardLog> cardLogs = new ArrayList<>();
                    for (int i =0; i< IccLogNumber; i++){
                        byte[] iccLog = mEmvL2.getIccLogWithIndex(10, i);
                        cardLogs.add(parseLog(iccLog));
                    }
                    bundle.putSerializable(KEY_GET_CARDLOG, (Serializable) cardLogs);
                }
                callback.callback(CALLBACKRESULT_CODE_GET_CARDLOG, bundle);

            }


        });
        return true;
    }

    /**
     * Amounts from 9F02 and 9F03 go through CommonUtil.unformatAmount; date, time, country,
     * currency and counter stay as hex text. The transaction type is the first byte of 9C, and it
     * stays unset when 9C is absent.
     */
    private ICCardLog parseLog(byte[] data){
        ICCardLog log = new ICCardLog();
        Map<String, String > map = new HashMap<>();
        map = TlvUtil.tlvToMap(data);
        log.setTransAmount(CommonUtil.unformatAmount(map.get("9F02")));
        log.setOtherAmount(CommonUtil.unformatAmount(map.get("9F03")));
        log.setTransDate(map.get("9A"));
        log.setTransTime(map.get("9F21"));
        log.setTermCountryCode(map.get("9F1A"));
        log.setTransCurrencyCode(map.get("5F2A"));
        log.setTransCount(map.get("9F36"));
        String type = map.get("9C");
        byte[] temp = null;
        if (type != null){
            temp = StringUtil.hexStr2Bytes(type);
        }
        if (temp != null && temp.length > 0) {
            log.setTransTypeInt(temp[0]);
        }
        // Every "00" in the name's hex text is removed before the text is packed to bytes and
        // decoded as GBK, so "414200" becomes "4142". An absent or empty name is stored as "".
        String name = map.get("9F4E");
        if (name != null) {
            name = name.replace("00","");
        }
        byte[] gbk = null;
        if(!StringUtil.isEmpty(name)){
            gbk = HexUtil.toBCD(name);
            name = StringUtil.byteToGBK(gbk);
            log.setMerchantName(name);
        }else {
            log.setMerchantName("");
        }

        return log;
    }


    /**
     * @param mOrder
     * @param tranLogCount
     * @param callback
     * @return
     * @throws SDKException
     */
    public boolean getTransferenceLog(byte mOrder, byte tranLogCount,final  EMVL2Callback callback) throws SDKException {
        // Returns false without a listener and true once the read has started. Unlike getTranLog,
        // it uses mode 3, answers AID selection with index 0 without asking the listener, and
        // reads records with log type 39.
        if (callback == null) {
            return false;
        }
        mEmvL2.startGetIccLogProcess(mOrder, 3, new AsyncEmvCallback() {
            @Override
            public void aidSelect(EmvAidCandidate[] aidList, int reserved, EmvL2.AidSelectHandler handler) {
                handler.onAidSelect(0);
            }

            @Override
            public void confirmEC(EmvL2.ConfirmEcHandler handler) {
                handler.onConfirmEc(-1);
            }

            @Override
            public void confirmTransType(byte[] aid, int transType, EmvL2.ConfirmTransTypeHandler handler) {
                handler.onConfirmTransType(transType);
            }

            @Override
            public void panCofirm(byte[] maskPAN, EmvL2.PanConfirmHandler handler) {

            }

            @Override
            public void getPin(int pinType, int pinDataLen, EmvL2.GetPinHandler handler) {

            }

            @Override
            public void termRiskManager(byte[] pan, int seqNum, EmvL2.TermRiskManageHandler handler) {

            }

            @Override
            public int onVerifyOfflinePin(byte pinType, int tryCounter) {
                return 0;
            }

            @Override
            public void issuerReference(byte[] data, EmvL2.IssuerReferenceHandler handler) {

            }

            @Override
            public void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler) {

            }

            @Override
            public void certConfirm(int certType, byte[] certInfo, EmvL2.CertConfirmHandler handler) {

            }

            @Override
            public void lcdMsg(byte[] bytes, byte[] bytes1, boolean disp, int displayLen, EmvL2.LcdMsgHandler handler) {

            }

            @Override
            public void processResult(int ret) {
                Bundle bundle = new Bundle();
                // The result code is the low byte of ret in hex, not escape's mapping. So 9 gives
                // "09", while -1321 gives "D7" here (escape would give "FD").
                byte[] temp = new byte[1];
                temp[0]= (byte)ret;
                bundle.putString(KEY_RESP_TPYE, StringUtil.byte2HexStr(temp));
                if (ret == 9) {
                    int iccLogNumber = mEmvL2.getIccLogNumber(39);
                    List<ICCardLog> cardLogs = new ArrayList<>();
                    for (int i =0; i< iccLogNumber; i++){
                        byte[] iccLog = mEmvL2.getIccLogWithIndex(39, i);
                        cardLogs.add(parseLog(iccLog));
                    }
                    bundle.putSerializable(KEY_GET_CARDLOG, (Serializable) cardLogs);
                }
                callback.callback(CALLBACKRESULT_CODE_GET_CARDLOG, bundle);

            }

        });
        return true;
    }

    /**
     * 清除交易日志
     *
     * @return
     * @throws SDKException
     */
    public boolean clearLog() throws SDKException {
        return  true;
    }

    /**
     * 设置回调
     *
     * @param emvl2Callback
     */
    public void setCallback(EMVL2Callback emvl2Callback) {
    }

}
