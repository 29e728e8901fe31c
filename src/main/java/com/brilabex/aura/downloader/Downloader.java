/*
 * Decides whether the unpacked resources must be (re)installed and records the versionCode after
 * an unpack, storing it in the shared BrilabexPreferences file.
 */
package com.brilabex.aura.downloader;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brilabex.aura.BrilabexPreferences;
import com.brilabex.aura.utils.Utils;

import java.io.File;

/**
 * This build takes its resources from the expansion archive that DownloaderActivity unpacks.
 */
public class Downloader
{
	private static final String KEY_RESOURCES_VERSION = "resourcesVersionCode";

	/**
	 * Always true in this build.
	 */
	public static boolean isDownloaderNeeded()
	{
		return true;
	}

	/** The resources are missing, or were installed for another versionCode. */
	public static boolean shouldUpdateResources(Context context)
	{
		if (!new File(Utils.getBrilabexDirPath(), Utils.getIniFilesDir()).isDirectory())
		{
			return true;
		}
		int installed = context.getSharedPreferences(BrilabexPreferences.PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_RESOURCES_VERSION, -1);
		// -1 means no version was ever recorded, which counts as current when the ini directory
		// exists. Example: stored 41 and versionCode 42 gives true, stored 42 gives false, nothing
		// stored gives false.
		return installed != -1 && installed != getVersionCode(context);
	}

	static void setResourcesVersion(Context context)
	{
		context.getSharedPreferences(BrilabexPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(KEY_RESOURCES_VERSION, getVersionCode(context)).apply();
	}

	static int getVersionCode(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// 0 when the package cannot be found.
			return 0;
		}
	}
}
