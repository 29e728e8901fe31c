/*
 * Back presses follow the onBackBtn setting: in Minimize mode key down moves the task to the back,
 * and in Disabled mode it is swallowed. Key up is swallowed unless the mode is Exit, so the engine
 * sees both halves of back only in Exit mode. Other keys go straight to the native KeyDown and
 * KeyUp.
 */
package com.brilabex.aura;

import android.view.KeyEvent;

import com.brilabex.aura.settings.SettingsIni;

/**
 * Hands key events to the engine. The back key follows onBackBtn of settings.ini.
 */
public class EventService
{
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			switch (SettingsIni.getInstance().getOnBackButton())
			{
				case Minimize:
					BrilabexMain.getActivity().moveTaskToBack(true);
					return true;
				case Disabled:
					return true;
				default:
					break;
			}
		}
		return BrilabexMain.getInstance().KeyDown(keyCode);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && SettingsIni.getInstance().getOnBackButton() != SettingsIni.OnBackButtonVal.Exit)
		{
			return true;
		}
		return BrilabexMain.getInstance().KeyUp(keyCode);
	}
}
