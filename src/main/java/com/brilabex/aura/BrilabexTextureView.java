/*
 * A TextureView that listens to its own texture: when the texture becomes available, the view
 * stores it in GlFeature and then starts the core, and when the texture is destroyed it clears the
 * stored texture. Size changes and frame updates need no action.
 */
package com.brilabex.aura;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * The engine's drawing surface. Its texture is handed to the GL feature when it becomes available.
 */
public class BrilabexTextureView extends TextureView implements TextureView.SurfaceTextureListener
{
	private BrilabexActivityCore mCore = null;

	public BrilabexTextureView(Context context)
	{
		super(context);
		setSurfaceTextureListener(this);
	}

	public void init(BrilabexActivityCore core)
	{
		mCore = core;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		// Stored before mCore.onStart, so GlFeature.isSurfaceCreated is already true while the
		// core starts.
		BrilabexMain.getFeature().getGlFeature().setSurfaceTexture(surface);
		if (mCore != null)
		{
			mCore.onStart();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		BrilabexMain.getFeature().getGlFeature().setSurfaceTexture(null);
		// Returning true tells TextureView to release the SurfaceTexture itself once this callback
		// returns.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}
}
