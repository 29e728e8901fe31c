/*
 * Hosts the app's screen and hands each lifecycle, dialog, key, intent, result and permission
 * callback to a BrilabexActivityCore. onCreate builds the core and calls initWnd, then gives the
 * core to a BrilabexTextureView, sets that view as content and passes it to core.onCreate. On the
 * way up (start, resume) the framework runs first and the core second. On the way down (pause,
 * stop, destroy) the core runs before the framework, so it acts while the activity is still fully
 * valid.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The launcher activity: a BrilabexTextureView as content, every callback handed to the core.
 */
public class BrilabexNaviActivity extends Activity
{
	private BrilabexActivityCore mCore = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mCore = new BrilabexActivityCore(this);
		mCore.initWnd();

		BrilabexTextureView view = new BrilabexTextureView(this);
		// The view needs the core before it can be shown, because its onSurfaceTextureAvailable
		// calls mCore.onStart. If mCore were still null then, that start would be skipped.
		view.init(mCore);
		setContentView(view);

		mCore.onCreate(view);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mCore.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mCore.onResume();
	}

	@Override
	protected void onPause()
	{
		// The core runs first here, mirroring onStart and onResume, where it runs after super.
		mCore.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		mCore.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		mCore.onDestroy();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return mCore.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		mCore.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the one that
		// launched the activity.
		setIntent(intent);
		mCore.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only keys the core claims go to its onKeyDown. The rest get the platform's default
		// handling, such as back finishing the activity.
		if (mCore.isKeyDown(keyCode, event))
		{
			return mCore.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (mCore.isKeyUp(keyCode, event))
		{
			return mCore.onKeyUp(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mCore.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// super is not called; permission results are handled only by the core, for example
		// PhoneFeature's request 2.
		mCore.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mCore.onLowMemory();
	}
}
