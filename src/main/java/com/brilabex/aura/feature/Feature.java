/*
 * Builds each feature once in its constructor and returns the same objects for its whole life.
 * BrilabexMain.initInstance creates it once with the application context, and callers reach it
 * through BrilabexMain.getFeature().
 */
package com.brilabex.aura.feature;

import android.content.Context;

import com.brilabex.aura.feature.http.LowHttpFeature;

/**
 * The feature set through which the engine and the activity core reach Android.
 */
public class Feature
{
	private final SystemFeature mSystemFeature;
	private final HudFeature mHudFeature;
	private final CommonFeature mCommonFeature;
	private final GlFeature mGlFeature;
	private final PhoneFeature mPhoneFeature;
	private final LowHttpFeature mHttpFeature;

	public Feature(Context context)
	{
		mSystemFeature = new SystemFeature();
		mHudFeature = new HudFeature(context);
		mCommonFeature = new CommonFeature(context);
		mGlFeature = new GlFeature();
		mPhoneFeature = new PhoneFeature();
		// The HTTP feature comes from a factory, so LowHttpFeature.create decides which subclass
		// is used.
		mHttpFeature = LowHttpFeature.create(context);
	}

	public SystemFeature getSystemFeature()
	{
		return mSystemFeature;
	}

	public HudFeature getHudFeature()
	{
		return mHudFeature;
	}

	public CommonFeature getCommonFeature()
	{
		return mCommonFeature;
	}

	public GlFeature getGlFeature()
	{
		return mGlFeature;
	}

	public PhoneFeature getPhoneFeature()
	{
		return mPhoneFeature;
	}

	public LowHttpFeature getHttpFeature()
	{
		return mHttpFeature;
	}
}
