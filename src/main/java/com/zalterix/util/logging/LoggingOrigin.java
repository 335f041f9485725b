/*
 * Enumerates where a logged event came from; Headlines is the only value.
 */
package com.zalterix.util.logging;

public enum LoggingOrigin {
    Headlines
}
