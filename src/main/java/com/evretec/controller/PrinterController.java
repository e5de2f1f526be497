/*
 * Wraps the printer command singleton in a single shared controller: each public method turns its
 * arguments into the bytes a PrinterCommand call expects and passes the call on. Setting calls
 * such as paper feed, font, alignment and attributes return the command's boolean. Print, status
 * and black-mark calls instead run the command's PrintRespCode through transformPrintRespCode,
 * which gives a numeric code that is 0 on success. The two image methods share one header layout
 * of three two-byte length fields, with the width padded up to a multiple of 8 and capped at 384.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.printer.PrinterCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

/**
 * 打印机控制器
 * 
 */

public class PrinterController {

	/**
	 * Shared instance, created on the first getInstance call; whichever overload runs first
	 * decides whether a context is kept.
	 */
	private static PrinterController printerController = null;

	/**
	 * Holds the application context only when the instance was first created through
	 * getInstance(Context); otherwise it stays null.
	 */
	private Context context = null;

	/**
	 * Attribute selectors for setPrinterParam; each constant's value is cast to one byte and sent
	 * as the parameter id.
	 */
	public enum PrinterAttribute {
		// 文字放大比x轴
		SCALE_X(0x01),

		// 文字放大比y轴
		SCALE_Y(0x02),

		// 左边距
		MAGIN_LEFT(0x03),

		// 右边距
		MAGIN_RIGHT(0x04),

		// 行间距
		LINE_SPACE(0x05),

		// 打印加热点数设置
		PRN_GRAYSET(0x07);

		private final int value;

