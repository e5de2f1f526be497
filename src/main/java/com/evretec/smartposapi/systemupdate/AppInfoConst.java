/*
 * Holds shared constants for update handling: log paths, package names, update category codes,
 * component type codes, status codes, and a map from each component code to a display name. All
 * codes are strings and are compared by value.
 */
package com.evretec.smartposapi.systemupdate;

import java.util.HashMap;
import java.util.Map;

public class AppInfoConst {
	
	public static final String LOG_PATH_DIR = "/mnt/sdcard/mtms_log/";
	/**
	 * This file path lies inside LOG_PATH_DIR, so that directory must exist before the file can be
	 * written.
	 */
	public static final String LOG_PATH = "/mnt/sdcard/mtms_log/mtms.log";   
	public static final String LOG_PATH_DIR_BAK = "/mnt/sdcard/mtms_log_bak/";
	
	public final static String MTMS_PKGNAME ="com.evretec.mtms";
	
	public final static String MTMS_DAEMON_PKGNAME ="com.evretec.mtms.daemon";
	public final static String MTMS_DAEMON ="com.evretec.mtms.daemon";
	
	/**
	 * These three fields are not final, so any code can reassign them at runtime.
	 */
	public static String MASTERAPP_PKGNAME = "com.centerm.zjrc";
	public static String MASTERAPP_PKGNAME_COMMON = "com.centerm.zjrc";
	/**
	 * Holds two activity class names in one string, separated by a comma. Readers must split it on
	 * the comma.
	 */
	public static String MASTERAPP_ACTIVITYS_COMMON = "com.centerm.zjrc.activity.AdActivity,com.centerm.zjrc.activity.MainActivity";
	
	public final static String LAUNCHER_PKGNAME = "com.android.launcher3";
	public final static String SETTINGS_PKGNAME = "com.android.settings";
	
	/**
	 * Update category codes, "0" to "3".
	 */
	public static final String TYPE_DRIVE = "3";
	public static final String TYPE_CONTRL = "1";
	public static final String TYPE_MTMS = "0";
	
	public static final String TYPE_GENE = "2";
	// 打印机驱动
	public final static String PRINTER_DRIVER = "01";
	// 磁条卡刷卡器驱动
	public final static String MAG_CARD_READER_DRIVER = "02";
	// 密码键盘驱动
	public final static String PINPAD_DRIVER = "03";
	// IC卡驱动
	public final static String IC_CARD_READER_DRIVER = "04";
	// CPU卡驱动
	public final static String CPU_CARD_DRIVER = "05";
	// RF射频卡驱动
	public final static String RF_CARD_READER_DRIVER = "06";
	// PSAM卡驱动
	public final static String PSAM_READER_DRIVER = "07";
	// 3G模块驱动
	public final static String MODULE_3G_DRIVER = "08";
	// 摄像头驱动
	public final static String CAMERA_DRIVER = "09";
	// 扫描头驱动
	public final static String SCANNER_DRIVER = "10";
	// 无线网络驱动
	public final static String WIRELESS_DRIVER = "11";
	// GPS驱动
	public final static String GPS_DRIVER = "12";
	// 蓝牙驱动
	public final static String BLUETOOTH_DRIVER = "13";
	// 二代身份证驱动
	public final static String NG_ID_CARD_DRIVER = "14";
	// 输入法驱动
	public final static String INPUT_METHOD_DRIVER = "DR20";
	// 签名驱动
	public final static String SIGNATURE_DRIVER = "16";
	// 液晶屏
	public final static String SCREEN_DRIVER = "17";
	
	//系统监控
	public final static String WATCH_DOG_DRIVER = "18";
	
	public final static String UPDATEMID2_DRIVER = "21";
	

	//----------公共组件驱动---------------
	public static final String MIDDLE_WIRE_DRIVER = "99";
	/**
	 * These codes are text tokens, not numbers.
	 */
	public static final String K21APP_DRIVER = "K21APP";
	public static final String K21SYS_DRIVER = "K21SYS";
	// Android原生包
	public static final String ROM_DRIVER = "ROM";

	//----------公共组件驱动END---------------
	//----------基础应用---------------
	public static final String MASTERAPP = "MAIN";
	public static final String MTMS = "MTMS";
	
	//----------基础应用END---------------
	
	
	public static final String OEM_DRIVER = "OEM";  // OEM   自定义类型厂商
	

	// 未升级
	public final static String STATUS_NOMOR = "1";
	// 禁止升级
	public final static String STATUS_FORBI = "2";
	// 删除普通升级包
	public final static String STATUS_DELETE = "3";

	
	/**
	 * The map keys repeat the constants above as literals, so a code changed in one place must be
	 * changed in the other. final fixes only the reference: the HashMap contents can still be
	 * changed by callers.
	 */
	public final static Map<String, String> map = new HashMap<String, String>() {
		{


			put("MAIN", "主应用");
			put("MTMS", "MTMS客户端应用");
			
			// 基础驱动01开始
			put("01", "打印机驱动");
			put("02", "磁条卡刷卡器驱动");
			put("03", "密码键盘驱动");
			put("04", "IC卡驱动");
			put("05", "CPU卡驱动");
			put("06", "RF射频卡驱动");
			put("07", "PSAM卡驱动");
			put("08", "3G模块驱动");
			put("09", "摄像头驱动");
			put("10", "扫描头驱动");
			put("11", "无线网络驱动");
			put("12", "GPS驱动");
			put("13", "蓝牙驱动");
			put("14", "二代身份证驱动");
			//输入法
			put("DR20", "输入法驱动");
			//签名
			put("16", "签名驱动");
			//液晶屏
			put("17", "液晶屏驱动");
			
			put("18", "系统监控驱动");
			put("21", "二次开发平台驱动");
			
			
		    //基础驱动结束
			put("99", "中间层组件驱动");
			
			
			// A second put for "99" replaces the first with the same value, so the map ends with
			// 25 distinct keys.
			put("99", "中间层组件驱动");
			
			put("K21APP", "K21应用驱动");
			
			put("K21SYS", "K21系统驱动");
			
			put("ROM", "Android　ROM");// 原生安卓包 用于匹配ROM版本
			
		}
	};

}
