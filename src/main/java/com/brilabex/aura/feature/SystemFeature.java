/*
 * Holds the embedded-mode flag and passes the engine's analytics events unchanged to FlurryHelper.
 */
package com.brilabex.aura.feature;

import com.brilabex.aura.helpers.FlurryHelper;

public class SystemFeature
{
	private boolean mLibrary = false;

	/** Whether navigation runs embedded in another app. */
	public void setLibrary(boolean library)
	{
		mLibrary = library;
	}

	public void logEvent(String event, String params, int mode)
	{
		FlurryHelper.logEvent(event, params, mode);
	}
}
