/*
 * Checks that navigation embedded in a host activity works the same through the platform fragment
 * and the support-library fragment. It starts navigation, passes engine calls to the host's
 * listeners, passes the host's keys and links to the engine, and unbinds from the SDK service once
 * when navigation ends. Each test builds a host with start(), which returns after the host has
 * heard "connected" and "event 1010". The tests then read the shared HEARD list, the engine log,
 * and Robolectric's record of bound and unbound service connections.
 */
package com.brilabex.aura.embedded;

import static com.brilabex.aura.BrilabexNaviService.isNaviRunning;
import static com.brilabex.aura.TestApp.*;
import static com.brilabex.aura.examples.FragmentHostExample.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.view.KeyEvent;

import com.brilabex.aura.BrilabexSdkService;
import com.brilabex.aura.examples.FragmentHostExample.Host;
import com.brilabex.aura.examples.SupportFragmentHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedNavigationTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void fragmentRunsNavigationForItsHost() throws Exception {
		// The end call is passed in as a lambda because the two host types hold differently typed
		// fragments that share this method.
		hostsNavigation(Host.class, h -> h.navi.endApplication(3000));
	}

	@Test
	public void supportFragmentRunsNavigationForItsHost() throws Exception {
		hostsNavigation(SupportFragmentHostExample.Host.class, h -> h.navi.endApplication(3000));
	}

	/**
	 * Runs one scenario for either host type, so both fragment variants must produce the same
	 * HEARD sequence and engine log.
	 */
	private <T extends Activity> void hostsNavigation(Class<T> type, Consumer<T> endApplication) throws Exception {
		ActivityController<T> host = start(type);
		assertEquals(asList("connected", "event 1010"), HEARD);
		// 7 is the id each host passes to setServiceNotification in onCreate, so this shows the
		// SDK service went to the foreground with the host's notification.
		assertEquals(7, shadowOf(sdk).getLastForegroundNotificationId());
		// the engine's calls to the SDK client
		BrilabexSdkService.soundMutex(true);
		BrilabexSdkService.ttsData("Turn left");
		// The SDK event reaches the host through the CallbacksManager listener as "callback {}",
		// not through onEvent, as the expected list below shows.
		BrilabexSdkService.sendEvent(2000, "{}");
		// KEYCODE_A has the value 29, which is why the engine log is later searched for "KeyDown
		// 29".
		host.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("brilabex://go")));
		endApplication.accept(host.get());
		// The end event arrives after endApplication returns, so it is awaited before the whole
		// sequence is compared.
		waitFor(() -> HEARD.contains("event 1100"));
		assertEquals(asList("connected", "event 1010", "sound true", "tts Turn left", "callback {}", "event 1100"), HEARD);
		assertTrue(host.get().isFinishing());
		host.pause().stop().destroy();
		// Exactly one unbind of the fragment's connection: ending navigation and then destroying
		// the host must not unbind twice.
		assertEquals(1, sdkUnbinds());
		// Only presence is checked here, not the order of the engine calls.
		for (String call : new String[]{"KeyDown 29", "SetWebLink brilabex://go", "Run ended"}) {
			assertTrue(call, engineLog().contains(call));
		}
	}

	@Test
	public void autoShutdownEndsNavigationWithTheHost() throws Exception {
		ActivityController<Host> host = start(Host.class);
		// With auto shutdown left on, this call alone leaves navigation running; navigation ends
		// when the host is destroyed.
		host.get().navi.shutdownNavigation();
		assertTrue(isNaviRunning());
		host.pause().stop().destroy();
		assertFalse(isNaviRunning());
		waitFor(() -> HEARD.contains("event 1100"));
		assertEquals(1, sdkUnbinds());
	}

	@Test
	public void withoutAutoShutdownShutdownNavigationEndsItAndStartNaviReconnects() throws Exception {
		ActivityController<SupportFragmentHostExample.Host> host = start(SupportFragmentHostExample.Host.class);
		// With auto shutdown off, destroying the host leaves navigation running and the SDK
		// connection bound, so the fragment is used after its host is gone.
		host.get().navi.setAutoShutdownNavigation(false);
		host.pause().stop().destroy();
		assertTrue(isNaviRunning());
		assertEquals(0, sdkUnbinds());
		host.get().navi.shutdownNavigation();
		assertFalse(isNaviRunning());
		assertEquals(1, sdkUnbinds());
		// Starting again after an explicit shutdown binds anew, which adds a second "connected"
		// after "event 1100".
		host.get().navi.startNavi();
		waitFor(() -> HEARD.size() == 4);
		assertEquals(asList("connected", "event 1010", "event 1100", "connected"), HEARD);
	}

	@Test
	public void unexpectedDisconnectRebindsOnResume() throws Exception {
		ActivityController<Host> host = start(Host.class);
		// The fragment's own connection is picked by its class name and told the service died, as
		// Android would report it. start() turned off Robolectric's unbind on disconnect, so the
		// connection stays registered.
		for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections()) {
			if (c.getClass().getName().contains("FragmentInner")) {
				c.onServiceDisconnected(null);
			}
		}
		// Sent while disconnected, so "tts lost" never reaches HEARD.
		BrilabexSdkService.ttsData("lost");
		// Resuming after the unexpected disconnect binds again, giving the second "connected"
		// before "tts back".
		host.pause().resume();
		BrilabexSdkService.ttsData("back");
		waitFor(() -> HEARD.contains("tts back"));
		assertEquals(asList("connected", "event 1010", "disconnected", "connected", "tts back"), HEARD);
	}

	@Test
	public void routeNotificationHidesAndShows() throws Exception {
		ActivityController<Host> host = start(Host.class);
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		host.get().navi.enableRouteNotification(false);
		// Id 1 holds the route notification; disabling it leaves nothing posted under that id.
		assertNull(shadowOf(nm).getNotification(1));
		host.get().navi.enableRouteNotification(true);
		assertNotNull(shadowOf(nm).getNotification(1));
	}

	/**
	 * Counts only unbound connections whose class name contains "FragmentInner", so other
	 * connections the app unbinds are not counted.
	 */
	private static long sdkUnbinds() {
		return shadowOf(app()).getUnboundServiceConnections().stream()
				.filter(c -> c.getClass().getName().contains("FragmentInner")).count();
	}
}
