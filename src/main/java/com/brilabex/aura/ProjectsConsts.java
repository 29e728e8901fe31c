package com.brilabex.aura;

import android.media.AudioManager;

/**
 * This build's constants: 15 Facebook app id, 16 Flurry key (this build has neither), 20 default
 * audio stream type.
 */
public class ProjectsConsts
{
	public static String getString(int id)
	{
		return null;
	}

	public static int getInt(int id)
	{
		switch (id)
		{
			case 20:
				return AudioManager.STREAM_MUSIC;
			default:
				return 0;
		}
	}
}
