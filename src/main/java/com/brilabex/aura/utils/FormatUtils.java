/*
 * Turns a byte count into a short label with one decimal.
 */
package com.brilabex.aura.utils;

import java.util.Locale;

public class FormatUtils
{
	private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

	/** "950 B", "1.5 MB". */
	public static String formatFileSize(long size)
	{
		if (size < 1024)
		{
			return size + " B";
		}
		double value = size / 1024.0;
		int unit = 0;
		// 1572864 / 1024.0 = 1536 KB, and one more step gives 1.5 MB. TB is the largest unit, and
		// Locale.US keeps the dot as the decimal sign.
		while (value >= 1024 && unit < UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
	}
}
