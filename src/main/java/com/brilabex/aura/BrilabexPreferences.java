/*
 * Reads the fullscreen flag from the private preferences file named PREFS_NAME; it is false when
 * never stored, and Downloader uses the same file.
 */
package com.brilabex.aura;

import android.content.Context;

public class BrilabexPreferences
{
	public static final String PREFS_NAME = "BrilabexPreferences";
	private static final String KEY_FULLSCREEN = "fullscreen";

	public static boolean getFullscreen(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FULLSCREEN, false);
	}
}
