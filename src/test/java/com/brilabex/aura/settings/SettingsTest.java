/*
 * Checks how SettingsIni reads the ini files written by dataDir and settings_overload.ini, and how
 * SettingsShared defaults, caches and stores its keys in the BrilabexPreferences shared
 * preferences. Each test starts from reset() and a newly initialised SettingsShared.
 */
package com.brilabex.aura.settings;

import static com.brilabex.aura.TestApp.*;
import static com.brilabex.aura.settings.SettingsShared.KeyName.*;
import static org.junit.Assert.*;

import com.brilabex.aura.settings.SettingsIni.OnBackButtonVal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		reset();
		SettingsShared.initInstance(app());
	}

	@Test
	public void readsSettingsThenOverloadAndHandsUnknownKeysOn() throws Exception {
		File dir = dataDir("onBackBtn = minimize", "m_bForce3DBlit = 1",
				"m_bSetInternet = 0", "m_nBluetoothHfpDelay = soon");
		FileWriter w = new FileWriter(new File(dir, "ini/settings_overload.ini"));
		w.write("m_bForce3DBlit=false\n");
		w.close();
		SettingsIni ini = SettingsIni.getInstance();
		assertEquals(OnBackButtonVal.Minimize, ini.getOnBackButton());
		assertFalse(ini.getForce3DBlit());
		SettingsShared shared = SettingsShared.getInstance();
		// m_bSetInternet is not read as an ini option; it is passed on to shared preferences as
		// the string "0", which getBoolean reads as false.
		assertFalse(shared.getBoolean(INTERNET));
		// "soon" is not a number, so the key gives -1 rather than its default of 3000.
		assertEquals(-1, shared.getInt(BLUETOOTH_HFP_DELAY));
		assertEquals("0", app().getSharedPreferences("BrilabexPreferences", 0).getString("m_bSetInternet", null));
	}

	@Test
	public void missingSettingsIniIsReadOnNextGetInstance() throws Exception {
		// No ini file yet gives the Exit default, and this missing file is not cached, because the
		// next getInstance picks up the file dataDir writes.
		assertEquals(OnBackButtonVal.Exit, SettingsIni.getInstance().getOnBackButton());
		dataDir("onBackBtn = disable");
		assertEquals(OnBackButtonVal.Disabled, SettingsIni.getInstance().getOnBackButton());
	}

	@Test
	public void sharedKeysDefaultCacheAndSave() {
		SettingsShared shared = SettingsShared.getInstance();
		assertTrue(shared.getBoolean(FLURRY));
		assertEquals(3000, shared.getInt(BLUETOOTH_HFP_DELAY));
		shared.setInt(BLUETOOTH_HFP_DELAY, 500);
		shared.setBoolean(FLURRY, false);
		assertEquals(500, shared.getInt(BLUETOOTH_HFP_DELAY));
		assertFalse(shared.getBoolean(FLURRY));
		// A new initInstance reads from storage again, so the checks below prove that the values
		// were saved, not just cached.
		SettingsShared.initInstance(app());
		assertEquals(500, SettingsShared.getInstance().getInt(BLUETOOTH_HFP_DELAY));
		assertFalse(SettingsShared.getInstance().getBoolean(FLURRY));
	}
}
