/*
 * Acts as a single process-wide gateway for exchanging commands with the device. Each operation
 * goes one of two ways: to a remote CommandTransfer service when bindService has judged it usable,
 * or otherwise to the OldCommandTransfer singleton. bindService must run first, because it stores
 * the SDK manager and sets the isSupport flag that getCommandTransfer checks; until then every
 * call takes the fallback path. translate and translateForEcho are synchronized, so only one
 * exchange runs at a time. Both map a non-zero remote execute id to an SDKException message code,
 * while translate also refuses most traffic during an update.
 */
package com.evretec.command;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.aidl.command.CommandTransfer;
import com.evretec.aidl.command.TransferResult;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.TerminalManager;

import java.io.IOException;

/**
 * 通信处理类
 *
 */
public class Transfer {
    private final String TAG = "Transfer";
    /**
     * Set only by bindService; getCommandTransfer reads it only after isSupport has been set to
     * true.
     */
    private SoSDKManager sdkManager = null;

    /**
     * Service 名称
     */
    private static final String SERVICE_NAME = "SoSDKService";

    /**
     * 单例
     */
    private static Transfer self;

    /** 数据交换方式: 既发送,也接收 */
    public static final int TRANS_TYPE_SEND_READ = 0;
    /** 数据交换方式: 只接收 */
    public static final int TRANS_TYPE_ONLY_READ = 2;
    /** 数据交换方式: 只发送 */
    public static final int TRANS_TYPE_ONLY_SEND = 1;
    /** 数据交换方式: 既发送,也接收，但不校验状态 */
    public static final int TRANS_TYPE_SEND_READ_NOT_LOGIN = 3;
    /** 数据交换方式: 只发送,但不校验状态 */
    public static final int TRANS_TYPE_ONLY_SEND_NOT_LOGIN = 4;
    /** 数据交换方式: 只接收,但不校验状态 */
    public static final int TRANS_TYPE_ONLY_READ_NOT_LOGIN = 5;
    /** 数据交换方式: 只接收,但不校验状态 */
    public static final int TRANS_TYPE_ONLY_READ_2F_NOT_LOGIN = 7;
    /** 数据交换方式: 只发送,但不校验状态 */
    public static final int TRANS_TYPE_ONLY_SEND_2F_NOT_LOGIN = 6;

    /**
     * Chooses the path for every operation: true routes to the remote service and false to
     * OldCommandTransfer.
     */
    private boolean isSupport = false;

    public static Transfer getInstance() {
        // Lazy singleton with a double check, so the lock is taken only while the instance has not
        // yet been created.
        if (self == null) {
            synchronized (Transfer.class) {
                if (self == null) {
                    self = new Transfer();
                }
            }
        }
        return self;
    }

    private Transfer() {
    }

    /**
     * android Context
     */
    private Context mContext = null;

    public Context getmContext() {
        return mContext;
    }

