package com.evretec.controller;

import android.content.Context;

import com.evretec.command.device2.ModuleResolver;
import com.evretec.command.terminal.TerminalCommand2;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.OnUpdateCallback;

import java.io.InputStream;

/**
 * 终端控制器
 * 
 */

public class TerminalController {

	private static TerminalController terminalController = null;
	/**
	 * The context is static, so a later call with a context on a new instance would overwrite it
	 * for all users.
	 */
	private static Context context = null;

	// SN--返回序列号
	public static final byte PRODUCT_SN = 0x01;

	// PN--返回产品名称
	public static final byte PRODUCT_PN = 0x02;

	// CSN--返回板级序列号
	public static final byte PRODUCT_CSN = 0x04;

	// RFU--保留
	public static final byte PRODUCT_RFU = 0x08;

	// KSN--返回内核编号
	public static final byte PRODUCT_KSN = 0x10;

	// 设置闪灯状态打开
	public static final int MODEOPEN = 0x01;

	// 设置闪灯状态关闭
	public static final int MODECLOSE = 0x02;

	// 接触式emvL1
	public static final int L1_CONTACT_NAME_VERSION = 0x01;

	// 接触式emvL1的硬件信息
	public static final int L1_CONTACT_HW_NAME_VERSION = 0x02;

	// 接触式emvL1的软件信息
	public static final int L1_CONTACT_SW_NAME_VERSION = 0x03;

	// 非接式emvL1
	public static final int L1_CONTACTLESS_NAME_VERSION = 0x04;;

	// 非接式emvL1的硬件信息
	public static final int L1_CONTACTLESS_HW_NAME_VERSION = 0x05;

	// 非接式emvL1的软件信息
	public static final int L1_CONTACTLESS_SW_NAME_VERSION = 0x06;

	// 非接式emvL2内核信息
	public static final int L2_CONTACTLESS_KERNEL_NAME_VERSION = 0x07;

	// parywave internel
	public static final int SMART_PAYWAVE = 0x10;

	// paypass internel
	public static final int SMART_PAYPASS = 0x09;

	// jcb internel
	public static final int SMART_JCB = 0x11;

	// amex internel
	public static final int SMART_AMEX = 0x08;

	// discover internel
	public static final int SMART_DISCOVER = 0x12;

	// union internel
	public static final int SMART_UNION = 0x13;

	public static TerminalController getInstance() {
		// If this no-context overload runs first, the context overload returns the same instance
		// and its argument is ignored.
		if (terminalController == null) {
			synchronized (TerminalController.class) {
				if (terminalController == null) {
					terminalController = new TerminalController();
				}
			}
		}
		return terminalController;
	}

	private TerminalController() {

	}

	private TerminalController(Context context) {
		this.context = context;
	}

	/**
	 * 获取该类版本号
	 */
	public final static String getSDKVersion() {
		// This fixed string is returned without asking the device.
		return "V2.2.1";
	}

	/**
	 * 需要上下文context
	 * 
	 * @param context
	 *            上下文
	 */
	public static TerminalController getInstance(Context context) {
		if (terminalController == null) {
			synchronized (TerminalController.class) {
				if (terminalController == null) {
					// Only the application context is stored; a null argument throws here.
					terminalController = new TerminalController(context
							.getApplicationContext());
				}
			}
		}
		return terminalController;
	}

	/**
	 * 设备重新启动
	 * 
	 * @return true表示成功，false表示失败
	 */
	public boolean reset() throws SDKException {
		// The restart is sent through TerminalCommand2.startUpgrade, so its result is the value
		// that call returns.
		return TerminalCommand2.getInstance().startUpgrade();
	}

	/**
	 * 配置信号灯状态
	 * 
	 * @param mode
	 *            设置打开设备，和关闭设备
	 * @param delaytime
	 *            闪灯状态下的间隔时间
	 * @return true表示成功，false表示失败
	 */
	public boolean indicatorLight(byte mode, byte delaytime) throws SDKException {
		return TerminalCommand2.getInstance().setFlagBytes(mode, delaytime);
	}

	/**
	 * 读取电量信息
	 * 
	 * @return 电量信息
	 */
	public String getVolt(int volt) throws SDKException {
		return TerminalCommand2.getInstance().getVoltage(volt);
	}
	
