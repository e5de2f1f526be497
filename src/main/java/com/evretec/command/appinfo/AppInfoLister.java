/*
 * Builds a list of app descriptors by scanning each subdirectory of a fixed relative app directory
 * for an apk and reading its package metadata through PackageManager. One lazily created instance
 * holds the Context taken from DeviceMaster, and listApps passes that Context to getArchiveInfo
 * for each apk it finds.
 */
package com.evretec.command.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.apiservice.tms.TmsAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppInfoLister {

	private static final class SingletonHolder {
		private static AppInfoLister instance = null;

		/**
		 * Both the synchronized method and the inner check guard creation, so concurrent first
		 * calls still build only one instance.
		 */
		public static synchronized AppInfoLister getInstance() {
			if (instance == null) {
				synchronized (SingletonHolder.class) {
					if (instance == null) {
						instance = new AppInfoLister();
					}
				}
			}

			return instance;
		}
	}

	private Context context = DeviceMaster.getInstance().getContext();

	/**
	 * This is a relative path, so java.io.File resolves it against the process working directory.
	 */
	private final String appDir = "privdata/app";

	private AppInfoLister() {

	}

	public static AppInfoLister getInstance() {
		return SingletonHolder.getInstance();
	}

	// Each subdirectory of the app directory holds one installed apk
	public TmsAppInfo[] listApps() {
		File sRoot = new File(appDir);
		// Null means the directory is absent or empty. An array, possibly empty, means it was
		// scanned but may have yielded no parsable apks.
		if (!sRoot.exists() || !sRoot.isDirectory()) {
			return null;
		}

		File[] listFiles = sRoot.listFiles();

		if (listFiles == null || listFiles.length <= 0) {
			return null;
		}

		List<TmsAppInfo> list = new ArrayList<TmsAppInfo>();

		File tf;
		PackageInfo info;
		for (int i = 0; i < listFiles.length; i++) {
			tf = findApk(listFiles[i]);
			if (tf == null) {
				continue;
			}

			info = getArchiveInfo(context, tf.getPath());
			if (info == null) {
				continue;
			}

			list.add(new TmsAppInfo(tf.getName(), info.versionName, info.packageName, info.versionCode, listFiles[i].getName()));
		}

		return list.toArray(new TmsAppInfo[list.size()]);
	}

	/**
	 * Returns the first file ending in ".apk" in listing order, or null for a non-directory.
	 */
	private File findApk(File fd) {
		if (fd.isDirectory() && fd.exists()) {
			File[] lf = fd.listFiles();
			for (File f : lf) {
				if (f.getName().endsWith(".apk")) {
					return f;
				}
			}
		}

		return null;
	}

	public static PackageInfo getArchiveInfo(Context cx, String path) {
		File f = new File(path);
		if (!f.exists()) {
			return null;
		}

		PackageManager pm = cx.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);

		return info;
	}
}
