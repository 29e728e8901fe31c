package com.brilabex.aura.feature;

import android.content.Context;

import com.brilabex.aura.notification.RouteNotificationController;
import com.brilabex.aura.notification.RouteNotificationInstruction;

/**
 * Head-up display: the route notification that follows the engine's instructions.
 */
public class HudFeature
{
	private final RouteNotificationController mController;

	HudFeature(Context context)
	{
		mController = new RouteNotificationController(context);
	}

	public void enableRouteNotification(boolean enabled)
	{
		mController.showNotification(enabled);
	}

	/** Called by the engine with its current route instruction. */
	public void setRouteInstruction(int command, int rbExit, String text, String distance)
	{
		RouteNotificationInstruction instruction = RouteNotificationInstruction.get(command, rbExit, text, distance);
		if (instruction.isChanged())
		{
			mController.setInstruction(instruction);
		}
	}
}
