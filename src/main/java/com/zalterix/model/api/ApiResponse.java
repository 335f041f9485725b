/*
 * Holds the message the server sends with an error.
 */
package com.zalterix.model.api;

/**
 * A server answer. On errors the server sends {"message": "..."} with an HTTP status of 400 or
 * above.
 */
public class ApiResponse {
    public String message;
}
