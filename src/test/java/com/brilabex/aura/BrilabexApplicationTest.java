/*
 * Checks the application's process-wide hooks. After onCreate, a crash on any thread must be
 * written to the Crashlytics log and then handed on to the handler installed before. A traffic
 * update must reach the engine once its library is loaded.
 */
package com.brilabex.aura;

import static com.brilabex.aura.TestApp.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.brilabex.aura.feature.http.TrafficCounter;
import com.crashlytics.android.Crashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrilabexApplicationTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void logsCrashHandsItOnAndCountsTraffic() throws Exception {
		final List<Throwable> handedOn = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Set before onCreate so the app's handler hands the crash to this list instead of the
		// JVM's default; it is restored right after the join.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		// Cleared so the counter is built afresh in this run.
		setStatic(TrafficCounter.class, "sInstance", null);
		app().onCreate();
		BrilabexMain.initInstance(Robolectric.setupActivity(Activity.class), null);
		final RuntimeException crash = new RuntimeException("boom");
		Thread thread = new Thread(() -> { throw crash; }, "Crasher");
		thread.start();
		thread.join();
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(List.of(crash), handedOn);
		List<String> log = Crashlytics.getInstance().core.getLog();
		assertTrue(log.get(log.size() - 1).startsWith("com.brilabex.aura crashed in thread Crasher: java.lang.RuntimeException: boom"));

		BrilabexMain.setIsAuraLoaded(BrilabexMain.loadNativeLib(app(), "Aura"));
		TrafficCounter.getInstance().update();
		assertTrue(engineLog().contains("AddDataTraffic -1 "));
	}
}
