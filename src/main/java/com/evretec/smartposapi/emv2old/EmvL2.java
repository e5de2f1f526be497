/*
 * Wraps an EMV level-2 kernel (EmvApi) as a single shared instance. It loads AID and CAPK
 * parameters, runs a transaction flow, reads kernel or card tags and card transaction logs, and
 * sends issuer responses back for second authorization. The kernel reaches the card through
 * CardDriverCallback. It asks the business layer its questions through one of two EmvCallback
 * bridges: SyncCallbackBridge forwards each question to a SyncEmvCallback, while
 * AsyncCallbackBridge hands it to an AsyncEmvCallback and polls shared fields until a handler
 * answers or a timer fires. getInstance must run first, and init() must return 0 before most
 * methods act; until then they return ERROR_UNINITIALIZED or null.
 */
package com.evretec.smartposapi.emv2old;

import android.content.Context;
import android.util.Log;

import com.evretec.command.emv.emvl2.CmdEMVL2;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.emvold.emvl2.ICCardLog;
import com.evretec.smartposapi.emvold.emvl2.TwiceAuthorResult;
import com.evretec.smartposapi.gmalgorithm.Dukpt;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.CommonUtil;
import com.evretec.utils.DateUtil;
import com.evretec.utils.HexDump;
import com.evretec.utils.HexUtil;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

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

import evretec.middleware.emvl2lib.EmvAid;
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
import evretec.middleware.emvl2lib.emvl2convert.AidParamConvert;
import evretec.middleware.emvl2lib.emvl2convert.AidParamPacket;
import evretec.middleware.emvl2lib.emvl2convert.CapkConvert;
import evretec.middleware.emvl2lib.emvl2convert.CapkPacket;
import com.welbera.middleware.tlv.Tlv;

/**
 * emvl2 相关的操作封装类。
 */
public class EmvL2 {

    private static final String TAG = "EmvL2";

    // 未初始化的错误码。
    public static final int ERROR_UNINITIALIZED = -33;
    // 等待业务层回应的超时时长(单位:秒)。
    public static final int GETPIN_TIMEOUT = 60;

    /**
     * 获取pin的接口。
     */
    public interface GetPinHandler {
        /**
         * 获取pin结果回调。
         * @param ret 获取pin的结果
         * @param pin_block pin数据
         */
        void onGetPin(int ret, byte[] pin_block);
    }

    /**
     * 确认卡号的接口。
     */
    public interface PanConfirmHandler {
        /**
         * 确认卡号结果回调。
         * @param selected 是否确认卡号。
         */
        void onPanConfirm(int selected);
    }

    /**
     * 选择aid的接口。
     */
    public interface AidSelectHandler {
        /**
         * aid选择结果回调。
         * @param index 选择的aid索引
         */
        void onAidSelect(int index);
    }

    /**
     * 风险管理的接口。
     */
    public interface TermRiskManageHandler{
        /**
         * 风险管理结果回调。
         * @param ret_refer_amt  风险回退金额
         * @param ret_is_in_blk  标志是否在黑名单中
         */
        void onTermRiskManager(long ret_refer_amt, int ret_is_in_blk);
    }

    /**
     * 确认发卡行代码的接口。
     */
    public interface IssuerReferenceHandler{
        /**
         * 确认发卡行代码结果回调。
         * @param selected 确认结果。
         */
        void onIssuerReference(int selected);
    }

    /**
     * 选择账户类型的接口。
     */
    public interface AccountTypeSelectHandler{
        /**
         * 选择账户类型结果回调。
         * @param type 账户类型。
         */
        void onAccountType(int type);
    }

    /**
     * 证书确认的接口。
     */
    public interface CertConfirmHandler {
        /**
         * 证书确认结果回调。
         * @param selected   是否确认证书
         */
        void onCertConfirm(int selected);
    }

    /**
     * 显示消息的接口。
     */
    public interface LcdMsgHandler {
        /**
         * 显示结果回调
         * @param select 显示结果
         */
        void onLcdMsg(int select);
    }

    /**
     * 小额确认的接口
     */
    public interface ConfirmEcHandler {
        /**
         * 小额确认结果回调。
         * @param selected 是否确认小额。
         */
        void onConfirmEc(int selected);
    }

    /**
     * Answer to the kernel's ConfirmTransType request in async mode; if no answer arrives before
     * the timeout, the bridge returns the type the kernel passed in.
     */
    public interface ConfirmTransTypeHandler {
        /**
         * 确认交易类型结果回调。
         * @param select 确认的交易类型
         */
        void onConfirmTransType(int select);
    }

    /**
     * Built lazily by getInstance; mEmvApi and init sit beside it as statics and are created or
     * reset only when this instance is first built.
     */
    private static EmvL2 self;
    private static EmvApi mEmvApi;
    /**
     * Set true only by init() when the kernel's init returns 0; every guarded method checks it
     * before calling the kernel.
     */
    private static boolean init;
    /**
     * Overwritten on every getInstance call; the bridges read it to call getInstance again while
     * fetching the PAN.
     */
    private static Context mContext;
    /**
     * Sent to the kernel as GBK bytes by init(); replaced on every getInstance call, including the
     * calls the bridges make with the context's own package name.
     */
    private static String mPackageName;
    /**
     * Thread of the last asynchronous flow; a new startProcess resets the kernel and drops this
     * reference without joining the thread.
     */
    private ProcessThread mProcessThread = null;

    /**
     * Business-layer callbacks for the two modes; each public startProcess replaces only the one
     * for its mode, and the private startProcess picks the receiver by its syncOrAsycn argument.
     */
    private SyncEmvCallback mSyncEmvCallback = null;
    private AsyncEmvCallback mAsyncEmvCallback = null;

    /**
     * Bridges installed into the kernel with setCallback; a fresh one is built on every public
     * startProcess call.
     */
    private AsyncCallbackBridge mInserAsyncEmvCallback = null;
    private SyncCallbackBridge mInserSyncEmvCallback = null;

