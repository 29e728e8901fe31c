/*
 * Tests the HTTP feature the engine uses, against a local HttpServer that echoes method, query and
 * body, gzips on request, answers 404 on /404 and holds /slow until released. Each test builds an
 * HttpRequestHelper and sends it either synchronously, getting the body back, or asynchronously,
 * where the body reaches the engine as HttpOnReceive. It then reads from the engine log the states
 * reported through UpdateHttpRequestState. The private mRunnables table is also read; it is empty
 * once no request is in flight. A final test checks that TrafficCounter reports traffic deltas
 * only while the engine is loaded.
 */
package com.brilabex.aura.feature.http;

import static com.brilabex.aura.TestApp.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Handler;
import android.util.SparseArray;

import com.brilabex.aura.BrilabexMain;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LowHttpFeatureTest {
	private HttpServer mServer;
	private LowHttpFeature mHttp;
	/**
	 * mEntered opens when the /slow handler is reached and mRelease lets it answer, so a cancel
	 * can land while the request is in flight.
	 */
	private final CountDownLatch mEntered = new CountDownLatch(1), mRelease = new CountDownLatch(1);

	/** The engine loaded, as the activity core does it. */
	public static void startEngine() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BrilabexMain.initInstance(activity, new Handler());
		// Records whether the native library loaded, which the HTTP feature and TrafficCounter
		// consult.
		BrilabexMain.setIsAuraLoaded(BrilabexMain.loadNativeLib(activity, "Aura"));
	}

	@Before
	public void setUp() throws Exception {
		reset();
		startEngine();
		mHttp = BrilabexMain.getFeature().getHttpFeature();
		// echoes "<method> <query> <body>", gzipped when asked
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// The reply is gzipped only when the header is exactly "gzip", and it is then prefixed
			// with "gzip ".
			boolean gz = "gzip".equals(x.getRequestHeaders().getFirst("Accept-Encoding"));
			byte[] out = ((gz ? "gzip " : "") + x.getRequestMethod() + " " + x.getRequestURI().getQuery() + " "
					+ new String(x.getRequestBody().readAllBytes())).getBytes();
			if (path.equals("/slow")) {
				mEntered.countDown();
				try {
					// Bounded wait, so the server thread ends within 10 seconds even if a test
					// never releases it.
					mRelease.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
			if (gz) {
				x.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// A length of 0 tells HttpServer to stream the body chunked, since the gzipped size is
			// not known in advance.
			x.sendResponseHeaders(path.equals("/404") ? 404 : 200, 0);
			OutputStream o = gz ? new GZIPOutputStream(x.getResponseBody()) : x.getResponseBody();
			o.write(out);
			o.close();
		});
		mServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/**
	 * Targets the local server by host and port, with the script as the path; in these tests
	 * method 1 is echoed as GET and 2 as POST.
	 */
	private HttpRequestHelper request(int id, int method, String script, boolean sync) {
		HttpRequestHelper r = new HttpRequestHelper();
		r.mId = id;
		r.mMethod = method;
		r.mHost = "127.0.0.1:" + mServer.getAddress().getPort();
		r.mScript = script;
		r.mSynchronous = sync;
		return r;
	}

	/**
	 * Collects the rest of each engine log line that starts with "aura: " followed by the call and
	 * a space, each followed by a comma. The 7 skips "aura: " and that space, so "aura:
	 * UpdateHttpRequestState 1 3 0" for the call "UpdateHttpRequestState 1" gives "3 0,".
	 */
	public static String calls(String call) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : engineLog().split("\n")) {
			if (line.startsWith("aura: " + call + " ")) {
				sb.append(line.substring(call.length() + 7)).append(',');
			}
		}
		return sb.toString();
	}

	private static String states(int id) throws IOException {
		return calls("UpdateHttpRequestState " + id);
	}

	/**
	 * Reads the private request table by reflection; its size reaching 0 is how the tests know
	 * that asynchronous requests have finished.
	 */
	private SparseArray<?> table() throws Exception {
		Field f = LowHttpFeatureBase.class.getDeclaredField("mRunnables");
		f.setAccessible(true);
		return (SparseArray<?>) f.get(mHttp);
	}

	@Test
	public void synchronousGetWithVariablesReturnsBody() throws Exception {
		HttpRequestHelper r = request(1, 1, "get", true);
		r.addVariable("a", "1");
		r.addVariable("b", "2");
		// For GET the variables become the query "a=1&b=2"; the body is empty, leaving the
		// trailing space.
		assertEquals("GET a=1&b=2 ", mHttp.sendRequest(r));
		assertEquals("0 0,1 0,3 0,5 0,", states(1));
		assertEquals(0, table().size());
	}

	@Test
	public void asynchronousPostHandsBodyToEngine() throws Exception {
		HttpRequestHelper r = request(2, 2, "/post", false);
		r.addVariable("a", "1");
		r.mBody = "xyz";
		mHttp.sendRequest(r);
		// The request runs asynchronously, so the test waits for the table to empty before reading
		// the log.
		waitFor(() -> table().size() == 0);
		// For POST the variables go into the body ahead of it, so the query is null. 16 is the
		// length of "POST null a=1xyz".
		assertTrue(engineLog().contains("HttpOnReceive 2 16 POST null a=1xyz\n"));
		assertEquals("0 0,1 0,3 0,5 0,", states(2));
	}

	@Test
	public void packedRequestGetsGzipUnpacked() throws Exception {
		HttpRequestHelper r = request(3, 1, "gz", true);
		// Packing makes the feature ask for gzip; the reply is unpacked before it is returned, so
		// only the "gzip " prefix shows it was packed.
		r.mPacked = true;
		assertEquals("gzip GET null ", mHttp.sendRequest(r));
	}

	@Test
	public void binaryUploadStreamsEngineChunks() throws Exception {
		HttpRequestHelper r = request(4, 2, "up", true);
		// With a binary sender the upload data is requested from the engine, logged as
		// GetUploadData; the echoed body is empty here.
		r.mBinarySender = true;
		assertEquals("POST null ", mHttp.sendRequest(r));
		assertTrue(engineLog().contains("GetUploadData 4\n"));
	}

	@Test
	public void failuresReportTheirStates() throws Exception {
		// A 404 returns "XXERRORXX" and reports the status code to the engine separately.
		assertEquals("XXERRORXX", mHttp.sendRequest(request(5, 1, "404", true)));
		assertEquals("404,", calls("SetHttpResultCode 5"));
		assertEquals("0 0,1 0,3 0,3 5,3 5,5 1,", states(5));

		HttpRequestHelper r = request(6, 1, "/x", true);
		r.mHost = "http://nohost.invalid/"; // not in the tests' hosts file: no lookup leaves the machine
		assertEquals("XXERRORXX", mHttp.sendRequest(r));
		assertEquals("0 0,1 0,1 1,5 1,", states(6));
	}

	@Test
	public void cancelReportsCanceledState() throws Exception {
		// Sent asynchronously, so this returns while the server holds the request.
		mHttp.sendRequest(request(7, 1, "slow", false));
		assertTrue(mEntered.await(10, TimeUnit.SECONDS));
		// Cancelled while the server still holds the request, and only then released, so the
		// cancel is what ends it.
		mHttp.cancelRequest(7);
		mRelease.countDown();
		waitFor(() -> table().size() == 0);
		assertEquals("0 0,1 0,6 0,", states(7));
	}

	@Test
	public void trafficCounterReportsDeltaOnlyWhileEngineLoaded() throws Exception {
		TrafficCounter counter = TrafficCounter.getInstance();
		counter.init();
		// TrafficStats stays at -1 here: 100 bytes went out
		Field sent = TrafficCounter.class.getDeclaredField("mLastSent");
		sent.setAccessible(true);
		// With TrafficStats at -1, a last sent value of -101 makes the delta -1 - (-101) = 100
		// bytes.
		sent.set(counter, -101L);
		BrilabexMain.setIsAuraLoaded(false);
		counter.update();
		// While the engine is not loaded nothing is reported, and the stored value stays put,
		// since the next update still reports 100.
		assertEquals("", calls("AddDataTraffic -1"));
		BrilabexMain.setIsAuraLoaded(true);
		counter.update();
		// The second update reports "0 0", because the first one advanced the stored value.
		counter.update();
		assertEquals("100 0,0 0,", calls("AddDataTraffic -1"));
	}
}
