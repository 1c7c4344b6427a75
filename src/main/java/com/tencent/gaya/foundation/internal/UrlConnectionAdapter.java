/*
 * Executes HTTP requests over HttpURLConnection, with a bounded number of attempts and
 * cancellation by request id. doConnect runs the request processors, builds one response object
 * and validates the URL. It then loops, opening a fresh connection per attempt, until a 200
 * arrives, attempts run out or the request is canceled. Response processors run after every
 * attempt. Each live attempt is registered in a concurrent map keyed by request id, so cancel,
 * called from another thread, can disconnect it and stop further attempts. Status, headers,
 * charset, body stream or error all go onto the single response that is returned.
 */
package com.tencent.gaya.foundation.internal;

import android.util.Log;

import com.tencent.gaya.foundation.api.comps.service.net.NetAdapter;
import com.tencent.gaya.foundation.api.comps.service.net.NetRequest;
import com.tencent.gaya.foundation.api.comps.service.net.NetResponse;
import com.tencent.gaya.foundation.api.comps.service.net.exception.NetErrorException;
import com.tencent.gaya.foundation.api.comps.service.net.processor.HttpProcessor;
import com.tencent.gaya.foundation.api.comps.service.net.processor.RequestProcessor;
import com.tencent.gaya.foundation.api.comps.service.net.processor.ResponseProcessor;
import com.tencent.gaya.foundation.api.comps.tools.logger.CommonLogTags;
import com.tencent.gaya.framework.tools.Streams;
import com.tencent.gaya.framework.tools.StringUtils;
import com.tencent.gaya.framework.tools.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UrlConnectionAdapter implements NetAdapter {

    private static final String logTag = CommonLogTags.NET_URL_CONNECTOR.name();

    /**
     * Static and overwritten by every executeRequest, so it follows the most recently started
     * request across all instances and threads. cancel also reads it to decide whether to log.
     */
    private static boolean debuggable = false;

    /**
     * Maps a request id to the holder of its current attempt. The map is concurrent because cancel
     * may read it while executeRequest adds and removes entries.
     */
    private final Map<Long, ConnectionHolder> connections = new ConcurrentHashMap<Long, ConnectionHolder>();

    /**
     * Attempt budget for one request's loop. A 200 response or a cancel ends the loop by
     * deactivating it, whatever count remains.
     */
    final static class RetryState {
        private static final int MAX_RETRIES = 3;
        int retriesLeft;
        boolean active = true;

        /**
         * Clamps the requested number into 1..3, so it really counts attempts. For example, 5
         * becomes 3, and 0 or -2 becomes 1, which gives a single attempt with no retry.
         */
        RetryState(int retries) {
            this.retriesLeft = retries;
            if (retriesLeft > MAX_RETRIES) {
                retriesLeft = MAX_RETRIES;
            }
            if (retriesLeft <= 0) {
                retriesLeft = 1;
            }
        }

        /**
         * The loop goes on only while not deactivated and at least one attempt remains.
         */
        private boolean canRetry() {
            return active && retriesLeft > 0;
        }

        private void deactivate() {
            this.active = false;
        }

        final void decrementRetries() {
            retriesLeft--;
        }
    }

    /**
     * Pairs one attempt's connection and retry state with a cancellation flag. Both references are
     * weak, so if either target has been collected, cancel reports failure.
     */
    final static class ConnectionHolder {
        final WeakReference<HttpURLConnection> connectionRef;
        final WeakReference<RetryState> retryStateRef;
        /**
         * Atomic, so a cancel made on one thread is seen by the thread running the retry loop.
         */
        final AtomicBoolean canceled = new AtomicBoolean(false);

        public ConnectionHolder(HttpURLConnection connection, RetryState retryState) {
            this.connectionRef = new WeakReference<HttpURLConnection>(connection);
            this.retryStateRef = new WeakReference<RetryState>(retryState);
        }

        private HttpURLConnection getConnection() {
            return connectionRef.get();
        }

        private RetryState getRetryState() {
            return retryStateRef.get();
        }

        private boolean isCanceled() {
            return canceled.get();
        }

        private void markCanceled() {
            this.canceled.set(true);
        }
    }

    @Override
    public final boolean cancel(long requestId) {
        final ConnectionHolder connectionHolder = connections.get(requestId);
        if (connectionHolder == null) {
            if (debuggable) {
                Log.e(logTag, "cancel not contains: " + requestId);
            }
            return false;
        }
        final HttpURLConnection connection = connectionHolder.getConnection();
        final RetryState retryState = connectionHolder.getRetryState();
        // If either weak reference has been cleared, nothing is disconnected or flagged.
        if (connection == null || retryState == null) {
            return false;
        }
        // Deactivating the retry state stops further attempts even if the current one ends in an
        // error. The canceled flag is then checked before connecting and again after the loop.
        connection.disconnect();
        retryState.deactivate();
        connectionHolder.markCanceled();
        return true;
    }

    @Override
    public final NetResponse doConnect(NetRequest request) {
        return executeRequest(request);
    }

    /**
     * Calls only the processors that implement RequestProcessor, in list order. A
     * ProcessorChainRequest supplies its own requestProcessors list in place of getProcessors().
     */
    private static void processRequest(final NetRequest request) {
        final List<HttpProcessor> processors;
        if (request instanceof ProcessorChainRequest) {
            processors = ((ProcessorChainRequest) request).requestProcessors;
        } else {
            processors = request.getProcessors();
        }
        for (final HttpProcessor processor : processors) {
            if (processor instanceof RequestProcessor) {
                ((RequestProcessor) processor).onRequest(request);
            }
        }
    }

    /**
     * Mirror of processRequest for ResponseProcessor instances, taking the chain's
     * responseProcessors list when the request is a ProcessorChainRequest.
     */
    private static void processResponse(final NetResponse response) {
        final List<HttpProcessor> processors;
        if (response.getRequest() instanceof ProcessorChainRequest) {
            processors = ((ProcessorChainRequest) response.getRequest()).responseProcessors;
        } else {
            processors = response.getRequest().getProcessors();
        }
        for (final HttpProcessor processor : processors) {
            if (processor instanceof ResponseProcessor) {
                ((ResponseProcessor) processor).onResponse(response);
            }
        }
    }

    /**
     * Pulls the charset parameter from a Content-Type value, defaulting to "UTF-8". For example,
     * "text/html; charset=gbk" splits into "text/html" and " charset=gbk". The second part
     * contains "charset", splits on "=", and "gbk" is returned. A null header keeps the default.
     */
    private static String parseCharset(final String ct) {
        String charset = "UTF-8";
        String[] ctArr = null;
        if (ct != null) {
            ctArr = ct.split(";");
        }
        if (ctArr != null) {
            for (final String combos : ctArr) {
                if (combos.contains("charset")) {
                    final String[] parts = combos.split("=");
                    if (parts.length > 1) {
                        charset = parts[1].trim();
                    }
                    // Stops at the first segment that mentions charset, even when it had no "="
                    // value, in which case the default stays.
                    break;
                }
            }
        }
        return charset;
    }

    private NetResponse executeRequest(final NetRequest request) {
        // a failing request processor does not stop the request
        try {
            // Request processors run once per request, before any setting is read below, not once
            // per attempt.
            processRequest(request);
        } catch (Exception e) {
        }
        // Created up front so errors from URL parsing onward can be recorded. The same builder
        // collects results across all attempts.
        final NetResponse response = new NetResponseImpl.NetResponseBuilder(request).build();

        final String url = request.getUrl();
        final int retryTimes = request.getRetryNum();
        final int timeout = request.getTimeOut();
        final byte[] data = request.getPostData();
        final Map<String, String> headers = request.getHeaders();
        final Proxy proxy = request.getProxy();
        final Set<String> storeRespHeader = request.getRespHeaders();
        debuggable = request.isDebuggable();

        URL U = null;
        try {
            // A malformed URL leaves U null, so the loop is skipped. The response then carries
            // only the error, and response processors never run for it.
            U = new URL(url);
            if (debuggable) {
                StringBuilder logMsg = new StringBuilder();
                logMsg.append("[").append(request.getMethod().name()).append("]");
                logMsg.append("Url:").append(U);
                logMsg.append(" <= ").append(request.getOriginalUrl()).append(" ");
                if (!headers.isEmpty()) {
                    logMsg.append(headers);
                }
                if (!storeRespHeader.isEmpty()) {
                    logMsg.append(storeRespHeader);
                }
                if (data != null) {
                    logMsg.append("Post#").append(TextUtils.humanSize(data.length));
                }
                logMsg.append(" | ");
                logMsg.append("TimeOut:").append(timeout).append("|");
                logMsg.append("RetryN:").append(retryTimes);
                Log.i(logTag, logMsg.toString());
            }
        } catch (MalformedURLException e) {
            response.getBuilder().exception(new NetErrorException(0, e));
            if (debuggable) {
                Log.e(logTag, "The url is not a http/https! " + url, e);
            }
        }

        ConnectionHolder connectionHolder = null;
        if (U != null) {
            // create retry state
            final RetryState retryState = new RetryState(retryTimes);
            while (retryState.canRetry()) {
                HttpURLConnection connection = null;
                OutputStream writer = null;
                int responseCode = 0;
                try {
                    // Each attempt opens a new connection. Proxy.NO_PROXY makes it a direct
                    // connection when the request gives no proxy.
                    connection = (HttpURLConnection) U.openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
                    connectionHolder = new ConnectionHolder(connection, retryState);
                    // Re-registered on every attempt, replacing the previous holder, so cancel
                    // always targets the connection currently in use.
                    connections.put(request.getRequestId(), connectionHolder);
                    connection.setRequestMethod(request.getMethod().name());
                    connection.setUseCaches(false);

                    // setup the connection attribution
                    if (timeout > 0) {
                        connection.setConnectTimeout(timeout);
                        connection.setReadTimeout(timeout);
                    }
                    final String host = U.getHost();
                    if (!TextUtils.isEmpty(host)) {
                        connection.addRequestProperty("HOST", host);
                    }
                    if (!headers.isEmpty()) {
                        for (final Map.Entry<String, String> e : headers.entrySet()) {
                            final String k = e.getKey();
                            final String v = e.getValue();
                            // Headers with an empty key or value are skipped rather than sent.
                            if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                                connection.addRequestProperty(k, v);
                            }
                        }
                    }

                    // write data.
                    if (data != null && data.length > 0) {
                        connection.setDoOutput(true);
                        writer = connection.getOutputStream();
                        Streams.pipe(data, writer);
                    }

                    // Checked after the body is written and before connecting. A cancel that
                    // arrived during setup therefore ends with an error response instead of a
                    // connection.
                    if (connectionHolder.isCanceled()) {
                        if (debuggable) {
                            Log.e(logTag, "cancel and exception: " + request.getRequestId());
                        }
                        response.getBuilder().exception(new NetErrorException(0, "current request has been canceled!"));
                        break;
                    }

                    if (debuggable) {
                        Log.i(logTag, "do connect: " + request.getRequestId());
                    }
                    // connect
                    connection.connect();

                    // If an exception is thrown before this assignment, responseCode stays 0, and
                    // that 0 is the code passed to NetErrorException in the catch blocks.
                    responseCode = connection.getResponseCode();
                    response.getBuilder().status(responseCode)
                            .charset(parseCharset(connection.getContentType()));

                    final Map<String, List<String>> headerFields = connection.getHeaderFields();
                    if (!headerFields.isEmpty()) {
                        for (final String k : headerFields.keySet()) {
                            final List<String> vs = headerFields.get(k);
                            final String vsString = StringUtils.flatToString(vs);
                            response.getBuilder().header(k, vsString);
                        }
                    }

                    // check status code...
                    switch (responseCode) {
                        // Only exactly 200 counts as success. Any other status, such as 204 or
                        // 404, is recorded as an error and uses one attempt. For example, with a
                        // retry number of 3, three 500 responses take retriesLeft to 0 and end the
                        // loop.
                        case 200: {
                            // The input stream is handed over unread, and the connection is not
                            // disconnected here, so the body remains reachable through the
                            // response.
                            response.getBuilder()
                                    .errorCode(0)
                                    .content(connection.getContentLength(), connection.getContentEncoding())
                                    .dataStream(connection.getInputStream())
                            ;
                            retryState.deactivate();
                            if (debuggable) {
                                Log.i(logTag, "[" + responseCode + "]service success..." + url);
                            }
                        }
                            break;
                        default: {
                            response.getBuilder()
                                    .errorCode(0)
                                    .exception(new NetErrorException(responseCode, connection.getErrorStream()));
                            retryState.decrementRetries();
                            if (debuggable) {
                                Log.e(logTag, "[" + responseCode + "]service error to retry..." + url);
                            }
                        }
                            break;
                    }
                } catch (SocketTimeoutException timeOutException) {
                    // SocketTimeoutException is a subclass of IOException, so this handler must
                    // come first. Both handlers record the error and use one attempt.
                    response.getBuilder().exception(new NetErrorException(responseCode, timeOutException));
                    retryState.decrementRetries();
                    if (debuggable) {
                        Log.e(logTag, "timeout to retry..." + url, timeOutException);
                    }
                } catch (IOException e) {
                    response.getBuilder().exception(new NetErrorException(responseCode, e));
                    retryState.decrementRetries();
                    if (debuggable) {
                        Log.e(logTag, "[t=" + Thread.currentThread().getName()
                                + "]connect error to retry..." + url, e);
                    }
                } finally {
                    // a failing response processor does not stop the request
                    try {
                        // Runs after every attempt, including failed ones that will be retried and
                        // the canceled break. A response processor may therefore see the same
                        // response several times for one request.
                        processResponse(response);
                    } catch (Exception e) {
                    }
                    // Only the request body stream is closed. The connection is left open.
                    Streams.safeClose(writer);
                }
            }
            // Removed once the loop ends, so a later cancel for this id returns false.
            connections.remove(request.getRequestId());

            // Holds the last attempt's holder. It is null only if no attempt got past
            // openConnection.
            if (connectionHolder != null) {
                if (connectionHolder.isCanceled()) {
                    response.getBuilder().networkStatus(NetResponse.NetworkStatus.CANCEL.getStatus());
                }
                if (debuggable) {
                    // Logs the attempts still unused: 0 after three failures, and 3 after a
                    // first-try success with a retry number of 3.
                    Log.i(logTag, "request retry : " + request.getRequestId() + " times:" + retryState.retriesLeft);
                }
            }
        }
        // Returned in every case, including a malformed URL and exhausted attempts. Failures
        // travel as exceptions recorded on the response rather than being thrown.
        return response;
    }

}
