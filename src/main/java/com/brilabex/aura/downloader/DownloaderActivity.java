/*
 * The result is set to RESULT_CANCELED before any work, so every exit without a finished unpack
 * reports cancelled. An AsyncTask unpacks the archive on a background thread. onPostExecute runs
 * on the main thread: on success it records the resources version and sets RESULT_OK, on failure
 * it shows a toast. In both cases it finishes the activity.
 */
package com.brilabex.aura.downloader;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brilabex.aura.R;
import com.brilabex.aura.utils.FileUtils;
import com.brilabex.aura.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the expansion archive (main.versionCode.package.obb, a zip in the obb dir) into the data
 * dir. Fetching a missing archive from the store needs the store's licence service, which this
 * build does not have: then the result is RESULT_CANCELED.
 */
public class DownloaderActivity extends Activity
{
	private static final String LOG_TAG = DownloaderActivity.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		// Example: versionCode 42 and package com.brilabex.aura give main.42.com.brilabex.aura.obb
		// inside getObbDir().
		final File archive = new File(getObbDir(),
				"main." + Downloader.getVersionCode(this) + "." + getPackageName() + ".obb");
		final File target = new File(Utils.getBrilabexDirPath());

		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// A missing or unreadable archive throws IOException from the ZipFile
					// constructor and ends here with false, like a failed copy.
					unpack(archive, target);
					return true;
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "Failed to unpack " + archive, e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean unpacked)
			{
				if (unpacked)
				{
					// The version is recorded only after every entry was copied.
					Downloader.setResourcesVersion(DownloaderActivity.this);
					setResult(RESULT_OK);
				}
				else
				{
					Toast.makeText(DownloaderActivity.this, R.string.message_aes_unpack_failed, Toast.LENGTH_LONG).show();
				}
				finish();
			}
		}.execute();
	}

	private static void unpack(File archive, File target) throws IOException
	{
		ZipFile zip = new ZipFile(archive);
		try
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// Entry names are taken as paths below the target directory, for example
				// "ini/a.ini" becomes target/ini/a.ini.
				File file = new File(target, entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// Parents are created for every file, because an archive need not list its
				// directory entries before the files in them.
				file.getParentFile().mkdirs();
				FileUtils.copy(zip.getInputStream(entry), file);
			}
		}
		finally
		{
			// The finally block closes the archive even when a copy throws.
			zip.close();
		}
	}
}
