/*
 * Shows a spinner that can't be cancelled on the UI thread, then copies the data dir tree on the
 * background thread. Afterwards it dismisses the spinner and, only when a path came back, makes
 * that path the current data dir through Utils.setBrilabexDirPath, so later getBrilabexDirPath
 * calls see the copy.
 */
package com.brilabex.aura.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.brilabex.aura.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Copies the data dir into the app's external sandbox dir, makes the copy the current path and
 * returns it; null on failure.
 */
public class CopyBrilabexDirAsyncTask extends AsyncTask<Void, Void, String>
{
	private static final String LOG_TAG = CopyBrilabexDirAsyncTask.class.getCanonicalName();

	private final Activity mActivity;
	private ProgressDialog mProgressDlg = null;

	public CopyBrilabexDirAsyncTask(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	protected void onPreExecute()
	{
		mProgressDlg = new ProgressDialog(mActivity);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDlg.setMessage(Utils.getBrilabexString(mActivity, R.string.title_copying));
		mProgressDlg.setCancelable(false);
		mProgressDlg.show();
	}

	@Override
	protected String doInBackground(Void... params)
	{
		File sandboxDir = Utils.getExternalSandboxDir(mActivity);
		if (sandboxDir == null)
		{
			// Without external storage there is nowhere to copy to; null leaves the current path
			// unchanged.
			return null;
		}
		File target = new File(sandboxDir, Utils.getBrilabexDirName());
		try
		{
			copy(new File(Utils.getBrilabexDirPath()), target);
			return target.getAbsolutePath();
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Failed to copy the data dir", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (mProgressDlg != null && !mActivity.isFinishing())
		{
			mProgressDlg.dismiss();
		}
		if (result != null)
		{
			Utils.setBrilabexDirPath(result);
		}
	}

	private static void copy(File src, File dst) throws IOException
	{
		if (src.isDirectory())
		{
			// An existing directory at dst is reused and children are copied under the same names,
			// so a second run overwrites files instead of failing.
			if (!dst.isDirectory() && !dst.mkdirs())
			{
				throw new IOException("Cannot create " + dst);
			}
			String[] children = src.list();
			// list() gives null when the dir can't be read. Any IOException stops the whole copy
			// and leaves the files already copied in place.
			if (children == null)
			{
				throw new IOException("Cannot read " + src);
			}
			for (String child : children)
			{
				copy(new File(src, child), new File(dst, child));
			}
			return;
		}
		FileUtils.copy(new FileInputStream(src), dst);
	}
}
