/*
 * A one-method callback taking a single value; ProgressDialog uses it to pass on a finished
 * ApiResponse.
 */
package com.zalterix.util;

public interface Callback<T> {
    void call(T t);
}
