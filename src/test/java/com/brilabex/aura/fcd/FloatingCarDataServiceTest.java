/*
 * Tests the service that hands GPS fixes to the engine. The navigation thread starts it, finishing
 * the app stops it, and it forwards fixes as SetPosition calls while the engine is loaded.
 * FcdHelper must not start it unless location permission and the internet setting both allow.
 * setUp installs BrilabexMain on a bare activity before each test.
 */
package com.brilabex.aura.fcd;

import static com.brilabex.aura.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.BrilabexNaviService;
import com.brilabex.aura.helpers.FcdHelper;
import com.brilabex.aura.settings.SettingsShared;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatingCarDataServiceTest {

	@Before
	public void setUp() throws Exception {
		reset();
		// BrilabexMain is initialised on a bare activity so the helpers and the services find an
		// instance.
		BrilabexMain.initInstance(Robolectric.setupActivity(Activity.class), null);
	}

	/**
	 * Simulates one GPS fix with longitude 11.5, speed 10 and time 1000 and idles the main looper,
	 * so listeners run before this returns. For latitude 48.1 the engine sees "SetPosition
	 * 48.100000 11.500000 10.0 1000".
	 */
	private static void gps(double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(11.5);
		l.setSpeed(10);
		l.setTime(1000);
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void runsWithNavigationAndHandsGpsToEngine() throws Exception {
		grantStartupPermissions();
		// Loads the native library and records whether it loaded, which decides if positions reach
		// the engine.
		BrilabexMain.setIsAuraLoaded(BrilabexMain.loadNativeLib(app(), "Aura"));
		BrilabexNaviService navi = Robolectric.buildService(BrilabexNaviService.class).create().get();
		navi.setNaviPath(dataDir().getPath());
		navi.startNaviThread();
		waitFor(engineLogged("Run "));
		// Robolectric records the start request without creating the service, so it is created
		// below from the same intent.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(FloatingCarDataService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(FloatingCarDataService.class, started).create();
		gps(48.1);
		assertTrue(engineLog().contains("SetPosition 48.100000 11.500000 10.0 1000"));
		// Finishing the app must stop the service it started, seen as the next stopped service.
		BrilabexNaviService.finishApp();
		assertEquals(started.getComponent(), shadowOf(app()).getNextStoppedService().getComponent());
	}

	@Test
	public void startsOnlyWithInternetAndLocation() throws Exception {
		// Launched once before location permission is granted and once with it but with internet
		// off; neither launch starts the service.
		FcdHelper.launch(app());
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SettingsShared.getInstance().setBoolean(SettingsShared.KeyName.INTERNET, false);
		FcdHelper.launch(app());
		assertNull(shadowOf(app()).getNextStartedService());
		// without the engine loaded, positions are dropped
		Robolectric.buildService(FloatingCarDataService.class).create();
		gps(47.0);
		assertFalse(engineLog().contains("SetPosition"));
	}
}
