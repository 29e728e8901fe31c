package com.brilabex.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The navigation service's callback to an SDK client, written as aidl would write it; the client
 * and the service share one process, so no transaction is marshalled.
 */
public interface IRemoteServiceCallback extends IInterface
{
	void sendEvent(int evt, String jparam) throws RemoteException;

	void soundMutex(boolean bMute) throws RemoteException;

	void ttsData(String messageInspeach) throws RemoteException;

	abstract class Stub extends Binder implements IRemoteServiceCallback
	{
		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
