package com.zalterix.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.zalterix.app.NVContext;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.http.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    HttpServer server;
    String seen;
    ApiService api;
    Object[] result;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes method, query, content type and body; /missing answers 404 with a message.
        server.createContext("/", ex -> {
            seen = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean missing = ex.getRequestURI().getPath().equals("/missing");
            byte[] out = (missing ? "{\"message\":\"nope\"}" : "{\"message\":\"ok\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(missing ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_base_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        api = new ApiService((NVContext) RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    ApiResponseListener<ApiResponse> listener(final boolean throwInFinish) {
        return new ApiResponseListener<ApiResponse>(ApiResponse.class) {
            @Override
            public void onFinish(ApiRequest request, ApiResponse response) throws Exception {
                if (throwInFinish) throw new IllegalStateException("boom");
                result = new Object[]{"finish", response.message};
            }

            @Override
            public void onFail(ApiRequest request, int status, List<NameValuePair> headers, String message, ApiResponse response, Throwable error) {
                result = new Object[]{"fail", status, message, response == null ? null : response.message, error, headers};
            }
        };
    }

    Object[] run(ApiRequest request, boolean throwInFinish) throws InterruptedException {
        result = null;
        api.exec(request, listener(throwInFinish));
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no callback", result);
        return result;
    }

    @Test
    public void getSendsQueryAndPostSendsJsonBody() throws Exception {
        Object[] r = run(ApiRequest.builder().path("/x").param("q", "a b&c").param("n", 3).build(), false);
        assertEquals("GET q=a+b%26c&n=3 null ", seen);
        assertArrayEquals(new Object[]{"finish", "ok"}, r);

        r = run(ApiRequest.builder().post().path("/x")
                .param("ids", JacksonUtils.createArrayNode().add(1).add(2)).param("lang", "en").build(), false);
        assertEquals("POST null application/json; charset=utf-8 {\"ids\":[1,2],\"lang\":\"en\"}", seen);
        assertArrayEquals(new Object[]{"finish", "ok"}, r);
    }

    @Test
    public void errorsGoToOnFail() throws Exception {
        // HTTP error: status, the body's message, the parsed body and the headers; no exception.
        Object[] r = run(ApiRequest.builder().path("/missing").build(), false);
        assertEquals(404, r[1]);
        assertEquals("nope", r[2]);
        assertEquals("nope", r[3]);
        assertNull(r[4]);
        assertTrue(r[5].toString().contains("Content-length: 18"));

        // An exception from onFinish.
        r = run(ApiRequest.builder().path("/x").build(), true);
        assertEquals(200, r[1]);
        assertEquals("boom", r[2]);
        assertTrue(r[4] instanceof IllegalStateException);

        // No server listening.
        server.stop(0);
        r = run(ApiRequest.builder().path("/x").build(), false);
        assertEquals(0, r[1]);
        assertTrue(r[4] instanceof java.io.IOException);
    }
}
