/*
 * An immutable request value built through Builder and read by ApiService, which chooses between a
 * query string and a JSON body from method().
 */
package com.zalterix.util.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the app's server: a method, a path under the base URL and named params. GET sends
 * the params in the query string, POST as a JSON object body.
 */
public class ApiRequest {
    private final String method;
    private final String path;
    private final Map<String, Object> params;

    ApiRequest(String method, String path, Map<String, Object> params) {
        this.method = method;
        this.path = path;
        // Copying into a new LinkedHashMap keeps param order and detaches the request from its
        // builder, so reusing the builder leaves built requests unchanged; the wrapper makes the
        // map read-only.
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    public Map<String, Object> params() {
        return params;
    }

    public static class Builder {
        /**
         * The method is GET unless post() is called, and nothing switches a builder back.
         */
        private String method = "GET";
        private String path;
        private final Map<String, Object> params = new LinkedHashMap<>();

        public Builder post() {
            method = "POST";
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder param(String name, Object value) {
            // The same name again replaces the value but keeps its first position, e.g. a, b, a
            // gives a then b. A null value is kept here and later left out of a GET query.
            params.put(name, value);
            return this;
        }

        public ApiRequest build() {
            return new ApiRequest(method, path, params);
        }
    }
}
