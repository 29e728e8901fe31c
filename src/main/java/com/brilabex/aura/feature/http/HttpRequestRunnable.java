/*
 * Runs one HTTP request on whichever thread calls run(), either the caller itself or a pool
 * thread. It builds the URL, opens an HttpURLConnection and writes either a text body or upload
 * chunks pulled from BrilabexMain. It then reads the response and passes it on as chunks, as one
 * buffer, or as a string kept for getResponse. Progress goes out through updateState as state and
 * error number pairs, and the current phase decides which pair an I/O failure maps to.
 * cancelRequest may be called from another thread, and the flag it sets is checked between steps
 * and inside the read loop.
 */
package com.brilabex.aura.feature.http;

import android.text.TextUtils;
import android.util.Log;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.clazz.UploadData;
import com.brilabex.aura.settings.SettingsIni;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

class HttpRequestRunnable implements Runnable {

    private static final String LOG_TAG = HttpRequestRunnable.class.getSimpleName();
    /**
     * Size of each read; an asynchronous binary receiver gets its data in pieces of at most this
     * many bytes.
     */
    private static final int RECEIVE_BUFF_SIZE = 2048;

    private static final char SLASH = '/';
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    private static final int METHOD_GET = 1;
    private static final int METHOD_POST = 2;
    private static final int METHOD_PUT = 3;

    private final HttpRequestHelper mRequest;
    private final LowHttpFeature.OnRequestFinishedListener mListener;
    /**
     * Volatile because cancelRequest writes it from another thread while run reads it.
     */
    private volatile boolean mCanceled = false;
    /**
     * Built once in the constructor, so variables added to the request later are not sent. It
     * becomes the URL query for GET and the start of the body for the other methods.
     */
    private final String mParamQuery;

    private final boolean mDebug;

    @Retention(RetentionPolicy.SOURCE)
    private @interface Phase {

        int INIT = 0;
        int CONN_OPEN = 1;
        int CONNECTED = 2;
    }

    /**
     * Advanced by run as the connection progresses and read only by updateStateError.
     */
    private @Phase int mCurrentPhase;

    private String mResponse;

    HttpRequestRunnable(HttpRequestHelper request, LowHttpFeature.OnRequestFinishedListener listener) {
        mRequest = request;
        mListener = listener;
        mParamQuery = getParamQuery();
        // Stays this placeholder unless readBytes runs for a synchronous request.
        mResponse = "XXERRORXX";
        mDebug = SettingsIni.getInstance().getAndroidDebug();
    }

    @Override
    public void run() {
        mCurrentPhase = Phase.INIT;
        updateState(0, 0);

        HttpURLConnection httpConn = null;
        InputStream iStream = null;

        boolean success = false;

        try {
            // create and check url
            URL url = getURL();

            if (url.getHost() == null) {
                throw new MalformedURLException(url.toString());
            }

            // try to open connection
            httpConn = (HttpURLConnection) url.openConnection();
            mCurrentPhase = Phase.CONN_OPEN;

            // Returning here still runs the finally block, which reports state 6 and notifies the
            // listener.
            if (mCanceled)
                return;

            // setup connection
            httpConn.setReadTimeout(10000);
            httpConn.setConnectTimeout(20000);
            httpConn.setRequestMethod(getRequestMethod());
            httpConn.setDoInput(true);

            // if defined, add header variables
            List<HttpRequestHelper.Variable> headerVars = mRequest.getHeaderVariables();
            for (HttpRequestHelper.Variable var : headerVars) {
                httpConn.setRequestProperty(var.name, var.value);
            }

            // ask for a gzip-compressed response for packed requests
            if (mRequest.isPacked()) {
                // Paired with the encoding check before reading, which wraps the stream in
                // GZIPInputStream only when the server answers with gzip.
                httpConn.setRequestProperty("Accept-Encoding", "gzip");
            }

            // check if post method is needed and write post body content now
            String strRequest = getRequest();
            // GET always yields an empty string here, so a GET never writes a body.
            if (!TextUtils.isEmpty(strRequest)) {
                httpConn.setDoOutput(true);
                OutputStream oStream = httpConn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oStream));

                writer.write(strRequest);
                writer.flush();
                writer.close();
            }

