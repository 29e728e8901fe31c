/*
 * Covers a first start without a data dir, where the app hands over to DownloaderActivity to
 * unpack the expansion archive from the obb dir. sandbox() puts the app's external files dir
 * either on a tmpfs dir, which gives a second storage and a chooser, or inside the external
 * storage. download() runs the downloader and hands its result back by hand, and tearDown deletes
 * the tmpfs dir.
 */
package com.brilabex.aura.downloader;

import static com.brilabex.aura.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.brilabex.aura.BrilabexNaviActivity;
import com.brilabex.aura.R;
import com.brilabex.aura.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private Path mShm;

	@Before
	public void setUp() throws Exception {
		reset();
		ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath()); // the obb dir's root
	}

	@After
	public void tearDown() throws Exception {
		// reset() runs first so navigation has quit before its tmpfs files are deleted.
		reset();
		if (mShm != null) {
			// Reverse order puts children before their parents, so each dir is empty when it is
			// deleted.
			Files.walk(mShm).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** The app's sandbox dir: on tmpfs beside the external storage (ext4), or inside it. */
	private File sandbox(boolean secondStorage) throws Exception {
		// Kept for tearDown; with secondStorage false it stays null and nothing is deleted.
		mShm = secondStorage ? Files.createTempDirectory(Paths.get("/dev/shm"), "sd") : null;
		ShadowEnvironment.setExternalStoragePublicDirectory(secondStorage ? mShm
				: Environment.getExternalStorageDirectory().toPath());
		return app().getExternalFilesDir(null);
	}

	private static void archive() throws Exception {
		File obb = app().getObbDir();
		obb.mkdirs();
		// Holds a settings.ini, so once unpacked it forms a valid data dir with onBackBtn =
		// minimize.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obb, "main.1.com.brilabex.aura.obb")));
		zip.putNextEntry(new ZipEntry("ini/settings.ini"));
		zip.write("onBackBtn = minimize\n".getBytes());
		zip.close();
	}

	private static Activity start() throws Exception {
		grantStartupPermissions();
		bindableNaviService();
		return Robolectric.buildActivity(BrilabexNaviActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Runs the DownloaderActivity the app started and hands its result back; returns it. */
	private static int download(Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// 222 is the request code the app must use for the downloader. Its intent, extras
		// included, then builds DownloaderActivity.
		assertEquals(222, started.requestCode);
		Activity downloader = Robolectric.buildActivity(DownloaderActivity.class, started.intent).setup().get();
		waitFor(downloader::isFinishing);
		int result = shadowOf(downloader).getResultCode();
		shadowOf(activity).receiveResult(started.intent, result, null);
		return result;
	}

	@Test
	public void firstStartOnChosenSdCardUnpacksArchiveAndRunsNavigation() throws Exception {
		File sd = sandbox(true);
		archive();
		Activity activity = start();
		// The chooser is the latest dialog that has list items. Each entry must name a storage
		// with a size label such as 1.5 GB.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(chooser).getItems();
		assertTrue(items[0].toString(), items[0].toString().matches("Internal memory \\([0-9.]+ [KMGT]B\\)"));
		assertTrue(items[1].toString(), items[1].toString().matches("SD card \\([0-9.]+ [KMGT]B\\)"));
		// Checking item 1 picks the SD card before OK, so the data are unpacked into the tmpfs
		// sandbox.
		chooser.getListView().setItemChecked(1, true);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertEquals(Activity.RESULT_OK, download(activity));
		// The expected path has a doubled slash between the sandbox dir and the dir name, matching
		// the logged path exactly.
		waitFor(engineLogged("Run " + sd + "//" + Utils.getBrilabexDirName()));
	}

	@Test
	public void withoutSecondStorageRunsOnInternalPathUnasked() throws Exception {
		// With one storage no chooser appears, and the downloader starts right away.
		sandbox(false);
		archive();
		Activity activity = start();
		assertEquals(Activity.RESULT_OK, download(activity));
		waitFor(engineLogged("Run " + Environment.getExternalStorageDirectory() + "/" + Utils.getBrilabexDirName()));
	}

	@Test
	public void missingArchiveEndsTheApp() throws Exception {
		sandbox(false);
		Activity activity = start();
		// With no archive the downloader cancels, and the app must toast the unpack failure and
		// finish.
		assertEquals(Activity.RESULT_CANCELED, download(activity));
		assertEquals(app().getString(R.string.message_aes_unpack_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resourcesUpdateWhenMissingOrUnpackedForAnotherVersion() throws Exception {
		// Nothing is unpacked yet, so an update is due. After an unpack it isn't, until the
		// installed versionCode becomes 2 and no longer matches.
		assertTrue(Downloader.shouldUpdateResources(app()));
		archive();
		Activity downloader = Robolectric.setupActivity(DownloaderActivity.class);
		waitFor(downloader::isFinishing);
		assertFalse(Downloader.shouldUpdateResources(app()));
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
		assertTrue(Downloader.shouldUpdateResources(app()));
	}
}
