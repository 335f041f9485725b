/*
 * exec reads the base URL on the calling thread, and call then runs on a pool of two daemon
 * threads. call builds the URL, writes a JSON body for POST, collects the status and headers, and
 * reads the body. Results cross back only through Utils.post, so listeners run on the main thread.
 * Status 400 and above reads the error stream as an ApiResponse instead. An onFinish that throws
 * is followed by onFail for the same request.
 */
package com.zalterix.util.http;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalterix.amino.R;
import com.zalterix.app.NVContext;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Calls the app's server over HTTP off the main thread and hands the outcome to the listener on
 * the main thread. HTTP status 400 and above, I/O and parse errors, and exceptions thrown by
 * onFinish all go to onFail.
 */
public class ApiService {
    /**
     * Key in the default shared preferences; a stored value overrides the built-in resource for
     * every later exec.
     */
    static final String PREF_BASE_URL = "api_base_url";

    private final NVContext context;
    /**
     * At most two calls run at once; more wait in the pool's unbounded queue.
     */
    private final Executor executor = Utils.createThreadPoolExecutor(2, "api");

    public ApiService(NVContext context) {
        this.context = context;
    }

    /**
     * The server's base URL: the default preferences' "api_base_url", else the resource of that
     * name.
     */
    public static String baseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_BASE_URL, context.getString(R.string.api_base_url));
    }

    public void exec(final ApiRequest request, final ApiResponseListener<?> listener) {
        // Read before queueing, on the caller's thread, so a preference change affects calls made
        // after it, not ones already queued.
        final String base = baseUrl(context.getContext());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                call(base, request, listener);
            }
        });
    }

    private <T extends ApiResponse> void call(String base, final ApiRequest request, final ApiResponseListener<T> listener) {
        // Stays 0 when the connection fails before a status is read, as ApiResponseListener
        // documents.
        int status = 0;
        // Collected before the body is read, so failures after the status still pass along the
        // headers seen.
        List<NameValuePair> headers = new ArrayList<>();
        ApiResponse errorResponse = null;
        try {
            boolean post = "POST".equals(request.method());
            String url = base.replaceAll("/+$", "") + request.path();
            if (!post) {
                // For GET the params go into the query; for POST the URL stays bare and the params
                // go into the body.
                url += query(request.params());
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod(request.method());
                conn.setRequestProperty("Accept", "application/json");
                if (post) {
                    ObjectNode body = JacksonUtils.mapper.createObjectNode();
                    for (Map.Entry<String, Object> e : request.params().entrySet()) {
                        // valueToTree keeps real JSON types, e.g. param("n", 3) gives {"n":3}
                        // rather than "3".
                        body.set(e.getKey(), JacksonUtils.mapper.valueToTree(e.getValue()));
                    }
                    byte[] bytes = JacksonUtils.mapper.writeValueAsBytes(body);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Fixed-length mode sends a Content-Length and streams the bytes instead of
                    // buffering them in the connection.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                // getResponseCode sends the request if it has not gone yet and blocks until the
                // status line arrives.
                status = conn.getResponseCode();
                for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                    // HttpURLConnection files the status line under a null key; it is not a
                    // header, so it is skipped.
                    if (e.getKey() == null) continue;
                    for (String value : e.getValue()) {
                        headers.add(new NameValuePair(e.getKey(), value));
                    }
                }
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    // For status 400 and above the body is on the error stream; getInputStream
                    // would throw instead.
                    String body = read(conn.getErrorStream());
                    errorResponse = JacksonUtils.readAs(body, ApiResponse.class);
                    // The server's message field wins; otherwise the HTTP reason phrase is used,
                    // e.g. Not Found for 404.
                    String message = errorResponse != null && errorResponse.message != null
                            ? errorResponse.message : conn.getResponseMessage();
                    fail(request, listener, status, headers, message, errorResponse, null);
                    // Returning inside the try still runs the finally, so the connection is
                    // disconnected.
                    return;
                }
                // Jackson parse errors are IOExceptions, so a malformed body reaches the outer
                // catch with the real status, e.g. 200.
                final T response = JacksonUtils.mapper.readValue(read(conn.getInputStream()), listener.responseType);
                // status is reassigned above, so the Runnable captures this copy instead.
                final int okStatus = status;
                Utils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFinish(request, response);
                        } catch (Exception e) {
                            // The parsed response goes in as errorResponse, so onFail can still
                            // see what arrived.
                            listener.onFail(request, okStatus, headers, e.getMessage(), response, e);
                        }
                    }
                });
            } finally {
                // Runs on every exit from the inner try, including the error-status and
                // parse-failure paths.
                conn.disconnect();
            }
        } catch (IOException e) {
            // URL, connect, write and read failures all land here, carrying whatever status was
            // read before the failure.
            fail(request, listener, status, headers, e.getMessage(), errorResponse, e);
        }
    }

    private static void fail(final ApiRequest request, final ApiResponseListener<?> listener, final int status,
                             final List<NameValuePair> headers, final String message,
                             final ApiResponse errorResponse, final Throwable error) {
        // fail is called from a pool thread, and posting keeps onFail on the main thread.
        Utils.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(request, status, headers, message, errorResponse, error);
            }
        });
    }

    // "?a=1&b=x+y" style, URL-encoded; a JsonNode value goes as its JSON text, a null one is left
    // out.
    private static String query(Map<String, Object> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() == null) continue;
            // The first kept param opens with ? and later ones with &, so a map of only nulls
            // gives an empty string; URLEncoder turns a space into +.
            sb.append(sb.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream, such as an error response with no body, reads as empty; readAs then
        // fails on it and errorResponse stays null.
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // With a non-empty buffer, read blocks for at least one byte and returns -1 only at
            // end of stream, so > 0 stops exactly there.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The bytes are decoded once at the end, so a UTF-8 character split across two reads
            // stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
