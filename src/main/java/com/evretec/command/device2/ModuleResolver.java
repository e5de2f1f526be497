/*
 * Resolves a module id to a display name from the terminal's device model code. For code 4 it
 * opens the app's own APK and hides certain ids unless a matching native library is packaged, then
 * reads the I80 table. Code 7 reads the I50 table directly, and any other code or failure yields
 * null.
 */
package com.evretec.command.device2;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.evretec.command.terminal.TerminalCommand2;
import com.evretec.command.terminal.DeviceModel;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ModuleResolver
{
	/**
	 * Returns the single instance, which is created when this call first loads InstanceHolder.
	 */
	public static ModuleResolver getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder
	{
		private static ModuleResolver INSTANCE = new ModuleResolver();
	}

	public String getModuleName(Context context, int module)
	{
		try
		{
			DeviceModel model = TerminalCommand2.getInstance()
					.getDeviceModel();
			if (model.getCode() == 4)
			{
				// Kernel modules are only reported when their native library is packaged in the APK
				ApplicationInfo ai = context.getApplicationInfo();
				// The finally block closes the archive on every return path, including the early
				// null returns.
				ZipFile zf = new ZipFile(ai.sourceDir);
				try
				{
				// Example: with neither lib/armeabi/libsmartamex.so nor its armeabi-v7a copy in
				// the APK, module 8 returns null before any table lookup.
				if (module == 8 && !hasLibrary(zf, "libsmartamex.so"))
				{
					return null;
				}

				if (module == 16 && !hasLibrary(zf, "libsmartpaywave.so"))
				{
					return null;
				}

				if (module == 9 && !hasLibrary(zf, "libsmartpaypass.so"))
				{
					return null;
				}
				if (module == 19 && !hasLibrary(zf, "libsmartunion.so"))
				{
					return null;
				}

				if (module == 17 && !hasLibrary(zf, "libsmartjcb.so"))
				{
					return null;
				}
				if (module == 18 && !hasLibrary(zf, "libsmartdiscover.so"))
				{
					return null;
				}
				return ModuleNames.MODULE_NAMES_I80.get(module);
				}
				finally
				{
					zf.close();
				}
			}

			else if (model.getCode() == 7)
			{
				return ModuleNames.MODULE_NAMES_I50.get(module);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private boolean hasLibrary(ZipFile zipFile, String lib)
	{
		// Only the armeabi and armeabi-v7a folders are searched, so a library found only under
		// another ABI folder counts as missing.
		ZipEntry entry = zipFile.getEntry("lib/armeabi/" + lib);
		if (entry != null)
		{
			return true;
		}

		entry = zipFile.getEntry("lib/armeabi-v7a/" + lib);

		if (entry != null)
		{
			return true;
		}
		return false;
	}
}
