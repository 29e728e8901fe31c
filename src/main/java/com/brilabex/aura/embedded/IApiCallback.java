package com.brilabex.aura.embedded;

/**
 * A host app's listener for the embedded navigation's SDK events.
 */
public interface IApiCallback
{
	void onEvent(int evt, String jparam);

	void onServiceConnected();

	void onServiceDisconnected();
}
