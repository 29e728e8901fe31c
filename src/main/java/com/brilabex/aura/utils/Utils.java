package com.brilabex.aura.utils;

import android.content.Context;

import com.brilabex.aura.R;

import java.io.File;

public class Utils
{
	private static final String BRILABEX_DIR_NAME = "Brilabex";
	private static final String INI_FILES_DIR = "ini";

	private static String mBrilabexDirPath = null;

	/** The string with %app_name% replaced by the app's name. */
	public static String getBrilabexString(Context context, int id)
	{
		return context.getString(id).replace("%app_name%", context.getString(R.string.app_name));
	}

	public static String getBrilabexDirName()
	{
		return BRILABEX_DIR_NAME;
	}

	public static String getIniFilesDir()
	{
		return INI_FILES_DIR;
	}

	/** The data dir: the one set last, else the app's dir on the external storage. */
	public static String getBrilabexDirPath()
	{
		if (mBrilabexDirPath == null)
		{
			return FileUtils.getSDCardPath() + "/" + BRILABEX_DIR_NAME;
		}
		return mBrilabexDirPath;
	}

	public static void setBrilabexDirPath(String path)
	{
		mBrilabexDirPath = path;
	}

	/** The removable storage the system names in SECONDARY_STORAGE, or null. */
	public static String getSecondaryStorage()
	{
		String storages = System.getenv("SECONDARY_STORAGE");
		if (storages == null || storages.isEmpty())
		{
			return null;
		}
		return storages.split(":")[0];
	}

	public static boolean isSdCardWritable()
	{
		String sdCard = getSecondaryStorage();
		return sdCard != null && new File(sdCard).canWrite();
	}

	public static File getExternalSandboxDir(Context context)
	{
		return context.getExternalFilesDir(null);
	}
}
