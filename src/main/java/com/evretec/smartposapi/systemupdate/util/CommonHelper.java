/*
 * Static helpers for the system update code. They create directories, copy an asset to a file,
 * check IP addresses and ports, sleep for fixed times, read and write Android system properties by
 * reflection, and build a version map. getFixAppVersion combines the ROM build id, an OEM XML file
 * and the terminal's device info, using getProMarking to take the last token of the ROM id as a
 * suffix. One static wake lock field is shared by acquireWakeLock and releaseWakeLock, which are
 * reached through getInstance. getKeyPowerState stores its result in oldKeyPowerState rather than
 * returning it, so callers read that field after the call.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;
import org.apache.log4j.Logger;
import com.evretec.utils.shell.ShellCmdHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CommonHelper {
	private static final Logger logger = Logger.getLogger(CommonHelper.class);
	
	/**
	 * Written only by getKeyPowerState; it stays false, or keeps its last value, when that call
	 * fails.
	 */
	public static boolean oldKeyPowerState = false;

	private static CommonHelper commonHelper;
	
	private static PowerManager.WakeLock mWakeLock = null; 
	
	/**
	 * Creates the single instance lazily with no synchronization. Only the instance methods
	 * acquireWakeLock, releaseWakeLock and openKeyguardLock need it.
	 */
	public static CommonHelper getInstance() {
		
		if (commonHelper == null) {
			commonHelper = new CommonHelper();
		}

		return commonHelper;
	}
	
	/**
	 * 建立目录
	 */
	public static boolean makeDir(String makePath) {
		
		logger.info("待创建的目录："+makePath);
		
		// An empty path gives false before any File is built.
		if(StringUtil.isEmpty(makePath)){
			return false;
		}
		
		try {
			File newFile = new File(makePath);
			// An existing path returns true without a check that it is a directory, so an existing
			// regular file also counts as success.
			if (!newFile.exists()) {
				if(newFile.mkdirs()){
					logger.info("目录创建成功："+makePath);
				}else{
					return false;
				}
			}
			
			return true;
			
		}catch (Exception e) {
			logger.error("创建目录发生异常", e);
		}
		
		return false;
	}
	
	/**
	 * IP地址的校验
	 */
	public static boolean isIpValid(String ip) {
		
		String[] ipArr = ip.split("\\.");
		
		if (ipArr.length != 4) {
			logger.error("连接使用的IP地址长度不正确");
			return false;
		}
		
		try {
			for (int i = 0; i < ipArr.length; i++){
				// A non-numeric part throws NumberFormatException, which the catch below turns
				// into false.
				Integer tmpNum = Integer.valueOf(ipArr[i]);
				if(tmpNum>=0 && tmpNum<=255){ continue;}else{
					logger.error("连接使用的IP地址格式不正确");
					return false;
				}
			}
		} catch (Exception e) {
			logger.error("校验IP地址发生异常", e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 端口的校验
	 */
	public static boolean isPortValid(int port) {
		
		// Well-known ports are rejected as well, so 80 or 443 give false while 1024 and 65535
		// pass.
		if(port < 1024 || port>65535){
			logger.error("连接使用的端口不合法");
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 通用等待方法(长时间等待)
	 */
	public static void commonWait(){
		try {
			// Blocks the calling thread for 30 seconds.
			Thread.sleep(30000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupted();
			logger.error("获得commonWait Time异常(可能线程被终止)");
		}
	}

	/**
	 * 通用的短时间的等待方法
	 */
	public static void waitForMutex(){
		try {
			// Blocks for 10 seconds; an interrupt ends the wait early and is swallowed.
			Thread.sleep(10000);
		} catch (InterruptedException acErr1) {}
	}
	
	/**
	 * 拷贝文件
	 */
	public static boolean copyFile(Context context,String fromPath,String toPath,String pathPrefix){
	    // fromPath names an entry in the app's assets, not a file path, and toPath is the
	    // destination on disk.
	    InputStream in = null;
	    FileOutputStream out = null;
	    
	    // 创建文件后写入数据
	    try {
	    	try{
	    		in=context.getResources().getAssets().open(fromPath);
	    	}catch(Exception e){
	    		Log.e("LOG", "获取源文件输入流失败", e);
	    		return false;
	    	}
	    	
	    	if(in==null){
	    		Log.e("LOG", "源文件输入流不可用");
	    		return false;
	    	}
	    	
	        File f = new File(toPath);
	        // A bare file name has no parent, so getParentFile returns null; the resulting
	        // NullPointerException is caught below and the method returns false.
	        if (!f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
	            Log.e("LOG", "创建目录失败，目录：" + f.getParent());
	            return false;
	        }
	        if (!f.exists() && !f.createNewFile()) {
	            Log.e("LOG", "创建文件失败，目录：" + f.getPath());
	            return false;
	        }
	        
	        // FileOutputStream truncates the target, so an existing file is overwritten rather
	        // than appended to.
	        out=new FileOutputStream(toPath);
	        byte[] arrayOfByte = new byte[1024];
			int offset = 0;
			// Copies in 1024-byte chunks until read returns -1, flushing after each chunk.
			while(true)
			{
				if ((offset = in.read(arrayOfByte)) == -1){
					break;
				}
				out.write(arrayOfByte, 0, offset);
				out.flush();
			}
			
			// The streams are closed here and again in finally; a second close on these stream
			// types has no effect.
			in.close();
			out.close();
			
			return true;
	    } catch (Exception e) {
	        Log.e("LOG", "拷贝文件异常", e);
	        return false;
	    }finally{
	    	try{
	    		if(in!=null){
	    			in.close();
	    		}
	    		if(out!=null){
	    			out.close();
	    		}
	    	}catch(Exception e){
	    		Log.e("LOG", "关闭文件流异常", e);
	    	}
	    	
	    }
	}
	
	/**
	 * 文件同步
	 */
	public static void flush(){
		ShellCmdHelper.getInstance().sync();
	}
	
	public static void setKeyPowerState(Context context,boolean state) {
		// The vendor service is looked up by the name "SoSDKService". If the lookup yields null,
		// the call below throws a NullPointerException, which the generic catch logs.
		SoSDKManager mSoSDKManager = (SoSDKManager) context.getSystemService("SoSDKService");
		try {
			mSoSDKManager.setKeyPowerState(state);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("setKeyPowerState:"+e.toString());
		}
	}
    /**
     * Returns nothing; the state lands in oldKeyPowerState.
     */
    public static void getKeyPowerState(Context context) {
		SoSDKManager mSoSDKManager = (SoSDKManager) context.getSystemService("SoSDKService");
		try {
			oldKeyPowerState = mSoSDKManager.getKeyPowerState();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    public boolean acquireWakeLock(Context mContext) {  
        logger.debug("999991:----");  
        try {  

            // A lock is created and acquired only when none is held, so repeated calls leave one
            // acquisition that a single releaseWakeLock frees.
            if (mWakeLock == null || !mWakeLock.isHeld()) {  
                PowerManager pm = (PowerManager) mContext  
                        .getSystemService(Context.POWER_SERVICE);  
                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time.
                // It is acquired with no timeout, so it stays held until releaseWakeLock.
                mWakeLock = pm  
                        .newWakeLock(  
                                PowerManager.FULL_WAKE_LOCK  
                                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,  
                                "DPA"); 
                mWakeLock.acquire();
            }   
            return true;  
        } catch (Exception e) {
            e.printStackTrace();  
        }   
        return false;  
    }  
    public boolean releaseWakeLock() {  
        try {  
            // Clearing the field lets the next acquireWakeLock build a fresh lock. true is
            // returned even when nothing was held.
            if (mWakeLock != null && mWakeLock.isHeld()) {  
                mWakeLock.release();  
                mWakeLock = null; 
            }  
            return true;  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return false;  
    }
    
    @SuppressWarnings("deprecation")
	public boolean openKeyguardLock( Context mContext){
    	try {
            KeyguardManager mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            // Uses the deprecated KeyguardLock API; the lock object is not kept after this call.
            KeyguardManager.KeyguardLock mKeyguardLockBasic = mKeyguardManager.newKeyguardLock("");
            mKeyguardLockBasic.disableKeyguard();
            return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
    }
    
    private static final String TAG="CommonHelper";
	public static String getprop(String property, String defaultValue){
	    String value = defaultValue;
	    try{
	        // SystemProperties is a hidden platform class, so it is reached by reflection. Passing
	        // the Class as receiver to invoke is ignored for its static methods.
	        Class c = Class.forName("android.os.SystemProperties");
	        Method get = c.getMethod("get", String.class, String.class);
	        // An unset property returns defaultValue, as does a failure of the reflective call.
	        value = (String)(get.invoke(c, property, defaultValue));
	    }catch(Exception e) {
	        Log.d(TAG, "get property error, " + e.getMessage());
	    }
	    
	    Log.d(TAG, "get property, " + property + " = " + value);
	    return value;
	}
	
	public static boolean setprop(String property, String value){
		boolean ret = false;
	    try{
	        Class c = Class.forName("android.os.SystemProperties");
	        Method set = c.getMethod("set", String.class, String.class);
	        // A failure inside set, such as a permission error, arrives wrapped in
	        // InvocationTargetException and gives false.
	        set.invoke(c, property, value);
	        ret = true;
	    }catch(Exception e) {
	    	ret = false;
	    	e.printStackTrace();
	    }
	    return ret;
	}
	
	
	public static Map<String, String> getFixAppVersion(){
		// All four keys are put before any lookup, so the returned map always has K21APP, K21SYS,
		// OEM and ROM, with "" where nothing was found.
		Map<String, String> fixAppMap = new HashMap<String, String>();
		String proMarking = "";
		fixAppMap.put("K21APP","");
		fixAppMap.put("K21SYS","");
		fixAppMap.put("OEM","");
		fixAppMap.put("ROM","");
		
		try{
			// An unset property yields the empty default, so the ROM entry and proMarking stay
			// empty.
			String romVersion = CommonHelper.getprop("ro.build.display.id", "");
			if(!StringUtil.isEmpty(romVersion)){
				fixAppMap.put("ROM",romVersion);
				// Takes the text after the last space, so "ABC 1.0 P1" gives "P1". An id with no
				// space gives the whole id.
				proMarking = CommonHelper.getProMarking(true, romVersion);
				logger.debug("proMarking:"+proMarking);
			}else{
				logger.error("ro.build.display.id romVerStr:"+romVersion);
			}
			
			String oemVersion = RedFileXMLUtil.getOemVersionStr("/oem/OemVersion.xml");
			if(!StringUtil.isEmpty(oemVersion)){
				fixAppMap.put("OEM",oemVersion);
			}else{
				// When the OEM file yields nothing, a placeholder is stored, for example
				// "V0.0.0_P1", or "V0.0.0_" when the ROM id was empty.
				fixAppMap.put("OEM","V0.0.0_"+proMarking);
			}
			// Any exception from the first device info query triggers one retry in the catch. An
			// SDKException from the retry reaches the outer catch, which returns the map as filled
			// so far.
			try {
				DeviceInfo deviceInfo = TerminalManager.getInstance().getDeviceInfo();
				if(deviceInfo!=null){
					if(!StringUtil.isEmpty(deviceInfo.getAppVersion())){
						// Values get "_" plus proMarking appended, for example "1.2.3_P1".
						fixAppMap.put("K21APP",deviceInfo.getAppVersion()+"_"+proMarking);
					}
					if(!StringUtil.isEmpty(deviceInfo.getFirmwareVersion())){
						fixAppMap.put("K21SYS",deviceInfo.getFirmwareVersion()+"_"+proMarking);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				DeviceInfo deviceInfo = TerminalManager.getInstance().getDeviceInfo();
				if(deviceInfo!=null){
					if(!StringUtil.isEmpty(deviceInfo.getAppVersion())){
						fixAppMap.put("K21APP",deviceInfo.getAppVersion()+"_"+proMarking);
					}
					if(!StringUtil.isEmpty(deviceInfo.getFirmwareVersion())){
						fixAppMap.put("K21SYS",deviceInfo.getFirmwareVersion()+"_"+proMarking);
					}
				}
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		
		return fixAppMap;
	}
	
	/**
	 * isRom chooses the separator: the last space for ROM ids, the last underscore otherwise. A
	 * missing separator gives lastIndexOf -1 + 1 = 0, so the whole string is returned. A null
	 * version is caught and gives "".
	 */
	public static String getProMarking(boolean isRom,String version){
		String proMarking="";
		try {
			if(isRom)
				proMarking = version.substring(version.lastIndexOf(" ") + 1);
			else
				proMarking = version.substring(version.lastIndexOf("_") + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return proMarking;
	}
	
	public static String getK21AppVer(String appVersion){
		String k21AppVer="";
		try {
			// Takes the five characters after "-V": "ABC-V1.2.3xyz" has index 3, so
			// substring(5,10) is "1.2.3". A string that starts with "-V", or is too short, gives
			// "".
			int beginIndex = appVersion.indexOf("-V");
			if(beginIndex>0){
				int firstEndIndex = beginIndex+7;
				k21AppVer = appVersion.substring(beginIndex+2, firstEndIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return k21AppVer;
	}
	
	
	public static String getK21Pro(String appVersion){
		String k21Pro="";
		try {
			// Returns the text before the first "-V": "ABC-V1.2.3" gives "ABC", while a leading
			// "-V" or no match gives "".
			int endIndex = appVersion.indexOf("-V");
			if(endIndex>0){
				k21Pro = appVersion.substring(0,endIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return k21Pro;
	}
	
	public static String getK21SysVer(String sysVersion){
		String k21SysVer="";
		try {
			// Takes the four characters after "_V": in "XY_V1234rest" the index is 2, so
			// substring(4,8) is "1234". Too short a tail throws, which is caught and gives "".
			int beginIndex  = sysVersion.indexOf("_V");
			if(beginIndex>0){
				int endIndex = beginIndex+6;
				k21SysVer = sysVersion.substring(beginIndex+2,endIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return k21SysVer;
	}
	
	public static String getOemVer(String oemVer){
		String oemVersion="";
		try {
			// Drops the first character and cuts at the first underscore, so "V1.0.0_P1" gives
			// "1.0.0". With no underscore, indexOf returns -1, the substring throws, and the
			// result is "".
			if(!StringUtil.isEmpty(oemVer)&&oemVer.length()>0)
				oemVersion = oemVer.substring(1,oemVer.indexOf("_"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oemVersion;
	}
	
	public static String getRomVer(String romVer){
		String romVersion="";
		try {
			// Returns the first 12 characters of the fourth dot-separated part:
			// "a.b.c.ABCDEFGHIJKLMN.d" gives "ABCDEFGHIJKL". Fewer than four parts, or a fourth
			// part shorter than 12, gives "".
			String[] ver = romVer.split("\\.");
			if(ver!=null&&ver.length>3){
				romVersion = ver[3].substring(0,12);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return romVersion;
	}
	
	/**
	 * 取消通知
	 * @param context
	 * @param id
	 */
	public static void cancelNotification(Context context,int id){
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}
	
}