    /**
     * Context and package name are stored on every call, even when the instance already exists.
     * Double-checked locking builds the instance, resets init and creates the kernel only once, so
     * later calls never replace the kernel or its driver.
     */
    public static EmvL2 getInstance(Context mContext, String packageName) {
        EmvL2.mContext = mContext;
        EmvL2.mPackageName = packageName;
        if (self == null) {
            synchronized (EmvL2.class) {
                if (self == null) {
                    self = new EmvL2();
                    //初始化时需要重置为false
                    init = false;
                    // The kernel gets CardDriverCallback here, so every card exchange it makes
                    // goes through the Icc slots used in that class.
                    mEmvApi = new EmvApi(new CardDriverCallback());
                }
            }
        }
        return self;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private EmvL2() {
    }

    //回调桥接，内部类
    //如果业务层实现接口的时候，方法用的是Async 则会进入这个对象

    //内部类
    //作用：将底层的同步回调桥接到业务层的异步回调，轮询等待业务层回应后封装返回值。
    private class AsyncCallbackBridge implements EmvCallback {
        /**
         * Clears the PIN answer fields, saves the PAN for getPanOfPinPad, then asks the business
         * layer for the PIN. Unlike the other methods of this bridge, no timeout task is started,
         * so the loop below ends only when onGetPin runs. With no async callback set, it returns
         * tag -1 and a null block at once.
         */
        @Override
        public EmvCallbackGetPinResult getPin(final int pin_param, final int bypass_flag) {
            Log.d(TAG,"getPin type ="+pin_param);
            stepGetPin = false;
            getPinTag = -1;
            getPinResult = null;

            // Calling getInstance here also replaces the stored package name with the context's
            // own one, which the next init() sends to the kernel.
            if (mAsyncEmvCallback != null) {
                // 获取pan，用于取pinresult 进行校验
                byte[] pan = getInstance(mContext, mContext.getPackageName()).getTag(new byte[]{(byte) 0x5A}, 0x01);
                // The code takes byte 1 as the value length and the value as starting at byte 2:
                // for a 16-digit PAN, pan is 5A 08 followed by 8 bytes, and mPan becomes their 16
                // hex characters.
                if (pan != null && pan.length > 2) {
                    byte[] panTemp = new byte[pan[1]];
                    System.arraycopy(pan, 2, panTemp, 0, pan[1]);
                    mPan = StringUtil.byte2HexStr(panTemp);
                }

                //调用业务层实现的回调
                mAsyncEmvCallback.getPin(pin_param, bypass_flag, new GetPinHandler() {
                    @Override
                    public void onGetPin(int ret, byte[] pin_block) {
                        // Runs on whatever thread the business layer answers from; the flag is set
                        // after the tag and block, so the loop is released only once both are
                        // stored.
                        getPinTag = ret;
                        getPinResult = pin_block;

                        stepGetPin = true;
                    }
                });

                // Polls every 100 ms; an interrupt is only logged, and the wait goes on.
                while (!stepGetPin) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The stored tag and block go back to the kernel as the PIN outcome.
            EmvCallbackGetPinResult ret = new EmvCallbackGetPinResult(getPinTag,getPinResult);
            return ret;
        }

        /**
         * Same pattern as the timed methods below: reset the step flag and the answer to -1, start
         * the GETPIN_TIMEOUT timer, ask the business layer, then poll until the handler sets the
         * flag or TimeoutTask sets isTimeout. After a timeout, or with no async callback, -1 is
         * returned.
         */
        @Override
        public int issuerReference(byte[] issuser_referenc_data) {
            Log.d(TAG,"issuerReference");
            stepIssuerReference = false;
            issuerReferenceSelect = -1;

            if (mAsyncEmvCallback != null) {
                setTimeoutTask(GETPIN_TIMEOUT);

                mAsyncEmvCallback.issuerReference(issuser_referenc_data, new IssuerReferenceHandler() {
                    @Override
                    public void onIssuerReference(int selected) {
                        issuerReferenceSelect = selected;

                        // Cancelling ends the Timer's thread and keeps TimeoutTask from setting
                        // isTimeout after the answer has already arrived.
                        timer.cancel();
                        timer = null;
                    	
                        stepIssuerReference = true;
                    }
                });

                //超时机制。
                while (!stepIssuerReference && !isTimeout) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return issuerReferenceSelect;
        }

        /**
         * Returns the account type chosen by the business layer, or -1 after the timeout or when
         * no async callback is set.
         */
        @Override
        public int accountTypeSelect() {
            Log.d(TAG,"accountTypeSelect");
            stepAccountType = false;
            accountTypeSelect = -1;

            if (mAsyncEmvCallback != null) {
                setTimeoutTask(GETPIN_TIMEOUT);

                mAsyncEmvCallback.accountTypeSelect(new AccountTypeSelectHandler() {
                    @Override
                    public void onAccountType(int type) {
                        accountTypeSelect = type;

                        timer.cancel();
                        timer = null;
                    	
                        stepAccountType = true;
                    }
                });

                while (!stepAccountType && !isTimeout) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return accountTypeSelect;
        }

        /**
         * cert_type and cert are passed to the business layer as received; its answer, or -1 on
         * timeout, goes back to the kernel.
         */
        @Override
        public int certConfirm(int cert_type, byte[] cert) {
            Log.d(TAG,"certConfirm");
            stepCertConfirm = false;
            certConfirmSelect = -1;

            if (mAsyncEmvCallback != null) {
                setTimeoutTask(GETPIN_TIMEOUT);

                mAsyncEmvCallback.certConfirm(cert_type, cert, new CertConfirmHandler() {
                    @Override
                    public void onCertConfirm(int selected) {
                        certConfirmSelect = selected;

                        timer.cancel();
                        timer = null;
                    	
                    	stepCertConfirm = true;
                    }
                });

                while (!stepCertConfirm && !isTimeout) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return certConfirmSelect;
        }

        /**
         * Passes the candidate list and its count on; the kernel receives the chosen index, or -1
         * if no choice arrives within GETPIN_TIMEOUT seconds.
         */
        @Override
        public int aidSelect(EmvAidCandidate[] sl_aid_list, int candidate_count) {
            Log.d(TAG,"aidSelect");
            aidSelect = -1;
            stepAidSelect = false;

            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);

                mAsyncEmvCallback.aidSelect(sl_aid_list, candidate_count, new AidSelectHandler() {
                    @Override
                    public void onAidSelect(int index) {
                        Log.d(TAG,"onAidSelect--select index:"+index);
                        timer.cancel();
                        timer = null;

                        aidSelect = index;
                        stepAidSelect = true;
                    }
                });

                while (!isTimeout && !stepAidSelect) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return aidSelect;
        }

        /**
         * time_sec is forwarded to the business layer, but the wait here is bounded by
         * GETPIN_TIMEOUT, not by time_sec.
         */
        @Override
        public int lcdMsg(byte[] line1, byte[] line2, boolean show_flag, int time_sec) {
            Log.d(TAG,"lcdMsg");
            lcdMsgSelect = -1;
            stepLcdMsg = false;

            if (mAsyncEmvCallback != null) {
                setTimeoutTask(GETPIN_TIMEOUT);

                mAsyncEmvCallback.lcdMsg(line1, line2, show_flag, time_sec,new LcdMsgHandler() {
                    @Override
                    public void onLcdMsg(int select) {

                        lcdMsgSelect = select;

                        timer.cancel();
                        timer = null;
                        
                        stepLcdMsg = true;
                    }
                });

                while (!isTimeout && !stepLcdMsg) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return lcdMsgSelect;
        }

        /**
         * The defaults differ from the other methods: the amount starts at 0 and the list flag at
         * -1. Both go back to the kernel as an EmvRiskManageResult, even after a timeout.
         */
        @Override
        public EmvRiskManageResult termRiskManage(byte[] sl_aid_param,int pan_seq) {
            Log.d(TAG,"termRiskManage panSn ="+pan_seq);
            termRiskManagerAmount = 0;
            termRiskManagerInBlack = -1;
            stepTermRiskManager = false;

            if (mAsyncEmvCallback != null) {
                setTimeoutTask(GETPIN_TIMEOUT);
 
                Log.e(TAG, "test11 ");
                mAsyncEmvCallback.termRiskManager(sl_aid_param, pan_seq, new TermRiskManageHandler() {
                    @Override
                    public void onTermRiskManager(long ret_refer_amt, int ret_is_in_blk) {
                        Log.e(TAG, "test6 ");
                        timer.cancel();
                        timer = null;

                        termRiskManagerAmount = ret_refer_amt;
                        termRiskManagerInBlack = ret_is_in_blk;

                        stepTermRiskManager = true;
                    }

                });

                Log.e(TAG, "test22 ");
                while (!isTimeout && !stepTermRiskManager) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return new EmvRiskManageResult(termRiskManagerAmount,termRiskManagerInBlack);
        }

        /**
         * The business layer's answer for the PAN shown is returned unchanged; -1 means no answer
         * came in time or no async callback is set.
         */
        @Override
        public int panConfirm(byte[] pan) {
            Log.d(TAG,"panConfirm");
            stepPanConfirm = false;
            panConfirmSelect = -1;

            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);

                mAsyncEmvCallback.panCofirm(pan, new PanConfirmHandler() {
                    @Override
                    public void onPanConfirm(int selected) {

                        panConfirmSelect = selected;
                        timer.cancel();
                        timer = null;

                    	stepPanConfirm = true;
                    }
                });

                while (!isTimeout && !stepPanConfirm) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return panConfirmSelect;
        }

		/**
		 * Same timed wait as the others; the answer lands in confirmSelect, which no other method
		 * uses.
		 */
		@Override
		public int confirmEC() {
			Log.d(TAG,"confirmEC ");
            stepConfirmEC = false;
            confirmSelect = -1;

            if (mAsyncEmvCallback != null) {

                setTimeoutTask(GETPIN_TIMEOUT);

                mAsyncEmvCallback.confirmEC(new ConfirmEcHandler() {
                    @Override
                    public void onConfirmEc(int selected) {

                        confirmSelect = selected;

                        timer.cancel();
                        timer = null;

                    	stepConfirmEC = true;
                    }
                });

                while (!isTimeout && !stepConfirmEC) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
			return confirmSelect;
		}

		/**
		 * confirmTransType starts as the kernel's own type rather than -1, so a timeout or a
		 * missing async callback hands the same type back unchanged.
		 */
		@Override
		public int ConfirmTransType(byte[] reserve,int type) {
			Log.d(TAG,"ConfirmTransType ");
			stepConfirmTransType = false;
			confirmTransType = type;
            if (mAsyncEmvCallback != null) {
                setTimeoutTask(GETPIN_TIMEOUT);

				mAsyncEmvCallback.confirmTransType(reserve,type,new ConfirmTransTypeHandler() {
					@Override
					public void onConfirmTransType(int select) {

						confirmTransType = select;

						timer.cancel();
						timer = null;

						stepConfirmTransType = true;
					}
				});

                while (!isTimeout && !stepConfirmTransType) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
			return confirmTransType;
		}

		/**
		 * Returns 0 without contacting the business layer.
		 */
		@Override
		public int deleteOfflineFailRec(byte[] reserve) {
			return 0;
		}

		/**
		 * Asks the business layer for the offline PIN through its getPin callback, then has
		 * CmdEMVL2 run the verification. A type from 0x80 to 0xFF asks with PIN type 5 and
		 * verifies with mode 1; any other type uses 6 and 0. For example, type 0x80 gives 128/128
		 * = 1, so 5 and 1, while 0x100 gives 2, so 6 and 0. retry_times goes in the bypass_flag
		 * position.
		 */
		@Override
		public int VerifyOfflinePin(int type, EmvRsaPubkey pub_key, int retry_times) {
			Log.d(TAG, "VerifyOfflinePin: type=" + type + ", pubkey=" + StringUtil.byte2HexStr(pub_key.getPubkeyExp()) + ", "
					+ StringUtil.byte2HexStr(pub_key.getPubkeyModulus()) + ", retry_times=" + retry_times);
			if (mAsyncEmvCallback != null) {
				// Only the step flag is cleared here; getPinTag keeps its earlier value until the
				// handler overwrites it.
				stepGetPin = false;
				// 获取pan，用于取pinresult 进行校验
				byte[] pan = getInstance(mContext, mContext.getPackageName()).getTag(new byte[] { (byte) 0x5A }, 0x01);
				if (pan != null && pan.length > 2) {
					byte[] panTemp = new byte[pan[1]];
					System.arraycopy(pan, 2, panTemp, 0, pan[1]);
					mPan = StringUtil.byte2HexStr(panTemp);
				}
				// 调用业务层实现的回调
				mAsyncEmvCallback.getPin((byte) (type / 0x80 == 1 ? 5 : 6), retry_times, new GetPinHandler() {
					@Override
					public void onGetPin(int ret, byte[] pin_block) {
						getPinTag = ret;
						getPinResult = pin_block;

						stepGetPin = true;
					}
				});

				// No timeout applies here either; the loop waits until onGetPin runs.
				while (!stepGetPin) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG, "VerifyOfflinePin: onPin=" + getPinTag);
				try {
					// With answer 0 the card checks the PIN, and the two status bytes become one
					// int through their hex text: bytes 90 00 give "9000", parsed base 16 to
					// 36864. Any other answer from the business layer is returned to the kernel
					// untouched.
					if (getPinTag == 0) {
						byte[] sw = CmdEMVL2.getInstance().verifyOffLinePIN((byte) (type / 0x80 == 1 ? 1 : 0),
								pub_key.getPubkeyExp(), pub_key.getPubkeyModulus());
						return Integer.parseInt(StringUtil.bytesToHexString(sw), 16);
					} else {
						return getPinTag;
					}
				} catch (SDKException e) {
					e.printStackTrace();
				}
				// Reached only after an SDKException from the verify command, and it gives the
				// same -4 as a missing async callback.
				return -4;
			} else {
				return -4;
			}
		}
    }

    //回调桥接，内部类
    //如果业务层实现接口的时候，方法用的是sync 则会进入这个内部类
    //内部类
    //作用：把底层回调直接转给业务层的同步回调，并返回其结果。
    private class SyncCallbackBridge implements EmvCallback {
        /**
         * Each method here calls the sync callback on the kernel's own thread and returns its
         * answer directly, with no polling or timer.
         */
        @Override
        public EmvCallbackGetPinResult getPin(int pin_param, int bypass_flag) {
            return mSyncEmvCallback.getPin(pin_param,bypass_flag);
        }

        @Override
        public int issuerReference(byte[] issuser_referenc_data) {
            return mSyncEmvCallback.issuerReference(issuser_referenc_data);
        }

        @Override
        public int accountTypeSelect() {
            return mSyncEmvCallback.accountTypeSelect();
        }

        @Override
        public int certConfirm(int cert_type, byte[] cert) {
            return mSyncEmvCallback.certConfirm(cert_type,cert);
        }

        @Override
        public int aidSelect(EmvAidCandidate[] sl_aid_list, int candidate_count) {
            return mSyncEmvCallback.aidSelect(sl_aid_list,candidate_count);
        }

        @Override
        public int lcdMsg(byte[] line1, byte[] line2, boolean show_flag, int time_sec) {
            return mSyncEmvCallback.lcdMsg(line1,line2,show_flag,time_sec);
        }

        @Override
        public EmvRiskManageResult termRiskManage(byte[] sl_aid_param,int pan_seq) {
            return mSyncEmvCallback.termRiskManager(sl_aid_param,pan_seq);
        }

        @Override
        public int panConfirm(byte[] pan) {
            return mSyncEmvCallback.panCofirm(pan);
        }

        @Override
        public int confirmEC() {
            return mSyncEmvCallback.confirmEC();
        }

		/**
		 * The sync callback is not consulted; the kernel's type is returned exactly as passed in.
		 */
		@Override
		public int ConfirmTransType(byte[] reserve, int type) {
			return type;
		}

		/**
		 * Returns 0 without calling the sync callback.
		 */
		@Override
		public int deleteOfflineFailRec(byte[] reserve) {
			return 0;
		}

		/**
		 * Uses the same type mapping as the async bridge: 0x80 to 0xFF asks with 5 and verifies
		 * with mode 1, and other types use 6 and 0. wait_time reaches onVerifyOfflinePin
		 * unchanged. A null sync callback, or an SDKException from the verify command, gives -4.
		 */
		@Override
		public int VerifyOfflinePin(int type, EmvRsaPubkey pub_key, int wait_time) {
			Log.d(TAG, "VerifyOfflinePin: type=" + type + ", pubkey=" + StringUtil.byte2HexStr(pub_key.getPubkeyExp()) + ", "
					+ StringUtil.byte2HexStr(pub_key.getPubkeyModulus()) + ", retry_times=" + wait_time);
			// The sync caller is asked for the offline PIN: with 0 (its prompt is shown) the PIN is
			// verified next, and any other answer goes back to the kernel as it is.
			if (mSyncEmvCallback != null) {
				// 获取pan，用于取pinresult 进行校验
				byte[] pan = getInstance(mContext, mContext.getPackageName()).getTag(new byte[] { (byte) 0x5A }, 0x01);
				if (pan != null && pan.length > 2) {
					byte[] panTemp = new byte[pan[1]];
					System.arraycopy(pan, 2, panTemp, 0, pan[1]);
					mPan = StringUtil.byte2HexStr(panTemp);
				}
				// 调用业务层实现的回调
				getPinTag = mSyncEmvCallback.onVerifyOfflinePin((byte) (type / 0x80 == 1 ? 5 : 6), wait_time);
				Log.d(TAG, "VerifyOfflinePin: onPin=" + getPinTag);
				try {
					if (getPinTag == 0) {
						byte[] sw = CmdEMVL2.getInstance().verifyOffLinePIN((byte) (type / 0x80 == 1 ? 1 : 0),
								pub_key.getPubkeyExp(), pub_key.getPubkeyModulus());
						return Integer.parseInt(StringUtil.bytesToHexString(sw), 16);
					} else {
						return getPinTag;
					}
				} catch (SDKException e) {
					e.printStackTrace();
				}
				return -4;
			} else {
				return -4;
			}
		}

    }

    /**
     * Modes for the private startProcess; they choose which business callback receives results and
     * whether the sync online step runs.
     */
    private final int SYNC_TYPE_SYNC = 1;
    private final int SYNC_TYPE_ASYNC = 2;

    private boolean isPinInput = false;

    // 业务层回调变量。
    private int getPinTag = -1;
    /**
     * Answer slots shared with the handlers: each bridge method resets its own slots, the handler
     * writes them from the business layer's thread, and the polling loop reads them on the
     * kernel's thread.
     */
    private byte[] getPinResult = null;
    private int issuerReferenceSelect = -1;
    private int accountTypeSelect = -1;
    private int certConfirmSelect = -1;
    private int aidSelect = -1;
    private long termRiskManagerAmount;
    private int termRiskManagerInBlack = -1;
    private int panConfirmSelect = -1;

    private int confirmSelect = -1;
    private int confirmTransType = -1;
    
    private int lcdMsgSelect = -1;
    private boolean stepLcdMsg;

    /**
     * Each step flag is false while its question is open and is set true by its handler; the
     * polling loops exit on it.
     */
    private boolean stepGetPin;
    private boolean stepIssuerReference;
    private boolean stepAccountType;
    private boolean stepCertConfirm;
    private boolean stepAidSelect;
    private boolean stepTermRiskManager;

    private boolean stepPanConfirm;

    private boolean stepConfirmEC;
    private boolean stepConfirmTransType;
    
    /**
     * One flag and one timer serve every timed wait: setTimeoutTask clears the flag and replaces
     * whatever timer the previous wait left.
     */
    private boolean isTimeout;
    private Timer timer;
    private TimeoutTask timeoutTask;
    private String mPan;	//输入密码时，重新获取了一次pan（5A域），存入此变量，用于联机对pinresult进行校验

    /**
     * DUKPT settings stored by setDukptParam; while mSecFlag is true, getTag encrypts tag 57 read
     * from kernel data with these values.
     */
    boolean mSecFlag;
    byte mDukptId;
    byte mDukptEncryptType;
    byte mDUkptAlgorithmModel;
    byte[] mCBCInitVec;

    /**
     * Returns the PAN hex saved by the last PIN or offline-PIN request whose tag 5A read
     * succeeded, or null if there was none.
     */
    public String getPanOfPinPad() {
        return this.mPan;
    }

    /**
     * After this, getPanOfPinPad returns null until the next PIN request reads tag 5A again.
     */
    public void clearPanOfPinPad() {
        this.mPan = null;
    }

    /**
     * Only raises isTimeout; the waiting loop notices it after its current 100 ms sleep.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            isTimeout = true;
        }
    }

    /**
     * Runs the whole async kernel flow off the caller's thread, so the public async startProcess
     * returns at once and processResult is called from this thread.
     */
    private class ProcessThread extends Thread {
        public ProcessThread() {
            super();
        }

        @Override
        public void run() {
            super.run();
            startProcess(SYNC_TYPE_ASYNC);
        }
    }

    /**
     * Sends the package name to the kernel as GBK bytes. Only a 0 result sets init, and a failing
     * call leaves an earlier true value in place. The list-adding methods call this again after a
     * successful load.
     */
    public int init() {
        Log.d(TAG, "init");
        int ret = mEmvApi.init(StringUtil.str2bytesGBK(mPackageName));
        if (ret == 0) {
            init = true;
        }
        return ret;
    }

    /**
     * 清除emv库中已存在的aid参数资源文件
     */
    public int clearAids() {
        // Removes every AID from the kernel; unlike the list-adding methods, it does not re-run
        // init().
        Log.d(TAG, "clearAids()");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        return mEmvApi.clearAids();
    }

    /**
     * 添加 aid 参数
     *
     * @param aids aid 参数字符串数组
     */
    public int addAids(String[] aids) {
        // Each string is parsed by AidParamConvert and added in order. The first non-zero result
        // stops the loop and is returned, and the AIDs added before it stay in place. When all
        // succeed, init() runs again and its code is returned. An empty array leaves ret at -1, so
        // -1 is returned; a null array gives -2.
        Log.d(TAG, "addAids(String[] aids)");
        if (aids != null) {
            Log.d(TAG, "aids.length:" + aids.length + "  aids:" + Arrays.toString(aids));
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        int ret = -1;
        if (aids == null) {
            return -2;
        }
        for (int i = 0; i < aids.length; i++) {
            AidParamConvert aidConvert = new AidParamConvert(aids[i]);
            EmvAid aid = aidConvert.getData();
            ret = getEmvApi().addAid(aid);
            if (ret != 0) {
                break;
            }
        }
        // On success the re-run init() decides the return value, so a failing re-init is reported
        // even though every AID was added.
        if (ret == 0) {
            return init();
        }
        return ret;
    }

    /**
     * 添加aid 全都是 EmvAid 对象的数组类型
     *
     * @param aids
     */
    public int addAids(EmvAid[] aids) {
        // Same as the string version without parsing: it stops at the first failing add, re-runs
        // init() when all pass, and returns -1 for an empty array.
        Log.d(TAG, "addAids(EmvAid[] aids)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        int ret = -1;
        if (aids == null) {
            return -2;
        }
        for (int i = 0; i < aids.length; i++) {
            ret = getEmvApi().addAid(aids[i]);
            if (ret != 0) {
                break;
            }
        }
        if (ret == 0) {
            return init();
        }
        return ret;
    }

    /**
     * 单独添加 aid 到列表
     *
     * @param aid
     */
    public int addAid(EmvAid aid) {
        // Adds one AID and returns the kernel's code directly; unlike the array versions, init()
        // is not re-run.
        Log.d(TAG, "addAid(EmvAid aid)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        if (aid == null) {
            return -2;
        }
        int ret = getEmvApi().addAid(aid);
        return ret;
    }

    /**
     * 添加公钥集合
     *
     * @param capks
     */
    public int addCapks(String[] capks) {
        // Each string is trimmed and parsed by CapkConvert. A string that yields no key is skipped
        // without changing ret. For three strings where the second fails to parse, ret stays 0
        // from the first and the third is still added. When the first string fails to parse, ret
        // stays -1 and the loop ends at once.
        Log.d(TAG, "addCapks(String[] capks)");
        if (capks != null) {
            Log.d(TAG, "capks.length:" + capks.length + "  aids:" + Arrays.toString(capks));
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        int ret = -1;
        if (capks == null) {
            return -2;
        }
        for (int i = 0; i < capks.length; i++) {
            EmvCapk capk = null;
            CapkConvert capkConvert = new CapkConvert(capks[i].trim());
            capk = capkConvert.getCapk();
            if (capk != null) {
                Log.d(TAG, "EmvCapk :" + capk.toString());
                ret = getEmvApi().addCapk(capk);
            }
            if (ret != 0) {
                break;
            }
        }
        if (ret == 0) {
            return init();
        }
        return ret;
    }

    /**
     * 添加公钥集合，全都是EmvCapk 对象
     *
     * @param capks
     */
    public int addCapks(EmvCapk[] capks) {
        // Stops at the first failing add, re-runs init() when all pass, returns -1 for an empty
        // array and -2 for null.
        Log.d(TAG, "addCapks(EmvCapk[] capks)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        int ret = -1;
        if (capks == null) {
            return -2;
        }
        for (int i = 0; i < capks.length; i++) {
            ret = getEmvApi().addCapk(capks[i]);
            if (ret != 0) {
                break;
            }
        }
        if (ret == 0) {
            return init();
        }
        return ret;
    }

    /**
     * 单独添加公钥集合
     *
     * @param capk
     */
    public int addCapk(EmvCapk capk) {
        // Adds one key and returns the kernel's code; init() is not re-run here.
        Log.d(TAG, "addCapk(EmvCapk capk)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        if (capk == null) {
            return -2;
        }
        int ret = getEmvApi().addCapk(capk);
        return ret;
    }

    /**
     * 获取当前的emv 对象
     *
     * @return
     */
    public EmvApi getEmvApi() {
        // Returns the shared kernel even before init(); calls made through it skip this class's
        // init checks.
        return mEmvApi;
    }

    /**
     * 清空公钥集合
     */
    public int clearCapks() {
        // Removes every key from the kernel and returns its code, or -33 before init.
        Log.d(TAG, "clearCapks()");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        return mEmvApi.clearCapk();
    }

    /**
     * 处理EMV 流程 异步回调
     *
     * @param processParam
     * @param asyncEmvCallback
     */
    public void startProcess(EmvStartProcessParam processParam, AsyncEmvCallback asyncEmvCallback) {
        // When uninitialized, the error goes to processResult and nothing else changes. Otherwise
        // the callback is stored and a new bridge installed before the null check, so a null
        // callback always reaches the RuntimeException below after being stored.
        Log.d(TAG, "startProcess(EmvStartProcessParam processParam, AsyncEmvCallback slEmvCallback) 异步");
        if (!init && asyncEmvCallback != null) {
            asyncEmvCallback.processResult(ERROR_UNINITIALIZED);
            return;
        }
        this.mAsyncEmvCallback = asyncEmvCallback;
        mInserAsyncEmvCallback = new AsyncCallbackBridge();

        //设置回调
        getEmvApi().setCallback(mInserAsyncEmvCallback);

        if (asyncEmvCallback == null) {
            throw new RuntimeException(" SLEmvCallback 回调不能为空");
        }
        // A previous flow is reset in the kernel and its thread reference is dropped; the old
        // thread is not joined.
        if (mProcessThread != null) {
            mEmvApi.restProcess();
            mProcessThread = null;
        }

        // Must be stored before the thread starts, because the private startProcess reads the flow
        // parameters from this field.
        this.processParam = processParam;
        mProcessThread = new ProcessThread();
        mProcessThread.start();
    }

    /**
     * 同步方式 emv 处理流程
     *
     * @param processParam
     */
    public void startProcess(EmvStartProcessParam processParam, SyncEmvCallback syncEmvCallback) {
        // Runs the kernel flow on the calling thread, so with a non-null callback this returns
        // only after processResult has been called. The uninitialized, null-callback and reset
        // steps match the async version.
        Log.d(TAG, "startProcess(EmvStartProcessParam processParam, SyncEmvCallback syncEmvCallback) 同步");
        if (!init && syncEmvCallback != null) {
            syncEmvCallback.processResult(ERROR_UNINITIALIZED);
            return;
        }
        this.mSyncEmvCallback = syncEmvCallback;
        mInserSyncEmvCallback = new SyncCallbackBridge();

        getEmvApi().setCallback(mInserSyncEmvCallback);

        if (syncEmvCallback == null) {
            throw new RuntimeException(" SLEmvCallback 回调不能为空");
        }
        if (mProcessThread != null) {
            mEmvApi.restProcess();
            mProcessThread = null;
        }

        this.processParam = processParam;
        startProcess(SYNC_TYPE_SYNC);
    }

    /**
     * 取消 ic 处理流程
     */
    public void resetProcess() {
        // Asks the kernel to abandon the current flow; it works without init and leaves the
        // callbacks and mProcessThread as they are.
        Log.d(TAG, "resetProcess");
        if (mEmvApi != null) {
            mEmvApi.restProcess();
        }
    }

    /**
     * 获取交易数据
     *
     * @param tlv TLV 数据，其中 DF35 的值为要读取的 tag 列表
     */
    public byte[] getTLVData(byte[] tlv) {
        // The tag list comes from the DF35 value of the input TLV. For example, DF35 04 9F 26 9F
        // 27 yields tags 9F26 and 9F27, which are then read from kernel data (key_num 1), not from
        // the card. Returns null before init.
        Log.d(TAG, "getTLVData(byte[] tlv)");
        if (tlv != null) {
            Log.d(TAG, "tlv:" + StringUtil.byte2HexStr(tlv));
        }
        if (!init) {
            return null;
        }
        Map<String, String> map = TlvUtil.tlvToMap(tlv);
        Log.d(TAG, "DF35:" + map.get("DF35"));
        return getTag(StringUtil.hexStr2Bytes(map.get("DF35")), 0x01);
    }

    /**
     * 读取 tag 数据。
     * key_num 为 0 时从卡片读取，否则从内核读取；设置过 dukpt 参数时 57 域会被加密。
     */
    public byte[] getTag(byte[] tag, int key_num) {
        // Tlv.getAllTag splits the concatenated tag bytes into ints. key_num 0 reads each tag from
        // the card with getDataFromIcc and appends the pieces. Any other value reads kernel data:
        // in one call when no DUKPT is set, or tag by tag when it is.
        Log.d(TAG, "getTag(byte[] tag, int type)");
        if (tag != null) {
            Log.d(TAG, "tag:" + StringUtil.byte2HexStr(tag) + "  type:" + key_num);
        }
        if (!init) {
            return null;
        }
        if (tag == null) {
            return null;
        }
        List<Integer> tagList = Tlv.getAllTag(tag);
        byte[] returnbuff = null;
        if (key_num == 0x00) {
            for (int i = 0; i < tagList.size(); i++) {
                int tagTemp = tagList.get(i);
                byte[] temp = mEmvApi.getDataFromIcc(tagTemp);
                returnbuff = ByteUtil.append(returnbuff, temp);
            }
        } else {
            // Reads tag by tag so that only the 57 entry is swapped for its encrypted form, while
            // the other entries are copied as returned.
            if (mSecFlag) {
                ByteArrayOutputStream outByt = new ByteArrayOutputStream();
                byte[] tag_tem = null;
                int[] tagTemp = new int[1];
                for (int i = 0; i < tagList.size(); i++) {
                    tagTemp[0] = tagList.get(i);
                    byte[] temp = mEmvApi.getKernelData(tagTemp, 1024);
                    if (tagTemp[0] == 0x57) {//当前只针对57域做处理
                        // Only a 57 TLV longer than 8 bytes is encrypted; a shorter one is copied
                        // in plain form, and a null one adds nothing.
                        if (temp != null && temp.length > 8) {
                            // Pads the TLV to a multiple of 8 bytes with FF and raises its length
                            // byte by the pad count. Example: 21 bytes (57, length 19, 19 data
                            // bytes) gives 21 % 8 = 5, so the pad is 3. The length byte becomes
                            // 22, and the hex text gains FFFFFF to reach 48 characters, or 24
                            // bytes.
                            if (temp.length % 8 != 0) {
                                temp[1] = (byte) (temp[1] + (8 - temp.length % 8));
                            }
                            String pdData = HexDump.toHexString(temp, 0, temp.length);
                            if (temp.length % 8 != 0) {
                                pdData += "FFFFFFFFFFFFFFFFFFFF".substring(0, 2 * (8 - temp.length % 8));
                            }
                            Log.d(TAG, "getTag: encrypt data length=" + pdData.length());

                            Dukpt.EncryptDataResult encryptDataResult = null;
                            try {
                                // The whole padded TLV, tag and length byte included, is encrypted
                                // with the settings from setDukptParam; either exception leaves
                                // the result null.
                                encryptDataResult = Dukpt.getInstance().encryptData(mDukptId, mDukptEncryptType,mDUkptAlgorithmModel, pdData, mCBCInitVec);
                            } catch (SDKException e) {
                                e.printStackTrace();
                            } catch (PINPADException e) {
                                e.printStackTrace();
                            }

                            // Without ciphertext the tag is left out of the output entirely,
                            // neither plain nor encrypted.
                            if (encryptDataResult == null || encryptDataResult.getCiphertext() == null) {
                                continue;
                            }
                            // Rebuilds a 57 TLV around the ciphertext, with a length byte of half
                            // the hex length: 48 hex characters give 24, written as 18.
                            String tag57 = "57" + Integer.toHexString((byte) (encryptDataResult.getCiphertext().length() / 2)) + encryptDataResult.getCiphertext();
                            temp = StringUtil.hexStr2Bytes(tag57);
                        }
                    }
                    // A tag for which the kernel returns nothing adds nothing to the output.
                    if (temp != null) {
                        try {
                            outByt.write(temp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                tag_tem = outByt.toByteArray();
                returnbuff = tag_tem;
            } else {
                // Without DUKPT, all tags go to the kernel in one request and its answer is
                // returned as is.
                int[] tagTemp = new int[tagList.size()];
                for (int i = 0; i < tagList.size(); i++) {
                    tagTemp[i] = tagList.get(i);
                }
                returnbuff = mEmvApi.getKernelData(tagTemp, 1024);
            }
        }

        return returnbuff;
    }

    /**
     * 获取emv中已经存在的 aid 列表
     *
     * @return 返回 aid List， list 每个ele 都是 aid 存储格式。
     */
    public List<byte[]> getAids() {
        // Reads each kernel AID by index and packs it with AidParamPacket. Null entries are
        // skipped, so the list can be shorter than getAidsNum. With zero AIDs the result is null,
        // not an empty list.
        Log.d(TAG, "getAids()");
        if (!init) {
            return null;
        }
        int aid_num = mEmvApi.getAidsNum();
        List<byte[]> returnList = null;
        if (aid_num > 0) {
            returnList = new ArrayList<byte[]>();
            int i = 0;
            for (i = 0; i < aid_num; i++) {
                Log.i("", " i =" + i);
                EmvAid testAid = mEmvApi.getAid(i);
                Log.i("", "aid =" + testAid);
                if (testAid != null) {
                    AidParamPacket aidParam = new AidParamPacket(testAid);
                    byte[] tempBuf = aidParam.packet();
                    returnList.add(tempBuf);
                }
            }
        }
        return returnList;
    }

    /**
     * 获取公钥列表
     *
     * @return 返回的是系统已经存在的公钥列表集合
     */
    public List<byte[]> getCapks() {
        // Same as getAids, using CapkPacket: null keys are skipped, and zero keys give null, not
        // an empty list.
        Log.d(TAG, "getCapks()");
        if (!init) {
            return null;
        }
        int capk_num = mEmvApi.getCapksNum();

        List<byte[]> returnList = null;
        if (capk_num > 0) {
            returnList = new ArrayList<byte[]>();
            int i = 0;
            for (i = 0; i < capk_num; i++) {
                EmvCapk capk = mEmvApi.getCapk(i);
                if (capk != null) {
                    CapkPacket capParam = new CapkPacket(capk);
                    byte[] tempBuf = capParam.packet();
                    returnList.add(tempBuf);
                }
            }
        }
        return returnList;
    }

    /**
     * 设置 emv 内核数据。
     *
     * @param tag   写入 TAG 标签
     * @param value 标签值
     * @return 底层返回码，未初始化时返回 ERROR_UNINITIALIZED
     */
    public int setTLV(int tag, byte[] value) {
        // Writes the value under the tag in kernel data and returns the kernel's code; the value
        // is logged only when it is non-null.
        Log.d(TAG, "setTLV(int tag, byte[] value)");
        if (value != null) {
            Log.d(TAG, "tag:" + tag + "  value:" + StringUtil.byte2HexStr(value));
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        return mEmvApi.setKernelData(tag, value);
    }

    /**
     * 设置调试标志
     *
     * @param mode 调试标志
     */
    public void setDebugFlag(byte mode) {
        // Does nothing before init and reports no error.
        if (!init) {
            return;
        }
        mEmvApi.setDebugFlag(mode);
    }

    /**
     * 获取emv 的基础环境对象
     *
     * @return
     * @see EmvTermConfig
     */
    public EmvTermConfig getTermConfig() {
        // Returns null before init; otherwise the kernel's current terminal configuration.
        Log.d(TAG, "getTermConfig()");
        if (!init) {
            return null;
        }
        return mEmvApi.getTermConfig();
    }

    /**
     * 设置emv 的基础环境对象
     *
     * @param config config
     * @see EmvTermConfig
     */
    public void setTermConfig(EmvTermConfig config) {
        // Silently ignored before init.
        Log.d(TAG, "setTermConfig(EmvTermConfig config)");
        if (!init) {
            return;
        }
        mEmvApi.setTermConfig(config);
    }

    /**
     * Cache filled by getIccLogNumber; getIccLogWithIndex serves only from it, and only for the
     * type last counted.
     */
    private int logType = 0;
    private List<byte[]> logsList = new ArrayList<byte[]>();

    /**
     * 读取指定类型的交易记录列表 长度
     *
     * @param type 交易记录类型
     * @return 返回对应类型 列表的长度
     */
    public int getIccLogNumber(int type) {
        // Clears the cache even when uninitialized, then asks the kernel how many records of this
        // type exist and reads them one by one. Reading stops early at a null record, or at a
        // record that is exactly the two bytes 6A 83, so the count returned can be lower than the
        // kernel's.
        Log.d(TAG, "getIccLogNumber(int type)  type:" + type);
        logsList = new ArrayList<byte[]>();
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        int len = mEmvApi.startGetIccLog(type);


        for (int i = 0; i < len; i++) {
            byte[] temp = mEmvApi.readIccLog(type, i);
            Log.e(TAG, "log:" + StringUtil.byte2HexStr(temp));
            if (temp != null) {
                if (StringUtil.byte2HexStr(temp).equalsIgnoreCase("6A83")) {
                    break;
                }
                logsList.add(temp);
            } else {
                break;
            }
        }

        // Kept so that a later getIccLogWithIndex with another type returns null instead of a
        // record from this list.
        logType = type;
        return logsList.size();
    }

    /**
     * 获取日志
     *
     * @param type  类型
     * @param index index
     * @return
     * @see #getIccLogNumber(int)
     */
    public byte[] getIccLogWithIndex(int type, int index) {
        // Reads only from the cache. Returns null when uninitialized, when type differs from the
        // last counted type, or when index is past the end, such as index 3 with 3 records.
        Log.d(TAG, "getIccLogWithIndex(int type, int index)  type:" + type + "  index:" + index);
        if (!init) {
            return null;
        }
        if (logType != type) {
            return null;
        }
        if (index > (logsList.size() - 1)) {
            return null;
        }

        return logsList.get(index);
    }

    /**
     * Fetches the cached record at index and parses it into an ICCardLog.
     */
    public ICCardLog getICCardMedelWithIndex(int type, int index) {
        return parseBytesToICCardLog(getIccLogWithIndex(type, index));

    }

    /**
     * 将交易记录解析成业务字段
     *
     * @param logBytes
     * @return
     */
    private ICCardLog parseBytesToICCardLog(byte[] logBytes) {
        // Turns the record into a tag-to-hex map and copies fields by tag. A tag missing from the
        // record passes null to its setter, except 9C, whose setter is skipped, and 9F4E, which
        // becomes an empty name.
        ICCardLog mLog = new ICCardLog();

        String iccDatahexString = StringUtil.bytesToHexString(logBytes);
        Map<String, String> result = new HashMap<String, String>();
        result = TlvUtil.tlvToMap(iccDatahexString);//解析TLV格式

        mLog.setTransAmount(CommonUtil.unformatAmount(result.get("9F02")));
        mLog.setOtherAmount(CommonUtil.unformatAmount(result.get("9F03")));
        mLog.setTransDate(result.get("9A"));//YYMMDD
        mLog.setTransTime(result.get("9F21"));//HHMMSS
        mLog.setTermCountryCode(result.get("9F1A"));
        mLog.setTransCurrencyCode(result.get("5F2A"));
        mLog.setTransCount(result.get("9F36"));

        String transType = result.get("9C");
        if (transType != null) {
            // Only the first byte of the 9C value is kept as the transaction type.
            mLog.setTransTypeInt(StringUtil.hexStr2Bytes(transType)[0]);//取交易类型的第一个字节
        }

        String merchantNameHex = result.get("9F4E");
        // Every 00 pair is removed from the hex text. The rest is turned back into bytes with
        // HexUtil.toBCD and read as GBK text; a decode failure leaves the name unset.
        merchantNameHex = merchantNameHex != null ? merchantNameHex.replace("00", "") : "";
        if (!StringUtil.isEmpty(merchantNameHex)) {
            try {
                byte[] merchantNameBytes = HexUtil.toBCD(merchantNameHex);
                mLog.setMerchantName(new String(merchantNameBytes, "GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            mLog.setMerchantName("");
        }
        return mLog;
    }

    /**
     * 获取交易记录
     *
     * @param channelType   类型
     * @param transTpye     交易类型
     * @param syncEmvCallback 回调
     * @see #getIccLogWithIndex(int, int)
     * @see #getIccLogNumber(int)
     */
    public void startGetIccLogProcess(int channelType, int transTpye, SyncEmvCallback syncEmvCallback) {
        // Builds a zero-amount flow of the given type. The current date (yyyyMMdd, 8 digits) and
        // time (HHmmss, 6 digits) go through hexStr2Bytes, so each two digits form one byte: 4
        // bytes for the date and 3 for the time. The sequence number is 100, and the processing
        // type is 2 for a non-zero channel or 0 otherwise. The flow then runs synchronously.
        Log.d(TAG, "startGetIccLogProcess(int channelType, int transTpye, SyncEmvCallback syncEmvCallback)");
        if (!init && syncEmvCallback != null) {
            syncEmvCallback.processResult(ERROR_UNINITIALIZED);
            return;
        }

        EmvStartProcessParam mProcessParam = new EmvStartProcessParam();
        mProcessParam.mCashbackAmt = 0;
        mProcessParam.mChannelType = channelType;
        mProcessParam.mIsQpbocForceOnline = false;
        mProcessParam.mIsSupportEC = false;
        mProcessParam.mProcType = channelType != 0 ? 2 : 0;
        mProcessParam.mTransAmt = 0;
        mProcessParam.mTransDate = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("yyyyMMdd"));
        mProcessParam.mTransTime = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("HHmmss"));
        mProcessParam.mTransType = transTpye;
        mProcessParam.mSeqNo = 100;
        //同步调用
        startProcess(mProcessParam, syncEmvCallback);
    }

    //异步调用
    public void startGetIccLogProcess(int channelType, int transTpye, AsyncEmvCallback asyncEmvCallback) {
        // Same parameters as the sync version, run on ProcessThread through the async
        // startProcess.
        Log.d(TAG, "startGetIccLogProcess(int channelType, int transTpye, SyncEmvCallback syncEmvCallback)");
        if (!init && asyncEmvCallback != null) {
            asyncEmvCallback.processResult(ERROR_UNINITIALIZED);
            return;
        }

        EmvStartProcessParam mProcessParam = new EmvStartProcessParam();
        mProcessParam.mCashbackAmt = 0;
        mProcessParam.mChannelType = channelType;
        mProcessParam.mIsQpbocForceOnline = false;
        mProcessParam.mIsSupportEC = false;
        mProcessParam.mProcType = channelType != 0 ? 2 : 0;
        mProcessParam.mTransAmt = 0;
        mProcessParam.mTransDate = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("yyyyMMdd"));
        mProcessParam.mTransTime = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("HHmmss"));
        mProcessParam.mTransType = transTpye;
        mProcessParam.mSeqNo = 100;

        startProcess(mProcessParam, asyncEmvCallback);
    }

    /**
     * 获取 ec 余额
     *
     * @param second second
     * @return 余额，未初始化时返回 ERROR_UNINITIALIZED
     */
    public long getECBalance(boolean second) {
        // second is passed to the kernel unchanged; before init, -33 is returned in the balance's
        // place.
        Log.d(TAG, "getECBalance(boolean second)  second:" + second);
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        return mEmvApi.getECBalance(second);
    }

    /**
     * 获取电子现金货币代码
     *
     * @param second second
     * @return 货币代码
     */
    public byte[] getCurrencyCode(boolean second) {
        // second is passed to the kernel unchanged; before init, null is returned.
        Log.d(TAG, "getCurrencyCode(boolean second)  second:" + second);
        if (!init) {
            return null;
        }
        return mEmvApi.getCurrencyCode(second);
    }

    /**
     * 获取ec 余额
     *
     * @param channelType 类型
     * @param syncEmvCallback 回调
     * @see #getECBalance(boolean)
     * @see #getCurrencyCode(boolean)
     */
    public void startQueryECBalanceProcess(int channelType, SyncEmvCallback syncEmvCallback) {
        // Same zero-amount setup as startGetIccLogProcess, but with the transaction type fixed at
        // 1 and run synchronously; the balance is read afterwards with getECBalance and
        // getCurrencyCode.
        Log.d(TAG, "startQueryECBalanceProcess(int channelType, SyncEmvCallback syncEmvCallback)");
        if (!init && syncEmvCallback != null) {
            syncEmvCallback.processResult(ERROR_UNINITIALIZED);
            return;
        }

        EmvStartProcessParam mProcessParam = new EmvStartProcessParam();
        mProcessParam.mCashbackAmt = 0;
        mProcessParam.mChannelType = channelType;
        mProcessParam.mIsQpbocForceOnline = false;
        mProcessParam.mIsSupportEC = false;
        mProcessParam.mProcType = channelType != 0 ? 2 : 0;
        mProcessParam.mTransAmt = 0;
        mProcessParam.mTransDate = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("yyyyMMdd"));
        mProcessParam.mTransTime = StringUtil.hexStr2Bytes(DateUtil.getCurDateStr("HHmmss"));
        mProcessParam.mTransType = 1;
        mProcessParam.mSeqNo = 100;

        startProcess(mProcessParam, syncEmvCallback);
    }

    /**
     * Parameters of the flow to run; the public startProcess methods set them just before the
     * private one reads them.
     */
    private EmvStartProcessParam processParam = null;

    /**
     * Runs the kernel flow and reports its result to the callback of the given mode. Channel type
     * 1 first opens slot 0x04, the slot RFPowerUp and RFApduExchange use. If that fails, -7788 is
     * reported and the kernel is never started.
     */
    private void startProcess(int syncOrAsycn) {
        if (this.processParam.mChannelType == 1) {
            int ret = -1;
            try {
                if (Icc.getInstance().init((byte)0x04)!= null)
                    ret = 0;
                else
                    ret = -2;
            } catch (SDKException e) {
                e.printStackTrace();
                ret = -1;
            }
            if (ret != 0) {
                if (syncOrAsycn == SYNC_TYPE_ASYNC && mAsyncEmvCallback != null) {

                    mAsyncEmvCallback.processResult(-7788);
                } else if (syncOrAsycn == SYNC_TYPE_SYNC && mSyncEmvCallback != null) {
                    mSyncEmvCallback.processResult(-7788);
                }
                return;
            }
        }


        // Blocks until the kernel finishes, calling the installed bridge for every question along
        // the way.
        int ret = mEmvApi.startProcess(processParam);

        Log.i("", "startProcess ret =" + ret);
        // In async mode the kernel result is passed on as is, with no online step here.
        if (syncOrAsycn == SYNC_TYPE_ASYNC && mAsyncEmvCallback != null) {
            mAsyncEmvCallback.processResult(ret);
        } else if (syncOrAsycn == SYNC_TYPE_SYNC && mSyncEmvCallback != null) {
            // In sync mode, result 3 triggers the online step: the business layer supplies a
            // result and field 55 data. Its code is mapped for onlineProcess as 0→1, -1→2, -2→0,
            // -3→3 and anything else →2. These are the same values twiceAuthorization derives from
            // response codes 00, any other, FFFF and 01.
            if (ret == 3) {
                EmvOnlineResult authResul = mSyncEmvCallback.onOnlineProc();
                int resultCode = authResul.getResultCode();

                Log.d(TAG, "mSyncEmvCallback--intput onlineResult.getResultCode():" + resultCode);

                if (resultCode == 0) {
                    resultCode = 1;
                } else if (resultCode == -1) {
                    resultCode = 2;
                } else if (resultCode == -2) {
                    resultCode = 0;
                } else if (resultCode == -3) {
                    resultCode = 3;
                } else {
                    resultCode = 2;
                }

                //联机处理
                ret = getEmvApi().onlineProcess(resultCode, authResul.getField55());
                mSyncEmvCallback.processResult(ret);
            } else {
                mSyncEmvCallback.processResult(ret);
            }
        }
    }

    // 设置等待业务层回应的超时任务。
    private void setTimeoutTask(int time) {
        // Clears isTimeout and cancels any earlier timer and task before scheduling new ones. time
        // is in seconds, so GETPIN_TIMEOUT of 60 fires after 60000 ms.
        isTimeout = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        timer = new Timer();
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, time * 1000);
    }

    /**
     * 用于二次授权。
     *
     * @return 交易操作结果。
     */
    public TwiceAuthorResult twiceAuthorization(String isoField39, String tlv) throws Exception {
        // Maps the response code to the kernel's online result: 00 → 1, 01 → 3, FFFF → 0, any
        // other or null → 2. It sends this with the hex TLV decoded to bytes, or an empty array
        // when tlv is null. The kernel's answer becomes a status: 0x01 and 0x0d give 01, 0x02 and
        // 0x0e give 02, anything else FF. The returned TLV is always empty, and null comes back
        // before init.
        Log.e(TAG, "twiceAuthorization(String respCode, String tlv)   respCode:" + isoField39 + "  tlv:" + tlv);
        if (!init) {
            return null;
        }
        int onlineResult = 0;

        // 1、判断联机结果
        if ("00".equals(isoField39)) {
            onlineResult = 1;
        } else if ("01".equals(isoField39)) {
            onlineResult = 3;
        } else if ("FFFF".equals(isoField39)) {
            onlineResult = 0;
        } else {
            onlineResult = 2;
        }

        // 2、转换二次授权数据
        byte[] emvData = new byte[]{};
        if (tlv != null) {
            emvData = StringUtil.hexStr2Bytes(tlv);
        }

        // 3、emv算法交互，并返回交易状态
        int ret = getEmvApi().onlineProcess(onlineResult, emvData);
        String status = null;
        switch (ret) {
            case 0x01:
                status = "01";
                break;
            case 0x0d:
                status = "01";
                break;
            case 0x0e:
                status = "02";
                break;
            case 0x02:
                status = "02";
                break;
            default:
                status = "FF";
                break;
        }

        TwiceAuthorResult ta = new TwiceAuthorResult();
        ta.setStatus(status);
        ta.setTlv("");
        return ta;
    }

    /**
     * 设置pan加密需要的dukpt参数
     */
    public void setDukptParam(byte id, byte dukSession, byte mode, byte[] initVec) {
        // From here on, every getTag read from kernel data encrypts a tag 57 longer than 8 bytes;
        // nothing in this class clears mSecFlag. initVec is kept by reference, so later changes to
        // the caller's array reach the next encryption.
        mSecFlag = true;
        mDukptId = id;
        mDukptEncryptType = dukSession;
        mDUkptAlgorithmModel = mode;
        mCBCInitVec = initVec;
    }


    /**
     * The kernel's path to the card: contact calls use Icc slot 0x00 and contactless calls use
     * slot 0x04. In the exchange methods, recvBuf carries the command sent to the card, and the
     * response is copied into sendBuf.
     */
    private static class CardDriverCallback implements EmvDriverCallback {
        /**
         * Returns the response length or a negative code: -2 for a null or empty buffer, -3 when
         * IsoCommand gives no response, -4 when the response is longer than sendBuf, -5 on
         * SDKException. For example, a 10-byte response into a 256-byte sendBuf is copied and 10
         * returned; into an 8-byte sendBuf it gives -4 and leaves sendBuf untouched.
         */
        @Override
        public int ICCApduExchange(byte[] recvBuf, byte[] sendBuf) {
            byte[] result = null;
            int ret = -1;
            int bufLen = -1;
            int rspLen = -1;
            if (sendBuf != null && recvBuf != null && recvBuf.length != 0 && sendBuf.length != 0) {
                try {
                    result = Icc.getInstance().IsoCommand((byte)0x00, recvBuf);
                    if (result != null) {
                        bufLen = result.length;
                        rspLen = sendBuf.length;
                        Log.e("IsoCommand", "recvLen:" + bufLen);
                        Log.e("IsoCommand", "rspLen:" + rspLen);
                        if(rspLen < bufLen){
                            ret = -4;
                        }else {
                            System.arraycopy(result, 0, sendBuf, 0, bufLen);
                            ret = bufLen;
                        }
                    }else {
                        ret = -3;
                    }
                } catch (SDKException e) {
                    e.printStackTrace();
                    ret = -5;
                }

            } else {
                ret = -2;
            }
            return ret;
        }

        /**
         * Returns 0 when Icc init on slot 0x00 returns data, -2 when it returns null and -1 on
         * SDKException; the returned data itself is discarded.
         */
        @Override
        public int ICCPowerOn() {
            byte[] result = null;
            int ret = -1;

            try {
                result = Icc.getInstance().init((byte)0x00);
                if (result!=null)
                    ret = 0;
                else
                    ret = -2;
            } catch (SDKException e) {
                e.printStackTrace();
                ret = -1;
            }

            return ret;
        }

        /**
         * Returns 0 when closing slot 0x00 reports true, -2 when it reports false and -1 on
         * SDKException.
         */
        @Override
        public int ICCPowerDown() {
            int ret = -1;
            try {
                if (Icc.getInstance().close((byte)0x00))
                    ret = 0;
                else
                    ret = -2;
            } catch (SDKException e) {
                e.printStackTrace();
                ret = -1;
            }
            return ret;
        }

        /**
         * Same checks and codes as ICCApduExchange, on slot 0x04: length on success, -2, -3, -4 or
         * -5 otherwise.
         */
        @Override
        public int RFApduExchange(byte[] recvBuf, byte[] sendBuf) {
            byte[] result = null;
            int ret = -1;
            int bufLen = -1;

            if (sendBuf != null && recvBuf != null && recvBuf.length != 0 && sendBuf.length != 0) {
                try {
                    result = Icc.getInstance().IsoCommand((byte)0x04, recvBuf);
                    if (result != null) {
                        bufLen = result.length;
                        if(sendBuf.length < bufLen){
                            ret = -4;
                        }else {
                            System.arraycopy(result, 0, sendBuf, 0, bufLen);
                            ret = bufLen;
                        }
                    } else {
                        ret = -3;
                    }
                } catch (SDKException e) {
                    e.printStackTrace();
                    ret = -5;
                }
            } else {
                ret = -2;
            }
            return ret;
        }

        /**
         * Returns -1 without calling Icc, so slot 0x04 is not closed here.
         */
        @Override
        public int RFPowerDown() {
            int ret = -1;

            return ret;
        }

        /**
         * Same codes as ICCPowerOn, on slot 0x04: 0 when init returns data, -2 when it returns
         * null, -1 on SDKException.
         */
        @Override
        public int RFPowerUp() {
            byte[] result = null;
            int ret = -1;

            try {
                result = Icc.getInstance().init((byte)0x04);
                if (result!=null)
                    ret = 0;
                else
                    ret = -2;
            } catch (SDKException e) {
                e.printStackTrace();
                ret = -1;
            }

            return ret;
        }
    }
}
