package com.brilabex.aura.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
	/** Free space a storage needs to be offered for the data. */
	public static final long EXT_SIZE_FREE_REQUIRED = 500L * 1024 * 1024;

	/**
	 * Looks for a data dir with the ini files dir and settings.ini, the current path first, then
	 * dirName under each root; the one found becomes the current path.
	 */
	public static boolean brilabexDirExist(File[] roots, String dirName, String iniDir)
	{
		if (new File(Utils.getBrilabexDirPath(), iniDir + "/settings.ini").isFile())
		{
			return true;
		}
		if (roots != null)
		{
			for (File root : roots)
			{
				File dir = root == null ? null : new File(root, dirName);
				if (dir != null && new File(dir, iniDir + "/settings.ini").isFile())
				{
					Utils.setBrilabexDirPath(dir.getAbsolutePath());
					return true;
				}
			}
		}
		return false;
	}

	public static String getSDCardPath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static long getFreeDriveSpace(String path)
	{
		return new File(path).getUsableSpace();
	}

	/** Writes the stream into the file and closes both. */
	public static void copy(InputStream in, File file) throws IOException
	{
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, len);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
