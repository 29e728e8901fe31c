package com.brilabex.sdk.api.callback;

/**
 * Hands the payload of an API callback (SDK event 2000) to the listener registered for it.
 */
public class CallbacksManager
{
	private static final CallbacksManager INSTANCE = new CallbacksManager();

	private OnCallbackListener mListener = null;

	public interface OnCallbackListener
	{
		void onCallback(String json);
	}

	public static CallbacksManager getInstance()
	{
		return INSTANCE;
	}

	public void setListener(OnCallbackListener listener)
	{
		mListener = listener;
	}

	public void processCallback(String json)
	{
		if (mListener != null)
		{
			mListener.onCallback(json);
		}
	}
}
