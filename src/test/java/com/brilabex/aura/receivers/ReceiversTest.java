/*
 * Sends real broadcasts to the receivers that Receivers registers. It then reads what reached the
 * engine through calls(...), which, as the expected strings show, lists the arguments of each
 * engine call as an entry ending in a comma. startEngine() comes first in each test, because
 * broadcasts before it leave no entry.
 */
package com.brilabex.aura.receivers;

import static android.os.BatteryManager.*;
import static com.brilabex.aura.TestApp.*;
import static com.brilabex.aura.feature.http.LowHttpFeatureTest.calls;
import static com.brilabex.aura.feature.http.LowHttpFeatureTest.startEngine;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.brilabex.aura.receivers.eco.EcoDriving;
import com.brilabex.aura.receivers.eco.EcoDrivingReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private static final String ECO = "com.brilabex.intent.action.ECO_DRIVING";
	private Receivers mReceivers;

	@Before
	public void setUp() throws Exception {
		reset();
		mReceivers = new Receivers(app());
		mReceivers.register();
	}

	private static void send(Intent intent) {
		app().sendBroadcast(intent);
		// Runs the queued delivery on the main looper, so the receivers have acted before send
		// returns and the assertions read the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes the object into a fresh parcel and returns the raw bytes, so two EcoDriving objects
	 * can be compared byte by byte.
	 */
	private static byte[] marshall(EcoDriving eco) {
		Parcel p = Parcel.obtain();
		eco.writeToParcel(p, 0);
		return p.marshall();
	}

	@Test
	public void ecoDrivingKeepsScoreInRangeAndOldValuesOfMissingExtras() throws Exception {
		startEngine();
		send(new Intent(ECO).putExtra("ecoScore", 80).putExtra("driveRange", 300).putExtra("refuel", true)
				.putExtra("fuelConsumptionEu", 5.5f).putExtra("fuelConsumptionUs", 42.8f)
				.putExtra("notification", "slow").putExtra("error", "e1").putExtra("currentSpeed", 50));
		// Score 101 is out of range and is dropped, keeping 80, but the speed of 60 is still
		// taken. Later, 100 is accepted and 0 is dropped, keeping 100. Range 300 and refuel 1 come
		// from the first intent because the later intents leave out those extras.
		send(new Intent(ECO).putExtra("ecoScore", 101).putExtra("currentSpeed", 60));
		send(new Intent(ECO).putExtra("ecoScore", 100));
		send(new Intent(ECO).putExtra("ecoScore", 0));
		assertEquals("score=80 range=300 refuel=1 speed=50,score=80 range=300 refuel=1 speed=60,"
				+ "score=100 range=300 refuel=1 speed=60,score=100 range=300 refuel=1 speed=60,", calls("SetEcoDriving"));

		// Reads the private receiver through reflection to check state that no engine call shows,
		// such as the notification text.
		Field f = Receivers.class.getDeclaredField("eco");
		f.setAccessible(true);
		EcoDriving eco = ((EcoDrivingReceiver) f.get(mReceivers)).ecoDriving;
		assertEquals("slow", eco.getNotification());
		Parcel p = Parcel.obtain();
		eco.writeToParcel(p, 0);
		// Rewinds to the start so createFromParcel reads what was just written; the round trip
		// must give identical bytes.
		p.setDataPosition(0);
		assertArrayEquals(marshall(eco), marshall((EcoDriving) EcoDriving.CREATOR.createFromParcel(p)));
	}

	private static Intent battery(int level, int scale, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, level)
				.putExtra(EXTRA_SCALE, scale).putExtra(EXTRA_STATUS, status);
	}

	@Test
	public void batteryChangeGivesEnginePercentAndCharging() throws Exception {
		// Sent before the engine starts, so it adds no entry: four broadcasts, three entries.
		send(battery(30, 60, BATTERY_STATUS_CHARGING));
		startEngine();
		send(battery(30, 60, BATTERY_STATUS_CHARGING));
		send(battery(15, 100, BATTERY_STATUS_DISCHARGING));
		send(battery(100, 100, BATTERY_STATUS_FULL));
		// Percent is level times 100 over scale: 30/60 gives 50 and 15/100 gives 15. CHARGING and
		// FULL give 1, DISCHARGING gives 0.
		assertEquals("50 1,15 0,100 1,", calls("SetBatteryState"));
	}
}
