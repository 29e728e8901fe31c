/*
 * Keeps the last web link from a VIEW intent and shows or hides the soft keyboard for the drawing
 * view that BrilabexMain holds.
 */
package com.brilabex.aura.feature;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.BrilabexNaviService;

public class CommonFeature
{
	private final Context mContext;
	private String mWebLink = null;

	CommonFeature(Context context)
	{
		mContext = context;
	}

	/**
	 * Keeps the link of a VIEW intent for the engine, and hands it over at once while navigation
	 * runs.
	 */
	public boolean handleWebLink(Intent intent)
	{
		// A null intent, another action or missing data returns false and leaves the stored link
		// unchanged.
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null)
		{
			return false;
		}
		mWebLink = intent.getData().toString();
		// While the engine is not running the link is only kept; BrilabexNaviService.setWebLink
		// reads it before the navigation thread starts.
		if (BrilabexNaviService.isNaviRunning())
		{
			BrilabexMain.getInstance().SetWebLink(mWebLink);
		}
		return true;
	}

	public String getWebLink()
	{
		return mWebLink;
	}

	public void showKeyboard(boolean show)
	{
		View surface = BrilabexMain.getSurface();
		// Without a drawing view, both showing and hiding do nothing.
		if (surface == null)
		{
			return;
		}
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show)
		{
			// The view takes focus first, since showSoftInput only opens the keyboard for a view
			// that has focus.
			surface.requestFocus();
			imm.showSoftInput(surface, InputMethodManager.SHOW_IMPLICIT);
		}
		else
		{
			imm.hideSoftInputFromWindow(surface.getWindowToken(), 0);
		}
	}
}
