/*
 * Each test creates the cause of one start-up check and presses the main button of the dialog it
 * brings up. The causes are unmounted storage, an archive without the ini files dir, a read-only
 * data dir that is copied or whose copy fails, GPS off, and minimizing followed by
 * Api.endApplication. The static helpers wait for a dialog by id and press its buttons, and
 * AuraNotLoadedTest uses them too. Locked dirs are unlocked in finally.
 */
package com.brilabex.aura;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.brilabex.aura.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.brilabex.aura.downloader.DownloaderActivity;
import com.brilabex.sdk.api.Api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Each check of BrilabexNaviService.runNavi from its real cause, its dialog and main button. */
@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/** The app started from its launcher with the startup permissions granted. */
	static BrilabexNaviActivity start() {
		grantStartupPermissions();
		bindableNaviService();
		return Robolectric.buildActivity(BrilabexNaviActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	static AlertDialog dialog(final Activity activity, final int id) throws Exception {
		// Polled while the main looper idles, since the dialog may show up only after posted work
		// has run.
		waitFor(() -> shadowOf(activity).getDialogById(id) != null);
		return (AlertDialog) shadowOf(activity).getDialogById(id);
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs what the click posted, such as finishing the activity, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void chattr(String flag, File file) throws Exception {
		// chattr needs a filesystem that supports the attribute and the right privileges. A
		// non-zero exit fails the test instead of letting it run against a writable dir.
		assertEquals(0, new ProcessBuilder("chattr", flag, file.getPath()).inheritIO().start().waitFor());
	}

	@Test
	public void unmountedStorageShowsSdcardDialogWhoseCancelFinishes() throws Exception {
		dataDir();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		BrilabexNaviActivity activity = start();
		AlertDialog dialog = dialog(activity, 2);
		assertEquals("The storage card is missing or not mounted.", message(dialog));
		click(dialog, BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(BrilabexNaviService.isNaviRunning());
	}

	@Test
	public void archiveWithoutIniDirShowsDirDialogWhoseCancelFinishes() throws Exception {
		// no data dir: the expansion archive is unpacked, but it lacks the ini files dir
		ShadowEnvironment.addExternalDir("storage");
		BrilabexNaviActivity activity = start();
		// With no data dir the app starts an activity for result with request code 222, and a real
		// DownloaderActivity then plays that part.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(222, check.requestCode);
		// Named as the version 1 main expansion file. It holds only a map entry, so unpacking
		// succeeds yet leaves no ini/settings.ini.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
				new File(app().getObbDir(), "main.1." + app().getPackageName() + ".obb")));
		zip.putNextEntry(new ZipEntry("maps/world.map"));
		zip.close();
		DownloaderActivity downloader = Robolectric.setupActivity(DownloaderActivity.class);
		waitFor(downloader::isFinishing);
		shadowOf(activity).receiveResult(check.intent, shadowOf(downloader).getResultCode(), null);

		AlertDialog dialog = dialog(activity, 3);
		assertEquals("The data of Aura are missing. Reinstall Aura.", message(dialog));
		click(dialog, BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notWritableDataIsCopiedAndNavigationRunsFromTheCopy() throws Exception {
		File dir = dataDir();
		// The immutable dir can't be written, so dialog 4 appears. Its positive button copies the
		// data into the external files dir, and navigation must run from the copy.
		chattr("+i", dir);
		try {
			click(dialog(start(), 4), BUTTON_POSITIVE);
			File copy = new File(app().getExternalFilesDir(null), "Brilabex");
			waitFor(engineLogged("Run " + copy.getAbsolutePath()));
			assertTrue(new File(copy, "ini/settings.ini").isFile());
		} finally {
			chattr("-i", dir);
		}
	}

	@Test
	public void failedCopyShowsTransferErrorAndFinishes() throws Exception {
		File dir = dataDir();
		File sandbox = app().getExternalFilesDir(null);
		chattr("+i", dir);
		// Locking the external files dir as well makes the copy fail, so the transfer error dialog
		// comes up instead of navigation.
		chattr("+i", sandbox);
		try {
			BrilabexNaviActivity activity = start();
			click(dialog(activity, 4), BUTTON_POSITIVE);
			// The error dialog isn't looked up by id, so the latest alert dialog is polled for its
			// message.
			waitFor(() -> "Copying the data failed.".equals(String.valueOf(
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
			assertFalse(BrilabexNaviService.isNaviRunning());
		} finally {
			chattr("-i", sandbox);
			chattr("-i", dir);
		}
	}

	private static void gpsOff() {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	}

	@Test
	public void gpsOffDialogSettingsOpensLocationSettingsAndResult1001StartsNavigation() throws Exception {
		dataDir();
		gpsOff();
		BrilabexNaviActivity activity = start();
		click(dialog(activity, 1), BUTTON_POSITIVE);
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// The test then delivers result 1001 itself, not the 211 used for the request, and
		// navigation must still start.
		assertEquals(211, settings.requestCode);
		assertFalse(BrilabexNaviService.isNaviRunning());
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, null);
		waitFor(engineLogged("Run "));
	}

	@Test
	public void gpsOffDialogCancelStartsNavigationAnyway() throws Exception {
		dataDir();
		gpsOff();
		click(dialog(start(), 1), BUTTON_NEGATIVE);
		waitFor(engineLogged("Run "));
	}

	@Test
	public void minimizeActionMovesTaskToBackAndEndApplicationFinishes() throws Exception {
		dataDir();
		BrilabexNaviActivity activity = start();
		waitFor(engineLogged("Run "));
		app().sendBroadcast(new Intent("com.brilabex.intent.action.minimize_local"));
		waitFor(() -> shadowOf(activity).isTaskMovedToBack());
		// Returns after at most 4000 ms of waiting for the navigation thread; the activity then
		// finishes through the finish broadcast.
		Api.endApplication(4000);
		waitFor(activity::isFinishing);
		assertFalse(BrilabexNaviService.isNaviRunning());
	}
}
