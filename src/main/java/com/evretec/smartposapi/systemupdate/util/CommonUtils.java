/*
 * Independent static helpers for strings, dates and validation. They pad strings, check hex text,
 * re-decode a string, and format or parse dates with SimpleDateFormat patterns named by the
 * constants. They also check IP addresses and ports, make random numbers, compare dotted versions
 * and read display metrics. Each date call builds its own SimpleDateFormat, so no formatter is
 * shared between threads.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.evretec.utils.CommonUtil;
import org.apache.log4j.Logger;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * 基本功能的封装工具类
 */
public class CommonUtils {
	
	/**
	 * The logger is registered under CommonUtil rather than this class, so its output appears
	 * under that name.
	 */
	private final static Logger logger =Logger.getLogger(CommonUtil.class);
	
	/**
	 * 统一的日期格式(yyyyMMdd)
	 */
	public static final String YYYYMMDD = "yyyyMMdd";
	/**
	 * 统一的时间格式(HHmmss)
	 */
	public static final String HHMMSS = "HHmmss";
	/**
	 * 统一的日期、时间格式(yyyyMMddHHmmss)
	 */
	public static final String YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
	/**
	 * 统一的日期、时间、毫秒数格式(yyyyMMddHHmmssSSS)
	 */
	public static final String YYYYMMDDHHMMssSSS = "yyyyMMddHHmmssSSS";
	/**
	 * 空的ASCII数组(长度为50)
	 */
	public static final String FILL_ZERO_ASCII = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
	
	/**
	 * 空的字符串(长度为32)
	 */
	public static final String FILL_ZERO_STRING = "00000000000000000000000000000000";
	
	/**
	 * 16进制的字符数组
	 */
	public static final String HEX_STRING = "0123456789ABCDEFabcdef";
	
	/**
	 * 补位：在源字符串后拼接填充字符，并截取为指定长度
	 * @param src 源字符（需要补充的字符串）
	 * @param back	填充的字符
	 * @param len	填充后的长度
	 * @return ;
	 */
	public static String fillAtBack(String src,String back,int len){
		// A null or empty src is replaced by back, then back is appended once and the result cut
		// to len. fillAtBack("12","0000",6) gives "120000". fillAtBack("12","00",6) throws
		// StringIndexOutOfBoundsException because "1200" is shorter than 6.
		return ((isEmptyString(src)? back : src)+back).substring(0,len);
	}
	
	/**
	 * 判断是否为null或'',true 为是空字串
	 * @param name
	 * @return boolean
	 */
	public static boolean isEmptyString(String name){
		return (null==name)||("".equals(name));
	}
	
	/**
	 * 判断字符串是否为十六进制字符串
	 */
	public static boolean isHexString(String hexStr){
		if(isEmptyString(hexStr)){ return false;}
		for(char ch : hexStr.toCharArray()){
			// Both upper- and lowercase hex digits pass; any other character, such as a space or
			// the x of "0x", fails.
			if(HEX_STRING.indexOf(ch) == -1){ return false;}
		}
		return true;
	}
	
	/**
	 * 字符转码 <br>
	 * <pre>将现有的字符根据传入的字符集（charset）进行转码。
	 * <br/>例：encodeString("ASCII字符","GBK")</pre>
	 * @param proString 被处理的字符串
	 * @param charSet	字符集
	 * @return String;
	 */
	public static String encodeString(String proString,String charSet){
		String dstString = null;
		if(isEmptyString(proString)){ return null;}
		if(isEmptyString(charSet)){ charSet = "GBK";}
		// getBytes uses the platform default charset, and those bytes are then decoded as charSet,
		// GBK when none is given. An unknown charset name throws from Charset.forName and is not
		// caught.
		dstString = new String(proString.getBytes(),Charset.forName(charSet));
		return dstString;
	}
	
	/**
	 * 取得日期/时间
	 * @param pattern ""/yyyyMMdd/HHmmss/yyyyMMddHHmmss/yyyyMMddHHmmssSSS ;
	 * @return String ;
	 */
	public static String getCurrentDate(String pattern){
		// Uses the default time zone and locale; an empty pattern yields "".
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(new Date());
	}
	
	/**
	 * Date转换为String类型
	 * @param date
	 * @param format(yyyyMMdd/HHmmss/yyyyMMddHHmmss/yyyyMMddHHmmssSSS)
	 * @return String ;
	 */
	public static String dateToString(Date date, String format){
		SimpleDateFormat fmt = new SimpleDateFormat(format);
		return fmt.format(date);
	}
	
