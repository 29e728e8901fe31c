package com.brilabex.sdk.api;

import android.content.Intent;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.BrilabexNaviService;

public class Api
{
	/**
	 * Tells the engine to quit, waits at most maxTime ms for the navigation thread to end, then
	 * finishes the app.
	 */
	public static void endApplication(int maxTime) throws InterruptedException
	{
		if (BrilabexMain.isAuraLoaded() && BrilabexMain.exists())
		{
			BrilabexMain.getInstance().Quit();
		}
		final long end = System.currentTimeMillis() + maxTime;
		while (BrilabexNaviService.isNaviRunning() && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		BrilabexNaviService.finishApp();
		if (BrilabexMain.getActivity() != null)
		{
			BrilabexMain.getActivity().sendBroadcast(new Intent("com.brilabex.intent.action.finish"));
		}
	}
}
