/*
 * Gives a single shared controller for reading codes through the ScannerCommand singleton. QRCode
 * hands one blocking request straight to the command. QRCode2 builds a timed wait out of the
 * private non-blocking read, polling it until a result arrives or the timeout runs out, and then
 * closes the non-blocking read.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.scanner.ScannerCommand;
import com.evretec.exception.SDKException;

/**
 * 扫码模块控制器
 * 
 */

public class ScannerController {

	private static ScannerController scannerController = null;

	private Context context = null;

	private ScannerController() {

	}

	private ScannerController(Context context) {
		this.context = context;
	}

	public static ScannerController getInstance() {
		if (scannerController == null) {
			synchronized (ScannerController.class) {
				if (scannerController == null) {
					scannerController = new ScannerController();
				}
			}
		}
		return scannerController;
	}

	/**
	 * A context given after the instance exists is ignored; only the first creation keeps its
	 * application context.
	 */
	public static ScannerController getInstance(Context context) {
		if (scannerController == null) {
			synchronized (ScannerController.class) {
				if (scannerController == null) {
					scannerController = new ScannerController(
							context.getApplicationContext());
				}
			}
		}
		return scannerController;
	}

	/**
	 * 获取二维码（同步阻塞，无超时控制）
	 * 
	 * @param type
	 *            [5b]bit0-----键盘通讯开关 0关-1开
	 * @return 二维码信息
	 */
	public byte[] QRCode(byte type) throws SDKException {
		return ScannerCommand.getInstance().getQRCode(type);
	}

	/**
	 * 获取二维码（异步阻塞，有超时控制）
	 * 
	 * @param timeout
	 *            超时时间1~255s
	 * @return 二维码信息
	 */
	public byte[] QRCode2(byte timeout) throws SDKException {
		byte[] result = null;
		// The byte is read as unsigned, so a timeout of 128 to 255 seconds is waited out in full.
		long millisecond = (timeout & 0xFF) * 1000L;// 需要阻塞毫秒数
		long startTamp = System.currentTimeMillis();
		// A timeout of 0 gives 0 ms, so the loop is skipped and the timeout error is thrown at
		// once. With 3 it polls for about 3000 ms, roughly 60 times at 50 ms each.
		while ((System.currentTimeMillis() - startTamp) < millisecond) {
			try {
				// Each poll waits 50 ms first; an interrupt is printed and swallowed, so the wait
				// carries on.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}// -------------休眠
			result = this.QRCodeNonblock();
			if (result != null) {
				break;
			}
		}
		if (result == null) {// 阻塞取结果超时处理
			System.out.println("超时啦");
			// The non-blocking read is closed before the timeout error is thrown, just as it is
			// after a successful read.
			this.QRcodeNonblockClose();
			throw new SDKException(
					SDKException.COMMUNICATE_ERROR_TIMEOUT);
		}
		this.QRcodeNonblockClose();// 成功取到结果，关闭二维码监听等待
		return result;
	}

	/**
	 * 获取二维码（异步非阻塞，即刻返回）
	 * 
	 * @return 二维码信息
	 */
	private byte[] QRCodeNonblock() throws SDKException {
		return ScannerCommand.getInstance().getQRCodeNonblock();
	}

	/**
	 * qrcode模块小边非阻塞模块关闭
	 * 
	 * @return true表示成功，false表示失败
	 */
	private boolean QRcodeNonblockClose() throws SDKException {
		return ScannerCommand.getInstance().closeQRCodeNonblock();
	}

}
