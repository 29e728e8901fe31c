/*
 * Constructing one installs it as the default handler for threads that have no handler of their
 * own. On a crash it writes the package, thread name and stack trace to the log and to
 * CrashlyticsHelper, then passes the exception to the default handler it replaced, if there was
 * one.
 */
package com.brilabex.aura;

import android.content.Context;
import android.util.Log;

import com.brilabex.aura.helpers.CrashlyticsHelper;

/**
 * Logs an uncaught exception, then hands it on to the handler it replaced.
 */
public class BrilabexUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String LOG_TAG = BrilabexUncaughtExceptionHandler.class.getCanonicalName();

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mPrevious;

	public BrilabexUncaughtExceptionHandler(Context context)
	{
		mContext = context;
		// The old handler is read before the replacement, otherwise chaining would lead back to
		// this object.
		mPrevious = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		String msg = mContext.getPackageName() + " crashed in thread " + thread.getName();
		Log.e(LOG_TAG, msg, ex);
		CrashlyticsHelper.log(msg + ": " + Log.getStackTraceString(ex));
		if (mPrevious != null)
		{
			mPrevious.uncaughtException(thread, ex);
		}
	}
}
