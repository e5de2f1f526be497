/*
 * Implements IBaseSysDev for a terminal. It reads the serial number through TerminalManager,
 * caching it and retrying once, and reboots through a shell helper. It installs an APK by calling
 * the package service through reflection, then blocks until an observer reports the result. The
 * installPending and installFlag fields pass that result from the observer callback back to the
 * waiting installApk call.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.IPackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;
import com.evretec.utils.shell.ShellCmdHelper;

import java.io.File;

public class BaseSysDevImpl implements IBaseSysDev {

	private boolean installPending = true;
	private boolean installFlag = false;
	
	/**
	 * Both placeholder values count as no usable serial and cause the number to be read again.
	 */
	public static final String defaultSn = "00000000000000";
	
	public static final String errorSn = "000000";
	
	private ShellCmdHelper shellCmdHelper = ShellCmdHelper.getInstance();
	private TerminalManager terminalManager = TerminalManager.getInstance();
	
	/**
	 * Caches the serial number. Because it starts empty, the first call reads it from the device.
	 */
	private String snNum = "";

	@Override
	public String getTmSerialNum(Context context) {
		try {
			if(StringUtil.isEmpty(snNum) || defaultSn.equals(snNum) || errorSn.equals(snNum)){
				DeviceMaster.getInstance().init(context);
				snNum = terminalManager.getProductCmd((byte)1);
				Log.e("XXX", "snNum----:" + snNum);
				if(!StringUtil.isEmpty(snNum)&&!defaultSn.equals(snNum)&&!errorSn.equals(snNum)){
				}else {
					// first read gave no usable serial number, try once more
					DeviceMaster.getInstance().init(context);
					snNum = terminalManager.getProductCmd((byte)1);
					Log.e("XXX", "snNum:" + snNum);
				}
			}else{
				Log.e("XXX", snNum);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(StringUtil.isEmpty(snNum)){
			snNum = defaultSn;
		}
		return snNum;
	}

	@Override
	public boolean reboot() {
		return shellCmdHelper.reboot();
	}

	private class PackageInstallObserver extends IPackageInstallObserver2.Stub {
		@Override
		public void onUserActionRequired(Intent intent) throws RemoteException {
		}

		@Override
		public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras)
				throws RemoteException {
			Log.d("packageInstalled", basePackageName + ", " + String.valueOf(returnCode));
			installPending = false;
			// A returnCode of 1 is the package manager's success code, and any other code marks
			// the install as failed.
			installFlag = returnCode == 1;
		}
	};

	@Override
	public boolean installApk(Context context, String apkPath) {
		File apkFile = new File(apkPath);
		boolean status = false;
		// This is reset before each install so the wait loop below waits for this install's
		// observer. A missing file returns false before the loop.
		installPending = true;
		try {
			if (!apkFile.exists()) {
				return status;
			}
			// ServiceManager is hidden, so it is reached through reflection
			IBinder b = (IBinder) Class.forName("android.os.ServiceManager")
					.getMethod("getService", String.class).invoke(null, "package");
			IPackageManager mIpm = IPackageManager.Stub.asInterface(b);
			// VerificationParams and this installPackage form are hidden and gone from later levels
			Class<?> vpClass = Class.forName("android.content.pm.VerificationParams");
			Object mVp = vpClass.getConstructor(Uri.class, Uri.class, Uri.class, int.class,
					Class.forName("android.content.pm.ManifestDigest")).newInstance(null, null, null, -1, null);
			mIpm.getClass().getMethod("installPackage", String.class, IPackageInstallObserver2.class, int.class,
					String.class, vpClass, String.class).invoke(mIpm, apkPath, new PackageInstallObserver(), 2, null, mVp, null);
			// Polls every 10 ms with no timeout, so the call returns only after onPackageInstalled
			// has cleared installPending.
			while (installPending) {
				Thread.sleep(10L);
			}
			status = installFlag;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return status;
	}

	@Override
	public String getBandNum() {
		return "12345678";
	}
}
