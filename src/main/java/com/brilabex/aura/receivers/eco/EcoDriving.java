/*
 * Holds the latest eco-driving readings (score, range, refuel flag, fuel consumption, speed,
 * notification and error text) and makes them Parcelable. writeToParcel flattens all eight fields
 * into one string array, and the Parcel constructor reads it back by the same index order, so the
 * two must change together.
 */
package com.brilabex.aura.receivers.eco;

import android.os.Parcel;
import android.os.Parcelable;

public class EcoDriving implements Parcelable {

	private int ecoScore = 0;
	private int driveRange = 0;
	private boolean refuel = false;
	private float fuelConsumEu = 0f;
	private float fuelConsumUs = 0f;
	private String notification = "";
	private String error = "";
	private int currentSpeed = 0;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public EcoDriving createFromParcel(Parcel in) {
			return new EcoDriving( in );
		}

		public EcoDriving[] newArray(int size) {
			return new EcoDriving[size];
		}
	};

	public EcoDriving() {}

	/**
	 * Reads back the eight strings written by writeToParcel. Numeric slots are parsed from text,
	 * so if a slot held a float or boolean string where an int is expected, parseInt would throw
	 * NumberFormatException.
	 */
	public EcoDriving( Parcel in ) {
		String[] data = new String[8];

		in.readStringArray( data );

		ecoScore = Integer.parseInt( data[0] );
		driveRange = Integer.parseInt( data[1] );
		refuel = Boolean.parseBoolean( data[2] );
		fuelConsumEu = Float.parseFloat( data[3] );
		fuelConsumUs = Float.parseFloat( data[4] );
		notification = data[5];
		error = data[6];
		currentSpeed = Integer.parseInt( data[7] );
	}

	public int getEcoScore() {
		return ecoScore;
	}

	/**
	 * Only values 1 to 100 are stored; 0, negatives or 150 are ignored and the previous score
	 * stays.
	 */
	public void setEcoScore( int ecoScore ) {
		if ( ecoScore > 0 && ecoScore < 101 )
			this.ecoScore = ecoScore;
	}

	public int getDriveRange() {
		return driveRange;
	}

	public void setDriveRange( int driveRange ) {
		this.driveRange = driveRange;
	}

	public boolean isRefuel() {
		return refuel;
	}

	public void setRefuel( boolean refuel ) {
		this.refuel = refuel;
	}

	public float getFuelConsumEu() {
		return fuelConsumEu;
	}

	public void setFuelConsumEu( float fuelConsumEu ) {
		this.fuelConsumEu = fuelConsumEu;
	}

	public float getFuelConsumUs() {
		return fuelConsumUs;
	}

	public void setFuelConsumUs( float fuelConsumUs ) {
		this.fuelConsumUs = fuelConsumUs;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification( String notification ) {
		this.notification = notification;
	}

	public String getError() {
		return error;
	}

	public void setError( String error ) {
		this.error = error;
	}

	public int getCurrentSpeed() {
		return currentSpeed;
	}

	public void setCurrentSpeed( int currentSpeed ) {
		this.currentSpeed = currentSpeed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Slot order must match the constructor: score, range, refuel, EU consumption, US
		// consumption, notification, error, speed.
		String[] data = new String[8];

		data[0] = Integer.toString( ecoScore );
		data[1] = Integer.toString( driveRange );
		data[2] = Boolean.toString( refuel );
		data[3] = Float.toString( fuelConsumEu );
		data[4] = Float.toString( fuelConsumUs );
		data[5] = notification;
		data[6] = error;
		data[7] = Integer.toString( currentSpeed );

		dest.writeStringArray( data );
	}
}