	/**
	 * String转为Date
	 * @param date 日期字符串
	 * @param format (yyyyMMdd/HHmmss/yyyyMMddHHmmss/yyyyMMddHHmmssSSS)
	 * @return Date ;
	 */
	public static Date dateFromString(String date,String format){
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			// SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year
			// instead of failing. Unparseable text is logged and gives null.
			return formatter.parse(date);
		} catch (Exception e) {
			logger.error("字符串转换到时间格式发生异常", e);
		}
		return null;
	}
	
	/**
	 * 毫秒数转换为String类型
	 * @param dateLong 毫秒数
	 * @param format(yyyyMMdd/HHmmss/yyyyMMddHHmmss/yyyyMMddHHmmssSSS)
	 * @return String ;
	 */
	public static String dateStringFromLong(long dateLong, String format){
		// dateLong is milliseconds since the epoch, formatted in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateLong);
		String time = sdf.format(calendar.getTime());
		return time;
	}
	
	/**
	 * 毫秒数转换为Date类型
	 * @param dateLong 毫秒数
	 * @return Date ;
	 */
	public static Date dateFromLong(long dateLong){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateLong);
		return calendar.getTime();
	}
	
	/**
	 * Date类型转换为毫秒数
	 * @param date 日期
	 * @return long ;
	 */
	public static long dateToLong(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		long dateLong = calendar.getTimeInMillis();
		return dateLong;
	} 
	
	/**
	 * IP地址的校验
	 * @param ip IP地址的字符串
	 * @return boolean ;
	 */
	public static boolean isIpValid(String ip) {
		// Same checks as CommonHelper.isIpValid, but length and range failures are not logged.
		String[] ipArr = ip.split("\\.");
		if (ipArr.length != 4) { return false;}
		try {
			for (int i = 0; i < ipArr.length; i++){
				Integer tmpNum = Integer.valueOf(ipArr[i]);
				if(tmpNum>=0 && tmpNum<=255){ continue;}
				else{ return false;}
			}
		} catch (Exception e) {
			logger.error("校验IP地址是否合法发生异常", e);
			return false;
		}
		return true;
	}
	
	/**
	 * 获取一定范围类的随机数
	 * @param num
	 * @return int ;
	 */
	public static  int getRandom(int num){
		// Math.random()*num lies in [0,num) and the cast truncates, so num 10 gives 0 to 9, num 0
		// gives 0, and a negative num gives values in (num,0].
		return Integer.valueOf((int) (Math.random()*num));
	}
	
	/**
	 * 比较版本号(通用)
	 * @param nowVersion 当前版本号
	 * @param newVersion 新版本号
	 * @return 1：当前版本号比新版本新<br>0：版本号相同<br>-1：新版本版本号比当前新
	 */
	public static int cmpVersion(String nowVersion,String newVersion){
		try{
			// Identical strings return 0 before any parsing, even if they are not numeric.
			if(nowVersion.equals(newVersion)){return 0;}
			String[] nowCodeStrArray = nowVersion.split("\\.");
			String[] newCodeStrArray = newVersion.split("\\.");
			int arryLen = Math.min(nowCodeStrArray.length, newCodeStrArray.length);
			
			long cmpRes = 0;
			int count = 0;
			for (; count < arryLen; count++) {
				// Parts are compared as numbers, not text, and the loop stops at the first
				// difference. "1.2.10" against "1.2.9" gives 10-9 > 0, so the result is 1.
				cmpRes = Long.parseLong(nowCodeStrArray[count]) - Long.parseLong(newCodeStrArray[count]);
				if (cmpRes != 0) {break;}
			}
			// With an equal common prefix, any nonzero extra part decides: "1.2.0" against "1.2"
			// gives 0, and "1.2.1" against "1.2" gives 1. Extra parts go through Integer.parseInt,
			// so a value beyond int range throws.
			if (cmpRes == 0) {
				for (int j = count; j < nowCodeStrArray.length; j++) {
					if (Integer.parseInt(nowCodeStrArray[j]) > 0) {return 1;}
				}
				for (int k = count; k < newCodeStrArray.length; k++) {
					if (Integer.parseInt(newCodeStrArray[k]) > 0) {return -1;}
				}
			} else {
				return (cmpRes > 0) ? 1 : -1;
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.debug("版本号对比出现异常---");
			// Null or non-numeric input lands here and gives -1, the same result as a newer
			// newVersion.
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * 格式的化版本号（通用）
	 * @param versionNums
	 * @return ;
	 */
	private static String formatVersion(String[] versionNums){
		String version = "";
		for (int i = 0; i < versionNums.length; i++) {
			// Left-pads each part with zeros to three digits, keeping only the last three:
			// {"1","2","10"} gives "001002010".
			String tmp = "000" + versionNums[i].trim();
			version += tmp.substring(tmp.length() - 3, tmp.length());
		}
		return version;
	}
	
	/**
	 * 取得设定屏幕显示参数（Activity）
	 * @return DisplayMetrics ;
	 */
	public static DisplayMetrics getDefaultDisplay(Activity instance){
		DisplayMetrics dm = new DisplayMetrics();
		instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	
	/**
	 * 获取指定长度的随机字符串(数字型)
	 * @param length
	 * @return String ;
	 */
	public static String getRandomWithLength(int length) {
		// Each digit is drawn independently; a length of 0 or less gives "".
		StringBuffer sb = new StringBuffer();
		String str2 = "0123456789";
		Random rand = new Random();
		for (int i = 0; i < length; i++) {
			sb.append(str2.charAt(rand.nextInt(10)));
		}
		
		return sb.toString();
	}
	

	/**
	 * 端口的校验
	 * @param port 端口号
	 * @return boolean ;
	 */
	public static boolean isPortValid(int port) {
		// Same bounds as CommonHelper.isPortValid, without logging.
		if(port < 1024 || port>65535){
			return false;
		}else{
			return true;
		}
	}
}