	/**
	 * 
	 * 远程升级
	 * 
	 * @param is需要升级的文件输入流
	 * 
	 * @param OnUpdateCallback升级详情回调
	 * 
	 * @return 无
	 */
	public void updateApp(InputStream is,OnUpdateCallback onUpdateCallback) {
		// No exception is declared here; progress and failure reach the caller only through
		// onUpdateCallback.
		TerminalCommand2.getInstance().upgradeFirmware(is, onUpdateCallback);
	}
	
	/**
	 * 设置蜂鸣器状态:duration_on (/ms), duration_off (/ms)
	 * 
	 * @param count16进制
	 *            开始+结束+延迟+间隔
	 * @return true表示成功，false表示失败
	 */
	public boolean setBeep(int count, int duration_on, int duration_off,
			int frequency) throws SDKException {
		return TerminalCommand2.getInstance().setFourLengths(count, duration_on,
				duration_off, frequency);
	}
	
	/**
	 * 
	 * 远程升级
	 * 
	 * @param fileName
	 *            文件名
	 * 
	 * @param is需要升级的文件输入流
	 * 
	 * @param OnUpdateCallback升级详情回调
	 */
	public void updateFile(String fileName, InputStream is,
			OnUpdateCallback onUpdateCallback) {
		 // Like updateApp, results come only through the callback; fileName is passed on
		 // unchecked.
		 TerminalCommand2.getInstance().upgradeNamedFirmware(fileName,is, onUpdateCallback);
	}


	/**
	 * 系统升级
	 * 
	 * @return 升级结果
	 */
	public int updateSystem() throws SDKException {
		// The return is whatever getCount yields, not a separate upgrade status.
		return TerminalCommand2.getInstance().getCount();
	}


	/**
	 * 获取信息
	 * 
	 * @return 信息
	 */
	public DeviceInfo getDeviceInfo() throws SDKException {
		return TerminalCommand2.getInstance().getDeviceInfo();
	}

	/**
	 * 设置产品指令
	 * 
	 * @param type
	 *            指令类型
	 * @param msg
	 *            信息
	 * @return true表示成功，false表示失败
	 */
	public boolean setProductCmd(byte type, String msg) throws SDKException {
		return TerminalCommand2.getInstance().writeTagString(type, msg);
	}

	/**
	 * 获取产品指令信息
	 * 
	 * @param type
	 *            指令类型
	 * @return 具体信息
	 */
	public String getProductCmd(byte type) throws SDKException {
		return TerminalCommand2.getInstance().readStringField(type);
	}

	/**
	 * 交互接口波特率设置
	 * 
	 * @param iBaud
	 *            波特率数据
	 * @return true表示成功，false表示失败
	 */
	public boolean setBaudrate(int iBaud) throws SDKException {
		// The baud value goes to checkFlag unchanged; no range is checked here.
		return TerminalCommand2.getInstance().checkFlag(iBaud);
	}

	/**
	 * 自动参数初始化
	 * 
	 * @param iParam
	 *            参数类型
	 * @return true表示成功，false表示失败
	 */
	public boolean setAutoRunCheckself(int iParam) throws SDKException {
		return TerminalCommand2.getInstance().setFlag(iParam);
	}

	/**
	 * 自动运行程序选择
	 * 
	 * @param iDN
	 *            程序索引号
	 * @return true表示成功，false表示失败
	 */
	public boolean setAutoRunApp(int iDN) throws SDKException {
		// The program index is passed to clearFlag as is.
		return TerminalCommand2.getInstance().clearFlag(iDN);

	}

	/**
	 * 格式化系统文件
	 * 
	 * @return true表示成功，false表示失败
	 */
	public boolean formatSystemFile() throws SDKException {
		// Formatting is requested through queryFlag, whose return value is passed back as the
		// result.
		return TerminalCommand2.getInstance().queryFlag();
	}

	/**
	 * 获取设备指定密钥A2
	 * 
	 * @param value
	 *            密钥index
	 * @return 密钥下载返回值
	 */
	public byte[] getDevA2(String value) throws SDKException {
		return TerminalCommand2.getInstance().sendStringData(value);
	}

	/**
	 * 获取芯片序列号
	 * 
	 * @return 序列号
	 */
	public String getSnKey() throws SDKException {
		return TerminalCommand2.getInstance().getSerialNumber();
	}

	/**
	 * 获取各模块名称
	 * 
	 * @param nType
	 *            模块类型
	 * @return 具体名称
	 */
	public static String getEmvVersion(Context context, int nType) {
		// This is static and takes its own context, so it works without the singleton and ignores
		// any stored context.
		return ModuleResolver.getInstance().getModuleName(context, nType);
	}

	

}
