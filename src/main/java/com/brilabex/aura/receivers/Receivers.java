/*
 * Registers two broadcast receivers on the given context, one for the eco-driving action and one
 * for battery changes, and later unregisters them. The bRegistered flag ties the two calls
 * together, so unregister does nothing unless register ran first.
 */
package com.brilabex.aura.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brilabex.aura.receivers.battery.BatteryReceiver;
import com.brilabex.aura.receivers.eco.EcoDrivingReceiver;

public class Receivers {

	private Context mContext;

	private EcoDrivingReceiver eco;
	private BatteryReceiver battery;

	private boolean bRegistered;

	public Receivers( Context context ) {
		mContext = context;

		eco = new EcoDrivingReceiver();
		battery = new BatteryReceiver();

		bRegistered = false;
	}

	public void register() {
		register( eco, "com.brilabex.intent.action.ECO_DRIVING" );
		register( battery, Intent.ACTION_BATTERY_CHANGED );

		bRegistered = true;
	}

	public void unregister() {
		if ( bRegistered ) {
			mContext.unregisterReceiver( eco );
			mContext.unregisterReceiver( battery );

			bRegistered = false;
		}
	}

	/**
	 * Builds a filter that matches exactly one action, so each receiver hears only its own
	 * broadcast.
	 */
	private void register( BroadcastReceiver receiver, String action ) {
		IntentFilter filter = new IntentFilter();
		filter.addAction( action );

		mContext.registerReceiver( receiver, filter );
	}
}
