/*
 * Binds to a remote update service, obtains a DriveUpdate handle from its engine once connected,
 * and forwards driver-package updates and version or result queries to that handle. getInstance
 * keeps one shared instance and the first non-null context. init requests the bind, and the public
 * methods work only after onServiceConnected has set isBinded and driveUpdate. The static
 * isRunning flag allows one update at a time: updatePackage sets it, and the service's end
 * callback or a failed remote call clears it.
 */
package com.evretec.smartposapi.systemdriver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.aidl.driveupdate.DriveUpdate;
import com.evretec.aidl.driveupdate.DriveUpdateServiceEngine;
import com.evretec.aidl.driveupdate.UpdateInfo;
import com.evretec.aidl.driveupdate.UpdateListener;
import com.evretec.utils.StringUtil;

import java.util.List;

public class SystemDriveUpdate {

	private final static String ACTION = "com.evretec.aidlserver.UpdateService";

	private final static String TAG = "SystemDriveUpdate";

	private DriveUpdate driveUpdate = null;

	private static SystemDriveUpdate instance;
	private static Context mContext;

	/**
	 * This flag is static, so it is shared by every caller in the process, independent of the
	 * instance.
	 */
	private static boolean isRunning = false;

	private boolean isBinded = false;

	private DriveUpdateServiceEngine engine;

	public static SystemDriveUpdate getInstance(Context context) {
		if (context == null) {
			return null;
		}
		if (instance == null) {
			instance = new SystemDriveUpdate();
			mContext = context;
		}
		return instance;
	}

	/**
	 * Expects a prior successful getInstance, because mContext is used directly. Each call issues
	 * a new bindService request, with no check for an existing connection. The returned value only
	 * says whether the request was accepted.
	 */
	public boolean init() {
		Intent intent = new Intent("com.evretec.aidlserver.UpdateService");
		intent.setPackage("com.evretec.updateservice");
		boolean bindRes = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		Log.d(TAG, "UpdateService bindRes:" + bindRes);
		return bindRes;
	}

	/**
	 * Returns false without calling the listener for an empty path or a null listener. When not
	 * connected, it returns false and calls onEndUpdate(false, ...). While another update runs, it
	 * sends only a progress message and returns true. It returns true once the request is handed
	 * to the service, and false if that call throws. The update's outcome arrives through the
	 * listener.
	 */
	public boolean updatePackage(final String path, final DriveUpdateListener listener) {
		boolean ifOK = true;
		if (StringUtil.isEmpty(path) || listener == null) {
			return false;
		}
		if (!isBinded || driveUpdate == null) {
			Log.e(TAG, "系统驱动更新功能未初始化");
			// The assignment inside the argument sets both the value passed to the listener and
			// the value returned.
			listener.onEndUpdate(ifOK = false, "系统驱动更新功能未初始化");
			return ifOK;
		}
		try {
			if (isRunning) {
				Log.d(TAG, "正在升级驱动中。。。");
				listener.onProgressMessage("正在升级驱动中。。。");
				return true;
			}
			isRunning = true;
			// The stub relays each service callback to the caller's listener, so progress and the
			// end result come back asynchronously.
			driveUpdate.updatePackage(path, new UpdateListener.Stub() {

				@Override
				public void onProgressMessage(String progressMessage) throws RemoteException {
					listener.onProgressMessage(progressMessage);
				}

				@Override
				public void onEndUpdate(boolean ifSuccess, String resMessage) throws RemoteException {
					listener.onEndUpdate(ifSuccess, resMessage);
					// The flag is cleared when the service reports the end or, below, when the call
					// itself fails, so an update that never ends keeps later requests blocked.
					isRunning = false;
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
			isRunning = false;
			ifOK = false;
		}
		return ifOK;
	}

	private void unBind() {
		if (isBinded) {
			Log.d("tag", "unBind-----");
			if (mContext != null) {
				mContext.unbindService(serviceConnection);
			}
			driveUpdate = null;
			isBinded = false;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
			driveUpdate = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			engine = DriveUpdateServiceEngine.Stub.asInterface(service);
			Log.d("TAG", "1engine:" + engine);
			// If getDriveUpdate throws, isBinded still becomes true while driveUpdate stays null.
			// This is why the query methods check driveUpdate as well as isBinded.
			try {
				driveUpdate = engine.getDriveUpdate();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Log.d("TAG", "1driveUpdate:" + driveUpdate);
			isBinded = true;
			Log.e(TAG, "-1-1 driveUpdate:" + driveUpdate);
			Log.e(TAG, "-2-2 driveUpdate:" + driveUpdate);
		}
	};

	/**
	 * Returns null when not bound, when driveUpdate is null, or on a RemoteException. Otherwise it
	 * returns the list exactly as the service supplies it.
	 */
	public List<UpdateInfo> getUpdateResult() {
		Log.e(TAG, "0000 driveUpdate:" + driveUpdate);
		if (!isBinded) {
			Log.e(TAG, "系统驱动更新功能未初始化");
			return null;
		}
		try {
			Log.e(TAG, "11111 driveUpdate:" + driveUpdate);
			if (driveUpdate != null) {
				Log.e(TAG, "222 driveUpdate:" + driveUpdate);
				return driveUpdate.checkUpdateResult();
			}
			Log.e(TAG, "333 driveUpdate:" + driveUpdate);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when not connected or when the remote call throws.
	 */
	public String getTmDriveVer() {
		if (!isBinded || driveUpdate == null) {
			Log.e(TAG, "系统驱动更新功能未初始化");
			return null;
		}
		String ver = null;
		try {
			ver = driveUpdate.getTmDriveVer();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ver;
	}

	/**
	 * Follows the same null rules as getTmDriveVer, but returns the service's list of UpdateInfo
	 * entries instead of a single string.
	 */
	public List<UpdateInfo> getTmDriveVerOri() {
		if (!isBinded || driveUpdate == null) {
			Log.e(TAG, "系统驱动更新功能未初始化");
			return null;
		}
		List<UpdateInfo> ver = null;
		try {
			ver = driveUpdate.getTmDriveVerOri();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ver;
	}

}
