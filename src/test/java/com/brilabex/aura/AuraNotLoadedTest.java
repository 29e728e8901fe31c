/*
 * Checks a start with a data dir present but the native engine absent: dialog 5 must appear, and
 * its positive button must open the app's store page and finish the activity.
 */
package com.brilabex.aura;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.brilabex.aura.StartupChecksTest.*;
import static com.brilabex.aura.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in its own JVM without libAura on the library path (pom.xml, execution no-engine). */
@RunWith(RobolectricTestRunner.class)
public class AuraNotLoadedTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void missingEngineShowsReinstallDialogWhoseOkOpensStoreAndFinishes() throws Exception {
		dataDir();
		BrilabexNaviActivity activity = start();
		// click() idles the main looper, so the store intent and the finish are both in place
		// before the asserts.
		click(dialog(activity, 5), BUTTON_POSITIVE);
		assertEquals("market://details?id=com.brilabex.aura", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}
}
