/*
 * Turns each battery-changed broadcast into a percentage and a charging flag for the running
 * BrilabexMain instance. Other actions are ignored, and so are broadcasts that arrive while no
 * instance exists.
 */
package com.brilabex.aura.receivers.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.brilabex.aura.BrilabexMain;

public class BatteryReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {
		if ( Intent.ACTION_BATTERY_CHANGED.equals( intent.getAction() ) && BrilabexMain.exists() ) {
			int level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
			int scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE, 100 );
			int status = intent.getIntExtra( BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN );

			// Level 37 at scale 50 gives 37 * 100 / 50 = 74; a missing level (-1) or a zero scale
			// is skipped.
			if ( level >= 0 && scale > 0 ) {
				boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
						|| status == BatteryManager.BATTERY_STATUS_FULL;

				BrilabexMain.getInstance().SetBatteryState( level * 100 / scale, charging );
			}
		}
	}

}
