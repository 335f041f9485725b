/*
 * Base for ApiService callbacks: a subclass supplies the Class the success body is parsed into.
 * onFinish receives that parsed body, and onFail receives everything known about a failure.
 */
package com.zalterix.util.http;

import com.zalterix.model.api.ApiResponse;

import java.util.List;

/**
 * Receives one ApiService call's outcome on the main thread. A successful body is read as
 * responseType.
 */
public abstract class ApiResponseListener<T extends ApiResponse> {
    /**
     * Package-private so ApiService, in the same package, can read it when parsing the body.
     */
    final Class<T> responseType;

    public ApiResponseListener(Class<T> responseType) {
        this.responseType = responseType;
    }

    public abstract void onFinish(ApiRequest request, T response) throws Exception;

    /**
     * statusCode is 0 when no HTTP status was received. errorResponse is the body read as an
     * ApiResponse, or null.
     */
    public abstract void onFail(ApiRequest request, int statusCode, List<NameValuePair> headers,
                                String errorMessage, ApiResponse errorResponse, Throwable error);
}
