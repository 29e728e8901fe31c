/*
 * Turns eco-driving broadcasts into updates of one long-lived EcoDriving object and hands that
 * object to the main instance. Extras are read by the key constants below, and any extra a
 * broadcast omits keeps its previous value, so senders may send partial updates.
 */
package com.brilabex.aura.receivers.eco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brilabex.aura.BrilabexMain;

public class EcoDrivingReceiver extends BroadcastReceiver {

	public static String ECO_DRIVE_KEY	    = "ecoDriveKey";
	public static String ECO_SCORE	        = "ecoScore";
	public static String DRIVE_RANGE	    = "driveRange";
	public static String REFUEL	            = "refuel";
	public static String FUEL_CONSUM_EU	    = "fuelConsumptionEu";
	public static String FUEL_CONSUM_US	    = "fuelConsumptionUs";
	public static String NOTIFICATION	    = "notification";
	public static String ERROR	            = "error";
	public static String CURRENT_SPEED	    = "currentSpeed";

	/**
	 * The same instance is updated and passed on for every broadcast, so its values carry over
	 * from one broadcast to the next.
	 */
	public EcoDriving ecoDriving;

	public EcoDrivingReceiver() {
		ecoDriving = new EcoDriving();
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		// Broadcasts are ignored while BrilabexMain does not exist, so nothing accumulates in that
		// case.
		if ( intent.getAction().equals( "com.brilabex.intent.action.ECO_DRIVING" ) && BrilabexMain.exists() ) {
			Bundle b = intent.getExtras();

			if ( b != null ) {
				int ecoScore, driveRange, currentSpeed;
				boolean refuel;
				float fuelConsumEu, fuelConsumUs;
				String notification, error;

				// Each default is the value already stored, so a broadcast carrying only
				// currentSpeed changes just the speed.
				ecoScore = b.getInt( ECO_SCORE, ecoDriving.getEcoScore() );
				driveRange = b.getInt( DRIVE_RANGE, ecoDriving.getDriveRange() );
				refuel = b.getBoolean( REFUEL, ecoDriving.isRefuel() );
				fuelConsumEu = b.getFloat( FUEL_CONSUM_EU, ecoDriving.getFuelConsumEu() );
				fuelConsumUs = b.getFloat( FUEL_CONSUM_US, ecoDriving.getFuelConsumUs() );

				// getString is called without a default here, hence the explicit null check that
				// keeps the old text.
				notification = b.getString( NOTIFICATION );
				if ( notification == null )
					notification = ecoDriving.getNotification();

				error = b.getString( ERROR );
				if ( error == null )
					error = ecoDriving.getError();

				currentSpeed = b.getInt( CURRENT_SPEED, ecoDriving.getCurrentSpeed() );

				ecoDriving.setEcoScore( ecoScore );
				ecoDriving.setDriveRange( driveRange );
				ecoDriving.setRefuel( refuel );
				ecoDriving.setFuelConsumEu( fuelConsumEu );
				ecoDriving.setFuelConsumUs( fuelConsumUs );
				ecoDriving.setNotification( notification );
				ecoDriving.setError( error );
				ecoDriving.setCurrentSpeed( currentSpeed );

				BrilabexMain.getInstance().SetEcoDriving( ecoDriving );
			}
		}
	}

}