		private PrinterAttribute(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	// 条形码1
	public static final int BARCODE_TYPE_ONE = 0;

	// 条形码2
	public static final int BARCODE_TYPE_TWO = 1;

	// 算法8*16
	public static final int FONT_HZ16ST_ASC8x16E = 1;

	// 算法12*24
	public static final int FONT_HZ16ST_ASC12x24E = 2;

	// 算法8*16
	public static final int FONT_HZ24ST_ASC8x16E = 3;

	// 算法12*24s
	public static final int FONT_HZ24ST_ASC12x24E = 4;

	// 左对齐
	public static final int ALIGN_TYPE_LEFT = 0x01;

	// 居中对齐
	public static final int ALIGN_TYPE_CENTER = 0x02;

	// 右对齐
	public static final int ALIGN_TYPE_RIGHT = 0x03;

	// code128a
	public static final int ALGORITHM_CODE128A = 0;

	// code128b
	public static final int ALGORITHM_CODE128B = 1;

	// code128c
	public static final int ALGORITHM_CODE128C = 2;

	// qrcode
	public static final int ALGORITHM_QRCODE = 255;

	private PrinterController() {

	}

	private PrinterController(Context context) {
		this.context = context;
	}

	/**
	 * 获取实例
	 */
	public static PrinterController getInstance() {
		// Double-checked creation: the outer test skips locking once the instance exists, and the
		// inner test under the class lock stops two threads that both saw null from building two
		// instances.
		if (printerController == null) {
			synchronized (PrinterController.class) {
				if (printerController == null) {
					printerController = new PrinterController();
				}
			}
		}
		return printerController;
	}

	/**
	 * 需要上下文context
	 * 
	 * @param context
	 *            上下文
	 */
	public static PrinterController getInstance(Context context) {
		// Only the first creation uses the argument; once an instance exists, the context passed
		// here is ignored. A null context on first creation fails with a NullPointerException from
		// getApplicationContext.
		if (printerController == null) {
			synchronized (PrinterController.class) {
				if (printerController == null) {
					// The application context is kept instead of the caller's, so a short-lived
					// caller such as an activity is not held by the singleton.
					printerController = new PrinterController(
							context.getApplicationContext());
				}
			}
		}
		return printerController;
	}


	/**
	 * 获取模块是否存在
	 * 
	 * @return 成功返回true，失败返回false
	 */
	public boolean initPrinter() throws SDKException {
		return PrinterCommand.getInstance().ping();
	}

	
	 /**获取打印机状态
	 *
	 */
	public byte getPrinterStatus() throws SDKException {
		// Status uses the same codes as the print methods, for example 8 when paper is out, and -1
		// for any response code not listed in transformPrintRespCode.
		return transformPrintRespCode(PrinterCommand.getInstance()
				.getPrintStatus());
	}
	/**
	 * 走纸
	 * 
	 * @param fLineStep
	 *            步数
	 * @return 根据接口返回结果封装
	 */
	public boolean takePaperLine(int fLineStep) throws SDKException {
		// The step count is narrowed to one byte, so only its low 8 bits reach the device: 300 is
		// sent as 44.
		return PrinterCommand.getInstance().setParamPair((byte) 0x4C,
				(byte) fLineStep);
	}

	/**
	 * 向后走纸
	 * 
	 * @param fLineStep
	 *            步数
	 * @return 根据接口返回结果封装
	 */
	public boolean takeBackPaperLine(int fLineStep) throws SDKException {
		return PrinterCommand.getInstance().setParamPair((byte) 0x42,
				(byte) fLineStep);
	}

	/**
	 * 打印机设置字体
	 * 
	 * @param iMed
	 * @return true表示成功，false表示失败
	 */
	public boolean setFont(int iMed) throws SDKException {
		return PrinterCommand.getInstance().setMode((byte) iMed);
	}

	/**
	 * 设置打印对齐方式
	 * 
	 * @param iConfig参数
	 * @return true表示成功，false表示失败
	 */
	public boolean setAligning(int iConfig) throws SDKException {
		return PrinterCommand.getInstance().setConfig((byte) iConfig);
	}

	/**
	 * 打印机参数设置
	 * 
	 * @param attribute
	 *            参数类型
	 * @param iValue
	 *            数值
	 * @return true表示成功，false表示失败
	 */
	public boolean setPrinterParam(PrinterAttribute attribute, int iValue)
			throws SDKException {
		return PrinterCommand.getInstance().setParameterBytes(
				(byte) attribute.getValue(), (byte) iValue);
	}

	/**
	 * 底层必须支持字符串打印，直接上传字符串,一般是gbk编码 打印直接转换成gbk字节数据发送
	 * 
	 * @param sPrintCodeGbk需要打印的内容
	 * @return 成功返回0，失败返回具体错误码
	 */
	public int printString(String sPrintCodeGbk) throws SDKException {
		if (sPrintCodeGbk == null) {// 参数非法处理
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] dataContent = StringUtil.str2bytesGBK(sPrintCodeGbk);
		// The eight-byte parameter block is all 0xFF, the same filler that printBlack and the
		// image methods use.
		byte[] parm = new byte[8];
		Arrays.fill(parm, (byte) 0xFF);
		return transformPrintRespCode(PrinterCommand.getInstance().printData(
				(byte) 0x5A, (byte) 0xFF, (byte) 0x00, null, parm, dataContent));
	}

	/**
	 * 底层必须支持字符串脚本打印，直接上传字符串,一般是gbk编码,内部处理字符串直接转换成gbk字节数据发送
	 * 
	 * @param sPrintCodeGbk
	 *            需要打印的内容
	 * @return 成功返回0，失败返回具体错误码
	 */
	public int printScript(String sPrintCodeGbk) throws SDKException {
		if (null == sPrintCodeGbk) {// 参数非法处理
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] dataContent = StringUtil.str2bytesGBK(sPrintCodeGbk);
		byte[] parm = new byte[8];
		Arrays.fill(parm, (byte) 0xFF);
		// Identical to printString except for the command byte, which is 0x4A here instead of
		// 0x5A.
		return transformPrintRespCode(PrinterCommand.getInstance().printData(
				(byte) 0x4A, (byte) 0xFF, (byte) 0x00, null, parm, dataContent));
	}

	/**
	 * 发送黑标打印指令
	 * 
	 * @return 成功返回0，失败返回具体错误码
	 */
	public int printBlack() throws SDKException {
		byte[] dataContent = new byte[8];
		Arrays.fill(dataContent, (byte) 0xFF);
		// The same all-0xFF array serves as both the parameter block and the data, and no header
		// is sent.
		return transformPrintRespCode(PrinterCommand.getInstance().printData(
				(byte) 0x4F, (byte) 0xFF, (byte) 0x00, null, dataContent,
				dataContent));
	}

	/**
	 * 预加载图片到打印机
	 * 
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @param buffer
	 *            图片数据长度
	 * @return 成功返回0，失败返回具体错误码
	 */
	public int printImg(int width, int height, int buffer) throws SDKException {

		if (width == 0 || height == 0) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int size = width;
		// Pads the width up to the next multiple of 8. A width of 100 leaves remainder 4, so 4 is
		// added and 104 is sent; a width already divisible by 8 is unchanged.
		int leneen = size % 8 != 0 ? (8 - size % 8) : 0;
		size += leneen;
		// The limit applies to the padded width, so 380 passes as 384, but 385 becomes 392 and is
		// rejected.
		if (size > 384) {
			throw new SDKException(
					SDKException.COMMUNICATE_ERR_IMG_WIDTH);

		}
		byte[] dataContent = new byte[8];
		Arrays.fill(dataContent, (byte) 0xFF);
		// Each len2LLVAR result contributes its first two bytes, giving a six-byte header of
		// padded width, height and buffer length in that order.
		byte[] h1 = LengthUtil.len2LLVAR(size);
		byte[] h2 = LengthUtil.len2LLVAR(height);
		byte[] h3 = LengthUtil.len2LLVAR(buffer);
		byte[] head = new byte[6];
		head[0] = h1[0];
		head[1] = h1[1];
		head[2] = h2[0];
		head[3] = h2[1];
		head[4] = h3[0];
		head[5] = h3[1];
		// No image bytes are sent by this call: the data block is the 0xFF filler, and the header
		// alone carries the sizes.
		return transformPrintRespCode(PrinterCommand.getInstance().printData(
				(byte) 0xFF, (byte) 0xFF, (byte) 0x00, head, dataContent,
				dataContent));
	}

	/**
	 * 传输图片到打印机,限制图片传输字节数据为5000字节以内
	 * 
	 * @param h1
	 *            宽度
	 * @param h2
	 *            高度
	 * @param h3
	 *            预留字段
	 * @param buffer
	 *            图片字节流数据
	 * @return 成功返回0，失败返回具体错误码
	 */
	public int printBitmap(int h1, int h2, int h3, byte[] buffer)
			throws SDKException {
		// A null buffer throws a NullPointerException here. The buffer may hold at most 4999
		// bytes, and a zero width or height is rejected.
		if (h1 == 0 || h2 == 0 || buffer.length >= 5000) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int size = h1;
		int leneen = size % 8 != 0 ? (8 - size % 8) : 0;
		size += leneen;
		if (size > 384) {
			throw new SDKException(
					SDKException.COMMUNICATE_ERR_IMG_WIDTH);
		}
		byte[] dataContent = new byte[8];
		Arrays.fill(dataContent, (byte) 0xFF);
		// Same header layout as printImg, except that the third field carries h3 rather than a
		// buffer length.
		byte[] p1 = LengthUtil.len2LLVAR(size);
		byte[] p2 = LengthUtil.len2LLVAR(h2);
		byte[] p3 = LengthUtil.len2LLVAR(h3);
		byte[] head = new byte[6];
		head[0] = p1[0];
		head[1] = p1[1];
		head[2] = p2[0];
		head[3] = p2[1];
		head[4] = p3[0];
		head[5] = p3[1];
		// Unlike printImg, the caller's buffer is sent as the data, after the header and the 0xFF
		// parameter block.
		return transformPrintRespCode(PrinterCommand.getInstance().printData(
				(byte) 0x4D, (byte) 0xFF, (byte) 0x00, head, dataContent,
				buffer));
	}

	/**
	 * 黑标检测
	 * 
	 * @return 成功返回0，失败返回具体错误码
	 * @see PrinterController#printBlack()
	 */
	public int checkBlackmark() throws SDKException {
		// Uses the command's paper feed and reports its result through the shared code mapping.
		return transformPrintRespCode(PrinterCommand.getInstance().feedPaper());
	}

	/**
	 * 打印二维码
	 * 
	 * @param h1
	 *            左右边距
	 * @param h2
	 *            上下边距
	 * @param s
	 *            纠错等级
	 * @param h3
	 *            size * 纠错等级
	 * @return 成功返回0，失败返回具体错误码
	 */
	public int printDimensionalBarCode(int h1, int h2, int s, int h3,
			String content) throws SDKException {
		// Only the error-correction argument s is turned into a two-byte length field. h1, h2 and
		// h3 pass through as ints, and the content is encoded as GBK bytes.
		return transformPrintRespCode(PrinterCommand.getInstance().printImage(
				h1, h2, LengthUtil.len2LLVAR(s), h3,
				StringUtil.str2bytesGBK(content)));
	}


	/**
	 * 将打印错误信息转化为错误码
	 * 
	 * @param code
	 *            错误信息
	 * @return 错误码
	 */
	private byte transformPrintRespCode(PrintRespCode code) {

		// The default -1 is returned for null or for any code not matched below.
		byte retCode = -1;

		if (PrintRespCode.Print_Success == code) {
			retCode = 0;
		} else if (PrintRespCode.Printer_PaperLack == code) {
			retCode = 8;
		} else if (PrintRespCode.Printer_PaperTypeError == code) {
			retCode = 16;
		} else if (PrintRespCode.Printre_TooHot == code) {
			retCode = 32;
		} else if (PrintRespCode.Printer_Busy == code) {
			retCode = 64;
		} else if (PrintRespCode.Printer_Vol_TooLow == code) {
			// 128 does not fit a signed byte, so this yields -128, and methods returning int pass
			// on -128, not 128.
			retCode = (byte) 128;
		}

		return retCode;
	}

}
