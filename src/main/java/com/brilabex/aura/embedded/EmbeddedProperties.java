/*
 * Holds one process-wide foreground-service id and notification, written together by
 * setServiceNotification and read through two getters. Every write and read holds mServiceLock.
 * Until the first write, the id is 0 and the notification is null.
 */
package com.brilabex.aura.embedded;

import android.app.Notification;

public class EmbeddedProperties {
	private int mForegroundServiceId;
	private Notification mNotification;
	private final Object mServiceLock;	
	private static final EmbeddedProperties INSTANCE = new EmbeddedProperties();
	
	private EmbeddedProperties() {
		mServiceLock = new Object();
		mNotification = null;
	}

	public static EmbeddedProperties getInstance() {
		return INSTANCE;
	}
	
	void setServiceProperties(int id, Notification notification) {
		synchronized (mServiceLock) {
			mForegroundServiceId = id;
			mNotification = notification;
		}
	}
	
	public Notification getServiceNotification() {
		synchronized (mServiceLock) {
		return mNotification;
		}
		}
	
	public int getServiceId() {
		synchronized (mServiceLock) {
		return mForegroundServiceId;
	}
}
}
