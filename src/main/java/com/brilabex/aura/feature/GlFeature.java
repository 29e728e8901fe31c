package com.brilabex.aura.feature;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.brilabex.aura.BrilabexMain;

/**
 * Holds the texture of the drawing surface and hands it to the engine.
 */
public class GlFeature
{
	private SurfaceTexture mSurfaceTexture = null;

	public void setSurfaceTexture(SurfaceTexture surfaceTexture)
	{
		mSurfaceTexture = surfaceTexture;
	}

	public boolean isSurfaceCreated()
	{
		return mSurfaceTexture != null;
	}

	public void setupSurface()
	{
		if (mSurfaceTexture != null)
		{
			BrilabexMain.getInstance().SetSurface(new Surface(mSurfaceTexture));
		}
	}
}