            // Chunks are pulled by request id until one is marked as the end. On failure (2,7) is
            // reported, but the finally block then still reports (5,1) because success is false.
            if (mRequest.isBinarySender()) {
                httpConn.setDoOutput(true);
                DataOutputStream oStream = null;
                try {
                    oStream = new DataOutputStream(httpConn.getOutputStream());
                    UploadData uploadData = new UploadData();

                    boolean bUpload = true;
                    while (bUpload) {
                        if (!BrilabexMain.getInstance().GetUploadData(mRequest.getId(), uploadData)) {
                            updateState(2, 7);
                            return;
                        }
                        oStream.write(uploadData.getData(), 0, uploadData.getSize());

                        bUpload = !uploadData.isEnd();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    updateState(2, 7);
                    return;
                } finally {
                    if (oStream != null) {
                        try {
                            oStream.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            updateState(1, 0);

            if (mCanceled)
                return;
            // At this point the phase is CONN_OPEN, so updateStateError reports (1,1).
            try {
                httpConn.connect();
            } catch (NullPointerException ex) {
                updateStateError();
                return;
            }
            // getContentLength returns -1 when the header is absent, and that value is passed on
            // unchanged.
            BrilabexMain.getInstance().AddDataTraffic(mRequest.getIxDataModule(), httpConn.getContentLength(), 0);

            if (mCanceled)
                return;
            mCurrentPhase = Phase.CONNECTED;
            updateState(3, 0);
            int responseCode = httpConn.getResponseCode();

            BrilabexMain.getInstance().SetHttpResultCode(mRequest.getId(), responseCode);
            // A non-200 code does not stop reading, but success stays false, so the final report
            // is (5,1). For 4xx and 5xx codes getInputStream throws IOException, which the catch
            // maps to (3,5) because the phase is CONNECTED.
            if (HttpURLConnection.HTTP_OK != responseCode) {
                debugLog("Response code: " + responseCode);
                updateState(3, 5);
            }

            if ("gzip".equals(httpConn.getContentEncoding())) {
                iStream = new GZIPInputStream(httpConn.getInputStream());
            } else {
                iStream = httpConn.getInputStream();
            }

            if (iStream == null) {
                debugLog("Http connection stream is NULL!");
            } else if (readBytes(iStream) && (HttpURLConnection.HTTP_OK == responseCode)) {
                success = true;
            }
        } catch (MalformedURLException e) {
            updateState(1, 1);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            updateStateError();
        } finally {
            // The stream is closed before disconnect so the connection is released after its data
            // is consumed.
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The final state is (6,0) after a cancel, (5,0) when a 200 response was read
            // completely, and (5,1) in every other case, including a failed upload.
            if (mCanceled) {
                updateState(6, 0);
            } else {
                updateState(5, success ? 0 : 1);
            }

            if (httpConn != null) {
                httpConn.disconnect();
            }
            if (mListener != null) {
                mListener.onRequestFinished(mRequest.getId());
            }
            // Runs after every request, whatever its outcome, so the per-UID byte counters are
            // pushed on each finish.
            TrafficCounter.getInstance().update();
        }
    }

    public String getResponse() {
        return mResponse;
    }

    void cancelRequest() {
        mCanceled = true;
    }

    private void updateState(int state, int error) {
        BrilabexMain.getInstance().UpdateHttpRequestState(mRequest.getId(), state, error);
    }

    /**
     * INIT and CONN_OPEN both map to (1,1), and CONNECTED maps to (3,5).
     */
    private void updateStateError() {
        switch (mCurrentPhase) {
            case Phase.INIT:
            case Phase.CONN_OPEN:
                updateState(1, 1);
                break;
            case Phase.CONNECTED:
                updateState(3, 5);
                break;
        }
    }

    /**
     * An asynchronous binary receiver has each piece forwarded and the buffer cleared. A
     * non-binary asynchronous request gets one HttpOnReceive call at the end. A synchronous
     * request keeps the whole body as a string and never calls HttpOnReceive. A cancel breaks the
     * loop before the current piece is counted, and the method then returns false.
     */
    private boolean readBytes(InputStream inputStream) throws IOException {
        int len;
        int total = 0;

        boolean sendPartial = mRequest.isBinaryReceiver();
        boolean synchronous = mRequest.isSynchronous();

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[RECEIVE_BUFF_SIZE];

        while ((len = inputStream.read(buffer)) != -1) {
            if (mCanceled)
                break;

            byteBuffer.write(buffer, 0, len);

            if (sendPartial && !synchronous) {
                BrilabexMain.getInstance().HttpOnReceive(mRequest.getId(), buffer, len);
                byteBuffer.reset();
            }
            total += len;
        }

        BrilabexMain.getInstance().AddDataTraffic(mRequest.getIxDataModule(), 0, total);

        // send received buffer to a HTTP module
        if (!sendPartial && !synchronous) {

            byte[] buf = byteBuffer.toByteArray();
            BrilabexMain.getInstance().HttpOnReceive(mRequest.getId(), buf, buf.length);
        }

        // keep the response for a synchronous caller
        if (synchronous) {
            byte[] buf = byteBuffer.toByteArray();
            // Decodes with the platform default charset.
            mResponse = new String(buf);
        }

        return !mCanceled;
    }

    private URL getURL() throws MalformedURLException {
        StringBuilder sb = new StringBuilder();

        String host = mRequest.getHost();
        if (!(host.startsWith(HTTP_PREFIX) || host.startsWith(HTTPS_PREFIX))) {
            sb.append(mRequest.isSsl() ? HTTPS_PREFIX : HTTP_PREFIX);
        }

        // Append host
        sb.append(host);

        String script = mRequest.getScript();
        if (sb.charAt(sb.length() - 1) != SLASH) {

            if (script.indexOf(SLASH) == 0) {
                sb.append(script);
            } else {
                sb.append(SLASH).append(script);
            }
        } else {
            if (script.indexOf(SLASH) == 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(script);
        }

        // The query goes into the URL only for GET; the other methods send it in the body.
        if (!TextUtils.isEmpty(mParamQuery)
                && METHOD_GET == mRequest.getMethod()) {

            sb.append('?').append(mParamQuery);
        }
        return new URL(sb.toString());
    }

    /**
     * Any code other than 1, 2 or 3 falls back to GET, which also matches getURL and getRequest
     * treating it as non-GET only when it is not 1.
     */
    private String getRequestMethod() {
        String s;
        switch(mRequest.getMethod()) {
            case METHOD_GET:
                s = "GET";
                break;
            case METHOD_POST:
                s = "POST";
                break;
            case METHOD_PUT:
                s = "PUT";
                break;
            default:
                s = "GET";
        }
        return s;
    }

    /**
     * For a non-GET request the body is the query followed directly by the request body with no
     * separator. With a=1 and body "x" this sends "a=1x".
     */
    private String getRequest() {
        String s;
        if (METHOD_GET == mRequest.getMethod()) {
            s = "";
        } else {
            StringBuilder result = new StringBuilder();
            result.append(mParamQuery);

            String body = mRequest.getBody();
            if (!TextUtils.isEmpty(body)) {
                result.append(body);
            }
            s = result.toString();
        }
        return s;
    }

    /**
     * Joins pairs with "&" and applies no encoding, so [a=1, b=2] gives "a=1&b=2" and an empty
     * list gives "".
     */
    private String getParamQuery() {
        List<HttpRequestHelper.Variable> variables = mRequest.getVariables();
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (HttpRequestHelper.Variable var : variables) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(var.name).append("=").append(var.value);
        }
        return result.toString();
    }

    /**
     * The flag is read from SettingsIni once in the constructor, so a settings change affects only
     * requests created afterwards.
     */
    private void debugLog(String message) {
        if (mDebug) {
            Log.d(LOG_TAG, message);
        }
    }
}
