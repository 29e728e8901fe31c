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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** The engine's HTTP requests against a server on 127.0.0.1; the engine's side shows in its log. */
@RunWith(RobolectricTestRunner.class)
public class LowHttpFeatureTest {
	private HttpServer mServer;
	private LowHttpFeature mHttp;
	private final CountDownLatch mEntered = new CountDownLatch(1);
	private final CountDownLatch mRelease = new CountDownLatch(1);

	/** The app's bridge with the engine loaded, as the activity core makes it. */
	static void startEngine() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BrilabexMain.initInstance(activity, new Handler());
		BrilabexMain.setIsAuraLoaded(BrilabexMain.loadNativeLib(activity, "Aura"));
	}

	@Before
	public void setUp() throws Exception {
		reset();
		startEngine();
		mHttp = BrilabexMain.getFeature().getHttpFeature();
		// answers "<method> <query> <body>"; gzip when asked; /404 fails; /slow waits for the test
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			boolean gz = "gzip".equals(x.getRequestHeaders().getFirst("Accept-Encoding"));
			byte[] out = ((gz ? "gzip " : "") + x.getRequestMethod() + " " + x.getRequestURI().getQuery() + " "
					+ new String(x.getRequestBody().readAllBytes())).getBytes();
			if (path.equals("/slow")) {
				mEntered.countDown();
				try {
					mRelease.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			if (gz) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				GZIPOutputStream z = new GZIPOutputStream(b);
				z.write(out);
				z.close();
				out = b.toByteArray();
				x.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			x.sendResponseHeaders(path.equals("/404") ? 404 : 200, out.length);
			OutputStream o = x.getResponseBody();
			o.write(out);
			o.close();
		});
		mServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private HttpRequestHelper request(int id, int method, String host, String script, boolean sync) {
		HttpRequestHelper r = new HttpRequestHelper();
		r.mId = id;
		r.mMethod = method;
		r.mHost = host == null ? "127.0.0.1:" + mServer.getAddress().getPort() : host;
		r.mScript = script;
		r.mSynchronous = sync;
		return r;
	}

	/** The (state error) pairs the engine was given for a request. */
	private static String states(int id) throws IOException {
		StringBuilder sb = new StringBuilder();
		String head = "aura: UpdateHttpRequestState " + id + " ";
		for (String line : engineLog().split("\n")) {
			if (line.startsWith(head)) {
				sb.append(line.substring(head.length())).append(',');
			}
		}
		return sb.toString();
	}

	private SparseArray<?> table() throws Exception {
		Field f = LowHttpFeatureBase.class.getDeclaredField("mRunnables");
		f.setAccessible(true);
		return (SparseArray<?>) f.get(mHttp);
	}

	private void waitFinished() throws Exception {
		waitFor(() -> table().size() == 0);
	}

	@Test
	public void synchronousGetWithVariablesReturnsBody() throws Exception {
		HttpRequestHelper r = request(1, 1, null, "get", true);
		r.addVariable("a", "1");
		r.addVariable("b", "2");
		assertEquals("GET a=1&b=2 ", mHttp.sendRequest(r));
		assertEquals("0 0,1 0,3 0,5 0,", states(1));
		assertTrue(engineLog().contains("SetHttpResultCode 1 200"));
		assertEquals(0, table().size());
	}

	@Test
	public void asynchronousPostHandsBodyToEngine() throws Exception {
		HttpRequestHelper r = request(2, 2, null, "/post", false);
		r.addVariable("a", "1");
		r.mBody = "xyz";
		assertEquals("", mHttp.sendRequest(r));
		waitFinished();
		assertTrue(engineLog().contains("HttpOnReceive 2 16 POST null a=1xyz\n"));
		assertEquals("0 0,1 0,3 0,5 0,", states(2));
	}

	@Test
	public void packedRequestGetsGzipUnpacked() throws Exception {
		HttpRequestHelper r = request(3, 1, null, "gz", true);
		r.mPacked = true;
		assertEquals("gzip GET null ", mHttp.sendRequest(r));
	}

	@Test
	public void binaryUploadStreamsEngineChunks() throws Exception {
		HttpRequestHelper r = request(4, 2, null, "up", true);
		r.mBinarySender = true;
		assertEquals("POST null ", mHttp.sendRequest(r));
		assertTrue(engineLog().contains("GetUploadData 4\n"));
		assertEquals("0 0,1 0,3 0,5 0,", states(4));
	}

	@Test
	public void failuresReportTheirStates() throws Exception {
		assertEquals("XXERRORXX", mHttp.sendRequest(request(5, 1, null, "404", true)));
		assertTrue(engineLog().contains("SetHttpResultCode 5 404"));
		assertEquals("0 0,1 0,3 0,3 5,3 5,5 1,", states(5));

		// RFC 6761: .invalid never resolves
		assertEquals("XXERRORXX", mHttp.sendRequest(request(6, 1, "http://nohost.invalid/", "/x", true)));
		assertEquals("0 0,1 0,1 1,5 1,", states(6));
	}

	@Test
	public void cancelReportsCanceledState() throws Exception {
		mHttp.sendRequest(request(7, 1, null, "slow", false));
		assertTrue(mEntered.await(10, TimeUnit.SECONDS));
		mHttp.cancelRequest(7);
		mRelease.countDown();
		waitFinished();
		assertEquals("0 0,1 0,6 0,", states(7));
		assertFalse(engineLog().contains("HttpOnReceive 7"));
	}

	@Test
	public void trafficCounterReportsDeltaOnlyWhileEngineLoaded() throws Exception {
		TrafficCounter counter = TrafficCounter.getInstance();
		counter.init();
		// Robolectric's TrafficStats stays at -1: move the baseline back as if 100/50 bytes went by
		for (String[] f : new String[][]{{"mLastSent", "-101"}, {"mLastReceive", "-51"}}) {
			Field field = TrafficCounter.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			field.set(counter, Long.parseLong(f[1]));
		}
		BrilabexMain.setIsAuraLoaded(false);
		counter.update();
		assertFalse(engineLog().contains("AddDataTraffic -1"));
		BrilabexMain.setIsAuraLoaded(true);
		counter.update();
		counter.update();
		assertTrue(engineLog().endsWith("AddDataTraffic -1 100 50\naura: AddDataTraffic -1 0 0\n"));
	}
}
