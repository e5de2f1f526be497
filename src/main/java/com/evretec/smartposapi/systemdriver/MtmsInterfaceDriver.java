/*
 * Binds to the remote MTMS service over AIDL so callers can read and set its enable value.
 * getInstance keeps one shared instance and the first non-null context it is given. init only asks
 * Android to bind, and the engine becomes usable later, when onServiceConnected sets engine and
 * isBinded. Until then, getMtmsEnableVal and setMtmsEnableVal log an error and return false.
 * releases unbinds and clears the same two fields.
 */
package com.evretec.smartposapi.systemdriver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.aidl.driveupdate.MtmsInterface;

public class MtmsInterfaceDriver {

	private final static String TAG = "MtmsInterfaceDriver";

	private static MtmsInterfaceDriver instance;
	private static Context mContext;

	private boolean isBinded = false;

	private MtmsInterface engine;

	/**
	 * Returns null for a null context. A context passed after the first successful call is
	 * ignored, because mContext is set only when the instance is created.
	 */
	public static MtmsInterfaceDriver getInstance(Context context) {
		if (context == null) {
			return null;
		}
		if (instance == null) {
			instance = new MtmsInterfaceDriver();
			mContext = context;
		}
		return instance;
	}

	/**
	 * Returns true at once when engine is already set. Otherwise it returns whether bindService
	 * accepted the request, which does not mean the connection is ready. Any exception during the
	 * bind gives false.
	 */
	public boolean init() {
		boolean ifConnection = false;
		if (engine != null) {
			return true;
		}
		Intent intent = null;
		boolean bindRes;
		try {
			intent = new Intent("com.evretec.aidl.MtmsInterface");
			intent.setPackage("com.evretec.mtms");
			bindRes = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "MtmsInterface bindRes:" + bindRes);
			ifConnection = bindRes ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
			ifConnection = false;
		}
		return ifConnection;
	}

	public boolean getMtmsEnableVal() {
		boolean isStop = false;
		if (!isBinded) {
			Log.e(TAG, "MtmsInterface 接口功能未初始化");
			return isStop;
		}
		try {
			int result = engine.getMTMSEnableVal();
			// A service result of 1 maps to true and any other value to false. A RemoteException
			// also leaves false.
			isStop = (result == 1 ? true : false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isStop;
	}

	public boolean setMtmsEnableVal(boolean isStop) {
		boolean isOK = false;
		if (!isBinded) {
			Log.e(TAG, "MtmsInterface 接口功能未初始化");
			return isOK;
		}
		try {
			int result = engine.setMTMSEnableVal(isStop ? 1 : 0);
			// For the setter, the service signals success with 0. Any other result, or a
			// RemoteException, returns false.
			isOK = (result == 0) ? true : false;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isOK;
	}

	public void releases() {
		unBind();
	}

	/**
	 * isBinded and engine are cleared here as well as in onServiceDisconnected.
	 */
	private void unBind() {
		// Only a connection already reported by onServiceConnected is unbound. A bind requested by
		// init that has not connected yet is left in place.
		if (isBinded) {
			Log.d(TAG, "unBind-----");
			if (mContext != null) {
				mContext.unbindService(serviceConnection);
			}
			isBinded = false;
			engine = null;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("TAG", "onServiceDisconnected:name:" + name.getClassName());
			isBinded = false;
			engine = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("TAG", "enginex:" + service);
			engine = MtmsInterface.Stub.asInterface(service);
			isBinded = true;
		}
	};
}
