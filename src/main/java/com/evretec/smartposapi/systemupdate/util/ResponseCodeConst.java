/*
 * Two-character response codes for the update platform, plus a table mapping each listed code to a
 * Chinese message.
 */
package com.evretec.smartposapi.systemupdate.util;

import java.util.HashMap;
import java.util.Map;

public class ResponseCodeConst {
	
	/**
	 * 返回码长度
	 */
	public final static int RESPONSE_CODE_LEN=2;
	
	/** 非法数据 */
	public final static String ILLEGAL_DATA="01";
	/**未知终端*/
	public final static String UNKNOWN_TERM="02";
	/**非正常状态终端*/
	public final static String UNNORMAL_STATUS="07";
	/** 证书错误*/
	public final static String WRONG_CERT="08";
	/**成功*/
	public final static String SUCCESS="00";
	/** 离线验证失败 */
	public final static String OFFLINE_CHECK_FAILURE="09";

	/** 冲正包指定的下载记录找不到 */
	public final static String NOT_DOWNLOAD_TASK="10";
	/**系统异常*/
	public final static String SYSTEM_EXCEPTION="11";
	/**平台处于并发控制，稍后再试*/
	public final static String CONCURRENT_CONTROL="12";
	/**绑定号码不正确*/
	public final static String NO_BAND_NO="13";
	/** 商户终端检验重复*/
	public final static String SERIAL_NUM_EXIST="14";
	/** 商户终端绑定号码重复 */
	public final static String TERM_MERCHANT_EXIST="15";
	/** 未找到合适的应用程序文件 */
	public final static String NOT_FOUNDE_APP_FILE="16";
	/** 文件不存在 */
	public final static String FILE_NOT_EXISTS="D1";
	/** 请求连接数超限 */
	public final static String REQUEST_OUT_OF_LIMIT="D3";
	/**终端请求报文有误*/
	public final static String REQUEST_ERROR="D2";
	/**系统繁忙*/
	public final static String SYSTEM_BUSY="D4";
	/**数据解MAC错误*/
	public final static String MAC_ERROR="D5";
	/**系统错误*/
	public final static String SYSTEM_ERROR="DS";
	/** 签名验证失败，证书不合法 */
	public final static String CHECH_SIGN_ERROR="ES";
	/**其他异常*/
	public final static String OTHER_ERROR="F2";
	
	/**
	 * Data parsing failed; the map gives its message as a parse failure.
	 */
	public final static String DATA_ANALYSIS_ERROR="F1";
	
	/**
	 * MD5 check failed.
	 */
	public final static String MD5_FAIL="F3";
	
	/**没有可下载应用*/
	public final static String NO_DATA_TO_UPDATE="F4";
	
	/**
	 * Driver upgrade failed.
	 */
	public final static String UPDATE_DRIVER_ERROR="F5";
	
	/**证书更新失败*/
	public final static String UPDATE_CERT_ERROR="EC";
	
	/**网络连接失败，请检查网络连接*/
	public final static String CAN_NOT_CONNECT="NC";
	
	
	/**错误码中文对应表
	 * */
	public final static Map<String,String> map= new HashMap<String,String>() {
		{
			put(SUCCESS,"成功");
			put(ILLEGAL_DATA,"终端上送数据非法");
			put(UNKNOWN_TERM,"平台未找到对应终端");
			put(UNNORMAL_STATUS,"终端处于未正常状态");
			put(WRONG_CERT,"证书错误");
			put(OFFLINE_CHECK_FAILURE,"脱机包验证失败");
			put(NOT_DOWNLOAD_TASK,"没有下载任务");
			put(SYSTEM_EXCEPTION,"系统异常");
			put(CONCURRENT_CONTROL,"平台处于并发控制，稍后再试");
			put(NO_BAND_NO,"绑定号码不正确");
			put(SERIAL_NUM_EXIST,"");
			put(TERM_MERCHANT_EXIST,"");
			put(FILE_NOT_EXISTS,"文件不存在");
			put(REQUEST_ERROR,"终端请求报文有误");
			put(REQUEST_OUT_OF_LIMIT,"请求连接数超限");
			put(SYSTEM_BUSY,"系统繁忙");
			put(SYSTEM_ERROR,"系统错误");
			put(CHECH_SIGN_ERROR,"签名验证失败，证书不合法");
			put(UPDATE_CERT_ERROR,"证书更新失败");
			put(CAN_NOT_CONNECT,"网络连接失败，请检查网络连接");
			put(DATA_ANALYSIS_ERROR,"数据解析失败");
			put(OTHER_ERROR,"其他异常");
			put(MD5_FAIL,"MD5检验错");
			put(NO_DATA_TO_UPDATE,"没有可以更新的应用");
			put(UPDATE_DRIVER_ERROR,"驱动升级异常");
			
		}
	};
	
	
	
}
