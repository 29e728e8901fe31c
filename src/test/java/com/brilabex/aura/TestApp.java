package com.brilabex.aura;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.brilabex.aura.settings.SettingsIni;
import com.brilabex.aura.settings.SettingsShared;
import com.brilabex.aura.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * What the tests share: Android's part (storage, permissions, the service binding), a clean start
 * of the app's process-wide state, and the engine stand-in's log.
 */
public class TestApp {
	public static final String[] STARTUP_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};

	private static long sLogMark;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new process: mounted storage, no app state left from an earlier test, the log marked. */
	public static void reset() throws Exception {
		if (BrilabexNaviService.isNaviRunning()) {
			BrilabexMain.getInstance().Quit();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !BrilabexNaviService.isNaviRunning();
				}
			});
		}
		// a new process: no navigation thread, SDK callback or pending event left from before
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("NaviThread")) {
				t.join();
			}
		}
		Field callbacks = BrilabexSdkService.class.getDeclaredField("mCallbacks");
		callbacks.setAccessible(true);
		((java.util.List<?>) callbacks.get(null)).clear();
		shadowOf(Looper.getMainLooper()).idle();
		for (String field : new String[]{"mInstance", "mFeature", "mActivity", "mSurface"}) {
			setStatic(BrilabexMain.class, field, null);
		}
		BrilabexMain.setIsAuraLoaded(false);
		setStatic(Utils.class, "mBrilabexDirPath", null);
		setStatic(Class.forName("com.brilabex.aura.helpers.FlurryHelper"), "bInitialized", false);
		setStatic(Class.forName("com.brilabex.aura.BrilabexActivityCore"), "mService", null);
		SettingsIni.destroy();
		SettingsShared.destroy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = logFile();
		sLogMark = log.exists() ? log.length() : 0;
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static void grantStartupPermissions() {
		shadowOf(app()).grantPermissions(STARTUP_PERMISSIONS);
	}

	/** The data dir on the external storage, with ini/settings.ini holding the given lines. */
	public static File dataDir(String... settings) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), Utils.getBrilabexDirName());
		File ini = new File(dir, Utils.getIniFilesDir());
		ini.mkdirs();
		FileWriter w = new FileWriter(new File(ini, "settings.ini"));
		for (String line : settings) {
			w.write(line + "\n");
		}
		w.close();
		return dir;
	}

	/** Lets bindService connect to the service as Android would. */
	public static BrilabexNaviService bindableNaviService() {
		BrilabexNaviService service = Robolectric.buildService(BrilabexNaviService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), BrilabexNaviService.class), service.onBind(new Intent()));
		return service;
	}

	/** Runs the main looper until the condition holds (background tasks post to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	public static File logFile() {
		return new File("target/aura.log");
	}

	/** What the engine stand-in logged since reset(). */
	public static String engineLog() throws IOException {
		if (!logFile().exists()) {
			return "";
		}
		RandomAccessFile f = new RandomAccessFile(logFile(), "r");
		byte[] b = new byte[(int) (f.length() - sLogMark)];
		f.seek(sLogMark);
		f.readFully(b);
		f.close();
		return new String(b, StandardCharsets.UTF_8);
	}

	public static Callable<Boolean> engineLogged(final String line) {
		return new Callable<Boolean>() {
			public Boolean call() throws IOException {
				return engineLog().contains(line);
			}
		};
	}
}
