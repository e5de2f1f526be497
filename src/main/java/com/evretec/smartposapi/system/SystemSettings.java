/*
 * Wraps the device's SoSDK system service and exposes terminal controls: waking and resetting the
 * secure chip, navigation key and status bar states, hardware identifiers, CPU load and a hardware
 * self-test report. Callers take the shared instance from getInstance and call init first, which
 * stores the context and looks up the service manager that most other methods use. The secure-chip
 * methods choose by the service's major version between calling the service and toggling GPIO or
 * power lines directly. The key and status bar methods turn service results into 1 or 0 and any
 * exception into -3. The report methods run each probe in a fixed order and write one name=value
 * line per result to a file.
 */
package com.evretec.smartposapi.system;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.command.Transfer;
import com.evretec.command.device2.DeviceModel;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.smartposapi.magcard.Magcard;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.Printer2;
import com.evretec.smartposapi.scanner.ScannerManager;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.FileUtilComm;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;
import com.evretec.utils.shell.ShellCmdHelper;
import com.evretec.utils.shell.ShellUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class SystemSettings {
	private final String TAG = "SystemSettings";
	/**
	 * Shared instance, created on the first getInstance call and returned to every later caller.
	 */
	private static SystemSettings self = null;
	private static final String SERVICE_NAME = "SoSDKService";
	/**
	 * Stays null until init obtains it; the version checks return false while it is null, so the
	 * secure-chip methods take their direct GPIO path.
	 */
	private SoSDKManager sosdkManager = null;
	private Context ctx = null;

	/**
	 * Compared part by part against the service's dotted version string in supportVersion; the
	 * string must have exactly three parts to match.
	 */
	private final int[] VERSION_101 = { 1, 0, 1 };// 1.0.1 对应于个版本号
	private final int[] VERSION_095 = { 0, 9, 5 };// 0.9.5 对应于个版本号

	/**
	 * 设置为状态0
	 */
	public static final int CODE_STATE_FALSE = 0;
	/**
	 * 设置为状态1
	 */
	public static final int CODE_STATE_TRUE = 1;
	/**
	 * 不按键不可用
	 */
	public static final int CODE_ERROR_BASE = -1;
	/**
	 * 不支持此操作
	 */
	public static final int CODE_ERROR_NOSUPPORT = -2;
	/**
	 * 执行异常
	 */
	public static final int CODE_ERROR_EXCEPTION = -3;
	/**
	 * 设置状态1成功激活
	 */
	public static final int CODE_SET_STATE_TRUE = 1;

	private SystemSettings() {

	}

	/**
	 * Double-checked creation that locks on the Transfer class monitor, so concurrent first
	 * callers still end up with one instance.
	 */
	public static SystemSettings getInstance() {
		if (self == null) {
			synchronized (Transfer.class) {
				if (self == null) {
					self = new SystemSettings();
				}
			}
		}
		return self;

	}

	/**
	 * 获取系统权限(需要和SOSDKApi服务绑定，请在使用本方法前调用init方法)
	 */
	public boolean init(Context context) {
		// The context is stored before the lookup, so it is kept even when the lookup throws and
		// init returns false.
		this.ctx = context;
		try {

			// getSystemService returns null for an unregistered name without throwing, so init can
			// return true with no manager; later service calls then fail and are reported through
			// each method's own error path.
			sosdkManager = (SoSDKManager) context
					.getSystemService(SERVICE_NAME);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * True only when the service version is strictly higher at the first part that differs:
	 * "1.0.2" against {1,0,1} gives true, "1.0.1" gives false because equal parts never set the
	 * flag, and "1.0" gives false on the length check.
	 */
	private boolean supportVersion(int[] version) {
		boolean isSupport = false;
		try {
			if (sosdkManager == null) {
				return false;
			}
			String serviceVersionstring = sosdkManager.getSoSDKApiVersion();
			String[] ver = serviceVersionstring.split("\\.");
			if (ver.length != version.length) {
				return false;
			}
			for (int i = 0; i < ver.length; i++) {

				// A non-numeric part throws here before any decision is made, and the catch below
				// then returns false.
				int curreVersion = Integer.valueOf(ver[i]);
				int infVersion = version[i];
				if (curreVersion > infVersion) {
					isSupport = true;
					break;
				} else if (curreVersion == infVersion) {
					continue;

				} else if (curreVersion < infVersion) {
					isSupport = false;
					break;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSupport;

	}

	/**
	 * wake up K21
	 * 
	 * @return true success false fail
	 */
	public boolean wakeUpK21() {
		boolean res = false;
		try {
			// A service whose version starts with a digit below 1, or no service at all, means
			// pulsing the wake line directly; otherwise the service does the wake-up.
			if (!sosdkVersionGreaterThan1_0_0()) {
				K21GpioController controller = new K21GpioController();
				// 通过GPIO 92产生唤醒脉冲，时序取决于安全芯片型号
				if (DeviceModel.matchesSecurityModel("MH1902")) {
					// MH1902 chips get high, low, a 30 ms pause, then high again, leaving the line
					// high; other chips get high, a 10 ms pause, then low.
					controller.X990SetGpioValue(92, 1);
					controller.X990SetGpioValue(92, 0);
					SystemClock.sleep(30);
					controller.X990SetGpioValue(92, 1);
				} else {
					controller.X990SetGpioValue(92, 1);
					SystemClock.sleep(10);
					controller.X990SetGpioValue(92, 0);
				}
				// Success here means only that the GPIO calls returned; their return values are
				// not read.
				res = true;
			} else {
				Log.i(TAG, "sosdk resetSecIC!!");
				// A RemoteException from the service is caught below, so this path then returns
				// false.
				return sosdkManager.wakeUpK21();
			}

		} catch (RemoteException e) {

			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Reads only the first character of the version string: "1.0.0" and "1.2" give true, "0.9.5"
	 * gives false, and an empty or non-numeric start throws and gives false.
	 */
	private boolean sosdkVersionGreaterThan1_0_0() {
		if (null == sosdkManager) {
			return false;
		}

		boolean res = false;
		try {
			String sosdkApiVersion = sosdkManager.getSoSDKApiVersion();
			String len = sosdkApiVersion.substring(0, 1);
			Log.d(TAG, "SoSDKApiVersion:" + sosdkApiVersion);
			Log.d(TAG, "len=" + len);

			if (Integer.parseInt(len) >= 1) {
				res = true;
			} else {
				res = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * reset SecIC
	 * 
	 * @return true success false fail
	 */
	public boolean resetSecIC() {
		boolean res = false;
		K21GpioController controller;
		try {

			if (sosdkVersionGreaterThan1_0_0()) {
				Log.i(TAG, "sosdk resetSecIC!!");
				return sosdkManager.resetSecIC();
			} else {
				controller = new K21GpioController();

				// Power cycle with a 50 ms gap; the reset counts as successful only when both
				// calls return 0.
				int res1 = controller.K21PowerOff();
				SystemClock.sleep(50);
				int res2 = controller.K21PowerOn();

				if (res1 == 0 && res2 == 0) {
					res = true;
				} else {
					res = false;
				}
			}

		} catch (RemoteException e) {

			e.printStackTrace();
		}
		return res;
	}

	/**
	 * reset SecIC(not main voltage)
	 * 
	 * @return true success false fail
	 */
	public boolean resetSecICWithoutVoltage() {
		boolean res = false;

		K21GpioController controller;
		try {

			// Only the service call differs from resetSecIC; the fallback path below is the same
			// off, 50 ms wait, on cycle.
			if (sosdkVersionGreaterThan1_0_0()) {
				Log.i(TAG, "sosdk resetSecICWithoutVoltage!!");
				return sosdkManager.resetSecICWithoutVoltage();
			} else {

				controller = new K21GpioController();

				int res1 = controller.K21PowerOff();
				SystemClock.sleep(50);
				int res2 = controller.K21PowerOn();

				if (res1 == 0 && res2 == 0) {
					res = true;
				} else {
					res = false;
				}
			}

		} catch (RemoteException e) {

			e.printStackTrace();
		}
		return res;

	}

	/**
	 * 获取返回按键状态
	 * 
	 * @return CODE_ERROR_BASE CODE_ERROR_NOSUPPORT
	 */
	public int getKeyBackState() {
		// The service is never asked for the back key state: a service version above 1.0.1 gives
		// CODE_ERROR_BASE and any other version gives CODE_ERROR_NOSUPPORT.
		int result = CODE_ERROR_BASE;
		if (supportVersion(VERSION_101)) {
			Log.i(TAG, "not support");
		} else {
			result = CODE_ERROR_NOSUPPORT;
		}

		return result;
	}

	/**
	 * 设置返回按键状态
	 * 
	 * @param active
	 *            true：激活 false：不激活
	 * @return CODE_ERROR_BASE CODE_ERROR_NOSUPPORT
	 */
	public int setKeyBackState(boolean active) {
		// The active argument is not read; the result depends only on the service version, as in
		// getKeyBackState.
		int result = CODE_ERROR_BASE;
		if (supportVersion(VERSION_101)) {
			Log.i(TAG, "not support");
		} else {
			result = CODE_ERROR_NOSUPPORT;
		}
		return result;
	}

	/**
	 * 获取RECENT按键状态
	 * 
	 * @return 1 激活 0 不激活 CODE_ERROR -> 失败
	 */
	public int getKeyRecentState() {
		boolean iskeyRecent = false;
		int result = CODE_ERROR_BASE;
		try {
			// Without a successful init, sosdkManager is null, and the NullPointerException is
			// caught below as CODE_ERROR_EXCEPTION.
			iskeyRecent = sosdkManager.getKeyRecentState();
			if (iskeyRecent) {
				result = 1;
			} else {
				result = 0;
			}
		} catch (Exception e) {
			result = CODE_ERROR_EXCEPTION;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 设置RECENT按键状态
	 * 
	 * @param active
	 *            true：激活 false：不激活
	 * @return CODE_SET_STATE_TRUE -> 成功 CODE_ERROR -> 失败
	 */
	public int setKeyRecentState(boolean active) {
		int result = CODE_ERROR_BASE;
		try {
			sosdkManager.setKeyRecentState(active);
			// 1 equals CODE_SET_STATE_TRUE and is returned once the service call does not throw.
			result = 1;
		} catch (Exception e) {
			// -3 equals CODE_ERROR_EXCEPTION, the same literal the other key and status bar
			// methods return on exceptions.
			result = -3;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取HOME按键状态
	 * 
	 * @return 1 激活0 不激活 CODE_ERROR -> 失败
	 */
	public int getKeyHomeState() {
		int result = CODE_ERROR_BASE;
		boolean iskeyHome = false;
		try {
			// 1 and 0 here match CODE_STATE_TRUE and CODE_STATE_FALSE.
			iskeyHome = sosdkManager.getKeyHomeState();
			if (iskeyHome) {
				result = 1;
			} else {
				result = 0;
			}
		} catch (Exception e) {
			result = -3;
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * 设置HOME按键状态
	 * 
	 * @param active
	 *            true：激活 false：不激活
	 * @return CODE_SET_STATE_TRUE -> 成功 CODE_ERROR -> 失败
	 */
	public int setKeyHomeState(boolean active) {
		int result = CODE_ERROR_BASE;
		try {
			sosdkManager.setKeyHomeState(active);
			result = 1;
		} catch (Exception e) {
			result = -3;
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 获取POWER按键状态
	 * 
	 * @return 1激活0 不激活 CODE_ERROR -> 失败
	 */
	public int getKeyPowerState() {
		int result = CODE_ERROR_BASE;
		boolean iskeyPower = false;
		try {
			iskeyPower = sosdkManager.getKeyPowerState();
			if (iskeyPower) {
				result = 1;
			} else {
				result = 0;
			}
		} catch (Exception e) {
			result = -3;
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * 设置POWER按键状态
	 * 
	 * @param active
	 *            true：激活 false：不激活
	 * @return CODE_SET_STATE_TRUE -> 成功 CODE_ERROR -> 失败
	 */
	public int setKeyPowerState(boolean active) {
		int result = CODE_ERROR_BASE;
		try {
			sosdkManager.setKeyPowerState(active);
			result = 1;
		} catch (Exception e) {
			result = -3;
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 获取状态栏状态
	 * 
	 * @return 1激活0 不激活 CODE_ERROR -> 失败
	 */
	public int getStatusbarState() {

		int result = CODE_ERROR_BASE;
		boolean iskeyStatusbar = false;
		try {
			// Same mapping as the key getters: true to 1, false to 0, any exception, including a
			// missing manager, to -3.
			iskeyStatusbar = sosdkManager.getStatusbarState();
			if (iskeyStatusbar) {
				result = 1;
			} else {
				result = 0;
			}
		} catch (Exception e) {
			result = -3;
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * 设置状态栏状态
	 * 
	 * @param active
	 *            true：激活 false：不激活
	 * @return CODE_SET_STATE_TRUE -> 成功 CODE_ERROR -> 失败
	 */
	public int setStatusbarState(boolean active) {

		int result = CODE_ERROR_BASE;
		try {
			sosdkManager.setStatusbarState(active);
			result = 1;
		} catch (Exception e) {
			result = -3;
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Returns the value after the colon on the Serial line of /proc/cpuinfo, for example "Serial :
	 * 1234" gives "1234"; if several lines match, the last wins, and an empty string means no
	 * match or a failed command.
	 */
	public String getCpuId() {
		String cpuId = "";
		String cmd = "cat /proc/cpuinfo";
		try {
			ShellUtil.CommandResult result = ShellUtil.execCommand(
					new String[] { cmd }, false, true, true);
			if (result.result == 0) {
				cmd = result.successMsg;
				String[] cs = cmd.split("\n");
				for (int i = 0; i < cs.length; i++) {
					if (cs[i].startsWith("Serial")) {
						// A Serial line without a colon throws here; the catch keeps any value
						// found earlier.
						cpuId = cs[i].split(":")[1].trim();
						Log.d(TAG, "find cpu id:" + cpuId);

					}

				}
			} else {
				Log.e(TAG, "fail:" + result.errorMsg);
			}

		} catch (Exception e) {
			Log.e(TAG, "find cpu id errror");
			e.printStackTrace();
		}

		return cpuId;
	}

	/**
	 * 获取主板id
	 */
	public String getFlashId() {
		String flashId = "";
		try {

			// Reads the ro.serialno system property through CommonHelper; an exception leaves the
			// empty string.
			flashId = CommonHelper.getprop("ro.serialno", "");
			Log.d(TAG, "获得flash id:" + flashId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flashId;
	}

	/**
	 * 返回:[0-100] 的字符串
	 */
	public String getCpuRate() {

		// Takes two snapshots of /proc/stat three seconds apart, so the caller blocks for at least
		// that long.
		Map<String, String> cpuInfo1 = getMap();

		long totalTime1 = Long.parseLong(cpuInfo1.get("user"))
				+ Long.parseLong(cpuInfo1.get("nice"))
				+ Long.parseLong(cpuInfo1.get("system"))
				+ Long.parseLong(cpuInfo1.get("idle"))
				+ Long.parseLong(cpuInfo1.get("iowait"))
				+ Long.parseLong(cpuInfo1.get("irq"))
				+ Long.parseLong(cpuInfo1.get("softirq"));
		long idelTime1 = Long.parseLong(cpuInfo1.get("idle"));

		try {
			Thread.sleep(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Map<String, String> cpuInfo2 = getMap();

		long totalTime2 = Long.parseLong(cpuInfo2.get("user"))
				+ Long.parseLong(cpuInfo2.get("nice"))
				+ Long.parseLong(cpuInfo2.get("system"))
				+ Long.parseLong(cpuInfo2.get("idle"))
				+ Long.parseLong(cpuInfo2.get("iowait"))
				+ Long.parseLong(cpuInfo2.get("irq"))
				+ Long.parseLong(cpuInfo2.get("softirq"));
		long idelTime2 = Long.parseLong(cpuInfo2.get("idle"));

		// Busy share of the interval: with total 1000 to 1300 and idle 800 to 1000, (300 - 200) *
		// 100 / 300 gives 33.33; the numerator is turned into a double so the division keeps its
		// fraction, and equal totals give 0/0, which is NaN.
		double cpuUseRate = Double.parseDouble("" + 100
				* ((totalTime2 - totalTime1) - (idelTime2 - idelTime1)))
				/ (totalTime2 - totalTime1);

		// DecimalFormat uses the default locale, so the decimal separator may be a comma.
		return new DecimalFormat("0.00").format(cpuUseRate);

	}

	// 读取/proc/stat文件
	private static Map<String, String> getMap() {
		// The first /proc/stat line is "cpu" followed by two spaces, so splitting on one space
		// puts an empty string at index 1 and the user time at index 2.
		BufferedReader br;
		String[] line1 = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					new File("/proc/stat"))));

			String line = br.readLine();
			br.close();
			line1 = line.split(" ");

		} catch (IOException e) {
			e.printStackTrace();
		}

		Map<String, String> map = new HashMap<String, String>();
		// If the read failed, line1 is still null and this throws a NullPointerException out to
		// getCpuRate uncaught.
		map.put("user", line1[2]);
		map.put("nice", line1[3]);
		map.put("system", line1[4]);
		map.put("idle", line1[5]);
		map.put("iowait", line1[6]);
		map.put("irq", line1[7]);
		map.put("softirq", line1[8]);

		return map;

	}

	/**
	 * 获取本机打印机的数量
	 * 
	 * @return 0为外置， 1为是内置
	 */
	public int getPrintNum() {
		// Three model matches report 0 and every other model reports 1.
		String model = Build.MODEL;
		if (DeviceModel.matchesModel("X950")
				|| DeviceModel.matchesModel("M60")
				|| DeviceModel.matchesModel("i50")) {
			return 0;
		} 
		return 1;
	}

	/**
	 * 查询扫描头是否可用
	 * 
	 * @return 0：扫描头不可用。1：扫描头可用
	 */
	public int getScanerStatus() {

		try {

			// A thrown SDKException is reported the same as an unsupported scanner, as 0.
			return ScannerManager.getInstance().isSupport() ? 1 : 0;

		} catch (SDKException e) {

			e.printStackTrace();
		}

		return 0;

	}

	/**
	 * 获取自检报告文件地址
	 */

	public String getSelfTestReport() {
		File targetFile = null;

		try {

			// Returns the report path on success and null when /tmp is missing or any step throws.
			targetFile = new File("/tmp/selfTestReport.txt");
			if (!targetFile.getParentFile().exists()) {
				com.evretec.utils.Log.e(TAG,
						"targetFile no exist:"
								+ targetFile.getParentFile().getAbsolutePath());
				return null;
			}

			// 删除文件
			File f = new File("/tmp/selfTestReport.txt");
			f.delete();
			f.createNewFile();

			// 设置文件权限
			ShellCmdHelper shellCmdHelper = ShellCmdHelper.getInstance();
			// The chmod results are only logged; a failed chmod does not stop the report.
			Log.d(TAG, "chmod777 res:"
					+ shellCmdHelper.chmod777(new File("/tmp/selfTestReport.txt")
							.getParentFile().getAbsolutePath())
					+ "   "
					+ shellCmdHelper.chmod777("/tmp/selfTestReport.txt"));
			// Each probe adds "name=1" or "name=0" lines; a probe that fails and then passes on
			// its retry adds two lines, such as "msr=0" then "msr=1".
			String data = "";
			try {

				// 1.测试磁条卡
				data = data + testMagcard();
				// 2.测试IC槽
				data = data + testIC();
				// 3.测试RF槽
				data = data + testRF();

				// 4.测试PSAM1
				data = data + testPsam1();

				// 5.测试PSAM2
				data = data + testPsam2();

				// 6.证件读卡器（固定为正常）
				data = data
						+ getDeviceStateStr("idCardReader", true) + "\n";

				// 7.测试打印机
				data = data + testPrint();

				// 8.密码键盘（固定为正常）
				data = data
						+ getDeviceStateStr("pinpad", true) + "\n";

				// 9.测试串口

				data = data + testSerialPort();

				// 10.LED灯（固定为正常）
				data = data
						+ getDeviceStateStr("led", true) + "\n";

				// 11.电子签名（固定为正常）
				data = data
						+ getDeviceStateStr("signature", true) + "\n";

				// 12.蜂鸣器（固定为正常）

				data = data
						+ getDeviceStateStr("beeper", true) + "\n";

				// 13.扫描头（固定为正常）
				data = data
						+ getDeviceStateStr("scanner", true) + "\n";

				// 14.tf卡（固定为正常）
				data = data
						+ getDeviceStateStr("tfCard", true) + "\n";

				// 写文件
				FileUtilComm.writeFile(targetFile.getParentFile()
						.getAbsolutePath(), targetFile.getName(), data);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return "/tmp/selfTestReport.txt";
	}

	/**
	 * Formats one report entry as name=1 or name=0, with an empty string for an empty name.
	 */
	private String getDeviceStateStr(String deviceStr, boolean flag) {
		try {
			Log.d(TAG, "deviceStr:" + deviceStr + "  isNormal:" + flag);
			if (StringUtil.isEmpty(deviceStr)) {
				return "";
			}
			return deviceStr + "=" + (flag ? "1" : "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private String testMagcard() {
		String data = "";
		// Up to two attempts, stopping at the first success; each attempt adds its own line.
		for (int i = 0; i < 2; i++) {

			try {
				// The magnetic reader counts as working when stopSearchCard returns true.
				boolean isMagNormal = Magcard.getInstance().stopSearchCard();
				data = data + getDeviceStateStr("msr", isMagNormal) + "\n";
				if (isMagNormal)
					return data;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return data;
	}

	private String testIC() {
		String data = "";
		for (int i = 0; i < 2; i++) {

			try {
				// Only an exception from iccInit marks the slot as failed; nothing it returns is
				// checked.
				boolean isMagNormal = true;
				try {
					// 0: 接触式IC卡槽
					Icc.getInstance().iccInit((byte) 0);
				} catch (Exception e) {
					isMagNormal = false;
					e.printStackTrace();
				}

				data = data + getDeviceStateStr("iccCardReader", isMagNormal)
						+ "\n";

				if (isMagNormal)
					return data;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return data;
	}

	private String testRF() {
		String data = "";
		for (int i = 0; i < 2; i++) {

			try {
				boolean isMagNormal = true;
				try {
					// 4: 非接触式卡
					Icc.getInstance().iccInit((byte) 4);
				} catch (Exception e) {
					e.printStackTrace();
					isMagNormal = false;
				}

				data = data + getDeviceStateStr("rfCardReader", isMagNormal)
						+ "\n";

				if (isMagNormal)
					return data;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return data;
	}

	private String testPsam1() {
		String data = "";

		for (int i = 0; i < 2; i++) {
			try {

				boolean isMagNormal = true;
				try {
					// 1: PSAM1卡槽
					Icc.getInstance().iccInit((byte) 1);
				} catch (Exception e) {
					e.printStackTrace();
					isMagNormal = false;
				}

				data = data + getDeviceStateStr("PsamCard1", isMagNormal)
						+ "\n";
				if (isMagNormal)
					return data;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return data;
	}

	private String testPsam2() {
		String data = "";

		for (int i = 0; i < 2; i++) {

			try {
				boolean isMagNormal = true;
				try {
					// 2: PSAM2卡槽
					Icc.getInstance().iccInit((byte) 2);
				} catch (Exception e) {
					e.printStackTrace();
					isMagNormal = false;
				}
				data = data + getDeviceStateStr("PsamCard2", isMagNormal)
						+ "\n";
				if (isMagNormal)
					return data;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return data;

	}

	private String testPrint() {
		String data = "";

		for (int i = 0; i < 2; i++) {

			try {
				boolean isMagNormal = true;
				try {
					// The printer is healthy only when its status equals Print_Success; any other
					// status or an exception counts as failed.
					isMagNormal = PrintRespCode.Print_Success
							.equals(Printer2.getInstance().getPrinterStatus());
				} catch (Exception e) {
					e.printStackTrace();
					isMagNormal = false;
				}
				data = data + getDeviceStateStr("printer", isMagNormal)
						+ "\n";
				if (isMagNormal)
					return data;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	private String testSerialPort() {
		String data = "";

		for (int i = 0; i < 2; i++) {

			try {
				boolean isMagNormal = true;
				try {
					// The serial port counts as working if reading device info through
					// TerminalManager does not throw.
					TerminalManager.getInstance().getDeviceInfo();
				} catch (Exception e) {
					isMagNormal = false;
					e.printStackTrace();
				}

				data = data + getDeviceStateStr("serialPort", isMagNormal)
						+ "\n";
				if (isMagNormal)
					return data;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * 获取接触式智能卡读卡器状态
	 * 
	 * @return 0：该设备不存在或不可用 1：该设备存在可用
	 */
	public int getContactICReaderStatus() {

		// Returns 1 unconditionally; no reader is queried.
		return 1;

	}

	/**
	 * 获取非接触式智能卡读卡器状态
	 * 
	 * @return 0：该设备不存在或不可用 1：该设备存在可用
	 */
	public int getContactlesICReaderStatus() {
		// Returns 1 unconditionally, like getContactICReaderStatus.
		return 1;
	}

	/**
	 * 刷卡器是否可用
	 * 
	 * @return 1：可用 0：不可用
	 */
	public int getMagReaderStatus() {

		// Returns 1 unconditionally; the magnetic reader is not checked here, unlike the self-test
		// probe.
		return 1;
	}

}