    /**
     * 绑定服务，并获取K21的执行指令的类。如果当前设备没有服务，则内部使用旧指令传输
     */
    public void bindService(Context context){
        // The context is stored even when null, and each early return below leaves isSupport at
        // whatever value it already had.
        this.mContext = context;
        if (context == null) {
            return;
        }
        try {
            sdkManager = (SoSDKManager) context.getSystemService(SERVICE_NAME);
            if (sdkManager == null) {
                return;
            }
            // The version string must split on dots into exactly three parts, or the remote path
            // is not enabled.
            String sdkVersion = sdkManager.getSoSDKApiVersion();
            int[] sdkOldVersion = {0,9,5};
            String[] sdkVersions = sdkVersion.split("\\.");
            if (sdkVersions.length !=3) {
                return;
            }
            // A driver package version of 5 or 6 forces the fallback path whatever the SDK version
            // is.
            int versionCode = getVersionCode(mContext, "com.evretec.smartposcommanddriver");
            Log.d(TAG, "versionCode =" + versionCode);
            if(versionCode == 5 || versionCode == 6){
                isSupport = false;
            } else {
                // 判断是否驱动
                isSupport = false;
                // The comparison goes part by part against 0.9.5 and needs a strictly newer
                // version: "1.0.0" stops at 1 > 0 and gives true, "0.9.5" matches every part and
                // stays false, and "0.9.4" stops at 4 < 5 and gives false.
                for (int i=0; i<sdkVersions.length;i++) {
                    int version = Integer.valueOf(sdkVersions[i]);
                    int sdkVersionDefault = sdkOldVersion[i];
                    if(version > sdkVersionDefault){
                        isSupport = true;
                        break;
                    }else if(version == sdkVersionDefault){
                        continue;
                    }else if(version < sdkVersionDefault){
                        isSupport = false;
                        break;
                    }
                }

                Log.d(TAG, "isSupport com.evretec.smartposcommanddriver:"+isSupport);
            }
        } catch (Exception ex) {
            // A null version string or a non-numeric part lands here, and isSupport keeps the
            // value it had when the exception was thrown.
            ex.printStackTrace();
        }
    }
    /**
     * 获取versionCode，找不到包时返回-1
     */
    public int getVersionCode(Context ctx, String pkg) {
        int versionCode = 0;
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info = null;
        try {
            // The flag value 1 is passed to getPackageInfo; only NameNotFoundException is caught,
            // and it gives -1.
            info = manager.getPackageInfo(pkg, 1);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return  -1;
        }
        return versionCode;
    }
    /**
     * 执行命令
     * @param sendCmd       发送的命令
     * @param sendData      命令的参数
     * @param timeOut       超时时间
     * @param cmdMode      数据交换方式，参考 {@link #TRANS_TYPE_SEND_READ} {@link #TRANS_TYPE_ONLY_READ} {@link #TRANS_TYPE_ONLY_SEND}
     * @return              返回执行后的数据
     */
    public synchronized TransferResponse translate(byte[] sendCmd, byte[] sendData, int timeOut, int cmdMode) throws SDKException{

        /**
         * 如果基座正在更新中，只有TRANS_TYPE_SEND_READ_NOT_LOGIN能通信
         */
        if(TerminalManager.getInstance().isOnUpdateK21() && cmdMode != TRANS_TYPE_SEND_READ_NOT_LOGIN) {
            // While an update is running, every mode except TRANS_TYPE_SEND_READ_NOT_LOGIN gets
            // this fixed code without any I/O; BaseCommand.checkRespResult then raises it unless
            // it equals the OK code.
            TransferResponse transferResponse = new TransferResponse();
            transferResponse.setRespCode("72");
            return transferResponse;
        }
        
        // getCommandTransfer queries the SDK manager again on each call, so the service here and
        // the one used on the next line are looked up separately.
        if(getCommandTransfer() != null) {
            try {
                TransferResult result =  getCommandTransfer().translate(sendCmd, sendData, timeOut, cmdMode);
                // Any non-zero id fails the call: the six listed ids map to their own messages,
                // and any other id, including -8, -9 and -10, falls back to
                // COMMUNICATE_ERROR_OTHER.
                if (result.getExecuteId() != 0) {
                    String errMsg = SDKException.COMMUNICATE_ERROR_OTHER[0];
                    switch (result.getExecuteId()) {
                        case EXECUTE_ID_COMMUNICATE_ERROR_IO_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_IO_ERROR[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_TIMEOUT:
                            errMsg = SDKException.COMMUNICATE_ERROR_TIMEOUT[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_STX_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_STX_ERROR[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_ETX_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_ETX_ERROR[0];
                            break;
                        case EXECUTE_ID_LRC_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_LRC_ERROR[0];
                            break;
                        case EXECUTE_ID_CMD_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR[0];
                            break;
                    }
                    throw new SDKException(errMsg);
                }

                // Copies the remote result into the local response type, so callers never depend
                // on the service's result class.
                TransferResponse transferResponse = new TransferResponse();
                transferResponse.setExecuteId(result.getExecuteId());
                transferResponse.setParams(result.getParams());
                transferResponse.setRespCmd(result.getRespCmd());
                transferResponse.setRespCode(result.getRespCode());

                return transferResponse;

            } catch (RemoteException e) {
                // A remote failure is returned as a response carrying the OTHER error code instead
                // of being thrown, so it surfaces through the caller's response-code check.
                e.printStackTrace();
                TransferResponse transferResponse = new TransferResponse();
                transferResponse.setRespCode(SDKException.COMMUNICATE_ERROR_OTHER[0]);
                return transferResponse;
            }
        } else {
            // The fallback path handles update state, errors and modes itself.
            return OldCommandTransfer.getInstance().translate(sendCmd, sendData, timeOut, cmdMode);
        }
    }

    public void setCustomBaudrateModel() {
        // On the fallback path the custom baud rate corresponds to raw mode;
        // setNormalBaudrateModel below undoes it with exitRawMode.
        if(getCommandTransfer() == null) {
            OldCommandTransfer.getInstance().enterRawMode();
        } else {
            try {
                getCommandTransfer().setCustomBaudrateModel();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setNormalBaudrateModel() {
        if(getCommandTransfer() == null) {
            OldCommandTransfer.getInstance().exitRawMode();
        } else {
            try {
                getCommandTransfer().setNormalBaudrateModel();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接基座
     */
    public boolean connect(int baudrate) {
        if(getCommandTransfer() == null) {
            // On the fallback path the port is opened at the requested baud rate.
            return OldCommandTransfer.getInstance().openPort(baudrate);
        } else {
            try {
                // A RemoteException is printed and the method falls through to return false.
                return getCommandTransfer().connectK21(baudrate);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 直接写入数据
     * @param data  包头、包尾、校验码、长度都需要开发者自行组装
     */
    public void write(byte[] data) {
        // Failures on either path are only printed, so callers get no signal that the write
        // failed.
        if(getCommandTransfer() == null) {
            try {
                OldCommandTransfer.getInstance().write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                getCommandTransfer().write(data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private CommandTransfer getCommandTransfer() {
        // Returns null when the remote path is disabled or the lookup throws, which sends the
        // caller to OldCommandTransfer.
        if(isSupport) {
            try {
                return sdkManager.getK21CommandService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * ECHO使用通信，内部无任何校验
     * 执行命令
     * @param sendCmd       发送的命令
     * @param sendData      命令的参数
     * @param timeOut       超时时间
     * @return              返回执行后的数据
     */
    public synchronized TransferResponse translateForEcho(byte[] sendCmd, byte[] sendData, int timeOut) throws SDKException {
        // Unlike translate, this path has no update check; the fallback uses translateNoLogin.
        if(getCommandTransfer() == null) {
            return OldCommandTransfer.getInstance().translateNoLogin(sendCmd, sendData,timeOut);
        } else {
            try {
                TransferResult result =  getCommandTransfer().translateForEcho(sendCmd, sendData, timeOut);
                if (result.getExecuteId() != 0) {
                    String errMsg = SDKException.COMMUNICATE_ERROR_OTHER[0];
                    switch (result.getExecuteId()) {
                        case EXECUTE_ID_COMMUNICATE_ERROR_IO_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_IO_ERROR[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_TIMEOUT:
                            errMsg = SDKException.COMMUNICATE_ERROR_TIMEOUT[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_STX_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_STX_ERROR[0];
                            break;
                        case EXECUTE_ID_COMMUNICATE_ERROR_ETX_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_ETX_ERROR[0];
                            break;
                        case EXECUTE_ID_LRC_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_LRC_ERROR[0];
                            break;
                        case EXECUTE_ID_CMD_ERROR:
                            errMsg = SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR[0];
                            break;
                    }
                    throw new SDKException(errMsg);
                }

                TransferResponse transferResponse = new TransferResponse();
                transferResponse.setExecuteId(result.getExecuteId());
                transferResponse.setParams(result.getParams());
                transferResponse.setRespCmd(result.getRespCmd());
                transferResponse.setRespCode(result.getRespCode());

                return transferResponse;

            } catch (RemoteException e) {
                e.printStackTrace();
                // Unlike translate, a remote failure here returns null rather than a response with
                // an error code.
                return null;
            }
        }
    }

    /**
     * 发送数据使用ECHO回显指令，并验证通信是否正常
     * @return true 成功，false 失败
     */
    public boolean getDeviceInfoForTestEcho() {
        try {
            // Fixed echo command with no data and a 200 ms timeout, used only to test whether the
            // link answers.
            byte[] cmd = {(byte)0xF1,0x01};
            TransferResponse response = translateForEcho(cmd, null, 200);
            // A null response from a remote failure throws NullPointerException here, which the
            // catch turns into false, just like an SDKException from a non-zero execute id.
            if(response.getExecuteId() == 0){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 处理成功
     */
    private final int EXECUTE_ID_SUCCESS = 0x00000000;

    /**
     *  指令错误
     */
    private final int EXECUTE_ID_CMD_ERROR = -1;

    /**
     *  LRC校验错误
     */
    private final int EXECUTE_ID_LRC_ERROR = -2;

    /**
     *  超时
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_TIMEOUT = -6;
    /**
     *  STX错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_STX_ERROR = -5;
    /**
     *  ETX错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_ETX_ERROR = -4;

    /**
     *  IO错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_IO_ERROR = -7;

    /**
     * 其他错误
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_OTHER_ERROR = -8;

    /**
     * 数据丢失
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_LOST_DATA = -9;

    /**
     * 处于未登录状态时进行数据传输
     */
    private final int EXECUTE_ID_COMMUNICATE_ERROR_LOGIN_FAIL = -10;
}
